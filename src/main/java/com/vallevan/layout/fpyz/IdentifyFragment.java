/*
 * Shows a pull-to-refresh list of items fetched page by page with a stored token. getColumnsData
 * starts a GetMessageForWebAsyncTask with this fragment as its DataLoader. The callbacks update
 * page, maxPage and itemList, then post a delayed message to mHandler. On the main thread,
 * mHandler either shows the list through setListAdapter or shows a toast, and then ends the
 * refresh animation. MyOnRefreshListener drives the state: when isMore is false a reply replaces
 * itemList, and when it is true the reply is appended. Without a token the fragment opens
 * LoginActivity instead of loading.
 */
package com.vallevan.layout.fpyz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import cn.welrefen.login.lib.bean.BaseResponseData;
import cn.welrefen.login.lib.callback.DataLoader;
import cn.welrefen.login.lib.callback.GetMessageForWebAsyncTask;
import cn.welrefen.login.lib.utils.Constants;
import cn.welrefen.login.lib.utils.GlobalFinalConstant;
import cn.welrefen.login.lib.utils.HLog;

import com.baidu.mobstat.StatService;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.vallevan.layout.fpyz.adapter.CommonListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Paged list from invoiceService_list. Pulling down reloads page 1 and replaces the list; pulling
 * up requests the next page and appends it.
 */
