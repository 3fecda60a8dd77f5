/*
 * Holds the album list shown by AlbumAdapter. init asks the media store for image counts per
 * bucket name and turns them into AlbumInfo entries, which the getters then read by position.
 * Until init runs the list is null, which the getters report as zero albums and null entries.
 * Covers are not stored; each getAlbumCover call runs a new query.
 */
package jalbeVex.adapter;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jalbeVex.entity.AlbumInfo;
import jalbeVex.utils.MediaStoreImageUtil;

public class AlbumDataModel {

	private List<AlbumInfo> albumInfoArray = null;
	private Context ctx;

	public AlbumDataModel(Context context) {
		ctx = context;
	}

	/**
	 * Must run before the getters return anything; a null query result leaves the list null.
	 */
	public void init() {

		HashMap<String, Integer> albumList = MediaStoreImageUtil.queryAlbumList(
				ctx, MediaStoreImageUtil.EXTERNAL_TYPE_LOCATION);
		sortAlbumArray(albumList);
	}

	private void sortAlbumArray(HashMap<String, Integer> albumList) {

		if (albumList != null) {
			int count = albumList.size();
			this.albumInfoArray = new ArrayList<AlbumInfo>(count);

			// HashMap order is unspecified, so apart from camera albums the list order is
			// arbitrary.
			for (Iterator<Map.Entry<String, Integer>> it = albumList.entrySet().iterator(); it
					.hasNext();) {
				Map.Entry<String, Integer> entry = it.next();
				AlbumInfo info = new AlbumInfo();
				info.setName(entry.getKey());
				info.setCount(entry.getValue().intValue());
				if( (info.getName().equals("") || info.getName() == null) && info.getCount() != 0 ) {
					continue;
				}
				// 相机目录排在最前面
				if(isCameraDir(info.getName())) {
					// Each match is inserted at index 0, so when several albums match, the last
					// one met ends up first.
					albumInfoArray.add(0, info);
				}else {
					this.albumInfoArray.add(info);
				}
			}
			
		}
	}

	/**
	 * Case-insensitive substring match: "Camera", "DCIM Camera" and "100MEDIA" all count.
	 */
	private boolean isCameraDir(String name) {
		boolean isCamera = false;
		if( name != null ) {
			String cameraString = name.toLowerCase();
			if( cameraString.contains("camera") ) {
				isCamera = true;
			}else if( cameraString.contains("100media") ) {
				isCamera = true;
			}
		}
				
		return isCamera;
	}
	public int getAlbumCount() {
		int count = 0;
		if (this.albumInfoArray != null) {
			count = this.albumInfoArray.size();
		}
		return count;
	}

	public AlbumInfo getAlbumInfo(int position) {

		AlbumInfo info = null;

		if (this.albumInfoArray != null) {
			// Positions at or beyond the size give null instead of throwing.
			if (position < this.albumInfoArray.size()) {
				info = albumInfoArray.get(position);
			}
		}
		return info;
	}
	
	public String getAlbumCover(String albumName) {
		return MediaStoreImageUtil.queryAlbumCover(ctx, albumName, MediaStoreImageUtil.EXTERNAL_TYPE_LOCATION);
	}
}
