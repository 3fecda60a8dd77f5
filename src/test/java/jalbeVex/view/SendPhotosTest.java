/*
 * Runs the sending side end to end. Photos are added to the media store, chosen through the album
 * list and the pick screen, and uploaded. They are then read back from the service by the code
 * shown, so what the user picked is compared with what the service stores. Also covered are the
 * ten-photo limit, reselection, the album list's cover cache, the compression setting's 640-pixel
 * copies and the failure exits.
 */
package jalbeVex.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.database.Cursor;
import android.provider.MediaStore;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import jalbeVex.adapter.AlbumAdapter;
import jalbeVex.adapter.AlbumDataModel;
import jalbeVex.entity.AlbumInfo;

/** Settings, the album list, picking photos, the upload and the code shown. */
@RunWith(RobolectricTestRunner.class)
public class SendPhotosTest {

	@Before
	public void setUp() {
		Host.boot();
	}

	@Test
	public void picksPhotosFromAnAlbumAndSendsThemForACode() throws Exception {
		// Eleven photos is one more than the pick limit.
		for (int i = 0; i < 11; i++) {
			Host.addPhoto("Trips", "trip" + i + ".jpg", 64, 48);
		}
		Host.addPhoto("Camera", "c.jpg", 300, 200);
		PhotosExchangeActivity main = Robolectric.setupActivity(PhotosExchangeActivity.class);
		main.findViewById(R.id.sendImage).performClick();

		AlbumSortActivity albums = Host.next(main, AlbumSortActivity.class);
		ListView albumList = (ListView) albums.findViewById(R.id.sortListView);
		shadowOf(Looper.getMainLooper()).idle();
		// The list shows Camera first and Trips second, and the row indexes below rely on this
		// order.
		assertEquals("Camera", ((AlbumInfo) albumList.getAdapter().getItem(0)).getName());
		assertEquals("(1)", ((TextView) albumList.getChildAt(0).findViewById(R.id.albumCount)).getText());
		assertEquals("Trips", ((TextView) albumList.getChildAt(1).findViewById(R.id.albumName)).getText());
		assertEquals("(11)", ((TextView) albumList.getChildAt(1).findViewById(R.id.albumCount)).getText());
		ImageView cover = (ImageView) albumList.getChildAt(0).findViewById(R.id.albumImage);
		// Covers load in the background, and a finished cover is 100 px wide even for the 300×200
		// photo.
		Host.waitUntil(() -> bitmap(cover).getWidth() == 100);

		// The row reused for another album while its own cover loads shows only that album's cover.
		AlbumDataModel model = new AlbumDataModel(albums);
		model.init();
		AlbumAdapter adapter = new AlbumAdapter(albums, model);
		// Binds Trips into the row view that shows Camera, then waits until Trips's cover appears
		// there.
		adapter.getView(1, albumList.getChildAt(0), albumList);
		Host.waitUntil(() -> bitmap(cover).getWidth() == 100);
		Bitmap trips = bitmap(cover);
		adapter.getView(0, albumList.getChildAt(0), albumList);
		// Rebinding the row to Camera must replace Trips's cover at once.
		assertNotSame(trips, bitmap(cover));
		// The row is bound to Trips again while Camera's cover loads into a new row. Once that
		// load is done, the reused row must still show Trips's bitmap, the same instance the cache
		// held.
		adapter.getView(1, albumList.getChildAt(0), albumList);
		Host.waitUntil(() -> bitmap((ImageView) adapter.getView(0, null, albumList)
				.findViewById(R.id.albumImage)).getWidth() == 100);
		assertSame(trips, bitmap(cover));
		// Opens the Trips album.
		albumList.performItemClick(albumList.getChildAt(1), 1, 1);

		SendProActivity pick = Host.next(albums, SendProActivity.class);
		GridView grid = (GridView) pick.findViewById(R.id.PhoneImageGrid);
		Gallery strip = (Gallery) pick.findViewById(R.id.gallery);
		TextView sendText = (TextView) pick.findViewById(R.id.sendText);
		// The grid's adapter and the send text's listener are both set only after the photos load,
		// so the wait covers both.
		Host.waitUntil(() -> grid.getAdapter() != null && sendText.hasOnClickListeners());
		assertEquals(11, grid.getAdapter().getCount());
		for (int i = 0; i < 10; i++) {
			tap(grid, i);
		}
		assertEquals(10, strip.getAdapter().getCount());
		// With ten photos selected, the eleventh tap is refused with the limit toast.
		tap(grid, 10);
		assertEquals("最多只能选10张图片发送", ShadowToast.getTextOfLatestToast());
		// Tapping a strip thumbnail removes it, so the count label and the strip drop to nine.
		strip.performItemClick(null, 0, 0);
		assertEquals("9张", ((TextView) pick.findViewById(R.id.selected)).getText().toString());
		assertEquals(9, strip.getAdapter().getCount());
		// Position 1 is still among the nine, so tapping it again gets the already-chosen toast.
		tap(grid, 1);
		assertEquals("您已经选择了这张图片", ShadowToast.getTextOfLatestToast());
		sendText.performClick();

		// peek leaves the intent in place for Host.next to open the upload screen with it.
		ArrayList<String> sent = shadowOf(pick).peekNextStartedActivity().getStringArrayListExtra("pathList");
		assertEquals(9, sent.size());
		SendResultActivity result = Host.awaitNext(Host.next(pick, SendProgressActivity.class), SendResultActivity.class);
		String code = ((TextView) result.findViewById(R.id.successText)).getText().toString();

		JSONObject stored = new JSONObject(new String(Host.fetch(
				"http://apiphoto.example/resource/DownloadFile.action", "id=" + code), "UTF-8"));
		JSONArray files = stored.getJSONArray("files");
		assertEquals(9, files.length());
		for (int i = 0; i < files.length(); i++) {
			String url = files.getJSONObject(i).getString("url");
			// Each stored URL ends in the sent file's name, which finds the path it came from.
			String name = url.substring(url.lastIndexOf('/') + 1);
			String path = sent.stream().filter(p -> p.endsWith("/" + name)).findFirst().get();
			// Without compression, the service stores each file unchanged.
			assertArrayEquals(Files.readAllBytes(new File(path).toPath()), Host.fetch(url, null));
		}

		Host.exitsToMainScreen(result, R.id.resultBack, R.id.successBtn);
	}