public class IdentifyFragment extends Fragment implements
		DataLoader<BaseResponseData>, View.OnClickListener {

	HLog log = new HLog(getClass().getSimpleName());

	/**
	 * Set in onAttach and cleared in onDetach. mHandler checks it before any toast or adapter
	 * work, so a reply that arrives after detach only ends the refresh animation.
	 */
	private Activity activity;
	private ViewGroup mView;

	private PullToRefreshListView mPullRefreshListView;
	private CommonListAdapter adapter;

	// current page number
	public int page = 1;
	public int maxPage;
	/**
	 * updateView may swap this for the reply's own list object, so the adapter must be handed the
	 * current reference each time.
	 */
	public ArrayList<HashMap<String, Object>> itemList = new ArrayList<HashMap<String, Object>>();

	private GetMessageForWebAsyncTask getColumnsItemTask;

	private static final int NO_MORE_DATA = 0x111;
	private static final int FAIL_DATA = 0x112;
	private static final int GET_DATA = 0x113;

	/**
	 * Set true by a pull-up and false by a pull-down. updateView reads it to choose between
	 * replacing and appending, and the failure callbacks read it to decide whether to roll back
	 * page.
	 */
	private boolean isMore;

	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NO_MORE_DATA:
				if (activity != null) {
					Toast.makeText(
							activity,
							activity.getResources().getString(
									R.string.not_more_data), Toast.LENGTH_SHORT)
							.show();
				}
				mPullRefreshListView.onRefreshComplete();
				break;
			case FAIL_DATA:
				if (activity != null) {
					Toast.makeText(activity, "获取数据失败", Toast.LENGTH_SHORT).show();
				}
				mPullRefreshListView.onRefreshComplete();
				break;
			case GET_DATA:
				if (activity != null) {
					setListAdapter();
				}
				// setListAdapter ends the refresh itself, so this call matters when activity was
				// null and the adapter work was skipped.
				mPullRefreshListView.onRefreshComplete();
				break;
			}
		};
	};

	@Override
	public void onAttach(Activity activity) {
		this.activity = activity;
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		activity = null;
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A view left from an earlier onCreateView is emptied before a new one is inflated to
		// replace it.
		if (mView != null) {
			mView.removeAllViewsInLayout();
		}
		mView = (ViewGroup) inflater.inflate(R.layout.fragment_layout_main,
				container, false);
		return mView;
	}

	private boolean mHasLoadedOnce = false;

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// Loads at most once through this path, and only when the fragment is already visible and
		// shown to the user; later visibility changes do not reload.
		if (isVisible() && isVisibleToUser && !mHasLoadedOnce) {
			startRefresh();
			mHasLoadedOnce = true;
		}
		super.setUserVisibleHint(isVisibleToUser);
	}

	public void startRefresh() {
		// Shows the refresh header, then calls the pull-down handler directly, which resets to
		// page 1 and replaces the list.
		mPullRefreshListView.setRefreshing(true);
		new MyOnRefreshListener().onPullDownToRefresh(mPullRefreshListView);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
		// The first request goes out as soon as the view is set up, with page 1 and isMore false
		// from the field defaults.
		getColumnsData();
	}

	protected void setListAdapter() {
		if (adapter == null) {
			// The first result creates the adapter over itemList; after that, the same adapter
			// receives whatever list itemList now points to.
			adapter = new CommonListAdapter(activity, itemList, 0);
			mPullRefreshListView.setAdapter(adapter);
		} else {
			adapter.setList(itemList);
			adapter.notifyDataSetChanged();
		}
		mPullRefreshListView.onRefreshComplete();
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	public void getColumnsData() {
		// A null or empty token sends the user to LoginActivity and makes no request.
		if (GlobalFinalConstant.getToken(activity) != null
				&& GlobalFinalConstant.getToken(activity).length() > 0) {
			getColumnsItemTask = new GetMessageForWebAsyncTask(activity, false,
					3);
			getColumnsItemTask.setDataLoader(this);
			getColumnsItemTask.HideProgressBar();
			// The task runs on Constants.LIMITED_TASK_EXECUTOR with these name=value arguments.
			// page is read now, so callers must set it before calling. The task's own progress bar
			// is hidden, leaving the pull-to-refresh header as the loading sign.
			getColumnsItemTask
					.executeOnExecutor(
							Constants.LIMITED_TASK_EXECUTOR,
							"api=invoiceService_list",
							"time=" + System.currentTimeMillis(),
							"token=" + GlobalFinalConstant.getToken(activity),"version=1",
							"page=" + page, "status=0");
		} else {
			Intent it = new Intent(activity, LoginActivity.class);
			startActivity(it);
		}
	}

	private void initView() {
		mPullRefreshListView = (PullToRefreshListView) mView
				.findViewById(R.id.pull_refresh_listview);
		mPullRefreshListView.setOnItemClickListener(new OnMyClickListener());
		mPullRefreshListView.setOnRefreshListener(new MyOnRefreshListener());
	}

	@Override
	public void updateView(BaseResponseData data) {
		// An empty maxpage string counts as 0. For example, "" gives maxPage 0 and a FAIL_DATA
		// message, while "4" gives 4 and lets the list update.
		maxPage = Integer.valueOf(data.getMaxpage().length()>0?data.getMaxpage():"0");
		if (maxPage != 0) {
			if (!isMore) {
				ArrayList<HashMap<String, Object>> newItemList = data
						.getDataList();
				if (newItemList != null) {
					// On refresh, a null data list clears the old items, so the list shows empty
					// rather than stale rows.
					itemList = newItemList;
				} else {
					itemList.clear();
				}
				mHandler.sendEmptyMessageDelayed(GET_DATA, 500);
			} else {
				// On load-more, a null or empty page is treated as the end of the data, and
				// itemList is left unchanged.
				if (data.getDataList() != null && data.getDataList().size() > 0) {
					itemList.addAll(data.getDataList());
					mHandler.sendEmptyMessageDelayed(GET_DATA, 500);
				} else {
					mHandler.sendEmptyMessageDelayed(NO_MORE_DATA, 500);

				}
			}
		} else {
			mHandler.sendEmptyMessageDelayed(FAIL_DATA, 20);
		}
	}

	@Override
	public void noUpdate(BaseResponseData data) {
		// A failed load-more rolls page back so the next pull-up asks for the same page again.
		// page never drops below 1.
		if (isMore && page > 1) {
			page--;
		}
		if (isMore) {
			mHandler.sendEmptyMessageDelayed(NO_MORE_DATA, 500);
		} else {
			mHandler.sendEmptyMessageDelayed(FAIL_DATA, 20);
		}
	}

	@Override
	public void onFail(BaseResponseData data) {
		// Unlike noUpdate, a failed load-more here shows the failure toast rather than the
		// no-more-data one.
		if (isMore && page > 1) {
			page--;
		}
		mHandler.sendEmptyMessageDelayed(FAIL_DATA, 20);
	}

	@Override
	public void noNetwork() {
		if (isMore && page > 1) {
			page--;
		}
		mHandler.sendEmptyMessageDelayed(FAIL_DATA, 20);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	class MyOnRefreshListener implements
			PullToRefreshBase.OnRefreshListener2<ListView> {

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			// The header label is R.string.recently_update followed by the current date and time
			// in abbreviated form.
			String label = DateUtils.formatDateTime(activity
					.getApplicationContext(), System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);
			// 更新时间
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
					activity.getResources().getString(
							R.string.recently_update)
							+ label);
			// page and the mode are reset before the request, so its reply replaces itemList.
			page = 1;
			isMore = false;
			getColumnsData();
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

			// Stops only when page equals maxPage, e.g. page 3 with maxPage 3. Otherwise page is
			// raised before the request, and the failure callbacks roll it back.
			if (page == maxPage) {
				mHandler.sendEmptyMessageDelayed(NO_MORE_DATA, 500);
			} else {
				isMore = true;
				page++;
				getColumnsData();
			}
		}

	}

	class OnMyClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		default:
			break;
		}
	}

}
