/*
 * Confirms that the received photos were saved and offers three ways out: the back text, the
 * button and the hardware back key. Each one starts PhotosExchangeActivity with CLEAR_TOP, so the
 * activities stacked above it are cleared.
 */
package jalbeVex.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

public class ReceiveResultActivity extends Activity {

	private TextView resultBack, successText;
	private Button successBtn;
	private Intent  intent ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.receive_result);
		init();
		myListener();
	}

	private void init() {
		resultBack = (TextView) findViewById(R.id.receiveResultBack);
		successBtn = (Button) findViewById(R.id.receiveSuccessBtn);
		successText = (TextView) findViewById(R.id.receiveSuccessText);
		successText.setText("接收成功，已经存入本地相册");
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

		resultBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				intent = new Intent(ReceiveResultActivity.this,
						PhotosExchangeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		
		successBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				intent = new Intent(ReceiveResultActivity.this, PhotosExchangeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
	}
	/**
	 * A first back press navigates away and finishes this screen, while repeated back events are
	 * consumed without doing anything. Other keys go to the superclass.
	 */
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

			
			intent = new Intent(ReceiveResultActivity.this,
					PhotosExchangeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			ReceiveResultActivity.this.finish();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	};

}
