/*
 * Feeds a thumbnail strip from a list of bitmaps that the caller owns and keeps changing. Each row
 * is a gallery_item whose image shows the bitmap at that position, and an item's id is its
 * position.
 */
package jalbeVex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

import jalbeVex.view.R;

/**
 * 底部已选图片缩略图
 */
public class GalleryAdapter extends BaseAdapter {
	private List<Bitmap> list;
	private LayoutInflater mInflater;

	/**
	 * The list is kept, not copied, so getCount and getView always read what the caller's list
	 * holds at that moment.
	 */
	public GalleryAdapter(List<Bitmap> list, Context context) {
		this.list = list;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.gallery_item, null);
		}
		// The bitmap is set on every call, so a reused row never keeps the picture of the position
		// it showed before.
		ImageView image = (ImageView) convertView.findViewById(R.id.image);
		image.setImageBitmap(list.get(position));
		return convertView;
	}
}
