/*
 * Screen showing this device's records fetched from a server, with refresh and delete. getRecord
 * and deleteRecord each run one POST on a new thread, using the device id read from the
 * "PhotosExchange" preferences. Both report back through the handler, which runs on the main
 * thread and owns the progress dialog, the record list and the adapter. Both a successful and a
 * failed delete are followed by a reload, so the list is always rebuilt from the server's answer.
 */
package jalbeVex.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import jalbeVex.adapter.RecordAdapter;
import jalbeVex.entity.Record;
import jalbeVex.utils.HttpObject;

public class CodeRecordActivity extends Activity {
	private ListView recordListView;// 显示记录的listview
	private TextView back;// 返回
	private Button fresh;// 刷新
	/**
	 * Replaced by each successful load. Long-click deletion removes from it by position, so it
	 * must be the list the current adapter shows.
	 */
	private List<Record> records;// 记录列表
	private RecordAdapter adapter;// 记录的adapter
	private SharedPreferences sp;// 共享参数
	/**
	 * Empty string when no id was saved; it is sent as-is in every request.
	 */
	private String deviceid;// 设备id
	/**
	 * Set on the main thread just before deleteRecord starts its thread, then read there by
	 * getDeleteParams.
	 */
	private String deleteCode;// 删除的Code
	private Toast toast = null;

