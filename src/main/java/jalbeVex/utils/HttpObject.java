/*
 * Sends one form POST and returns the reply text. It blocks the calling thread until the reply
 * arrives or a 10-second timeout passes, and it reports failures to a Handler instead of throwing.
 */
package jalbeVex.utils;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * http 请求
 */
public class HttpObject {

	/**
	 * Posts the parameters form-encoded in the given charset and returns the reply. When the
	 * server can't be reached, sends 999 to the handler and returns an empty reply.
	 */
	public static String sendPostRequest(Handler handler, String url,
			Map<String, Object> params, String encoding) {
		StringBuilder body = new StringBuilder();
		try {
			// Pairs are joined in the map's iteration order, with each key and value URL-encoded
			// in the given charset. For example {id=12, name="a b"} becomes "id=12&name=a+b", and
			// a null value is sent as the text "null".
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(entry.getKey(), encoding)).append('=')
						.append(URLEncoder.encode(String.valueOf(entry.getValue()), encoding));
			}
			byte[] data = body.toString().getBytes(encoding);
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(10 * 1000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=" + encoding);
			OutputStream os = conn.getOutputStream();
			os.write(data);
			os.close();
			// HttpURLConnection throws IOException here when the reply has an error status, so a
			// 4xx or 5xx reply also ends in the 999 path.
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = is.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			is.close();
			conn.disconnect();
			// The reply is decoded with the same charset that was used for the request.
			return new String(bos.toByteArray(), encoding);
		} catch (IOException e) {
			// An unknown charset name also lands here, because UnsupportedEncodingException is an
			// IOException.
			e.printStackTrace();
			handler.sendEmptyMessage(999);// 网络出错
			return "";
		}
	}
}
