/*
 * Feeds the album list to a ListView: each row shows an album's name, its image count in
 * parentheses and a square cover thumbnail. The name and count come from AlbumDataModel by
 * position. The cover path is queried for each row, and its bitmap is either taken from a
 * soft-reference cache or decoded on a new background thread. The decoded bitmap comes back to the
 * main thread through the icon's post, which is also the only place the cache is written.
 */
package jalbeVex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import jalbeVex.entity.AlbumInfo;
import jalbeVex.utils.ImageUtil;
import jalbeVex.view.R;

public class AlbumAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private AlbumDataModel dataModel;
	/**
	 * Keyed by cover file path. A soft reference lets the garbage collector reclaim a bitmap under
	 * memory pressure; the key then stays but yields null, and the cover is decoded again.
	 */
	private HashMap<String, SoftReference<Bitmap>> mImageCache;
	
	public AlbumAdapter(Context context, AlbumDataModel model) {
		super();
		mInflater = LayoutInflater.from(context);
		this.dataModel = model;
		this.mImageCache = new HashMap<String, SoftReference<Bitmap>>();
	}

	@Override
	public int getCount() {

		int count = 0;
		if (dataModel != null) {
			count = dataModel.getAlbumCount();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		AlbumInfo info = null;
		if (dataModel != null) {
			info = dataModel.getAlbumInfo(position);
		}
		return info;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final AlbumInfo info = (AlbumInfo) getItem(position);
		
		if( info.getName().equals("") || info.getName() == null  ) {
			
		}else if( info.getCount() == 0 ) {
			
		}
		
		ViewHolder holder;
		// Rows are recycled: only a fresh row inflates the layout and looks up its views, which
		// are kept in the tag so a rebind skips findViewById.
		if (convertView == null) {  
			 convertView = mInflater.inflate(R.layout.sort_item, null);
			 holder = new ViewHolder();
			 holder.views = new ArrayList<View>();  
			 holder.text = (TextView) convertView.findViewById(R.id.albumName);
			 holder.count = (TextView) convertView.findViewById(R.id.albumCount);
			 holder.icon = (ImageView) convertView.findViewById(R.id.albumImage);
			 holder.views.add(holder.text);
			 holder.views.add(holder.count);
			 holder.views.add(holder.icon);
			
			 convertView.setTag(holder);  
		}else {
			 holder = (ViewHolder)convertView.getTag(); 
		} 
		
		if( info != null ) {
			holder.text.setText(info.getName());
			holder.count.setText("("+info.getCount()+")");
			// The path is fetched before the cache check because it is the cache key.
			final String coverName = dataModel.getAlbumCover(info.getName());
			// The icon names the cover it waits for, so a late load for a reused row is not shown.
			holder.icon.setTag(coverName);
			Bitmap bmp = null;
			if( (mImageCache != null) && mImageCache.containsKey(coverName) ) {
				SoftReference<Bitmap> softReference = mImageCache.get(coverName);
				if (softReference != null) {
					bmp = softReference.get();
				}
			}
			
			if( bmp != null ) {
				holder.icon.setImageBitmap(bmp);
			}else {
				 // The placeholder goes in at once so a recycled row does not keep the previous
				 // album's picture while decoding runs.
				 holder.icon.setImageResource(R.drawable.empty_photo);
				 final ViewHolder cellHolder = holder;
				 new Thread(new Runnable(){

					@Override
					public void run() {
						 Bitmap finalbmp = getAlbumCoverBmp( coverName, 100 );
						 cellHolder.icon.post(new Runnable(){

							@Override
							public void run() {
								 if( finalbmp != null ) {
											// Writing the cache inside the posted runnable keeps
											// every cache read and write on the main thread.
											if( mImageCache != null ) {
												mImageCache.put(coverName, new SoftReference<Bitmap>(finalbmp));
											}
											if( coverName.equals(cellHolder.icon.getTag()) ) {
												cellHolder.icon.setImageBitmap(finalbmp);
											}
								 }		 
							}
							 
						 });
					}
					 
				 }).start();	 
			}
		}
		return convertView;
	}
	
	/**
	 * Asks ImageUtil for a width-by-width cropped decode, makes a scaled square copy and recycles
	 * the first bitmap; returns null when decoding gives null. With 100 the result is a 100 by 100
	 * thumbnail.
	 */
	private Bitmap getAlbumCoverBmp( String coverName, int width ) {

		Bitmap bmp = null;
		Bitmap bitmap = ImageUtil.decodeFile(coverName, width, width,
				ImageUtil.ScalingLogic.PIC_CROP);
		if (bitmap != null) {
			bmp = ImageUtil.createScaledBitmap(bitmap, width, width,
					ImageUtil.ScalingLogic.PIC_CROP);
			bitmap.recycle();
		}
		return bmp;
	}

	 class ViewHolder{  
	     TextView text;
	     TextView count;
	     ImageView icon;
	     ArrayList<View> views;
	 }
}
