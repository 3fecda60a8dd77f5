/*
 * Drives the sent-code screen against the web service. setUp boots the host with a new device id,
 * so the service starts with no codes for this phone, and it reads the id that the main screen
 * stored. Each step is checked both on the screen and in what serviceList says the service holds.
 */
package jalbeVex.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The codes this phone has sent, refreshed and deleted. */
@RunWith(RobolectricTestRunner.class)
public class CodeRecordTest {
	private PhotosExchangeActivity main;
	private String deviceId;

	@Before
	public void setUp() {
		Host.boot();
		main = Robolectric.setupActivity(PhotosExchangeActivity.class);
		// The main screen saves the id under this preferences name, and the service lists a
		// phone's codes by it.
		deviceId = main.getSharedPreferences("PhotosExchange", 0).getString("deviceId", null);
	}

	private CodeRecordActivity openRecords() throws InterruptedException {
		// Counting toasts first lets the wait notice a toast shown by this opening rather than an
		// earlier one.
		int toasts = ShadowToast.shownToastCount();
		main.findViewById(R.id.sentImage).performClick();
		CodeRecordActivity records = Host.next(main, CodeRecordActivity.class);
		ListView list = (ListView) records.findViewById(R.id.recordListView);
		// The wait ends on either outcome: codes loaded into the list, or a toast shown.
		Host.waitUntil(() -> list.getAdapter() != null || ShadowToast.shownToastCount() > toasts);
		// Idling lays out the rows so that getChildAt can reach them.
		shadowOf(Looper.getMainLooper()).idle();
		return records;
	}

	/** Long-presses a code and picks "删除记录" in the dialog. */
	private static void delete(CodeRecordActivity records, int position) {
		ListView list = (ListView) records.findViewById(R.id.recordListView);
		// Calls the list's long-press listener with the row's view, using the row's index as both
		// position and id. This opens the dialog whose first item deletes.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
	}

	private JSONArray serviceList() throws Exception {
		return new JSONObject(new String(Host.fetch("http://service.example/resource/GetResourceList.action",
				"deviceid=" + deviceId), "UTF-8")).getJSONArray("id");
	}

	/**
	 * getChildAt counts visible rows, so this matches list positions only while the list shows
	 * from its first row, as it does with two codes.
	 */
	private static String text(ListView list, int position, int view) {
		return ((TextView) list.getChildAt(position).findViewById(view)).getText().toString();
	}

	@Test
	public void listsRefreshesAndDeletesThisPhonesCodes() throws Exception {
		String first = Host.upload(Host.addPhoto("Trips", "a.jpg", 64, 48));
		String second = Host.upload(Host.addPhoto("Trips", "b.jpg", 64, 48));
		// The service's list, read before the screen opens, gives the order the rows must follow.
		JSONArray stored = serviceList();

		CodeRecordActivity records = openRecords();
		ListView list = (ListView) records.findViewById(R.id.recordListView);
		assertEquals(2, list.getAdapter().getCount());
		for (int i = 0; i < 2; i++) {
			assertEquals(stored.getJSONObject(i).getString("id"), text(list, i, R.id.recordContent));
			assertEquals(stored.getJSONObject(i).getString("expire"), text(list, i, R.id.recordTime));
		}

		// The rows' order is not assumed, so the row that holds the first upload is found by its
		// text.
		int index = text(list, 0, R.id.recordContent).equals(first) ? 0 : 1;
		delete(records, index);
		// Both the success toast and the one-row list must appear, because the list is reloaded
		// after the delete.
		Host.waitUntil(() -> ShadowToast.showedToast("删除成功") && list.getAdapter().getCount() == 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(second, text(list, 0, R.id.recordContent));
		assertEquals(1, serviceList().length());
		assertEquals(second, serviceList().getJSONObject(0).getString("id"));

		// A code made after the screen opened appears only once the refresh button reloads the
		// list.
		Host.upload(Host.addPhoto("Trips", "c.jpg", 64, 48));
		records.findViewById(R.id.fresh).performClick();
		Host.waitUntil(() -> list.getAdapter().getCount() == 2);
	}

	@Test
	public void noCodesAndAFailedDeleteGetTheirToasts() throws Exception {
		openRecords();
		assertEquals("您当前没有记录", ShadowToast.getTextOfLatestToast());
		String port = System.getProperty("http.proxyPort");
		try {
			// One reply reports failure and one is not JSON. Each is served once and must give
			// exactly one toast, the same toast as an empty list.
			for (String reply : new String[] { "{\"success\":\"0\"}", "<html>Service Unavailable</html>" }) {
				System.setProperty("http.proxyPort", Host.answerOnce(reply));
				int toasts = ShadowToast.shownToastCount();
				openRecords();
				assertEquals(toasts + 1, ShadowToast.shownToastCount());
				assertEquals("您当前没有记录", ShadowToast.getTextOfLatestToast());
			}
		} finally {
			// The port is restored even when an assertion fails, so later requests reach the
			// service again.
			System.setProperty("http.proxyPort", port);
		}

		String code = Host.upload(Host.addPhoto("Trips", "a.jpg", 64, 48));
		CodeRecordActivity records = openRecords();
		// Deletes the code on the service directly, so the app's own delete then gets a failure
		// reply.
		Host.fetch("http://service.example/resource/DeleteResource.action", "deviceid=" + deviceId + "&id=" + code);
		delete(records, 0);
		// The failure toast, then the list reloaded from the server, where the code is gone.
		Host.waitUntil(() -> ShadowToast.showedToast("删除不成功")
				&& ShadowToast.getTextOfLatestToast().equals("您当前没有记录"));
	}
}
