/*
 * Downloads the files listed in a JSON reply into local storage and registers each one as an image
 * in the media store, showing progress as it goes. init reads the receiveImage extra and shows a
 * loading dialog. getInfo then parses the total size, file count and file list on a worker thread
 * and calls downloadFile for each entry in turn, with url holding the current entry. Worker code
 * reaches the UI only through sendMessage and handler. downloadSize accumulates over all files, so
 * the bar and the completion check cover the whole batch, while flag is shared between cancel and
 * the worker loops and stops both.
 */
package jalbeVex.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONObject;

import jalbeVex.utils.Constact;
import jalbeVex.utils.FileUtil;

public class ReceiveProgressActivity extends Activity {

	private TextView progressTitle, currentState, cancel, currentSize,
			currentPage;
	private ProgressDialog progressDialog;
	private String data, url;
	private Intent intent;
	private ProgressBar progressBar;
	/**
	 * Both counts are in bytes: totalSize comes from the volumn field, and downloadSize grows
	 * across every file and is reset only when the batch completes.
	 */
	private double totalSize, downloadSize;
	/**
	 * count is the number of files from the JSON, and tempPage is how many have finished; they are
	 * shown as tempPage/count.
	 */
	private int count = 0, tempPage = 0;
	private boolean flag = true;
	private Toast toast = null;
	private  InputStream is = null;
	private  FileOutputStream fos = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.progress);
		init();
		myListener();
		getInfo();
	}

	


	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constact.DOWNLOAD_PREPARE:
				progressBar.setVisibility(View.VISIBLE);
				// Sent once per file, but always with the batch total, so the bar is not reset
				// between files.
				progressBar.setMax((int) totalSize);
				currentPage.setText(tempPage + "/" + count);
				break;
			case Constact.DOWNLOAD_WORK:
				progressBar.setProgress((int) downloadSize);

				// For example, totalSize 2048000 and downloadSize 1024000 give 2.0 and 1.0, which
				// #.## formats as "2" and "1", so the label reads 1M/2M.
				double d = totalSize / 1024000.0;// 文件总大小值
				double t = downloadSize / 1024000.0;// 下载后文件大小值
				DecimalFormat df = new DecimalFormat("#.##");
				String res = df.format(d);
				String dow = df.format(t);
				currentSize.setText(dow + "M" + "/" + res + "M");
				break;
			case Constact.DOWNLOAD_OK:
				// For example, with files of 300 and 700 bytes and a volumn of 1000, the first OK
				// carries "300.0" and only advances the page. The second carries "1000.0", which
				// equals totalSize and opens the result screen.
				currentPage.setText(++tempPage + "/"
						+ count);
				
				// 以发送消息时已下载的大小判断是否全部下载完成
				if (Double.valueOf((String) msg.obj) == totalSize) {
					intent = new Intent(ReceiveProgressActivity.this, ReceiveResultActivity.class);
					startActivity(intent);
					// Resetting the counters makes a later batch start from zero.
					downloadSize = 0;
					totalSize = 0;
					tempPage = 0;
				}
				break;
			case Constact.DOWNLOAD_ERROR:// 下载出错 || 总大小小于1
				progressDialog.dismiss();
				toast = Toast.makeText(ReceiveProgressActivity.this, "下载出错，请重新下载", Toast.LENGTH_SHORT);
				toast.show();
				intent = new Intent(ReceiveProgressActivity.this, PhotosExchangeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				toast = null;
				ReceiveProgressActivity.this.finish();
				break;
			}
			super.handleMessage(msg);
		}
	};
	private void init() {
		progressDialog = ProgressDialog.show(this, null, "正在加载,请稍候... ...");
		currentState = (TextView) findViewById(R.id.currentState);
		cancel = (TextView) findViewById(R.id.cancel);
		currentSize = (TextView) findViewById(R.id.currentSize);
		currentPage = (TextView) findViewById(R.id.currentPage);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressTitle = (TextView) findViewById(R.id.progressTitle);
		progressTitle.setText(R.string.receiveimage);
		currentState.setText(R.string.receiving);
		// data is the raw reply passed on by ReceiveImageActivity and is parsed only in getInfo.
		intent = this.getIntent();
		data = intent.getStringExtra("receiveImage");
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void myListener() {
		cancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				try {
					// Clearing flag ends the read loop before its next chunk and stops getInfo
					// from starting another file; the file for the current url is then deleted.
					flag = false;
					Log.i("-----path", getPath());
					deletefile(getPath());
				} catch (IOException e) {
					e.printStackTrace();
				}
				intent = new Intent(ReceiveProgressActivity.this,
						PhotosExchangeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
	}

	private void getInfo() {
		new Thread() {
			public void run() {
				try {
					JSONObject json = new JSONObject(data);
					// Both values go through Integer.valueOf, so a non-numeric volumn or count
					// throws and ends in DOWNLOAD_ERROR.
					totalSize = Integer.valueOf(json.getString("volumn"));
					count = Integer.valueOf(json.getString("count"));
					Log.i("json---", json + "");
					if (json.getString("files") != null) {
						JSONArray jsonArray = new JSONArray(json.getString("files"));
						int length = jsonArray.length();
						// Stops at a cancel or at a failed file.
						for (int i = 0; i < length && flag; i++) {
							JSONObject js = (JSONObject) jsonArray.opt(i);
							// url is shared: getPath derives the file name from whichever entry is
							// current, both here and when cancel runs.
							url = js.getString("url");
							downloadFile();
						}
					}
				} catch (Exception e) {
					sendMessage("", Constact.DOWNLOAD_ERROR);
					e.printStackTrace();
				}
			}
		}.start();
	}

	private void downloadFile() {
		progressDialog.dismiss();
		try {
			URL u = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) u.openConnection();
			is = conn.getInputStream();
			conn.setConnectTimeout(10000);
			conn.connect();
			// A batch total below one byte, or a missing stream, is reported as an error before
			// any file is opened.
			if (totalSize < 1 || is == null) {
				sendMessage("", Constact.DOWNLOAD_ERROR);
				return;
			}
			sendMessage("", Constact.DOWNLOAD_PREPARE);
			fos = new FileOutputStream(getPath());
			byte[] bytes = new byte[1024];
			// Reads 1024 bytes at a time and posts one progress message per chunk; flag is checked
			// before each read.
			while (flag) {
				int len = is.read(bytes);
				if (len != -1) {
					fos.write(bytes, 0, len);
					downloadSize += len;
					sendMessage("", Constact.DOWNLOAD_WORK);
				} else {
					break;
				}
			}
			// A cancelled file was deleted and goes to no gallery.
			if (!flag) {
				is.close();
				fos.close();
				conn.disconnect();
				return;
			}
			File file = new File(getPath());
			ContentValues cv = new ContentValues();
			// Registers the saved path under external images with the MIME type image/jpeg,
			// whatever the file actually holds.
			cv.put(MediaStore.Images.Media.DATA, file.toString());
			cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			ContentResolver cr = getContentResolver();
			Uri localUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			cr.insert(localUri, cv);

			// Sends the cumulative byte count as text so that the handler can compare it with
			// totalSize.
			sendMessage(String.valueOf(downloadSize), Constact.DOWNLOAD_OK);
			
			is.close();
			fos.close();

			conn.disconnect();

			System.gc();
		} catch (Exception e) {
			// Clearing flag also ends the getInfo loop, so no later file is tried after this
			// failure.
			flag = false;
			sendMessage("", Constact.DOWNLOAD_ERROR);

			e.printStackTrace();
		}
	}

	public void deletefile(String delpath) throws FileNotFoundException,
			IOException {
		File file = new File(delpath);
		// A plain file is deleted directly; for a directory, its plain entries are deleted before
		// the directory itself.
		if (!file.isDirectory()) {
			file.delete();
			Log.i("----delte", "//" + file.delete());
		} else if (file.isDirectory()) {
			String[] filelist = file.list();
			for (int i = 0; i < filelist.length; i++) {
				File delfile = new File(delpath + "/" + filelist[i]);
				if (!delfile.isDirectory()) {
					delfile.delete();
				} else if (delfile.isDirectory()) {
					deletefile(filelist[i]);
				}
			}
			file.delete();
			Log.i("----delteFile", "//" + file.delete());
			System.exit(0);
		}
	}

	

	private String getPath() throws IOException {
		// A url ending in /pic1.jpg gives pic1.jpg. One ending in / gives an empty name and
		// throws, as do "." and "..", and any name holding a separator throws too, so the file is
		// placed directly in the directory from FileUtil.setMkdir.
		String name = url.substring(url.lastIndexOf("/") + 1);
		if (name.length() == 0 || name.equals(".") || name.equals("..")
				|| name.indexOf(File.separatorChar) >= 0
				|| name.indexOf('/') >= 0) {
			throw new IOException("Invalid file name: " + name);
		}
		return FileUtil.setMkdir(this) + File.separator
				+ name;
	}

	

	private void sendMessage(String result, int what) {
		// The message is handled on the main thread, where handler was created, so the worker
		// never touches views itself.
		Message msg = new Message();
		msg.what = what;
		msg.obj = result;
		handler.sendMessage(msg);
	}


	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press shows the toast; every key returns false, and super is never
		// called.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			toast = Toast.makeText(ReceiveProgressActivity.this, "正在下载，不能回退,您可以取消下载", Toast.LENGTH_SHORT);
			 toast.show();
			 toast = null;
		}
		return false;
	}
}
