/*
 * Builds the phone the tests run on and moves the app through its screens. boot and addPhoto
 * prepare the device, its memory, its media store and its photos. next and awaitNext take started
 * intents in order. waitUntil pumps the main looper so that results posted by the app's worker
 * threads are delivered. fetch reads the service's own answers, and answerOnce replaces the reply
 * for a single request.
 */
package jalbeVex.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.MediaStoreProvider;

/** What the host gives the app in the tests: the phone's id, memory, media store and photos. */
class Host {

	static void boot() {
		Context context = RuntimeEnvironment.getApplication();
		// The nano-time suffix gives each test a new id, so the service holds no codes from
		// earlier tests for it.
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
				.setDeviceId("phone-" + System.nanoTime());
		// This is well above the low-memory cut-off, so the settings button stays visible and
		// compression may be switched on.
		PhotosExchangeActivityTest.setFreeMemory(512L * 1024 * 1024);
		// MediaStore URIs under the "media" authority then reach MediaStoreProvider for this test.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
	}

	/** A real JPEG photo in a folder of the device's storage, added to the media store. */
	static String addPhoto(String folder, String name, int width, int height) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), folder + "/" + name);
		file.getParentFile().mkdirs();
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			// Only the top row gets colours that vary with x; the rest of the image stays black.
			image.setRGB(x, 0, x * 0x10203);
		}
		ImageIO.write(image, "jpg", file);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getPath());
		RuntimeEnvironment.getApplication().getContentResolver()
				.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		return file.getPath();
	}

	/** Runs the main thread's work until done holds, as the device would while the user waits. */
	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// The 30-second wall-clock limit makes a wait that never ends fail instead of hanging the
		// run.
		long end = System.currentTimeMillis() + 30000;
		// A condition that is already true returns without idling, so callers that read views
		// afterwards idle once more themselves.
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Runs the messages that the app's worker threads have posted to the main thread so
			// far.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Opens the screen that the activity started last, checking that it is the expected one. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from, Class<T> screen) {
		// getNextStartedActivity removes the intent it returns, so successive calls walk through
		// the started screens in order.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// setup runs create, start and resume with the intent the app sent, so its extras reach
		// the new screen.
		return (T) Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Waits for the activity to start the screen, and opens it. */
	static <T extends Activity> T awaitNext(Activity from, Class<T> screen) throws InterruptedException {
		// peek leaves the intent in place for next to take.
		waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		return next(from, screen);
	}

	/** What the web service answers, through the proxy that the tests' JVM is set to. */
	static byte[] fetch(String url, String form) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Writing a body turns the request into a POST. With no form it stays a GET, as used for
		// the photo file URLs.
		if (form != null) {
			conn.setDoOutput(true);
			conn.getOutputStream().write(form.getBytes("UTF-8"));
		}
		try (InputStream in = conn.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		}
	}

	/** A server on loopback that answers one request with the body, as the proxy; returns its port. */
	static String answerOnce(String body) throws Exception {
		// Port 0 lets the system pick a free port, and a backlog of one fits the single request.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			// The server is closed after its one client, so a second request to this port is
			// refused.
			try (ServerSocket s = server; Socket client = s.accept()) {
				// The reply ignores what was asked. With HTTP/1.0 and no length, the body ends
				// when the output is shut.
				client.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n" + body).getBytes("UTF-8"));
				client.shutdownOutput();
				// Reading the request until the client closes keeps the socket open until the app
				// is done with it.
				client.getInputStream().transferTo(OutputStream.nullOutputStream());
			} catch (IOException e) {
				// the app went away
			}
		}).start();
		return String.valueOf(server.getLocalPort());
	}

	/** Opens the upload screen as the pick screen's send text does. */
	static SendProgressActivity send(String... paths) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendProgressActivity.class);
		// Calling with no paths sends an empty list, which the failed-upload test expects to end
		// in the resend toast.
		intent.putStringArrayListExtra("pathList", new ArrayList<String>(Arrays.asList(paths)));
		return Robolectric.buildActivity(SendProgressActivity.class, intent).setup().get();
	}

	/** Uploads the photos through the app and returns the code that it shows. */
	static String upload(String... paths) throws InterruptedException {
		// Waits for the result screen, whose successText holds the code.
		SendResultActivity result = awaitNext(send(paths), SendResultActivity.class);
		return ((TextView) result.findViewById(R.id.successText)).getText().toString();
	}

	/** Each of the screen's exits, and Back, leads to the main screen. */
	static void exitsToMainScreen(Activity screen, int... exits) {
		for (int exit : exits) {
			// Every exit is clicked on the same screen. Each one must start the main screen, and
			// next takes those intents in turn.
			screen.findViewById(exit).performClick();
			next(screen, PhotosExchangeActivity.class);
		}
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		next(screen, PhotosExchangeActivity.class);
	}
}
