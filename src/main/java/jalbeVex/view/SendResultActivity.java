/*
 * Shows the code passed in the "sendResult" extra after a successful upload, under a fixed label.
 * The back text, the button and the Back key each return to PhotosExchangeActivity with CLEAR_TOP.
 */
package jalbeVex.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

public class SendResultActivity extends Activity {
	private TextView resultBack,successLabel,successText;
	private Button successBtn;
	private Intent intent;
	private String result;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.result);
		init();
		myListener();
	}

	private void init() {
		resultBack = (TextView) findViewById(R.id.resultBack);
		successBtn = (Button) findViewById(R.id.successBtn);
		successText = (TextView) findViewById(R.id.successText);
		successLabel = (TextView) findViewById(R.id.successLabel);
		intent = getIntent();
		// The label text is fixed, and this value fills the text view below it.
		result = intent.getStringExtra("sendResult");
		successLabel.setText("发送成功，提取码：");
		successText.setText(result);
	}
	
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Both taps bring back PhotosExchangeActivity without finishing this activity; only the Back
	 * key path also calls finish().
	 */
	private void myListener() {
		resultBack.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				intent = new Intent(SendResultActivity.this, PhotosExchangeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		
		successBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				intent = new Intent(SendResultActivity.this, PhotosExchangeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
	}

	/**
	 * Only case 1 is listed, and it does nothing, so any message posted here has no effect.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:

				break;

			}
		};
	};

	/**
	 * Back is consumed and other keys get their default handling. Only the first Back press, not
	 * its repeats, navigates home.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			intent = new Intent(this, PhotosExchangeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
}
