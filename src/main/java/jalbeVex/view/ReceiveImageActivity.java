/*
 * Collects a five-part code from five single-character boxes, posts it to a download endpoint, and
 * hands a long enough reply to ReceiveProgressActivity. Typing one character moves focus forward
 * through one shared TextWatcher, and delete moves it back through a key listener on each box. Get
 * joins the boxes into id, shows a loading dialog and calls getImage, whose background thread
 * posts the server reply to handler as message 0. The handler runs on the main thread, dismisses
 * the dialog, and either starts the progress screen or shows a wrong-code toast.
 */
package jalbeVex.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import jalbeVex.utils.HttpObject;

public class ReceiveImageActivity extends Activity {

	private Button receiveBtn, receiveMore;
	private EditText editFirst, editSecond, editThree, editFour, editFive;
	private Toast toast = null;
	private TextView back;
	/**
	 * The joined code from the last accepted Get; getParam reads it when the request thread runs,
	 * and the retry button does nothing while it is still null.
	 */
	private String id;
	/**
	 * Created only by Get, so whenever id is set there is a dialog for the handler to dismiss,
	 * including after a retry.
	 */
	private ProgressDialog progressDialog;
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.receive);
		init();
		myListener();
	}

	/**
	 * Created on the main thread, so messages posted from getImage's thread are handled where
	 * views may be touched.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				String result = (String) msg.obj;
				// A reply of 14 or more characters counts as success and is passed on whole as the
				// receiveImage extra. A shorter one is treated as a bad code; this includes the
				// empty string getImage sends after any exception, since "" has length 0.
				if (result.length() > 13) {
					intent = new Intent(ReceiveImageActivity.this,
							ReceiveProgressActivity.class);
					// If a ReceiveProgressActivity is already in the task, the activities above it
					// are cleared rather than a second copy being stacked.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("receiveImage", result);
					startActivity(intent);
					progressDialog.dismiss();
				} else {
					progressDialog.dismiss();
					toast = Toast.makeText(ReceiveImageActivity.this,
							"提取码不对，请重新输入", Toast.LENGTH_LONG);
					toast.show();
					toast = null;
				}
				break;
			case 999: // 网络出错
				toast = Toast.makeText(ReceiveImageActivity.this, "网络错误，请检查网络", Toast.LENGTH_LONG);
				toast.show();
				toast = null;
				break;
			}
		}
	};

	/**
	 * Must run before myListener, which attaches listeners to the views found here; all five boxes
	 * share the one watcher tw.
	 */
	private void init() {
		editFirst = (EditText) findViewById(R.id.editOne);
		editSecond = (EditText) findViewById(R.id.editTwo);
		editThree = (EditText) findViewById(R.id.editThree);
		editFour = (EditText) findViewById(R.id.editFour);
		editFive = (EditText) findViewById(R.id.editFive);
		receiveBtn = (Button) findViewById(R.id.getImageBtn);
		back = (TextView) findViewById(R.id.receiveBack);
		receiveMore = (Button) findViewById(R.id.receiveMore);
		editFirst.addTextChangedListener(tw);
		editSecond.addTextChangedListener(tw);
		editThree.addTextChangedListener(tw);
		editFour.addTextChangedListener(tw);
		editFive.addTextChangedListener(tw);
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void myListener() {

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ReceiveImageActivity.this.finish();
			}
		});

		receiveMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Retries the last code that Get sent, once there is one.
				if (id != null) {
					getImage();
				}
			}
		});

		receiveBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Every box must be non-empty; one empty box shows the same wrong-code toast as a
				// bad server reply, and nothing is sent.
				if ((editFirst.getText() != null && !editFirst.getText()
						.toString().equals(""))
						&& editSecond.getText() != null
						&& !editSecond.getText().toString().equals("")
						&& editThree.getText() != null
						&& !editThree.getText().toString().equals("")
						&& editFour.getText() != null
						&& !editFour.getText().toString().equals("")
						&& (editFive.getText() != null && !editFive.getText()
								.toString().equals(""))) {

					// Boxes are joined in order, so "1","2","3","4","5" gives id "12345"; a box
					// holding more than one character contributes all of them.
					id = editFirst.getText().toString()
							+ editSecond.getText().toString()
							+ editThree.getText().toString()
							+ editFour.getText().toString()
							+ editFive.getText().toString();
					progressDialog = ProgressDialog.show(
							ReceiveImageActivity.this, null, "正在加载,请稍候... ...");
					getImage();
				} else {
					toast = Toast.makeText(ReceiveImageActivity.this,
							"提取码不对，请重新输入 ", Toast.LENGTH_LONG);
					toast.show();
					toast = null;
				}
			}
		});

		editFirst.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// On delete, a box holding exactly one character is cleared and keeps focus, while
				// an empty box passes focus to the previous one. The first box has no previous
				// box, so focus stays. Returning false leaves the key to the box's normal
				// handling, and the other four listeners follow the same pattern.
				if (keyCode == KeyEvent.KEYCODE_DEL) {

					if (editFirst.getText().toString().length() == 1) {
						editFirst.setText("");
						editFirst.requestFocus();

					} else {
						editFirst.requestFocus();
					}
				}
				return false;
			}
		});

		editSecond.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_DEL) {
					if (editSecond.getText().toString().length() == 1) {
						editSecond.setText("");
						editSecond.requestFocus();

					} else {
						editFirst.requestFocus();
					}
				}
				return false;
			}
		});

		editThree.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_DEL) {
					if (editThree.getText().toString().length() == 1) {
						editThree.setText("");
						editThree.requestFocus();
					} else {
						editSecond.requestFocus();
					}
				}
				return false;
			}
		});

		editFour.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				if (keyCode == KeyEvent.KEYCODE_DEL) {
					if (editFour.getText().toString().length() == 1) {
						editFour.setText("");
						editFour.requestFocus();
					} else {
						editThree.requestFocus();
					}
				}
				return false;
			}
		});

		editFive.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_DEL) {

					if (editFive.getText().toString().length() == 1) {
						editFive.setText("");
						editFive.requestFocus();
					} else {
						editFour.requestFocus();
					}
				}
				return false;
			}
		});

	}

	/**
	 * Shared by all five boxes, so it cannot tell from s which box changed and goes by focus
	 * instead. When a box's text becomes exactly one character, focus moves to the next box, and
	 * the fifth box keeps it. Clearing a box to "" never moves focus.
	 */
	TextWatcher tw = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (s.toString().length() == 1) {

				if (editFirst.isFocused()) {
					editFirst.clearFocus();
					editSecond.requestFocus();
				}

				else if (editSecond.isFocused()) {

					editSecond.clearFocus();
					editThree.requestFocus();

				} else if (editThree.isFocused()) {

					editThree.clearFocus();
					editFour.requestFocus();

				} else if (editFour.isFocused()) {
					editFour.clearFocus();
					editFive.requestFocus();
				} else if (editFive.isFocused()) {

				}
			}

		}
	};

	/**
	 * Runs the POST off the main thread and always answers with message 0, so the handler gets
	 * either the server string or "" after any exception.
	 */
	public void getImage() {
		new Thread() {
			public void run() {
				try {
					String url = "http://apiphoto.example/resource/DownloadFile.action";
					String result = HttpObject.sendPostRequest(handler, url,
							getParam(), "utf-8");
					Message msg = new Message();
					msg.what = 0;
					msg.obj = result;
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendMessage(handler.obtainMessage(0, ""));
				}
			}
		}.start();
	}

	/**
	 * The request carries a single field, id.
	 */
	private Map<String, Object> getParam() {
		Map<String, Object> rawParams = new HashMap<String, Object>();
		rawParams.put("id", id);
		return rawParams;
	}

}
