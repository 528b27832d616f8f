/*
 * Turns a cached response into a BaseResponseData without touching the network. The URL is built
 * from the caller's params by Constants.getRequestUrls, and RequestCacheUtil.getCacheRequest reads
 * the memory or file cache for it. Jackson parses the string into a map, which is copied into the
 * shared BaseResponseData according to its "result" flag. The DataLoader is then called
 * synchronously on the calling thread.
 */
package cn.welrefen.login.lib.callback;

import android.app.Activity;

import cn.welrefen.login.lib.bean.BaseResponseData;
import cn.welrefen.login.lib.db.RequestCacheUtil;
import cn.welrefen.login.lib.utils.Constants;
import cn.welrefen.login.lib.utils.HLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class GetMessageForCache {

	/**
	 * One instance is reused for every getCache call, so fields set by an earlier call are not
	 * cleared before a later one.
	 */
	private BaseResponseData mBaseData;
	private String result;
	private DataLoader<BaseResponseData> mDataLoader;
	private ObjectMapper mObjectMapper;
	HLog log = new HLog(getClass().getSimpleName());
	private Activity mActivity;

	public GetMessageForCache(Activity activity) {
		mActivity = activity;
		mObjectMapper = new ObjectMapper();
		mBaseData = new BaseResponseData();
	}

	public GetMessageForCache(Activity activity, DataLoader<BaseResponseData> dataloader) {
		mActivity = activity;
		mObjectMapper = new ObjectMapper();
		mBaseData = new BaseResponseData();
		mDataLoader = dataloader;
	}

	public void setDataLoader(DataLoader<BaseResponseData> dataloader) {
		mDataLoader = dataloader;
	}

	public void getCache(String... params) {
		try {
			result = RequestCacheUtil.getCacheRequest(mActivity,
					Constants.getRequestUrls(params));
			// Jackson maps JSON objects to Map and JSON arrays to ArrayList, so the "data"
			// branches below can test instanceof.
			Map<String, Object> json_map = mObjectMapper.readValue(result,
					Map.class);
			if (json_map != null) {
				if (json_map.get("result").toString().equals("F")) {// 失败的情况，返回提示信息
					mBaseData.setResult(json_map.get("result").toString());
					mBaseData.setMsg(json_map.get("msg") == null ? "" : json_map.get("msg").toString());
				}

				if (json_map.get("result").toString().equals("T")) {// 成功的情况，
					mBaseData.setResult(json_map.get("result").toString());
					mBaseData.setMsg(json_map.get("msg").toString());
					log.e("取到的数据---->" + json_map.get("data"));
					// The shape of "data" picks the setter: [{...}] goes to setDataList, {...} to
					// setDataMap, and a scalar goes to setData as its string, or "" when absent.
					if (json_map.get("data") instanceof ArrayList<?>) {
						mBaseData
								.setDataList(((ArrayList<Map<String, Object>>) json_map
										.get("data")));
					} else if (json_map.get("data") instanceof Map<?, ?>) {
						mBaseData
								.setDataMap(((Map<String, Object>) json_map
										.get("data")));
					} else {
						mBaseData.setData(json_map.get("data") == null ? "" : json_map.get("data").toString());
					}

				}
				// updateView is reached for any parsed map, including an "F" result, so the loader
				// must check getResult itself.
				if (mBaseData != null && mDataLoader != null) {
					mDataLoader.updateView(mBaseData);
				}
			}
		} catch (JsonParseException e) {
			e.printStackTrace();
			log.e("---->" + e.getMessage());
		} catch (JsonMappingException e) {
			e.printStackTrace();
			log.e("---->" + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			log.e("---->" + e.getMessage());
		}
	}
}
