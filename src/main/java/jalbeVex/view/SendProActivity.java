/*
 * Shows the images of one album, named by the "AlbumName" extra, as a grid of thumbnails and lets
 * the user collect some of them in a gallery strip before passing their paths on. init queries the
 * media store on a worker thread through albumPath, which fills arrPath, ids and count; message 0
 * then builds the grid adapter and new selection lists. Grid clicks append to the parallel lists
 * list and pathList, gallery clicks remove the same index from both, and the send button hands
 * pathList to SendProgressActivity. Thumbnail loads share concurrentNum and waitQueue between
 * getView and the loadImage callbacks, capping parallel work and queuing the rest.
 */
package jalbeVex.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import jalbeVex.adapter.GalleryAdapter;
import jalbeVex.utils.Constact;

public class SendProActivity extends Activity {
	private TextView selected;// 已经选择的图片数
	private TextView sendText;// 发送文字
	private GridView gridView; // 局部图片图片预览GridView
	private TextView back;// 回退
	private Button cancel;// 取消
	private Gallery gallery;// 全局预览图
	private String albumName;// 相册名称
	private ImageAdapter imageAdapter;
	private GalleryAdapter galleryAdapter;
	private Intent intent;
	private int selectedCount = 0;//已经选择的图片计数器
	/**
	 * Parallel to pathList: entry i is the bitmap shown for the path at pathList index i.
	 */
	private List<Bitmap> list;//图片缩略图数据绑定
	private List<String> pathList;//发送图片路径队列
	private ProgressDialog progressDialog;
	private TextView sendProTitle;// 标题
	private Toast toast = null; // 提示框
	/**
	 * Indexed by grid position, in the query's DATE_ADDED descending order.
	 */
	private String[] arrPath;   //图片路径数组
	int[] ids;                  //主键数组
	private Cursor cursor;

	private int count;          //记录图片数量
	/**
	 * Holds the index of the _ID column in the cursor, set in albumPath.
	 */
	private int image_column_index = 0;
	/**
	 * Message codes: 0 means the album query finished, 1 means the selection changed, and MAX and
	 * CHECKED_IMAGE show the limit and duplicate toasts. Runs on the thread that created the
	 * activity.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				imageAdapter = new ImageAdapter();
				gridView.setAdapter(imageAdapter);
				progressDialog.dismiss();
				// The selection lists are created only after the query finishes, and a later code
				// 0 would replace them and drop any selection.
				list = new ArrayList<Bitmap>();
				pathList=new ArrayList<String>();
				break;
			case 1:
				// A new GalleryAdapter is built on each addition; removals in the gallery listener
				// call notifyDataSetChanged on the current one instead.
				galleryAdapter = new GalleryAdapter(list,SendProActivity.this);
				gallery.setAdapter(galleryAdapter);             
				break;
			case Constact.MAX:
				toast = Toast.makeText(SendProActivity.this,"最多只能选10张图片发送", Toast.LENGTH_SHORT);
		        toast.show();
				break;
			case Constact.CHECKED_IMAGE:
				toast = Toast.makeText(SendProActivity.this,"您已经选择了这张图片", Toast.LENGTH_SHORT);
		        toast.show();
				break;
			}
			
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_pro);
		init();
		myListener();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * 控件初始化
	 */
	private void init() {
		selected = (TextView) findViewById(R.id.selected);
		sendText=(TextView)findViewById(R.id.sendText);
		gridView = (GridView) findViewById(R.id.PhoneImageGrid);
		gridView.setFadingEdgeLength(0);
		back = (TextView) findViewById(R.id.sendProBack);
		cancel = (Button) findViewById(R.id.sendProCancel);
		gallery = (Gallery) findViewById(R.id.gallery);
		sendProTitle = (TextView) findViewById(R.id.sendProTitle);
		intent = getIntent();
		albumName = intent.getStringExtra("AlbumName");
		sendProTitle.setText(albumName);
		// 获取屏幕宽高
		DisplayMetrics metrics = new DisplayMetrics();
		// 获取默认显示
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The dialog stays up until message 0 dismisses it.
		progressDialog = ProgressDialog.show(this, null, "正在加载,请稍候... ...");
		// 设置Galley位置
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) gallery
				.getLayoutParams();
		// Shifts the Gallery left by two thirds of the screen width, e.g. a 1080-pixel-wide screen
		// gives a left margin of -720.
		mlp.setMargins(-(int) (metrics.widthPixels / 1.5), mlp.topMargin,
				mlp.rightMargin, mlp.bottomMargin);
		list = new ArrayList<Bitmap>();

