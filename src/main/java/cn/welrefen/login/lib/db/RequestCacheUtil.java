/*
 * Caches HTTP response strings on two levels. The first is a static in-memory map of soft
 * references keyed by URL. The second is a set of files named by the MD5 of the URL, stored in the
 * app cache dir, or in the external "request" cache dir when an SD card is available.
 * getRequestContent and getCacheRequest resolve the same file path, so files written by one are
 * read by the other. getWebRequest orders the sources: with caching on it tries the network first
 * when isUpdate is set, then memory, then file, and finally the network. A successful fetch stamps
 * a request_cache row, replaces the file and refreshes memory. getCacheRequest reads only memory
 * and file.
 */
package cn.welrefen.login.lib.db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import cn.welrefen.login.lib.http.CustomHttpUtil;
import cn.welrefen.login.lib.http.NetWorkHelper;
import cn.welrefen.login.lib.utils.CommonUtil;
import cn.welrefen.login.lib.utils.HLog;
import cn.welrefen.login.lib.utils.MD5;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;

import org.apache.http.util.EncodingUtils;

public class RequestCacheUtil {

	private static final String TAG = "RequestCacheUtil";
	// 软引用缓存
	private static LinkedHashMap<String, SoftReference<String>> RequestCache = new LinkedHashMap<String, SoftReference<String>>(
			20);
	static HLog log = new HLog(TAG);

	/**
	 * 向url发起请求，先判断是否有缓存，如果有则取缓存，没有再下载
	 * 
	 * @param context
	 *            上下文对象
	 * @param RequestUrl
	 *            请求 的URL
	 * @param UseCache
	 *            是否使用缓存
	 * @param isUpdate
	 *            是否更新缓存
	 * @param isHeader
	 * @return 返回的JSON串
	 */
	public static String getRequestContent(Context context, String RequestUrl,
			boolean UseCache, boolean isUpdate, boolean isHeader) {
		String result = "";
		DBHelper dbHelper = DBHelper.getInstance(context);
		String md5 = MD5.encode(RequestUrl);
		String requestPath;
		// Example: with no SD card the path is <cacheDir>/<md5 of url>, and otherwise <external
		// cache>/request/<md5 of url>. The branches differ only in that path.
		if (!CommonUtil.sdCardIsAvailable()) {
			requestPath = "/" + md5;
			requestPath = context.getCacheDir().getAbsolutePath() + requestPath;
			result = getWebRequest(context, RequestUrl, requestPath, dbHelper,
					UseCache, isUpdate, isHeader);
		} else {
			requestPath = getExternalCacheDir(context);
			requestPath += File.separator + md5;
			Log.e("", "fyk-RequestUrl-" + RequestUrl);
			Log.e("", "fyk-cachePath-" + requestPath);
			result = getWebRequest(context, RequestUrl, requestPath, dbHelper,
					UseCache, isUpdate, isHeader);
		}

		return result;
	}

	/**
	 * Compat for getting the external cache dir. Android 2.1 and lower do not
	 * have external cache dir concept. So we create "Android/data/"
	 * +context.getPackageName()+"cache" folder on sd card
	 */
	@SuppressLint("NewApi")
	public static String getExternalCacheDir(Context context) {
		String cacheDir;
		if (hasExternalCacheDir()) {
			cacheDir = context.getExternalCacheDir().getPath()
					+ File.separator + "request";
		} else {
			cacheDir = "/Android/data/" + context.getPackageName()
					+ "/cache/request/";
			cacheDir = Environment.getExternalStorageDirectory().getPath()
					+ cacheDir;
		}
		return cacheDir;
	}

	/*
	 * Users should be able to tell if api real supports this method, instead of
	 * just simply calling this and get false
	 */
	private static boolean hasExternalCacheDir() {
		// Context.getExternalCacheDir exists from API level 8 onward.
		return Build.VERSION.SDK_INT >= 8;
	}

