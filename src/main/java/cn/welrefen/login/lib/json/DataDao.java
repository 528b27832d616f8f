/*
 * Fetches a URL through RequestCacheUtil and parses the JSON text into a Map, optionally using a
 * SharedPreferences copy of the last reply as a fallback. getInstance shares one instance across
 * the process.
 */
package cn.welrefen.login.lib.json;

import android.content.Context;
import android.content.SharedPreferences;

import cn.welrefen.login.lib.db.RequestCacheUtil;

import java.io.IOException;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * 请求 URL 并把返回的 JSON 解析为 Map
 */
public class DataDao {

	private static DataDao mDataDao;
	private Context mContext;
	private ObjectMapper mObjectMapper = new ObjectMapper();

	private DataDao(Context context) {
		// Keeps only the application context, so the shared instance does not keep an activity
		// alive.
		mContext = context.getApplicationContext();
	}

	public static synchronized DataDao getInstance(Context context) {
		if (mDataDao == null) {
			mDataDao = new DataDao(context);
		}
		return mDataDao;
	}

	/**
	 * isUseSP 为 true 时把返回内容以 url 为键存入 prefs，请求无结果时取 prefs 中上次的内容；
	 * 无内容时返回 null
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> getmapperJsons(String url, boolean useCache, boolean isUpdate, boolean isUseSP,
			boolean isHeader, SharedPreferences prefs) throws JsonParseException, JsonMappingException, IOException {
		// useCache, isUpdate and isHeader are passed through unchanged.
		String result = RequestCacheUtil.getRequestContent(mContext, url, useCache, isUpdate, isHeader);
		if (isUseSP && prefs != null) {
			// Only a non-empty reply overwrites the stored copy, so a failed fetch keeps the last
			// good one; for example, if the request returns "" and prefs holds an earlier reply,
			// that earlier text is parsed.
			if (result != null && result.length() > 0) {
				prefs.edit().putString(url, result).commit();
			} else {
				result = prefs.getString(url, null);
			}
		}
		if (result == null || result.length() == 0) {
			return null;
		}
		// Malformed text throws JsonParseException or JsonMappingException instead of returning
		// null.
		return mObjectMapper.readValue(result, Map.class);
	}
}
