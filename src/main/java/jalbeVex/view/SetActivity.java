/*
 * Shows a checkbox for the "isChecked" preference in "PhotosExchange", which SendProgressActivity
 * reads to decide whether wide photos are scaled down before sending. The box is loaded in init
 * and written back only when leaving through the back text or the Back key, each time with a
 * synchronous commit.
 */
package jalbeVex.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import jalbeVex.utils.Constact;

public class SetActivity extends Activity {
	private TextView back;
	private CheckBox check;
	private SharedPreferences sp;
	private SharedPreferences.Editor ed;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set);
		init();
		myListener();
	}

	private void init() {
		check = (CheckBox) findViewById(R.id.rarCheck);
		back = (TextView) findViewById(R.id.setBack);
		sp = getSharedPreferences("PhotosExchange", Context.MODE_PRIVATE);
		ed = sp.edit();
		// If the stored value matches neither constant, the checkbox keeps its layout default.
		if(sp.getInt("isChecked", Constact.UN_CHECKED) == Constact.CHECKED){
			check.setChecked(true);
		}else if(sp.getInt("isChecked", Constact.UN_CHECKED) == Constact.UN_CHECKED){
			check.setChecked(false);
		}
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

			public void onClick(View v) {
				// The choice is saved only on leaving, so toggling alone changes nothing until
				// back is pressed.
				if(check.isChecked()){
					ed.putInt("isChecked", Constact.CHECKED).commit();
				}else {
					ed.putInt("isChecked", Constact.UN_CHECKED).commit();
				}
				finish();
			}	
		});
	}
	
	/**
	 * Back is consumed and saves the choice just like the back text does; other keys get their
	 * default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if(check.isChecked()){
				ed.putInt("isChecked", Constact.CHECKED).commit();
			}else {
				ed.putInt("isChecked", Constact.UN_CHECKED).commit();
			}
			finish();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
}
