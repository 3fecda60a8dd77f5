/*
 * Loads cropped thumbnails of local photos on a worker thread and caches them by path in soft
 * references, which the collector may clear under memory pressure. The worker decodes and crops. A
 * Handler bound to the caller's thread then stores the result and calls the callback, so the cache
 * is only written on that thread.
 */
package jalbeVex.view;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.SoftReference;
import java.util.HashMap;

import jalbeVex.utils.ImageUtil;

/**
 * 异步加载本地图片缩略图
 */
public class AsyncImageLoader {
	private HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();

	/**
	 * Returns the cached thumbnail at once, else null; the thumbnail then comes through the
	 * callback, on the thread that called this.
	 */
	public Bitmap loadDrawable(final String imageUrl, final int width, final int height,
			final ImageCallback imageCallback) {
		if (imageCache.containsKey(imageUrl)) {
			// The key can remain after its bitmap has been collected. get() then returns null and
			// the path is loaded again.
			Bitmap bitmap = imageCache.get(imageUrl).get();
			if (bitmap != null) {
				return bitmap;
			}
		}
		// The Handler is created here, so the calling thread needs a Looper, and results are
		// delivered on that thread.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				// A failed decode is not cached, but it still reaches the callback as null.
				if (msg.obj != null) {
					imageCache.put(imageUrl, new SoftReference<Bitmap>((Bitmap) msg.obj));
				}
				imageCallback.imageLoaded((Bitmap) msg.obj, imageUrl);
			}
		};
		new Thread() {
			public void run() {
				// Subsampling leaves the bitmap at least the target size. The centre crop then
				// makes it exactly width × height, and the intermediate bitmap is freed.
				Bitmap bitmap = ImageUtil.decodeFile(imageUrl, width, height,
						ImageUtil.ScalingLogic.PIC_CROP);
				if (bitmap != null) {
					Bitmap thumb = ImageUtil.createScaledBitmap(bitmap, width, height,
							ImageUtil.ScalingLogic.PIC_CROP);
					bitmap.recycle();
					bitmap = thumb;
				}
				handler.sendMessage(handler.obtainMessage(0, bitmap));
			}
		}.start();
		return null;
	}

	public interface ImageCallback {
		public void imageLoaded(Bitmap imageBitmap, String imageUrl);
	}
}