	/**
	 * 功能描述：先判断是否有缓存，如果有缓存，本地缓存 无，则联网获取
	 * 
	 * @param context
	 * @param requestUrl
	 * @param requestPath
	 * @param dbHelper
	 * @param useCache
	 * @param isUpdate
	 * @param isHeader
	 * @return
	 */
	private static String getWebRequest(Context context, String requestUrl,
			String requestPath, DBHelper dbHelper, boolean useCache,
			boolean isUpdate, boolean isHeader) {

		// An empty string counts as a miss at every step. Example: useCache true, isUpdate false,
		// memory empty, file present gives the file content, which is also copied into memory.
		String result;
		if (useCache) {
			// When the update fetch yields null offline or "", control falls through to the cached
			// copies.
			if (isUpdate) {
				// 1、读取网络数据，如果是登录或更新资料的接口，请调用此方法
				result = getStringFromWeb(context, requestPath, requestUrl,
						dbHelper);
				if (result != null && !result.equals("")) {
					log.e("读取网络数据");
					return result;
				}
			}
			// 2、读取本地数据，如果是刷新等接口，请调用此方法
			result = getStringFromSoftReference(requestUrl);
			if (result != null && !result.equals("")) {
				log.e("读取软引用");
				return result;
			}
			Log.e("", "fyk-22requestUrl-" + requestUrl);
			Log.e("", "fyk-22requestPath-" + requestPath);
			result = getFileFromLocal(requestPath);
			if (result != null && !result.equals("")) {
				log.e("读取本地缓存");
				putStringForSoftReference(requestUrl, result);
				return result;
			}
		}
		// Reached when caching is off or every cache missed. It returns null offline and may
		// return "" when the fetch comes back empty.
		result = getStringFromWeb(context, requestPath, requestUrl, dbHelper);
		return result;
	}

	/**
	 * Cache-only lookup, which returns "" when neither memory nor file holds the URL.
	 */
	public static String getCacheRequest(Context context, String requestUrl) {

		// 检查是缓存
		String result;
		String requestPath;
		String md5 = MD5.encode(requestUrl);
		if (!CommonUtil.sdCardIsAvailable()) {
			requestPath = "/" + md5;
			requestPath = context.getCacheDir().getAbsolutePath() + requestPath;
		} else {
			requestPath = getExternalCacheDir(context);
			requestPath += File.separator + md5;
		}
		result = getStringFromSoftReference(requestUrl);
		if (result != null && !result.equals("")) {
			log.e("读取软引用");
		} else {
			result = getFileFromLocal(requestPath);
			if (result != null && !result.equals("")) {
				log.e("读取本地缓存");
				putStringForSoftReference(requestUrl, result);
			}
		}

		return result;

	}

	/**
	 * 
	 * 功能描述：添加到软引用
	 * 
	 * @param requestUrl
	 *            url 地址
	 * @param result
	 *            缓存数据
	 */
	private static void putStringForSoftReference(String requestUrl,
			String result) {
		// A later put for the same URL replaces the earlier reference.
		RequestCache.put(requestUrl, new SoftReference<String>(result));
	}

