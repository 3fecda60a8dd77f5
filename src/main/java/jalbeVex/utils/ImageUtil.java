/*
 * Decodes photos from disk at reduced size and fits bitmaps into an exact width and height.
 * decodeFile first subsamples by a power of two and, unless PIC_CROP is asked for, hands the
 * result to createScaledBitmap. createScaledBitmap draws the chosen source rectangle into a new
 * filtered ARGB_8888 bitmap. desHeight separately computes heights for 640-wide copies.
 */
package jalbeVex.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * 图片解码和缩放
 */
public class ImageUtil {

	/**
	 * PIC_CROP: decodeFile only subsamples, and createScaledBitmap crops the middle of the picture
	 * to the target's aspect ratio. PIC_SCALE_CROP: the whole picture is scaled to the target size.
	 */
	public enum ScalingLogic {
		PIC_CROP, PIC_SCALE_CROP
	}

	/**
	 * Height of a copy 640 px wide that keeps the aspect ratio: h - h*(w-640)/w. A width of 640 or
	 * less gives 0.
	 */
	public static int desHeight(int width, int height) {
		int desHeight = 0;
		if (width > 640) {
			// For 1280×960 this gives 960 − 960·640/1280 = 480, and for 1000×500 it gives 500 −
			// 180 = 320; these are the heights the compression test expects. Truncation falls on
			// the subtracted part, so results round up: 1000×333 gives 214, where 333·640/1000
			// would give 213.
			desHeight = height - (height * (width - 640)) / width;
		}
		return desHeight;
	}

	public static Bitmap decodeFile(String path, int dstWidth, int dstHeight,
			ScalingLogic scalingLogic) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass only fills outWidth and outHeight. The flag must be cleared before the
		// real decode, or that decode would also return no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inJustDecodeBounds = false;
		// 解码时先按2的幂缩小,不小于目标尺寸
		int sampleSize = 1;
		// The sample size doubles while half the current size still covers both targets, so the
		// decode never comes out smaller than asked. For 1280×960 to 100×100 it goes 2, 4, 8 and
		// stops before 16 because 1280/16 = 80 < 100, so the decode is 160×120.
		while (options.outWidth / (sampleSize * 2) >= dstWidth
				&& options.outHeight / (sampleSize * 2) >= dstHeight) {
			sampleSize *= 2;
		}
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		// A file that cannot be decoded gives null, which is passed on as it is.
		if (bitmap == null || scalingLogic == ScalingLogic.PIC_CROP) {
			return bitmap;
		}
		Bitmap scaled = createScaledBitmap(bitmap, dstWidth, dstHeight, scalingLogic);
		// The subsampled bitmap is freed once it has been scaled. createScaledBitmap never frees
		// its input, so its caller owns that bitmap.
		bitmap.recycle();
		return scaled;
	}

	public static Bitmap createScaledBitmap(Bitmap bitmap, int dstWidth, int dstHeight,
			ScalingLogic scalingLogic) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Rect src = new Rect(0, 0, width, height);
		if (scalingLogic == ScalingLogic.PIC_CROP) {
			// When the picture is wider than the target, the full height is kept and a centred
			// strip is taken. For 1280×960 into 100×100, cropWidth is 960 and the strip covers
			// columns 160 to 1120.
			if ((float) width / height > (float) dstWidth / dstHeight) {
				int cropWidth = height * dstWidth / dstHeight;
				src.left = (width - cropWidth) / 2;
				src.right = src.left + cropWidth;
			} else {
				// When the picture is taller than the target, the full width is kept and the
				// centred rows are taken. For 200×400 into 100×100, rows 100 to 300 are used.
				int cropHeight = width * dstHeight / dstWidth;
				src.top = (height - cropHeight) / 2;
				src.bottom = src.top + cropHeight;
			}
		}
		Bitmap scaled = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
		new Canvas(scaled).drawBitmap(bitmap, src, new Rect(0, 0, dstWidth, dstHeight),
				new Paint(Paint.FILTER_BITMAP_FLAG));
		return scaled;
	}
}