		// The query runs off the UI thread; message 0 sends the result back, so the adapter is
		// created on the handler's thread.
		new Thread() {
			public void run() {
				albumPath(albumName, SendProActivity.this);
				sendMessage("", 0);
			};
		}.start();

	}

	/**
	 * 点击事件监听
	 */
	private void myListener() {
		new Thread() {
			public void run() {
				// 回退事件监听
				back.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 设置清除栈
						intent = new Intent(SendProActivity.this,
								AlbumSortActivity.class);
						// With FLAG_ACTIVITY_CLEAR_TOP, an AlbumSortActivity already in the task
						// is brought forward and the activities above it are finished.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				});
				// 取消事件监听
				cancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 设置清除栈
						intent = new Intent(SendProActivity.this,PhotosExchangeActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}

				});
				//中间显示Grid点击事件
				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// An image already in pathList is refused before the limit check, and the
						// CHECKED_IMAGE toast is posted.
						for (int i = 0; i < pathList.size(); i++) {
							if(pathList.get(i)==arrPath[position]){
								sendMessage("", Constact.CHECKED_IMAGE);
								return;
							}
						}
						// The limit is checked against list's size, so removing an image in the
						// gallery frees a slot; once list holds Constact.MAX entries, further
						// clicks only post MAX.
						if(list.size()<Constact.MAX){ 
							selectedCount++;
						    //获取被点击的图片
							ImageView image = (ImageView) view.findViewById(R.id.thumbImage);
							// Reuses whatever drawable the cell shows at click time, which can be
							// the empty_photo placeholder if its thumbnail has not arrived yet.
							BitmapDrawable bd = (BitmapDrawable) image.getDrawable();
							Bitmap bm = bd.getBitmap();
							selected.setText(selectedCount+"张");								
							pathList.add(arrPath[position]);
							list.add(bm);
							sendMessage("", 1);				
						}else{
							sendMessage("", Constact.MAX);	
						}
					}
				});
				// 底部缩略图点击事件
				gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// selectedCount mirrors the number of selected images shown in the selected label.
						selectedCount--;
						selected.setText(selectedCount+"张");							
						// Removing the same position from both lists keeps bitmaps and paths
						// aligned.
						list.remove(position);
						pathList.remove(position);
						galleryAdapter.notifyDataSetChanged();
					}
				});
				//发送文字点击事件
				sendText.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						intent=new Intent(SendProActivity.this,SendProgressActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// The cast holds because message 0 creates pathList as an ArrayList.
						intent.putStringArrayListExtra("pathList", (ArrayList<String>)pathList);
						startActivity(intent);
					}
				});
				
			}
		}.start();
	}
	/**
	 * 通过Handler传输数据及标识
	 * @param result 传输数据
	 * @param what 数据识别标志
	 */
	private void sendMessage(String result, int what) {
		// Callers pass an empty result, so only what decides the handler branch.
		Message msg = new Message();
		msg.what = what;
		msg.obj = result;
		handler.sendMessage(msg);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Emptying the queue means load callbacks arriving after destruction find no further task
		// to start.
		if(waitQueue != null){
			waitQueue.clear();
		}
		toast=null;
	}
	/**
	 * 由传进来的相册获取图片路径
	 * @param albumName 相册名称
	 * @param mContext 上下文
	 */

	public void albumPath(String albumName, Context mContext) {
		String[] projection = { MediaStore.Images.ImageColumns.DATA,
				MediaStore.Images.ImageColumns._ID };
		// Matches images whose bucket display name equals the album name.
		String selection_user_selected = "bucket_display_name=?";
		cursor = mContext.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
				selection_user_selected, new String[] { String.valueOf(albumName) },
				MediaStore.Images.Media.DATE_ADDED + " desc");

		image_column_index = cursor
				.getColumnIndex(MediaStore.Images.ImageColumns._ID);

		// 得到相片总数量
		count = cursor.getCount();
		// 路径数组
		arrPath = new String[count];
		// 主键数组
		ids = new int[count];
		// Rows are copied into arrays so the cursor can be closed; index i here is grid position
		// i.
		for (int i = 0; i < count; i++) {
			cursor.moveToPosition(i);
			// 获取主键
			int id = cursor.getInt(image_column_index);
			ids[i] = id;
			int dataColumnIndex = cursor
					.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
			//获取图片路径
			arrPath[i] = cursor.getString(dataColumnIndex);
		}
		// From here on, paths are read only from arrPath.
		cursor.close();// 关闭cursor

	}

	// 局部图片预览适配器
	public class ImageAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private AsyncImageLoader asyncImageLoader;

		public ImageAdapter() {
			mInflater = (LayoutInflater) SendProActivity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			asyncImageLoader = new AsyncImageLoader();
		}

		@Override
		public int getCount() {
			// count is set by albumPath before code 0 creates this adapter, so the grid never sees
			// an unset value.
			return count;
		}

		@Override
		public Object getItem(int position) {
			// The position itself serves as the item.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.photos_item, null);
				holder.imageview = (ImageView) convertView
						.findViewById(R.id.thumbImage);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Tagging with the position lets the async callback find this view through
			// findViewWithTag; once a recycled view is retagged, a late bitmap for its old
			// position finds no view and is dropped.
			holder.imageview.setTag(position);
			LocalImageWrapper iw = new LocalImageWrapper(holder.imageview,
					arrPath[position], position);
			// Loads at once only while the grid is idle and fewer than MAX_CONCURRENT_COUNT (5)
			// loads are pending; otherwise it shows the placeholder and queues the task.
			if (mGridScrollState == GridView.OnScrollListener.SCROLL_STATE_IDLE
					&& concurrentNum < MAX_CONCURRENT_COUNT) {
				loadImage(iw); // 如果GridView没有滚动，并未超出最大并发数，则直接加载图片
			} else {
				holder.imageview.setImageResource(R.drawable.empty_photo);// 加载默认图片
				if (waitQueue != null) {
					waitQueue.add(iw); // 将任务保存到等候队列中
					// Trims from the head so the newest 30 tasks remain, e.g. a 31st addition
					// drops the oldest.
					while (waitQueue.size() > WAIT_QUEUE_COUNT) { // 限定队列中最多只保留等候队首的30个任务
						waitQueue.remove(); // 删除等候队首的任务
					}
				}
			}
			return convertView;
		}

		private void loadImage(LocalImageWrapper iw) {
			// The path travels in the wrapper's id field and is requested at 120 by 120; the code
			// treats a non-null return as ready and null as a pending load that ends in
			// imageLoaded.
			Bitmap bmp = asyncImageLoader.loadDrawable(iw.id, 120, 120,
					new AsyncImageLoader.ImageCallback() {

						@Override
						public void imageLoaded(Bitmap bitmap, String imageUrl) {
							ImageView imageViewByTag = (ImageView) gridView
									.findViewWithTag(iw.pos);
							if (imageViewByTag != null && bitmap != null) {
								imageViewByTag.setImageBitmap(bitmap);
							}
							// 从等候队列中取一个任务进行执行，这里采用拿出队首的方法
							if (waitQueue != null && !waitQueue.isEmpty()) {
								loadImage(waitQueue.remove());
							}
							concurrentNum--;// 执行完毕后，并发任务数量减1
						}
					});
			if (bmp == null || bmp.equals("")) {
				// Only pending loads raise concurrentNum; the callback lowers it again.
				concurrentNum++;// 如果缓存中没有图片，则表示需要异步加载图片，就自增当前的并发任务数量
			} else {
				iw.imageView.setImageBitmap(bmp);

				// 从等候队列中取一个任务进行执行，这里采用拿出队首的方法
				if (waitQueue != null && !waitQueue.isEmpty()) {
					// A ready bitmap does not use up a slot, so the next queued task is started
					// right away.
					loadImage(waitQueue.remove());
				}
			}
		}
	}

	/**
	 * 对象信息类
	 */
	class ViewHolder {
		int id;
		ImageView imageview;
	}

	/**
	 * Read by getView to decide between loading now and queuing; it starts idle.
	 */
	private int mGridScrollState = GridView.OnScrollListener.SCROLL_STATE_IDLE;
	private static final int MAX_CONCURRENT_COUNT = 5; // 限定并发任务最多只能有5个
	private static final int WAIT_QUEUE_COUNT = 30; // 限定等待队列中最多30个任务
	private int concurrentNum = 0;
	/**
	 * Filled by getView and drained by loadImage, both on the UI thread.
	 */
	Queue<LocalImageWrapper> waitQueue = new LinkedList<LocalImageWrapper>();

	/**
	 * Pairs the target view, the image path (field id) and the grid position for a deferred load.
	 */
	private static class LocalImageWrapper {
		public LocalImageWrapper(ImageView imageView, String id, int pos) {
			this.imageView = imageView;
			this.id = id;
			this.pos = pos;
		}

		ImageView imageView;
		String id;
		int pos;
	}
}
