/*
 * Gives the folder on external storage where received photos are written, and creates it and its
 * parents on first use.
 */
package jalbeVex.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileUtil {

	/**
	 * 接收的照片存放目录,不存在则创建
	 */
	public static String setMkdir(Context context) {
		File dir = new File(Environment.getExternalStorageDirectory(), "PhotosExchange");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getPath();
	}
}
