/*
 * Background request whose JSON reply is turned into a BaseResponseData and routed to a
 * DataLoader. onPreExecute shows a progress widget. doInBackground picks a URL builder by indexUrl
 * and fetches the parsed map through DataDao.getmapperJsons, using this task's cache, update,
 * SharedPreferences and header flags. onPostExecute runs on the UI thread. It dismisses the widget
 * and calls noNetwork for a null result, noUpdate for "F", and updateView otherwise. Flags, the
 * loader and HideProgressBar must be set before execute(), because the callbacks read them.
 */
package cn.welrefen.login.lib.callback;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import cn.welrefen.login.lib.R;
import cn.welrefen.login.lib.activity.UserLoginActivity;
import cn.welrefen.login.lib.bean.BaseResponseData;
import cn.welrefen.login.lib.json.DataDao;
import cn.welrefen.login.lib.utils.Constants;
import cn.welrefen.login.lib.utils.GlobalFinalConstant;
import cn.welrefen.login.lib.utils.HLog;
import cn.welrefen.login.lib.utils.ToastTool;
import cn.welrefen.login.lib.widget.ProgressBarWidget;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;

/**
 * 功能描述：获取网络
 */
public class GetMessageForWebAsyncTask extends
		AsyncTask<String, Void, BaseResponseData> {

	private DataLoader<BaseResponseData> mDataLoader;
	private Context mActivity;
	private DataDao mDataDao;
	HLog log = new HLog(getClass().getSimpleName());
	private BaseResponseData mBaseData;
	private ProgressBarWidget mProgressBarWidget;
	private SharedPreferences sharedPreferences;
	/**
	 * These four flags are passed unchanged to DataDao.getmapperJsons along with the "alltag"
	 * preferences.
	 */
	private boolean isUseCache;
	private boolean isUseSP;
	private boolean isUpdate;
	private boolean isHeader;
	/**
	 * Values 1 to 4 select a GlobalFinalConstant builder, and any other value uses
	 * Constants.getURLArgsResult.
	 */
	private int indexUrl;
	

	/**
	 * 功能描述：对象初始化
	 * 
	 * @param activity
	 *            页面对象
	 * @param mUseCache
	 *            是否开启缓存
	 * @param indexUrl
	 *            URL的索引
	 */
	public GetMessageForWebAsyncTask(Context activity, boolean mUseCache,
			int indexUrl) {
		mActivity = activity;
		mDataDao = DataDao.getInstance(mActivity);
		mBaseData = new BaseResponseData();
		this.isUseCache = mUseCache;
		// The widget is built now, and its text comes from the loading string resource.
		mProgressBarWidget = new ProgressBarWidget(activity, activity
				.getResources().getString(R.string.loading));
		sharedPreferences = mActivity.getSharedPreferences("alltag",
				Context.MODE_PRIVATE);
		this.indexUrl = indexUrl;
	}
	
	public boolean isHeader() {
		return isHeader;
	}

	public void setHeader(boolean isHeader) {
		this.isHeader = isHeader;
	}
	

	public void setUseSP(boolean isUseSP) {
		this.isUseSP = isUseSP;
	}

	public void setUpdate(boolean isUpdate) {
		this.isUpdate = isUpdate;
	}

	/**
	 * Nulling the widget makes onPreExecute and onPostExecute skip show and dismiss, so call this
	 * before execute().
	 */
	public void HideProgressBar() {
		mProgressBarWidget = null;
	}

	public void setDataLoader(DataLoader<BaseResponseData> dataloader) {
		mDataLoader = dataloader;
	}

	@Override
	protected BaseResponseData doInBackground(String... params) {
		String url = null;
		Map<String, Object> paramMap = new HashMap<String, Object>();
		try {
			// Example: indexUrl 3 builds the invoice record URL, and 0 or 5 fall to the default
			// builder.
			if (indexUrl == 1) {
				url = GlobalFinalConstant.getDeleteURLArgsResult(params);
			} else if (indexUrl == 2) {
				url = GlobalFinalConstant.getEnjoyURLArgsResult(params);
			} else if (indexUrl == 3) {
				url = GlobalFinalConstant.getInvoiceRecordURLArgsResult(params);
			} else if (indexUrl == 4) {
				url = GlobalFinalConstant.getSubjectListURLArgsResult(params);
			} else {
				url = Constants.getURLArgsResult(params);
			}
			Map<String, Object> json_map = mDataDao.getmapperJsons(url,
					isUseCache,isUpdate,isUseSP,isHeader, sharedPreferences);

			log.e("fyk--result--" + json_map);
			// A null map returns null, which onPostExecute reports as no network.
			if (json_map != null) {
				// The "F" branch returns early, so maxpage, account and data stay unset.
				if (json_map.get("result").toString().equals("F")) {// 失败的情况，返回提示信息
					mBaseData.setResult(json_map.get("result").toString());
					String msg = "";
					if (json_map.get("msg") != null) {
						msg = json_map.get("msg").toString();
					}
					mBaseData.setMsg(msg);
					return mBaseData;
				}

				if (json_map.get("result").toString().equals("T")) {// 成功的情况，
					mBaseData.setResult(json_map.get("result").toString());
					mBaseData.setMsg(json_map.get("msg").toString());
					// maxpage and account default to "" when the reply lacks them.
					String maxpage = "";
					if (json_map.get("maxpage") != null) {
						maxpage = json_map.get("maxpage").toString();
					}
					mBaseData.setMaxpage(maxpage);
					String account = "";
					if (json_map.get("account") != null) {
						account = json_map.get("account").toString();
					}
					mBaseData.setAccount(account);
					// A JSON array becomes the data list, an object becomes the data map, and
					// anything else becomes its string, or "" for null.
					if (json_map.get("data") instanceof ArrayList<?>) {
						log.i("datatype-list");
						mBaseData.setDataList((ArrayList<Map<String, Object>>) json_map.get("data"));
					} else if (json_map.get("data") instanceof Map<?, ?>) {
						log.i("datatype-Map");
						mBaseData.setDataMap((Map<String, Object>) json_map
								.get("data"));
					} else {
						log.i("datatype-data_map");
						String data = "";
						if (json_map.get("data") != null) {
							data = json_map.get("data").toString();
						}
						mBaseData.setData(data);
					}

				}

				return mBaseData;
			} else {
				return null;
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
		return null;
	}

	@Override
	protected void onPostExecute(BaseResponseData result) {
		super.onPostExecute(result);
		if (mProgressBarWidget != null) {
			mProgressBarWidget.dismiss();
		}

		// Null covers a missing map and a parse or IO failure alike. Both show the no-network
		// toast before calling noNetwork.
		if (result == null) {
			// 返回null的情况：没网络
			ToastTool.makeText(
					mActivity,
					mActivity.getResources().getString(R.string.no_network),
					1000).show();
			if (mDataLoader != null) {
				mDataLoader.noNetwork();
			}
		} else if (result.getResult().equals("F")) {
			// 返回result为F的情况：没数据
			if ("超时！".equals(result.getMsg())||"token错误".equals(result.getMsg())) {
				ToastTool.makeText(mActivity, mActivity.getResources().getString(R.string.timeo_out),
						1000).show();
				Intent it = new Intent();
				it.setClass(mActivity, UserLoginActivity.class);
				mActivity.startActivity(it);
			}

			if (mDataLoader != null) {
				mDataLoader.noUpdate(result);
			}
		} else {
			// 取到数据的情况
			if (mDataLoader != null) {
				mDataLoader.updateView(result);
			}
		}

	}

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before doInBackground, so the widget appears before the request
		// starts.
		if (mProgressBarWidget != null) {
			mProgressBarWidget.show();
		}
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
	}

}
