/*
 * Main screen: shows an ad banner, starts online-config fetching and saves the device ID under
 * "deviceId" in the "PhotosExchange" preferences. It warns with a dialog when no network is
 * active. Four buttons each open another activity. On every resume, free RAM decides whether the
 * settings button is shown; when it is hidden, the stored "isChecked" flag is reset to
 * Constact.UN_CHECKED. The preferences editor created in init() is reused by onResume(), which
 * Android runs only after onCreate().
 */
package jalbeVex.view;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.UmengOnlineConfigureListener;

import org.json.JSONObject;

import jalbeVex.utils.Constact;

/**
 * 
 * 随行照片的主Activity
 * 
 *
 */
public class PhotosExchangeActivity extends Activity {

	private Button setButton;
	private Button sendImageBtn;
	private Button receiveImageBtn;
	private Button sentImageBtn;
	private Intent intent;
	private AdView adView;
	private SharedPreferences sp;
	/**
	 * Editor shared by init() and onResume(); each write is committed at once.
	 */
	private SharedPreferences.Editor ed;
	/**
	 * Value from TelephonyManager.getDeviceId(); may be null, which the log line turns into the
	 * text "null".
	 */
	private String deviceid;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before init() looks up views, or findViewById returns null.
		setContentView(R.layout.main);
		init();
		// Listeners are attached after init() because they need the button fields it fills.
		myListener();

	}

	private void init() {
		// 实例化广告条
		adView = (AdView) this.findViewById(R.id.adView);
		// 发起广告请求
		adView.loadAd(new AdRequest());

		// 获得更新信息集合
		MobclickAgent.updateOnlineConfig(PhotosExchangeActivity.this);
		MobclickAgent
				.setOnlineConfigureListener(new UmengOnlineConfigureListener() {
					// 获得更新信息
					@Override
					public void onDataReceived(JSONObject data) {
						// 未实现
					}
				});

		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The result is also written to preferences, so a null here is stored as null.
		deviceid = tm.getDeviceId();
		Log.i("device---id", "" + deviceid);

		setButton = (Button) findViewById(R.id.set);
		sendImageBtn = (Button) findViewById(R.id.sendImage);
		receiveImageBtn = (Button) findViewById(R.id.receiveImage);
		sentImageBtn = (Button) findViewById(R.id.sentImage);

		sp = this.getSharedPreferences("PhotosExchange", MODE_PRIVATE);
		ed = sp.edit();
		// commit() writes synchronously, so the ID is saved before any button can open another
		// screen.
		ed.putString("deviceId", deviceid).commit();
		//获取手机屏幕分辨率
		DisplayMetrics displaysMetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay()
				.getMetrics(displaysMetrics);
		Log.i("kgao--", "手机屏幕分辨率： \n" + displaysMetrics.widthPixels + "*"
				+ displaysMetrics.heightPixels);
		ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network at all, not a failed connection, triggers the dialog.
		if (conn.getActiveNetworkInfo() == null) {
			AlertDialog.Builder b = new AlertDialog.Builder(
					PhotosExchangeActivity.this)
					.setTitle("没有可用的网络").setMessage("是否对网络进行设置？");
			b.setPositiveButton("是", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Opens the general settings screen, not a network-specific one.
					startActivity(new Intent(
							android.provider.Settings.ACTION_SETTINGS));
				}
			})
					.setNeutralButton("否", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.cancel();
						}
					}).show();

		}
	}

	@Override
	protected void onResume() {
		// Threshold in the units of getAvailMemory(): for example, 60,000,000 free bytes / 1024000
		// = 58, which is above 50, so the button is shown; 40,000,000 gives 39 and hides it.
		if (Integer.valueOf(getAvailMemory()) > 50) {
			setButton.setVisibility(View.VISIBLE);
			setButton.setClickable(true);
		} else {
			setButton.setVisibility(View.GONE);
			// Hiding the settings button also clears the saved checked state, so the option stays
			// off while memory is low.
			ed.putInt("isChecked", Constact.UN_CHECKED).commit();
		}
		super.onResume();
		// Called after super.onResume() so the analytics session starts once the activity is
		// resumed; paired with onPause().
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	// 销毁广告
	@Override
	protected void onDestroy() {
		// Guards against a null banner before destroy() releases it.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	// 获得RAM剩余内存的方法
	private String getAvailMemory() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		// Integer division truncates, so the string is always a whole number that Integer.valueOf
		// in onResume() can parse.
		String availMemory = Long.toString(mi.availMem / 1024000);
		Log.i("availMemory--", availMemory);
		return availMemory;
	}

	/**
	 * Each listener writes to the shared intent field before starting the activity; the field
	 * holds only the most recent intent.
	 */
	private void myListener() {

		setButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(PhotosExchangeActivity.this,
						SetActivity.class);
				startActivity(intent);

			}
		});
		sendImageBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				intent = new Intent(PhotosExchangeActivity.this,
						AlbumSortActivity.class);
				startActivity(intent);

			}
		});
		receiveImageBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				intent = new Intent(PhotosExchangeActivity.this,
						ReceiveImageActivity.class);
				startActivity(intent);

			}
		});
		sentImageBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				intent = new Intent(PhotosExchangeActivity.this,
						CodeRecordActivity.class);
				startActivity(intent);

			}
		});
	}

	/**
	 * Back stops here and other keys get their default handling. Only the first back press, not an
	 * auto-repeat, acts: it finishes the activity and then kills the whole process.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
}
