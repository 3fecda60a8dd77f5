/*
 * Covers the receiving side. typeCode enters a code box by box from the main screen. Received
 * files are compared byte for byte with the uploads and looked up in the media store. download
 * starts the progress screen straight from a reply, so a local socket can serve the files and be
 * cancelled mid-transfer. Refused codes are told apart by their exact toasts.
 */
package jalbeVex.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import jalbeVex.utils.FileUtil;

/** Receiving photos by code into the gallery. */
@RunWith(RobolectricTestRunner.class)
public class ReceivePhotosTest {

	@Before
	public void setUp() {
		Host.boot();
	}

	/**
	 * The code has five characters, one per box, in this order.
	 */
	private static final int[] BOXES = { R.id.editOne, R.id.editTwo, R.id.editThree, R.id.editFour,
			R.id.editFive };

	/** The box that has the focus. */
	private static EditText focused(ReceiveImageActivity receive) {
		// Returns null when no box has focus; typeCode would then fail on it.
		for (int box : BOXES) {
			if (receive.findViewById(box).isFocused()) {
				return (EditText) receive.findViewById(box);
			}
		}
		return null;
	}

	/** Types the code into the five boxes, each into the box that has the focus. */
	private static ReceiveImageActivity typeCode(String code) {
		PhotosExchangeActivity main = Robolectric.setupActivity(PhotosExchangeActivity.class);
		main.findViewById(R.id.receiveImage).performClick();
		ReceiveImageActivity receive = Host.next(main, ReceiveImageActivity.class);
		// Idling lets the screen finish starting up before focus is set.
		shadowOf(Looper.getMainLooper()).idle();
		receive.findViewById(R.id.editOne).requestFocus();
		for (char c : code.toCharArray()) {
			// Relies on the screen moving focus to the next box once a box holds a character;
			// after five characters the last box keeps focus.
			focused(receive).setText(String.valueOf(c));
		}
		return receive;
	}

	@Test
	public void receivesPhotosByCodeIntoTheGallery() throws Exception {
		String first = Host.addPhoto("Trips", "one.jpg", 64, 48);
		// Different sizes make the two files' contents differ, so each received file must match
		// its own source.
		String second = Host.addPhoto("Trips", "two.jpg", 80, 60);
		String code = Host.upload(first, second);

		ReceiveImageActivity receive = typeCode(code);
		assertEquals(R.id.editFive, focused(receive).getId());
		receive.findViewById(R.id.getImageBtn).performClick();
		ReceiveProgressActivity progress = Host.awaitNext(receive, ReceiveProgressActivity.class);
		ReceiveResultActivity result = Host.awaitNext(progress, ReceiveResultActivity.class);
		assertEquals("2/2", ((TextView) progress.findViewById(R.id.currentPage)).getText().toString());
		// After handing over to the result screen, the progress screen starts nothing more.
		assertTrue(shadowOf(progress).peekNextStartedActivity() == null);

		String folder = FileUtil.setMkdir(progress);
		for (String sent : new String[] { first, second }) {
			// A received file keeps the sent file's name inside the app's receive folder.
			File received = new File(folder, new File(sent).getName());
			assertArrayEquals(Files.readAllBytes(new File(sent).toPath()), Files.readAllBytes(received.toPath()));
			Cursor cursor = progress.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					null, "_data=?", new String[] { received.getPath() }, null);
			// Exactly one media entry per file means no file is indexed twice.
			assertEquals(1, cursor.getCount());
		}

		Host.exitsToMainScreen(result, R.id.receiveResultBack, R.id.receiveSuccessBtn);
	}

	@Test
	public void focusGoesBackOnDeleteAndWrongOrMissingCodesAreRefused() throws Exception {
		// Two characters leave the focus on the third box.
		ReceiveImageActivity receive = typeCode("ab");
		receive.findViewById(R.id.receiveMore).performClick();
		EditText third = (EditText) receive.findViewById(R.id.editThree);
		assertTrue(third.isFocused());
		// Pressing delete in an empty box moves focus back to the box before it.
		third.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		assertTrue(receive.findViewById(R.id.editTwo).isFocused());
		receive.findViewById(R.id.getImageBtn).performClick();
		// A short code is refused at once and no screen starts. This toast ends in a space, unlike
		// the service's refusal below, which tells the two apart.
		assertEquals("提取码不对，请重新输入 ", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(receive).peekNextStartedActivity() == null);

		receive = typeCode("zzzzz");
		receive.findViewById(R.id.getImageBtn).performClick();
		final ReceiveImageActivity unknown = receive;
		// The second toast of this test comes from the service refusing an unknown code of full
		// length.
		Host.waitUntil(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("提取码不对，请重新输入", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(unknown).peekNextStartedActivity() == null);

		String port = System.getProperty("http.proxyPort");
		// With the proxy port at 1 the app's request fails, and that must give the network-error
		// toast.
		System.setProperty("http.proxyPort", "1");
		try {
			typeCode("zzzzz").findViewById(R.id.getImageBtn).performClick();
			Host.waitUntil(() -> ShadowToast.showedToast("网络错误，请检查网络"));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	private static ReceiveProgressActivity download(String reply) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReceiveProgressActivity.class);
		// The reply is passed under receiveImage, as the code screen would pass it, which skips
		// code entry.
		return Robolectric.buildActivity(ReceiveProgressActivity.class,
				intent.putExtra("receiveImage", reply)).setup().get();
	}

	@Test
	public void cancelOrABadReplyGoesBackToTheMainScreen() throws Exception {
		// The local server serves the files, and a backlog of two leaves room for both files'
		// connections.
		try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
			String files = "http://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort();
			// The reply lists two files on that server, along with the count and volumn fields the
			// app reads.
			ReceiveProgressActivity progress = download("{\"volumn\":\"4096\",\"count\":\"2\",\"files\":[{\"url\":\""
					+ files + "/one.jpg\"},{\"url\":\"" + files + "/two.jpg\"}]}");
			File folder = new File(FileUtil.setMkdir(progress));
			try (Socket first = server.accept()) {
				first.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes("UTF-8"));
				// The header and 1024 zero bytes are sent but the connection stays open, so the
				// download is caught partway through the first file.
				first.getOutputStream().write(new byte[1024]);
				// Waiting until all sent bytes are on disk makes the cancel land during the
				// transfer.
				Host.waitUntil(() -> new File(folder, "one.jpg").length() == 1024);
				progress.findViewById(R.id.cancel).performClick();
				Host.next(progress, PhotosExchangeActivity.class);
			}
			// One second with no new connection shows that the second file was never requested.
			server.setSoTimeout(1000);
			assertThrows(SocketTimeoutException.class, server::accept);
			// Cancelling removes the partial file and leaves nothing indexed.
			assertFalse(new File(folder, "one.jpg").exists());
			assertFalse(new File(folder, "two.jpg").exists());
			assertEquals(0, progress.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					null, null, null, null).getCount());
		}

		// A failure reply sends the user back to the main screen with the download-error toast.
		Host.awaitNext(download("{\"success\":\"0\"}"), PhotosExchangeActivity.class);
		assertEquals("下载出错，请重新下载", ShadowToast.getTextOfLatestToast());
	}
}
