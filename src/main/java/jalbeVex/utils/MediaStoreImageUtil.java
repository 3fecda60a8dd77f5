package jalbeVex.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MediaStoreImageUtil {

	public static final int   EXTERNAL_TYPE_LOCATION = 0;
	public static final int   INTERNAL_TYPE_LOCATION = 1;
	
	public static class ImageInfo{
		public String imageFileName;
		public int    location;
	}
	
	/**
	 * Returns null, not an empty list, when nothing matches or the query throws. The finally block
	 * closes the cursor on every path.
	 */
	public static List<ImageInfo> queryMediaStoreImages(Context ctx, String selector, int type) {

		Cursor imageCursor = null;
		int columnData = 0;
		List<ImageInfo> arrInfos = null;

		try {

			// Results come newest first, ordered by date added descending.
			imageCursor = queryImages(ctx, selector, null, type);

			int cnt = imageCursor.getCount();

			if (cnt > 0) {
				arrInfos = new ArrayList<ImageInfo>(cnt);
				columnData = imageCursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

				while (imageCursor.moveToNext()) {
					ImageInfo info = new ImageInfo();
					info.imageFileName = imageCursor.getString(columnData);
					info.location = type;
					arrInfos.add(info);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (imageCursor != null) {
				imageCursor.close();
			}
		}

		return arrInfos;
	}

	private static Cursor queryImages(Context context, String where, String[] whereArgs, int type) {
		final String columns[] = {MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA};
		ContentResolver resolver = context.getContentResolver();

		// Every image query reads the external content table.
		return resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, where, whereArgs, MediaStore.Images.Media.DATE_ADDED + " desc");
	}
	
	/**
	 * 组装相册名列表
	 */
	public static HashMap<String, Integer> queryAlbumList(Context context, int type) {

		// Sorting does not affect the counts, because they are tallied in a map.
		String[] projection = { 
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME,  
				MediaStore.Images.Media.DATA, 
		};  
		
        HashMap<String, Integer> mAlbumSet = new HashMap<String, Integer>();  
        ContentResolver contentResolver = context.getContentResolver(); 
        
        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,  
                projection,
                null,
                null,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME
                );  
        // A null cursor gives null, which AlbumDataModel treats as leaving its list unset.
        if (cursor == null) { 
        	return null;
        }else {
        	while (cursor.moveToNext()) {  
        		// Column 0 is the bucket name, following the projection order. Images with no
        		// bucket name are neither listed nor counted.
        		String albumName = cursor.getString(0);
        		if (albumName == null) continue;
        		
        		// The first image of a bucket stores 1 and each later one adds 1, so a bucket with
        		// three images maps to 3.
        		Integer obj = mAlbumSet.get(albumName);  
        		if (obj == null) {
        			mAlbumSet.put(albumName, 1);
        		} else {  
        			mAlbumSet.put(albumName, obj + 1);  
        		}  
        	}  
        	cursor.close();  
        }  
        return mAlbumSet;
	}


	/**
	 * 查询相册中的一张图片
	 */
	public static String queryAlbumCover(Context context, String albumName, int location) {

		String albumCover = null;
		String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
		// The name is bound as an argument instead of being spliced into the SQL, so quotes in a
		// bucket name do not alter the query.
		String selection = "bucket_display_name" + "=?";
		String[] selectionArgs = { String.valueOf(albumName) };

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, MediaStore.Images.Media.DATE_ADDED + " desc");
        if (cursor != null) {
        	// Rows come newest first, so the first non-null path is the latest image. Rows with a
        	// null path are passed over, and the result stays null if none match or all paths are
        	// null.
        	while( cursor.moveToNext() ) {
        		albumCover = cursor.getString(0);
        		if( albumCover != null ) {
        			break;
        		}
        	}
        	cursor.close();
        }
        
		return albumCover;
	}
}