	/**
	 * Dialog choices: index 0 deletes, and any other index does nothing, matching the switch
	 * below.
	 */
	private String[] info = { "删除记录", "不删除" };

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.code_record);
		init();
		myListener();
		getRecord();
	}

	/**
	 * Shown by init and by each refresh; the handler dismisses it on codes 0 and 2.
	 */
	ProgressDialog progressDialog = null;

	/********************************
	 * 程序初始化
	 * 
	 */

	public void init() {

		// Shown before the first getRecord so it covers the initial load.
		progressDialog = ProgressDialog.show(this, null, "正在加载,请稍候... ...");

		recordListView = (ListView) findViewById(R.id.recordListView);
		recordListView.setFadingEdgeLength(0);
		fresh = (Button) findViewById(R.id.fresh);
		back = (TextView) findViewById(R.id.recordBack);
		sp = getSharedPreferences("PhotosExchange", Context.MODE_PRIVATE);
		// The id is read once; a later change to the preference is not seen while this screen
		// lives.
		deviceid = sp.getString("deviceId", "");
		Log.i("deviceId-------", deviceid);
		records = new ArrayList<Record>();

	}


	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	/**
	 * 控件监听
	 * */
	public void myListener() {

		// 返回
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CodeRecordActivity.this.finish();
			}
		});

		// 刷新listview
		fresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				progressDialog = ProgressDialog.show(CodeRecordActivity.this,
						null, "正在刷新,请稍候... ...");
				getRecord();

			}
		});
		recordListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					public boolean onItemLongClick(AdapterView<?> parent,
							View convertView, int position, long id) {
						AlertDialog.Builder ad = new AlertDialog.Builder(
								CodeRecordActivity.this);
						ad.setTitle("是否要删除记录");

						ad.setItems(info, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0:

									Log.i("position----", records.get(position)
											.getRecordContent()
											+ "/"
											+ position);
									// The code is read before the row is removed, since removal
									// shifts later positions down by one.
									deleteCode = records.get(position)
											.getRecordContent();
									// The row disappears at once, before the server answers;
									// notifyDataSetChanged then redraws the list without it.
									records.remove(position);
									deleteRecord();
									adapter.notifyDataSetChanged();
									recordListView.invalidate();
									break;

								default:
									break;
								}

							}
						});

						ad.show();
						// The long press is reported as not consumed.
						return false;
					}
				});
	}

	/**
	 * 获得记录和时间
	 * */
	public void getRecord() {
		new Thread() {

			public void run() {
				String result;
				try {
					result = HttpObject
							.sendPostRequest(
									handler,
									"http://service.example/resource/GetResourceList.action",
									getParam(), "UTF-8");
					Log.i("result---", String.valueOf(result.length()));
					// Bodies of 11 characters or fewer count as "no records"; only 12 or more are
					// parsed as JSON.
					if (result.length() > 11) {
						try {
							JSONObject jsonObj = new JSONObject(result);
							// The "id" field is read as text and parsed again as an array. Each
							// element gives a record whose content is its "id" and whose time is
							// its "expire".
							if (!jsonObj.isNull("id")) {
								String info = jsonObj.getString("id");
								Log.i("info--------", info);
								JSONArray js = new JSONArray(info);

								Record record;
								List<Record> list = new ArrayList<Record>();
								int length = js.length();

								for (int i = 0; i < length; i++) {
									record = new Record();
									JSONObject json = (JSONObject) js.opt(i);
									record.setRecordContent(json
											.getString("id"));
									record.setRecordTime(json
											.getString("expire"));
									list.add(record);
								}
								Message message = new Message();
								// Code 2 carries the parsed list; code 0 covers both an empty
								// answer and any failure.
								message.what = 2;
								message.obj = list;
								handler.sendMessage(message);

							} else {
								Message message = new Message();
								message.what = 0;
								handler.sendMessage(message);
							}
						} catch (Exception e) {
							e.printStackTrace();
							handler.sendEmptyMessage(0);
						}
					} else {
						Message message = new Message();
						message.what = 0;
						handler.sendMessage(message);
					}

				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(0);
				}
			}
		}.start();
	}

	public void deleteRecord() {
		new Thread() {
			String result;

			public void run() {
				try {
					result = HttpObject
							.sendPostRequest(
									handler,
									"http://service.example/resource/DeleteResource.action",
									getDeleteParams(), "UTF-8");
					// Only a non-null response is examined. Success means its "success" field
					// equals the string "1".
					if (result != null) {
						JSONObject jsonObject = new JSONObject(result);
						if (jsonObject.getString("success") != null
								&& jsonObject.getString("success").equals("1")) {
							// Toast 只能在主线程创建
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									toast = Toast.makeText(CodeRecordActivity.this,
											"删除成功", Toast.LENGTH_SHORT);
									toast.show();
									toast = null;
								}
							});
							// Reloading replaces the locally edited list with the server's, on a
							// further new thread.
							getRecord();
						} else {
							sendMessage(3, result);
						}
					}

				} catch (Exception e) {
					// Any exception, including a body that is not JSON or lacks "success", is
					// reported as code 3 with empty text.
					sendMessage(3, "");
				}

			}
		}.start();
	}

	/**
	 * http POST方法需要的参数
	 */
	public Map<String, Object> getParam() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("deviceid", deviceid);
		return params;

	}

	public Map<String, Object> getDeleteParams() {
		Map<String, Object> params = new HashMap<String, Object>();
		// The delete request adds the chosen code under "id" to the same device id the list
		// request sends.
		params.put("deviceid", deviceid);
		params.put("id", deleteCode);
		return params;

	}

	/**
	 * Called from worker threads; queuing the message to the handler moves the UI work to the main
	 * thread.
	 */
	public void sendMessage(int what, String result) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = result;
		handler.sendMessage(msg);
	}

	/**
	 * handler
	 */
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Codes: 0 is no records or a failed load, 2 is a loaded list in obj, 3 is a failed
			// delete and 999 is a network error.
			switch (msg.what) {
			case 0:// 没有记录
				progressDialog.dismiss();
				toast = Toast.makeText(CodeRecordActivity.this, "您当前没有记录",
						Toast.LENGTH_LONG);
				toast.show();
				toast = null;
				break;
			case 2:// 有记录
				if (progressDialog.isShowing() && progressDialog != null) {
					progressDialog.dismiss();
				}
				// The worker's list replaces the old one and gets a new adapter, so later long
				// clicks index into this list.
				records = (List<Record>) msg.obj;
				adapter = new RecordAdapter(records,
						CodeRecordActivity.this);
				recordListView.setAdapter(adapter);
				break;
			case 3:// 删除不成功
				toast = Toast.makeText(CodeRecordActivity.this, "删除不成功",
						Toast.LENGTH_SHORT);
				toast.show();
				toast = null;
				// The list had dropped the code already: it comes back from the server.
				getRecord();
				break;
			case 999:// 网络错误
				toast = Toast.makeText(CodeRecordActivity.this, "网络错误，请检查网络",
						Toast.LENGTH_LONG);
				toast.show();
				toast = null;
				break;

			}
		}

	};

}
