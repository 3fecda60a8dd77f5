/*
 * Uploads the photo paths passed in the "pathList" extra to a server as a single multipart POST,
 * showing progress. When the shared preference "isChecked" equals Constact.CHECKED, each photo
 * wider than 640 px is first scaled to 640 wide and saved as a JPEG copy under DCIM, and that copy
 * is sent in place of the original. init builds the files map and totalSize, then starts
 * FileUploadTask. The task streams the form fields and then the files, publishing byte counts that
 * the UI thread displays. A reply whose "success" is "1" opens SendResultActivity with the
 * returned "id"; failures go through the handler back to PhotosExchangeActivity.
 */
package jalbeVex.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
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

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

import jalbeVex.utils.Constact;
import jalbeVex.utils.ImageUtil;

public class SendProgressActivity extends Activity {
	private Intent intent = null;
	private TextView currentPage, cancel, currentSize,progressTitle;
	private ProgressBar progressBar;
	/**
	 * Sum in bytes of the on-disk lengths of all files to be sent, built in init; the task divides
	 * by it for the percentage and for the MB total it shows.
	 */
	private double totalSize = 0;

	/**
	 * files maps the keys "0" to "n-1" to the path that is actually uploaded; in the resize branch
	 * tempFiles holds the same mapping before it is copied into files.
	 */
	private Map<String, String> params, files,tempFiles;
	private FileUploadTask fileuploadtask;
	private BitmapFactory.Options opts;
	private Bitmap bmp;
	private static final String ALBUM_PATH = Environment.getExternalStorageDirectory() + "/DCIM/";
	/**
	 * Counts files whose streaming loop has ended; shown as "sent/total" next to imagePath.size().
	 */
	private int sentFiles = 0;
	private Toast toast = null;
	private int intentSize = 0;
	private String state = null;
	private String returnId = null;
	private ProgressDialog progressDialog;
	private SharedPreferences sp;
	private List<String> imagePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.progress);
		init();
		myListener();
	}

	private void init() {
		currentPage = (TextView) findViewById(R.id.currentPage);
		cancel = (TextView) findViewById(R.id.cancel);
		currentSize = (TextView) findViewById(R.id.currentSize);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressTitle = (TextView) findViewById(R.id.progressTitle);
		progressTitle.setText(R.string.sendimage);
		progressDialog = ProgressDialog.show(SendProgressActivity.this, null, "正在发送,请稍候... ...");
		sp = getSharedPreferences("PhotosExchange", Context.MODE_PRIVATE);
		
		imagePath = new ArrayList<String>();
		tempFiles = new HashMap<String, String>();
		
		intent = getIntent();
		// Number of selected photos; the loops below reread the same list from the intent on every
		// pass.
		intentSize = intent.getStringArrayListExtra("pathList").size();
		files = new HashMap<String, String>();
		
		if(sp.getInt("isChecked", Constact.UN_CHECKED) == Constact.CHECKED){
			
			for(int i=0;i<intentSize;i++){
				imagePath.add(intent.getStringArrayListExtra("pathList").get(i));
				opts = new BitmapFactory.Options();

				// With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and
				// returns no pixels, so bmp is null here.
				opts.inJustDecodeBounds = true;

				bmp = BitmapFactory.decodeFile(imagePath.get(i), opts);

				int width = opts.outWidth;
				int height = opts.outHeight;
				

				// Height passed, with width 640, to the scaled decode below.
				int desHeight = ImageUtil.desHeight(width, height);

				// Only images wider than 640 px get a copy: a 1280-wide photo is scaled, while a
				// 600-wide one goes into tempFiles unchanged.
				if (width > 640) {
					try {
						// The copy's name starts with its index, so two sources with the same name,
						// or a source in DCIM itself, keep their own files.
						saveImage(ALBUM_PATH,ImageUtil.decodeFile(imagePath.get(i), 640 , desHeight, ImageUtil.ScalingLogic.PIC_SCALE_CROP), i + "_" + imagePath.get(i).substring(imagePath.get(i).lastIndexOf("/") + 1));
						tempFiles.put(String.valueOf(i), ALBUM_PATH + i + "_" + imagePath.get(i).substring(imagePath.get(i).lastIndexOf("/") + 1));
					} catch (Exception e) {
						// A photo that can't be copied is sent as it is.
						tempFiles.put(String.valueOf(i), imagePath.get(i));
						e.printStackTrace();
					}
					
				} else {
					tempFiles.put(String.valueOf(i), imagePath.get(i));
					
				}
			}
			
			// Every index 0..n-1 got an entry above, so this loop visits each one; totalSize sums
			// the lengths of the files actually sent, meaning the copies where they were made.
			for(int i=0;i< tempFiles.size();i++){
				files.put(String.valueOf(i), tempFiles.get(String.valueOf(i)));
			    File uploadFile = new File(tempFiles.get(String.valueOf(i)));
			    Log.i("temp--", tempFiles.get(String.valueOf(i)));  
			    totalSize += uploadFile.length();
				
			}
			
		}
		// The preference is read again; this branch sends the original paths unchanged.
		if(sp.getInt("isChecked", Constact.UN_CHECKED) == Constact.UN_CHECKED){
			for(int i=0;i< intentSize;i++){
				imagePath.add(intent.getStringArrayListExtra("pathList").get(i));
				files.put(String.valueOf(i),imagePath.get(i));
			    File uploadFile = new File(imagePath.get(i));
			    totalSize += uploadFile.length();
			}
		}
		params = new HashMap<String, String>();
		// Two text fields go first in the body: an empty "id" and the stored device id, which is
		// empty if none was saved.
		params.put("id", "");
		params.put("deviceid", sp.getString("deviceId", ""));
		
		fileuploadtask = new FileUploadTask();
		 // The upload runs off the main thread; onPreExecute, onProgressUpdate and onPostExecute
		 // run on the UI thread.
		 fileuploadtask.execute("https://api.photos.example/resource/UploadFile.action");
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
				// cancel(true) interrupts the task and makes isCancelled() true, which ends the
				// file loop; CLEAR_TOP returns to an existing PhotosExchangeActivity, and this
				// activity is not finished here.
				fileuploadtask.cancel(true);
				intent = new Intent(SendProgressActivity.this, PhotosExchangeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
	}

	/**
	 * SEND_PREPARE sets the bar maximum. SEND_ERROR (an exception during upload) and 10 (a server
	 * reply with "success" "0") both dismiss the wait dialog, show a toast, return to
	 * PhotosExchangeActivity and finish this activity.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
			case Constact.SEND_PREPARE:
				progressBar.setMax((int) totalSize);
				Log.i("total---",totalSize+"");
				break;
			case Constact.SEND_ERROR:
				progressDialog.dismiss();
				toast = Toast.makeText(SendProgressActivity.this, "上传失败,请检查网络", Toast.LENGTH_SHORT);
				toast.show();
				intent = new Intent(SendProgressActivity.this, PhotosExchangeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				toast = null;
				finish();
				break;
			case 10:
				progressDialog.dismiss();
				toast = Toast.makeText(SendProgressActivity.this, "上传失败,请重新发送", Toast.LENGTH_SHORT);
				toast.show();
				toast = null;
				intent = new Intent(SendProgressActivity.this, PhotosExchangeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				break;
			}

		};
	};

	/**
	 * Posting through the handler lets doInBackground and onPostExecute trigger UI work that then
	 * runs on the main thread.
	 */
	private void sendMessage(String result, int what) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = result;
		handler.sendMessage(msg);
	}

	/**
	 * Reads opts left from the previous bounds decode, then replaces it for a full decode of url,
	 * scales the result to 640 wide, and saves it under DCIM with the same file name.
	 */
	public void getDesPath(String url, int width) throws Exception {
		int desHeight = 0;
		int excessWidth = opts.outWidth - 640;
		if (opts.outWidth > 640) {
			// The height shrinks by the same fraction as the width: for 1280x960 the excess is 640
			// and desHeight = 960 - 960*640/1280 = 480.
			desHeight = opts.outHeight - (opts.outHeight * excessWidth) / opts.outWidth;
		}
		opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = 1;
		bmp = BitmapFactory.decodeFile(url, opts);
		bmp = Bitmap.createScaledBitmap(bmp, 640, desHeight, true);
		saveImage(ALBUM_PATH, bmp, url.substring(url.lastIndexOf("/") + 1));
		bmp.recycle();
		System.gc();
	}

	/**
	 * url must end with a separator, because the file path is formed by plain concatenation. The
	 * bitmap is written as JPEG at quality 50, its path is registered in the MediaStore images
	 * table, and the stream is closed. bm is recycled, so callers must not use it afterwards.
	 */
	public void saveImage(String url, Bitmap bm, String fileName) throws IOException {

		File dirFile = new File(url);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}

		File myCaptureFile = new File(url + fileName);
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
		bm.compress(Bitmap.CompressFormat.JPEG, 50, bos);
		ContentValues cv = new ContentValues();
		cv.put(MediaStore.Images.ImageColumns.DATA, myCaptureFile.toString());
		cv.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
		ContentResolver cr = getContentResolver();
		Uri localUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		cr.insert(localUri, cv);
		bos.flush();
		bos.close();
		bm.recycle();
		System.gc();
	}

	/**
	 * The first Back press only shows a toast; returning false reports every key, Back included,
	 * as not handled here.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			toast = Toast.makeText(SendProgressActivity.this, "正在上传，不能回退,您可以取消上传", Toast.LENGTH_SHORT);
			toast.show();
			toast = null;
		}
		return false;
	}

	/**
	 * Builds one multipart body: a part for each form field, a part for each file, then the
	 * closing delimiter. It then reads the whole reply as a string and returns it to
	 * onPostExecute.
	 */
	class FileUploadTask extends AsyncTask<Object, Integer, String> {
		HttpURLConnection connection = null;
		DataOutputStream outputStream = null;
		DataInputStream inputStream = null;
		String end = "\r\n";
		String twoHyphens = "--";
		/**
		 * A fresh random boundary per task, used in the Content-Type header and before every part.
		 */
		String boundary = UUID.randomUUID().toString();

		int bytesRead, bytesAvailable, bufferSize;
		byte[] buffer;
		String response = "0";
		double length = 0;
		/**
		 * File data is copied in chunks of at most 1024 bytes.
		 */
		int maxBufferSize = 1024;
		int progress;
		int netSize = 0;

		protected void onPreExecute() {
			progressBar.setProgress(0);
		}

		protected String doInBackground(Object... url) {
			try {
				URL urls = new URL((String) url[0]);
				connection = (HttpURLConnection) urls.openConnection();

				// Chunked streaming with 1 MiB chunks sends the body without knowing its total
				// length up front or buffering it whole.
				connection.setChunkedStreamingMode(1 * 1024 * 1024);
				connection.setDoInput(true);

				connection.setDoOutput(true);

				connection.setUseCaches(false);

				connection.setRequestMethod("POST");
				// Reads from the server fail after 10 seconds without data, which lands in the
				// catch below.
				connection.setReadTimeout(10 * 1000);

				connection.setRequestProperty("Connection", "Keep-Alive");
				connection.setRequestProperty("Charset", "UTF-8");
				connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

				outputStream = new DataOutputStream(connection.getOutputStream());

				// 表单数据

				StringBuilder sb = new StringBuilder();
				// Each non-null field becomes a text part with its own boundary line, headers,
				// blank line and value; fields with null values are skipped.
				for (Map.Entry<String, String> entry : params.entrySet()) {
					String value = entry.getValue();
					if(value != null){
						sb.append(twoHyphens);
						sb.append(boundary);
						sb.append(end);
						sb.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + end);
						sb.append("Content-Type: text/plain; charset=UTF-8" + end);
						sb.append(end);
						sb.append(value + end);
						netSize += value.getBytes().length;
					}						
				}
				// Part headers and field values are encoded as GBK.
				byte[] data = sb.toString().getBytes("GBK");

				Log.i("data----",data.length+"");	
				
				 
				outputStream.write(data);
				outputStream.flush();

				Log.d("up", sb.toString());

				if (files != null) {
					for (Map.Entry<String, String> fileobj : files.entrySet()) {
						netSize = 0;
						StringBuilder sb1 = new StringBuilder();
						sb1.append(twoHyphens);
						sb1.append(boundary);
						sb1.append(end);
						// The filename sent is the full local path, not just the last segment.
						sb1.append("Content-Disposition: form-data; name=\"fileobj\"" + "; filename=\"" + fileobj.getValue() + "\"" + end);
						sb1.append("Content-Type: image/jpg; charset=UTF-8" + end);
						sb1.append(end);
						data = sb1.toString().getBytes("GBK");
						
						
						outputStream.write(data);
						outputStream.flush();
						Log.d("up", sb1.toString());

						// For a null or empty path only the part header and the trailing CRLF are
						// written.
						if (fileobj.getValue() != null && !fileobj.getValue().equals("")) {
							File file = new File(fileobj.getValue());
							FileInputStream fileInputStream = new FileInputStream(file);
							
							// Each pass sizes the chunk by available(), capped at 1024. length
							// grows by the bytes written, and progress = length*100/totalSize: for
							// example, 512000 of 1024000 bytes gives 50.
							bytesAvailable = fileInputStream.available();
							bufferSize = Math.min(bytesAvailable, maxBufferSize);
							buffer = new byte[bufferSize];
							bytesRead = fileInputStream.read(buffer, 0, bufferSize);
	
							// The loop stops when read returns nothing more or the task is
							// cancelled; sentFiles increments in either case.
							while (bytesRead > 0 && !isCancelled()) {
								outputStream.write(buffer, 0, bufferSize);
								length += bufferSize;
								progress = (int) (length * 100 / totalSize);
								publishProgress(progress, (int) length);

								bytesAvailable = fileInputStream.available();
								bufferSize = Math.min(bytesAvailable, maxBufferSize);

								bytesRead = fileInputStream.read(buffer, 0, bufferSize);
							}
							sentFiles++;
							fileInputStream.close();
							outputStream.flush();
						}
						// Each part's content ends with CRLF before the next boundary line.
						data = end.getBytes();
						
						outputStream.write(data);
						outputStream.flush();
						Log.d("up", end);
					}
				}
					
				Log.d("up", twoHyphens + boundary + twoHyphens + end);
				// The closing delimiter is the boundary wrapped in "--" on both sides, followed by
				// CRLF.
				byte[] end_data = (twoHyphens + boundary + twoHyphens + end).getBytes();

				Log.i("end--data", end_data.length + "");
				outputStream.write(end_data);
				outputStream.flush();

				// getInputStream completes the request and waits for the reply. The reply is read
				// to the end and decoded with the platform default charset.
				InputStream is = connection.getInputStream();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buffer2 = new byte[2048];
				int len = 0;

				while ((len = is.read(buffer2)) != -1) {
					bos.write(buffer2, 0, len);
				}
				response = new String(bos.toByteArray());
				Log.i("temp", response);
				int res = connection.getResponseCode();

				Log.i("code", res + "");
				is.close();
				bos.close();
				connection.disconnect();

				System.gc();
			} catch (Exception e) {
				// On any failure response stays "0", which is not a JSON object, so onPostExecute only
				// logs the parse error.
				sendMessage("", Constact.SEND_ERROR);
				e.printStackTrace();
			}
			return response;
		}

		protected void onProgressUpdate(Integer... progress) {
			// Both totals are divided by 1,024,000 and shown with at most two decimals: 2,048,000
			// bytes displays as "2", and 1,536,000 as "1.5".
			double t = totalSize / 1024000;
			double d = length / 1024000;
			
			DecimalFormat df = new DecimalFormat("#.##");
			String res = df.format(d);
			String dow = df.format(t);

			progressBar.setProgress(progress[0]);
			// The wait dialog closes once the first chunk has been written.
			progressDialog.dismiss();
			currentSize.setText(res + "M/" + dow + "M");	
			currentPage.setText(sentFiles + "/" + imagePath.size());
		}

		protected void onPostExecute(String result) {
			try {
				// Only "success" values "0" and "1" act; any other value, or a reply that isn't
				// JSON, only leads to a logged exception or to nothing at all.
				JSONObject json = new JSONObject(result);
				state = json.getString("success");
				Log.i("state----",state);
				if(state.equals("0")){
					sendMessage("", 10);
				}
				if(state.equals("1")){
					// On success, totalSize is cleared and the server "id" is passed as
					// "sendResult" for SendResultActivity to show.
					totalSize = 0;
					returnId = json.getString("id");
					intent = new Intent(SendProgressActivity.this, SendResultActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("sendResult", returnId);
					startActivity(intent);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

}