	private static Bitmap bitmap(ImageView image) {
		return ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	/** Taps a photo in the grid, scrolled to it as the user would. */
	private static void tap(GridView grid, int position) {
		// setSelection scrolls the grid so the tapped photo gets a child view, and idling lays
		// that view out.
		grid.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		// GridView has children only for visible cells, so the child index is the position minus
		// the first visible position.
		grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void compressionSettingSendsWidePhotosAs640PixelCopies() throws Exception {
		String wide = Host.addPhoto("Trips", "wide.jpg", 1280, 960);
		String narrow = Host.addPhoto("Trips", "narrow.jpg", 600, 450);
		// A file with the same name in another folder, so the two compressed copies must not
		// replace each other.
		String sameName = Host.addPhoto("Other", "wide.jpg", 1000, 500);
		PhotosExchangeActivity main = Robolectric.setupActivity(PhotosExchangeActivity.class);
		main.findViewById(R.id.set).performClick();
		SetActivity settings = Host.next(main, SetActivity.class);
		// Turns compression on; leaving through setBack saves 1 and finishes the screen.
		settings.findViewById(R.id.rarCheck).performClick();
		settings.findViewById(R.id.setBack).performClick();
		assertEquals(1, main.getSharedPreferences("PhotosExchange", 0).getInt("isChecked", -1));
		assertTrue(settings.isFinishing());

		String code = Host.upload(wide, narrow, sameName);
		Set<Integer> heights = new HashSet<Integer>();
		JSONArray files = new JSONObject(new String(Host.fetch(
				"http://apiphoto.example/resource/DownloadFile.action", "id=" + code), "UTF-8"))
				.getJSONArray("files");
		for (int i = 0; i < files.length(); i++) {
			String url = files.getJSONObject(i).getString("url");
			byte[] bytes = Host.fetch(url, null);
			// Both wide photos' copies have names ending in _wide.jpg; the narrow photo's does
			// not.
			if (url.endsWith("_wide.jpg")) {
				BufferedImage copy = ImageIO.read(new ByteArrayInputStream(bytes));
				// Each copy is 640 px wide with the height from ImageUtil.desHeight: 480 for
				// 1280×960 and 320 for 1000×500.
				assertEquals(640, copy.getWidth());
				heights.add(copy.getHeight());
				// The copy is also saved in the DCIM album, byte for byte the same as what was
				// sent.
				Cursor saved = main.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						new String[] { "_data" }, "bucket_display_name=? and _data like ?",
						new String[] { "DCIM", "%/" + url.substring(url.lastIndexOf('/') + 1) }, null);
				assertTrue(saved.moveToFirst());
				assertArrayEquals(Files.readAllBytes(new File(saved.getString(0)).toPath()), bytes);
			} else {
				// A photo 640 px wide or less is sent as it is.
				assertArrayEquals(Files.readAllBytes(new File(narrow).toPath()), bytes);
			}
		}
		assertEquals(3, files.length());
		// Two different heights show that both same-named photos were kept.
		assertEquals(new HashSet<Integer>(Arrays.asList(480, 320)), heights);

		settings = Robolectric.setupActivity(SetActivity.class);
		settings.findViewById(R.id.rarCheck).performClick();
		// Back also saves the setting, which here turns it off.
		settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(0, main.getSharedPreferences("PhotosExchange", 0).getInt("isChecked", -1));
	}

	@Test
	public void failedUploadsAndAnEmptyGalleryGoBackToTheMainScreen() throws Exception {
		AlbumSortActivity albums = Robolectric.setupActivity(AlbumSortActivity.class);
		// With no photos, the album screen shows its empty toast and returns to the main screen.
		assertEquals("手机没有图片,请先加载图片", ShadowToast.getTextOfLatestToast());
		Host.next(albums, PhotosExchangeActivity.class);

		// With no paths, the upload fails and the screen returns with the resend toast.
		SendProgressActivity progress = Host.send();
		Host.awaitNext(progress, PhotosExchangeActivity.class);
		assertEquals("上传失败,请重新发送", ShadowToast.getTextOfLatestToast());

		String port = System.getProperty("https.proxyPort");
		// The upload goes over HTTPS, so only the https proxy port is broken here, and the
		// check-network toast must follow.
		System.setProperty("https.proxyPort", "1");
		try {
			progress = Host.send(Host.addPhoto("Trips", "a.jpg", 64, 48));
			Host.awaitNext(progress, PhotosExchangeActivity.class);
		} finally {
			System.setProperty("https.proxyPort", port);
		}
		assertEquals("上传失败,请检查网络", ShadowToast.getTextOfLatestToast());
		assertTrue(progress.isFinishing());
	}
}
