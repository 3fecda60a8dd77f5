/*
 * Checks the main screen's start-up decisions. It saves the device id, opens one screen per
 * button, hides the settings button and turns compression off when free memory is low, and asks to
 * open network settings when there is no network. Free memory is set through the ActivityManager
 * shadow in setFreeMemory, which Host.boot also uses.
 */
package jalbeVex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen. Also the app's start: run it alone to open the main screen. */
@RunWith(RobolectricTestRunner.class)
public class PhotosExchangeActivityTest {

	@Test
	public void mainScreenStoresDeviceIdAndOpensEachJob() {
		Context context = RuntimeEnvironment.getApplication();
		// A fixed id lets the stored value be compared exactly.
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
				.setDeviceId("867530900000001");
		// This is above the low-memory cut-off, which lies between this value and the 51200000
		// used below, so the settings button must stay visible.
		setFreeMemory(52428800);
		PhotosExchangeActivity activity = Robolectric.setupActivity(PhotosExchangeActivity.class);

		assertEquals("867530900000001", context.getSharedPreferences("PhotosExchange", 0)
				.getString("deviceId", null));
		int[] buttons = { R.id.set, R.id.sendImage, R.id.receiveImage, R.id.sentImage };
		Class<?>[] screens = { SetActivity.class, AlbumSortActivity.class,
				ReceiveImageActivity.class, CodeRecordActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			View button = activity.findViewById(buttons[i]);
			System.out.println("main screen button: " + ((TextView) button).getText());
			assertEquals(View.VISIBLE, button.getVisibility());
			// performClick returns true only when a click listener ran, so a button without a
			// listener fails here.
			assertTrue(button.performClick());
			// Each click's intent is taken off the queue, so the next round sees only its own
			// button's screen.
			assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity()
					.getComponent().getClassName());
		}
		// Keys other than Back are reported as unhandled and leave the screen open.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_VOLUME_UP)));
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void lowMemoryHidesSettingsAndTurnsCompressionOff() {
		Context context = RuntimeEnvironment.getApplication();
		// Compression is switched on first, so the test can see low memory turn it back off.
		context.getSharedPreferences("PhotosExchange", 0).edit().putInt("isChecked", 1).commit();
		setFreeMemory(51200000);
		PhotosExchangeActivity activity = Robolectric.setupActivity(PhotosExchangeActivity.class);

		assertEquals(View.GONE, activity.findViewById(R.id.set).getVisibility());
		// The default of -1 shows that 0 was actually written back, not that the key was removed.
		assertEquals(0, context.getSharedPreferences("PhotosExchange", 0).getInt("isChecked", -1));
	}

	@Test
	public void noNetworkAsksToOpenSettings() {
		Context context = RuntimeEnvironment.getApplication();
		// With no active network, the screen asks about settings as it starts.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		PhotosExchangeActivity activity = Robolectric.setupActivity(PhotosExchangeActivity.class);

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("是否对网络进行设置？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dialog delivers its button click through a message on the main looper, so idling
		// lets the settings screen start before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	static void setFreeMemory(long bytes) {
		// The app reads availMem through getMemoryInfo, so this value is the only free memory it
		// sees.
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.availMem = bytes;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
	}
}
