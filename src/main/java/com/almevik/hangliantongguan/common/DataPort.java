/*
 * Runs HTTP POSTs on a background thread and hands the parsed reply back through CallbackDataPort
 * on the thread that started the request. RequestPara sends form-encoded fields, and
 * RequestFileAndPara sends a multipart body with one file. Each creates a Handler on the caller's
 * thread, which therefore needs a Looper, as the main thread has. The worker posts the raw body,
 * or NET_ERROR on failure, to that Handler, and the Handler converts it with JsonStringToObject
 * before calling portjson. Replies become nested HashMap, ArrayList and String values, so callers
 * cast them and parse numbers themselves.
 */
package com.almevik.hangliantongguan.common;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataPort {

	public interface CallbackDataPort{
		void portjson(Object obj);
	}

	private static String TAG = "DataPort";
	// 请求失败时的回复，登录读小写键，其他读大写键
	private static final String NET_ERROR = "{\"error\":\"1\",\"message\":\"网络连接错误，请检查您的网络连接！\","
			+ "\"Error\":\"1\",\"Message\":\"网络连接错误，请检查您的网络连接！\"}";

	// 数据请求
	public void RequestPara(final String ServerAdr, final Map<String, Object> ParaMap, final CallbackDataPort callback) {
		Log.e(TAG, ServerAdr);
		// 只记录参数名，避免密码等写入日志
		Log.e(TAG, ParaMap.keySet().toString());
		// On a JSONException the handler calls itself again with NET_ERROR, which is valid JSON. A
		// malformed body therefore still reaches the callback, as the network-error map.
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				Log.e(TAG + "Handle", message.obj.toString());
				try {
					callback.portjson(JsonStringToObject(message.obj.toString()));
				} catch (JSONException e) {
					e.printStackTrace();
					handleMessage(obtainMessage(0, NET_ERROR));
				}
			}
		};
		new Thread() {
			public void run() {
				// 数据请求方式 --- POST
				String sbb = null;
				try {
					HttpPost request = new HttpPost(ServerAdr);
					// 添加post数据
					List<BasicNameValuePair> postData = new ArrayList<BasicNameValuePair>();
					// Keys and values are rebuilt from the same map on every pass. Index i pairs
					// them because both lists walk the same entrySet order. A value that is not a
					// String fails the cast, and the request falls back to NET_ERROR.
					for (int i = 0; i < ParaMap.size(); i++) {
						postData.add(new BasicNameValuePair(DataPort.GetMapKeys(ParaMap).get(i), (String) DataPort.GetMapValues(ParaMap).get(i)));
					}
					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(postData, "UTF-8");
					request.setEntity(entity);
					HttpResponse response = new DefaultHttpClient().execute(request);
					// 获得服务器返回的数据
					InputStream is = response.getEntity().getContent();// 得到返回的输入流
					StringBuffer sb = new StringBuffer();
					BufferedReader br = new BufferedReader(new InputStreamReader(is));
					String line;
					// Lines are joined with no separators. JSON still parses, because newlines
					// outside strings are only whitespace.
					while (null != (line = br.readLine())) {
						sb.append(line);
					}
					sbb = sb.toString();
				} catch (Exception e) {
					Log.e("数据请求错误，数据请求错误", String.valueOf(e.getMessage()));
					// Any failure, including a malformed URL or a cast error, turns into
					// NET_ERROR, so callers see Error "1" and the network message.
					sbb = NET_ERROR;
				}
				Message message = handler.obtainMessage(0, sbb);
				handler.sendMessage(message);
			}
		}.start();
	}

	// 文件上传
	public void RequestFileAndPara(final String ServerAdr, final String FileName, final Map<String, Object> ParaMap, final CallbackDataPort callback) {
		Log.e(TAG, ServerAdr);
		Log.e(TAG, FileName);
		Log.e(TAG, ParaMap.toString());
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				try {
					Log.d(TAG, (String) message.obj);
					callback.portjson(JsonStringToObject((String) message.obj));
				} catch (JSONException e) {
					e.printStackTrace();
					handleMessage(obtainMessage(0, NET_ERROR));
				}
			}
		};
		new Thread() {
			public void run() {
				String sbb = null;
				// A random UUID is the part delimiter, making a clash with the file content very
				// unlikely.
				String BOUNDARY = UUID.randomUUID().toString();// 边界标识
				// 随机生成
				String PREFIX = "--";
				String LINEND = "\r\n";
				String MULTIPART_FROM_DATA = "multipart/form-data";
				String CHARSET = "UTF-8";
				try {
					URL uri = new URL(ServerAdr);
					HttpURLConnection conn = (HttpURLConnection) uri.openConnection();
					conn.setReadTimeout(60 * 1000);// 读取超时
					conn.setDoInput(true);// 允许输入
					conn.setDoOutput(true);// 允许输出
					conn.setUseCaches(false);
					conn.setRequestMethod("POST");// 方式
					// 设置请求头
					conn.setRequestProperty("connection", "keep-alive");
					conn.setRequestProperty("Charsert", "UTF-8");

					conn.setRequestProperty("Content-Type", MULTIPART_FROM_DATA + ";boundary=" + BOUNDARY);
					// 首先组拼文本类型的参数
					DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
					// 再写文件
					if (!"".equals(FileName)) {
						StringBuilder sb1 = new StringBuilder();
						for (int i = 0; i < ParaMap.size(); i++) {
							sb1.append(PREFIX);
							sb1.append(BOUNDARY + "\r\n");
							sb1.append("Content-Disposition: form-data; name=\"" + DataPort.GetMapKeys(ParaMap).get(i) + "\""
									+ "\r\n");
							sb1.append("\r\n");
							// Unlike RequestPara, values go through toString here, so values that
							// are not Strings are accepted.
							sb1.append(DataPort.GetMapValues(ParaMap).get(i).toString() + "\r\n");
						}
		/* 第一行 */
						sb1.append(PREFIX);
						sb1.append(BOUNDARY);
						sb1.append(LINEND);
						// The uploaded name is the current millisecond count plus the local file's
						// extension, so /sdcard/a.jpg at 12345 ms is sent as "12345.jpg".
						final long COU = System.currentTimeMillis();// 当前毫秒数用于命名
						sb1.append("Content-Disposition: form-data; name=\"Filedata\"; filename=\"" + String.valueOf(COU) + "."
								+ getExtensionName(FileName) + "\"" + LINEND);
						sb1.append("Content-Type: application/octet-stream; charset=" + CHARSET + LINEND);
						sb1.append(LINEND);
						// 将这个信息写入到流里面
						outStream.write(sb1.toString().getBytes());
						Log.d(TAG, String.valueOf(COU) + "." + getExtensionName(FileName));
						Log.d(TAG, ParaMap.toString());
						InputStream is = new FileInputStream(FileName);
						byte[] buffer = new byte[1024];
						int len = 0;
						while ((len = is.read(buffer)) != -1) {
							outStream.write(buffer, 0, len);
						}
						is.close();
						outStream.write(LINEND.getBytes());
					}
		/* 最后一行 */
					byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINEND).getBytes();
					outStream.write(end_data);
					outStream.flush();
		/* 获得服务器返回的数据 */
					int res = conn.getResponseCode();
					// Only status 200 is read. Any other status maps to NET_ERROR, so the callback
					// never sees the server's error body.
					if (res == 200) {
						InputStream in = conn.getInputStream();
						StringBuilder sb2 = new StringBuilder();
						int ch;
						// The body is read one byte at a time, and each byte is appended as one
						// char.
						while ((ch = in.read()) != -1) {
							sb2.append((char) ch);
						}
						sbb = sb2.toString();
					} else {
						sbb = NET_ERROR;
					}

				} catch (IOException e) {
					// Only IOException is caught here.
					e.printStackTrace();
					sbb = NET_ERROR;
				}
				Message message = handler.obtainMessage(0, sbb);
				handler.sendMessage(message);
			}
		}.start();
	}
	// 字符串转换为对象（最终返回为一个链表或者特定对象）
	public Object JsonStringToObject(String JsonString) throws JSONException {
		// The type is chosen from the first non-blank character: '[' gives a list, '{' gives a
		// map, blank input gives "", and anything else is returned as-is. Nested values are
		// fetched with getString and parsed again, so numbers and booleans end up as strings. For
		// example, {"Error":-1,"Data":[1,2]} becomes a map with Error "-1" and Data ["1","2"].
		Object rtnObject = null;
		if (JsonString.trim().length() < 1) {
			rtnObject = "";
		} else if (JsonString.trim().substring(0, 1).contains("[")) {
			List<Object> data = new ArrayList<Object>();
			JSONArray jr = new JSONArray(JsonString);
			for (int i = 0; i < jr.length(); i++) {
				data.add(JsonStringToObject(jr.getString(i)));
			}
			rtnObject = data;
		} else if (JsonString.trim().substring(0, 1).contains("{")) {
			Map<String, Object> dataTmp = new HashMap<String, Object>();
			JSONObject jo = new JSONObject(JsonString);
			for (int i = 0; i < jo.length(); i++) {
				dataTmp.put(jo.names().getString(i), JsonStringToObject(jo.getString(jo.names().getString(i))));
			}
			rtnObject = dataTmp;
		} else {
			rtnObject = JsonString;
		}
		return rtnObject;
	}

	// 返回一个String类型的JSON字符串，接受参数可为：map链表、Java对象
	@SuppressWarnings("unchecked")
	public String ObjectToJson(Object obj) {
		String rtnString = "";
		if (obj == null) {
			rtnString = "";
		} else {
			// Types are matched by substring of the class name, so only HashMap, ArrayList and
			// String get structured output. LinkedHashMap and other types fall through to
			// String.valueOf, for example Integer 5 becomes 5. A null yields "", so a null map
			// value leaves "key": with nothing after it.
			String ClassNameStr = obj.getClass().getName();
			if (ClassNameStr.contains("java.util.HashMap")) {// MAP链表处理
				String tempStr = "{";
				HashMap<String, Object> mapTmp = (HashMap<String, Object>) obj;
				ArrayList<String> KeyList = DataPort.GetMapKeys(mapTmp);
				for (int i = 0; i < mapTmp.values().size(); i++) {
					if (i != 0) {
						tempStr += ",";
					}
					tempStr += "\"" + KeyList.get(i) + "\":" + ObjectToJson(mapTmp.get(KeyList.get(i)));
				}
				tempStr += "}";
				rtnString = tempStr;
			} else if (ClassNameStr.contains("java.util.ArrayList")) {// 数组链表处理
				String tempStr = "[";
				List<Object> listObj = (List<Object>) obj;
				for (int i = 0; i < listObj.size(); i++) {
					if (i != 0) {
						tempStr += ",";
					}
					tempStr += ObjectToJson(listObj.get(i));
				}
				tempStr += "]";
				rtnString = tempStr;
			} else if (ClassNameStr.contains("java.lang.String")) {
				// Inner double quotes become single quotes, and no other escaping is done, so say
				// "hi" becomes "say 'hi'".
				String str = ((String) obj).replaceAll("\"", "\'");
				rtnString = "\"" + str + "\"";
			} else {
				rtnString = String.valueOf(obj);
			}
		}
		return rtnString;
	}
	// 返回MAP链表键链
	public static ArrayList<String> GetMapKeys(Map<String, Object> map1) {
		// The list order is the map's iteration order, which GetMapValues repeats for the same
		// unmodified map.
		ArrayList<String> mapKey = new ArrayList<String>();
		for (Entry<String, Object> entry : map1.entrySet()) {
			mapKey.add(entry.getKey());
		}
		return mapKey;
	}
	// 返回MAP链表值链
	public static ArrayList<Object> GetMapValues(Map<String, Object> map1) {
		ArrayList<Object> mapValue = new ArrayList<Object>();
		for (Entry<String, Object> entry : map1.entrySet()) {
			mapValue.add(entry.getValue());
		}
		return mapValue;
	}
	// 取文件名
	public String getFileName(String pathandname) {
		// Returns the text after the last '/', so "dir/a.txt" gives "a.txt" and a path with no
		// slash gives null. end is a length, so it is never -1.
		int start = pathandname.lastIndexOf("/");
		int end = pathandname.length();
		if (start != -1 && end != -1) {
			return pathandname.substring(start + 1, end);
		} else {
			return null;
		}
	}
	// 取文件扩展名
	public String getExtensionName(String filename) {
		if ((filename != null) && (filename.length() > 0)) {
			// "a.jpg" gives "jpg". "a." and "a" are returned unchanged, and so are null and "".
			int dot = filename.lastIndexOf('.');
			if ((dot > -1) && (dot < (filename.length() - 1))) {
				return filename.substring(dot + 1);
			}
		}
		return filename;
	}

}
