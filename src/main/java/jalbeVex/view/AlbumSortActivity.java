/*
 * Screen listing every photo album on the device. On creation it loads the album model
 * synchronously. If there are no albums it shows a toast and returns to PhotosExchangeActivity;
 * otherwise it fills the list. Tapping an album opens SendProActivity with the album name under
 * the "AlbumName" extra. The back button finishes this screen and also returns to
 * PhotosExchangeActivity.
 */
package jalbeVex.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import jalbeVex.adapter.AlbumAdapter;
import jalbeVex.adapter.AlbumDataModel;
import jalbeVex.entity.AlbumInfo;

/**
 * 相册列表页面,显示所有的专辑
 * 
 */
public class AlbumSortActivity extends Activity {

	private ListView sortListView;
	private TextView back;// 返回按钮
	private Intent intent;
	private AlbumAdapter mListAdapter;
	private AlbumDataModel mDataModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.sort);

		init();

		myListener();
	}

	private void init() {
		sortListView = (ListView) findViewById(R.id.sortListView);
		sortListView.setFadingEdgeLength(0);
		back = (TextView) findViewById(R.id.sortBack);

		mDataModel = new AlbumDataModel(this);
		if (mDataModel != null) {
			// The media store queries run here on the main thread, before the adapter is built, so
			// getCount below already sees the loaded list.
			mDataModel.init();
		}
		mListAdapter = new AlbumAdapter(this, mDataModel);

		// With no albums the adapter is never attached to the list view.
		if (mListAdapter.getCount() == 0) {
			Toast.makeText(this, "手机没有图片,请先加载图片", Toast.LENGTH_SHORT).show();
			intent = new Intent(AlbumSortActivity.this,
					PhotosExchangeActivity.class);

			// CLEAR_TOP brings an existing PhotosExchangeActivity to the front and removes the
			// activities above it in the task, instead of stacking a new copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else {
			sortListView.setAdapter(mListAdapter);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The analytics agent's onResume and onPause calls are paired so it can time each visit to
		// this screen.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void myListener() {
		// 返回
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlbumSortActivity.this.finish();
				intent = new Intent(AlbumSortActivity.this,
						PhotosExchangeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				AlbumInfo info = (AlbumInfo) sortListView.getAdapter().getItem(
						position);
				intent = new Intent(AlbumSortActivity.this,
						SendProActivity.class);
				intent.putExtra("AlbumName", info.getName());
				startActivity(intent);
			}
		});
	}
}
