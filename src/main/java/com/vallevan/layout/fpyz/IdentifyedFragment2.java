/*
 * Shows a pull-to-refresh list of invoice records requested page by page with status 1.
 * getColumnsData sends the request through GetMessageForWebAsyncTask. The DataLoader callbacks set
 * maxPage, replace or extend itemList, step page back after a failed load-more, and post delayed
 * messages. mHandler turns those messages into an adapter refresh or a toast, then ends the
 * refresh animation. Pull-down reloads from page 1, and pull-up fetches the next page until page
 * equals maxPage.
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
import cn.welrefen.login.lib.utils.GlobalFinalConstant;
import cn.welrefen.login.lib.utils.HLog;

import com.baidu.mobstat.StatService;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.vallevan.layout.fpyz.adapter.CommonListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class IdentifyedFragment2 extends Fragment implements DataLoader<BaseResponseData>, View.OnClickListener {
  
    private Activity activity;
	private ViewGroup mView;
	private PullToRefreshListView mPullRefreshListView;
	private CommonListAdapter adapter;
	/**
	 * Set by pull-up and cleared by pull-down; it decides between append and replace, and whether
	 * page is stepped back on failure.
	 */
	private boolean isMore;
	/**
	 * Zero when the server sends an empty or "0" maxpage; pull-up compares page to it.
	 */
	public int maxPage;
	HLog log=new HLog(getClass().getSimpleName());
	private GetMessageForWebAsyncTask getColumnsItemTask;//列表异步请求
	public int page=1;
	/**
	 * Replaced on a fresh load and extended on load-more; the adapter is handed this list each
	 * time it is refreshed.
	 */
	public ArrayList<HashMap<String,Object>> itemList=new ArrayList<HashMap<String,Object>>();
	private static final int NO_MORE_DATA=0x111;
	private static final int FAIL_DATA=0x112;
	private static final int GET_DATA=0x113;
	@Override
    public void onAttach(Activity activity) {
        // Held so that late callbacks can test for null after onDetach clears it.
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
        if (mView != null)
            mView.removeAllViewsInLayout();
        mView = (ViewGroup) inflater.inflate(R.layout.fragment_layout_main, container,
                false);
        return mView;
    }
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// The refresh runs once, the first time the fragment is both attached and visible to the
		// user.
		if (this.isVisible()
				&&isVisibleToUser
				&& !mHasLoadedOnce) {
			startRefresh();
			mHasLoadedOnce = true;
		}
		super.setUserVisibleHint(isVisibleToUser);
	}
	public void startRefresh() {
		// 手动刷新ProgressBar
		mPullRefreshListView.setRefreshing(true);
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
            // initView runs first so that mPullRefreshListView exists when callbacks end the
            // refresh.
            initView();
            getColumnsData();
    }

	/**
	 * 将数据适配到adapter
	 * 
	 */
	protected void setListAdapter() {
		// Later calls pass itemList again because updateView may have swapped it for the
		// response's list object.
		if(adapter==null){
			adapter = new CommonListAdapter(activity,itemList,1);
			mPullRefreshListView.setAdapter(adapter);
		}else{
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

	/**
	 * 获取列表数据
	 */
	public void getColumnsData(){
	 //判断是否登录
	  if((GlobalFinalConstant.getToken(activity)!=null)&&(GlobalFinalConstant.getToken(activity).length()>0)){
		   // A request goes out only when the stored token is non-null and non-empty; otherwise
		   // the login screen opens.
		   getColumnsItemTask=new GetMessageForWebAsyncTask(activity, false,3);
		   getColumnsItemTask.setDataLoader(this);
		   getColumnsItemTask.HideProgressBar();
	     	 getColumnsItemTask.executeOnExecutor(cn.welrefen.login.lib.utils.Constants.LIMITED_TASK_EXECUTOR, "api=invoiceService_list","time="+System.currentTimeMillis(),
				"token="+GlobalFinalConstant.getToken(activity),"version=1","page="+page,"status="+1);
	  }else{
		 //未登录跳转到登录页面
		 Intent it=new Intent(activity, LoginActivity.class);
		 startActivity(it);
	  }
	}
	private void initView() {
		mPullRefreshListView = (PullToRefreshListView) mView.findViewById(R.id.pull_refresh_listview);//获取listView
		mPullRefreshListView.setOnItemClickListener(new OnMyClickListener());
		mPullRefreshListView.setOnRefreshListener(new MyOnRefreshListener());
}
	
	
	/**
	 * 更新数据
	 */
	@Override
	public void updateView(BaseResponseData returnObj) {
		// For example, maxpage "4" gives 4, and "" gives 0, which falls to the failure branch;
		// text that is not a number throws NumberFormatException.
		maxPage=Integer.valueOf(returnObj.getMaxpage().length()>0?returnObj.getMaxpage():"0");
		if(maxPage!=0){
		// Fresh load: take the response list, or clear the list when the response has none.
		if(!isMore){
		        ArrayList<HashMap<String,Object>> tempArray = returnObj.getDataList();  
		        if (tempArray != null) {  
		            itemList = tempArray;  
		        } else {  
		            itemList.clear();  
		        }  
		        mHandler.sendEmptyMessageDelayed(GET_DATA, 500L);
		 }else{
			  // Load-more with a null or empty page shows the "no more data" notice.
			  if((returnObj.getDataList()!=null)&&(returnObj.getDataList().size()>0)){
				    itemList.addAll(returnObj.getDataList());
					mHandler.sendEmptyMessageDelayed(GET_DATA, 500L);	
				} else {  
					mHandler.sendEmptyMessageDelayed(NO_MORE_DATA, 500L);
		  }
		 }
		}else{
			// maxPage 0 is handled as a failure with a 20 ms delay.
			mHandler.sendEmptyMessageDelayed(FAIL_DATA, 20L);
	  }
	}

	
	/**
	 * 无数据更新
	 */
	@Override
	public void noUpdate(BaseResponseData returnObj) {
		    //页码回退
			if(isMore&&page>1)
			 page--;
			// An empty load-more means the end of the data, while an empty fresh load counts as a
			// failure.
			if(isMore){
				mHandler.sendEmptyMessageDelayed(NO_MORE_DATA, 500L);
			}else{
			   mHandler.sendEmptyMessageDelayed(FAIL_DATA, 20L);
		}
  }
	/**
	 * 异步连接失败更新数据
	 */
	@Override
	public void onFail(BaseResponseData returnObj) {
		  //页码回退
			if(isMore&&page>1)
			 page--;
			// The same step-back as noUpdate is applied before the failure toast.
			mHandler.sendEmptyMessageDelayed(FAIL_DATA, 20L);
	}

	/**
	 * 异步连接不到网
	 */
	@Override
	public void noNetwork() {
		  //页码回退
			if(isMore&&page>1)
			 page--;	
		   mHandler.sendEmptyMessageDelayed(FAIL_DATA, 20L);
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

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		default:
			break;
		}
	}
	/**
	 * 列表项单击监听
	 */
	class OnMyClickListener implements
	AdapterView.OnItemClickListener {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
			}
		}

	class MyOnRefreshListener implements PullToRefreshBase.OnRefreshListener2<ListView> {

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            //下拉刷新
				String label = DateUtils.formatDateTime(activity.getApplicationContext(),
						System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				// 更新下拉刷新时间
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
						activity.getResources().getString(R.string.recently_update)+label);
				// Pull-down always restarts at page 1 as a fresh load, so the list is replaced.
				page=1;
				isMore=false;
				getColumnsData();
		}
		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			 // At the last page no request is sent; for example, page 4 with maxPage 4 only shows
			 // the notice.
			 if(page==maxPage){
				 mHandler.sendEmptyMessageDelayed(NO_MORE_DATA, 500L);
			}else{
		     // page is advanced before the request; a failed callback steps it back.
		     isMore=true;
			  page++;
		     getColumnsData();
		 }
		}

	}
	
	
	public Handler mHandler = new Handler() {
		/**
		 * 处理异步加载数据
		 */
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NO_MORE_DATA:
				// Toasts need the activity, but the refresh animation is ended even after detach.
				if(activity!=null){
				Toast.makeText(activity,activity.getResources().getString(R.string.not_more_data),Toast.LENGTH_SHORT).show();	
				}
				mPullRefreshListView.onRefreshComplete();
				break;
			case FAIL_DATA:
				if(activity!=null){
				Toast.makeText(activity,"获取数据失败",Toast.LENGTH_SHORT).show();
				}
				mPullRefreshListView.onRefreshComplete();
				break;
			case GET_DATA:
				if(activity!=null){
				setListAdapter();
				}
				mPullRefreshListView.onRefreshComplete();	
				break;
			}
		}
	};
	/**
	 * Set after the first visible refresh, so later visibility changes do not trigger another.
	 */
	private boolean mHasLoadedOnce=false;
}