	/**
	 * 通过网络抓取数据，无网络时返回null
	 * 
	 * @param context
	 * @param requestPath
	 * @param requestUrl
	 * @param dbHelper
	 * @return
	 */
	public static String getStringFromWeb(Context context, String requestPath,
			String requestUrl, DBHelper dbHelper) {
		// Returns null without a connection and returns the fetch result directly when it is null
		// or empty. Otherwise the DB timestamp, the file and memory are updated in that order.
		String result = "";
		if (NetWorkHelper.checkNetState(context)) {
			Cursor cursor = null;
			try {
				result = CustomHttpUtil.getFromWebByHttpClient(context,
						requestUrl, null);
				if (result == null || result.equals(""))
					return result;

				cursor = getStringFromDB(requestUrl, dbHelper);
				updateDB(cursor, requestUrl, dbHelper);
				saveFileByRequestPath(requestPath, result);
				putStringForSoftReference(requestUrl, result);
				log.e("读取网络数据");
				return result;
			} catch (Exception e) {
				e.printStackTrace();
				return result;
			} finally {
				// The cursor from getStringFromDB is owned here and closed whether or not saving
				// succeeded.
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return null;
	}

	/**
	 * 更新数据库的时间戳
	 * 
	 * @param cursor
	 * @param requestUrl
	 * @param dbHelper
	 */
	private static void updateDB(Cursor cursor, String requestUrl,
			DBHelper dbHelper) {
		String SQL;
		// An existing row for the URL only gets a new timestamp, while a new URL gets an inserted
		// row. Single quotes are doubled, so a'b is stored as the literal 'a''b'.
		if (cursor.moveToFirst()) {
			int id = cursor.getInt(cursor.getColumnIndex("_id"));

			// 更新数据库
			long timestamp = System.currentTimeMillis();
			SQL = "update request_cache set timestamp=" + timestamp
					+ " where _id=" + id;
			dbHelper.ExecSQL(SQL);
		} else {
			SQL = "insert into request_cache(url,timestamp) values('"
					+ requestUrl.replace("'", "''") + "','" + System.currentTimeMillis() + "')";
			dbHelper.ExecSQL(SQL);
		}
	}

	/**
	 * 删除、保存文件
	 * 
	 * @param requestPath
	 * @param result
	 */
	private static void saveFileByRequestPath(String requestPath, String result) {
		// The old file is deleted first because saveFileForLocal writes only when no file exists.
		deleteFileFromLocal(requestPath);
		saveFileForLocal(requestPath, result);
	}

	/**
	 * 保存文件到本地
	 * 
	 * @param requestPath
	 * @param result
	 */
	private static void saveFileForLocal(String requestPath, String result) {
		File file = new File(requestPath);

		// An existing file is left untouched. The bytes use the platform default charset, which is
		// UTF-8 on Android and matches the UTF-8 decode in getFileFromLocal.
		if (!file.exists()) {
			try {
				File parent = file.getParentFile();
				// Creates the request directory on first use so createNewFile can succeed.
				if (!parent.exists()) {
					parent.mkdirs();
				}
				file.createNewFile();
				FileOutputStream fout = new FileOutputStream(file);
				byte[] buffer = result.getBytes();
				fout.write(buffer);
				fout.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取软引用中的缓存数据
	 * 
	 * @param requestUrl
	 * @return
	 */
	private static String getStringFromSoftReference(String requestUrl) {
		// Returns "" both for an unknown URL and for a reference the garbage collector has
		// cleared, so callers treat both as a miss.
		if (RequestCache.containsKey(requestUrl)) {
			SoftReference<String> reference = RequestCache.get(requestUrl);
			String result = reference.get();
			if (result != null && !result.equals(""))
				return result;
		}
		return "";
	}

	/**
	 * 获取缓存数据
	 * 
	 * @param requestUrl
	 * @param dbHelper
	 * @return
	 */
	private static Cursor getStringFromDB(String requestUrl, DBHelper dbHelper) {
		// Matches the url column exactly. The caller must close the returned cursor.
		String SQL = "select * from request_cache where url='" + requestUrl.replace("'", "''")
				+ "'";
		return dbHelper.rawQuery(SQL, new String[0]);
	}

	/**
	 * 功能描述：读取本地缓存文件的内容
	 * 
	 * @param requestPath
	 *            缓存文件地址
	 * @return
	 */
	public static String getFileFromLocal(String requestPath) {
		String content = "";
		Log.e("", "fyk22--getFileFromLocal--" + requestPath);
		File file = new File(requestPath);
		if (file.exists()) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(file);
				// The buffer is sized from available() and filled by a single read before being
				// decoded as UTF-8.
				int length = in.available();
				byte[] buffer = new byte[length];
				in.read(buffer);
				content = EncodingUtils.getString(buffer, "UTF-8");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			// A missing file yields "", which callers treat as a cache miss.
			content = "";
		}

		return content;
	}

	private static void deleteFileFromLocal(String requestPath) {
		File file = new File(requestPath);
		// The result of delete is not checked.
		if (file.exists()) {
			file.delete();
		}
	}

}
