/*
 * Shows a pull-to-refresh list of invoice records fetched page by page, and opens a detail screen
 * when a row is tapped. getColumnsData sends the list request through GetMessageForWebAsyncTask,
 * which answers through the DataLoader callbacks. Those callbacks set maxPage, replace or extend
 * itemList, roll page back when a load-more fails, and post a delayed message to mHandler, which
 * refreshes the adapter or shows a toast and then ends the refresh animation. Pull-down starts
 * again from page 1, and pull-up fetches the next page. A row tap fetches that record on a
 * background Task and starts the detail activity only when the server returns result "T".
 */
package com.vallevan.layout.fpyz;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class IdentifyedFragment extends Fragment implements DataLoader<BaseResponseData>, View.OnClickListener {
  
    private Activity activity;
	private ViewGroup mView;
	private PullToRefreshListView mPullRefreshListView;
	private CommonListAdapter adapter;
	/**
	 * True while the pending request is a load-more from pull-up, false for a first load or
	 * pull-down; the callbacks use it to choose between append and replace, and to decide whether
	 * page must be stepped back.
	 */
	private boolean isMore;
	/**
	 * Page count from the last successful response; onPullUpToRefresh compares page to it to stop
	 * asking for more.
	 */
	public int maxPage;
	HLog log=new HLog(getClass().getSimpleName());
	private GetMessageForWebAsyncTask getColumnsItemTask;//列表异步请求
	public int page=1;
	/**
	 * Rows shown in the list; each row map needs an "id" entry, which the click listener reads.
	 */
	public ArrayList<HashMap<String,Object>> itemList=new ArrayList<HashMap<String,Object>>();
	/**
	 * Message codes posted to mHandler by the data callbacks and the pull-up listener.
	 */
	private static final int NO_MORE_DATA=0x111;
	private static final int FAIL_DATA=0x112;
	private static final int GET_DATA=0x113;
	@Override
    public void onAttach(Activity activity) {
        // Kept so that callbacks arriving later can check for null; onDetach clears it.
        this.activity = activity;
        super.onAttach(activity);
    }
	@Override
	public void onDetach() {
		activity = null;
		super.onDetach();
	};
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
		// Starts a refresh only the first time the fragment is both shown and visible to the user;
		// mHasLoadedOnce blocks repeats, and isVisible() is false until the view is attached.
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
		// setRefreshing only shows the spinner, so the listener is called directly to reset page
		// and send the request, as a real pull-down would.
		new MyOnRefreshListener().onPullDownToRefresh(mPullRefreshListView);
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
            // The list view must be found and its listeners set before the first request, because
            // the callbacks end its refresh state.
            initView();
            getColumnsData();
    }

	/**
	 * 将数据适配到adapter
	 * 
	 */
	protected void setListAdapter() {
		// The first call builds the adapter around the current itemList; later calls pass the list
		// again because updateView may have replaced itemList with a new object.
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
		   // Requests this page with status 1. The token must be non-null and non-empty; otherwise
		   // the login screen opens and no request is sent.
		   getColumnsItemTask=new GetMessageForWebAsyncTask(activity, false,3);
		   getColumnsItemTask.setDataLoader(this);
		   getColumnsItemTask.HideProgressBar();
	     	 getColumnsItemTask.executeOnExecutor(cn.welrefen.login.lib.utils.Constants.LIMITED_TASK_EXECUTOR, "api=invoiceService_list","time="+System.currentTimeMillis(),
				"token="+GlobalFinalConstant.getToken(activity),"version=1","page="+page,"status="+1);
	  }else{
		 //未登录跳转到登录页面
		 Intent it=new Intent(activity, LoginActivity.class);
		 // With no token, the login screen opens and this load ends without any callback.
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
		// An empty maxpage string becomes "0"; for example "5" gives maxPage 5, and "" gives 0,
		// which is handled as a failure below. Text that is not a number throws
		// NumberFormatException.
		maxPage=Integer.valueOf(returnObj.getMaxpage().length()>0?returnObj.getMaxpage():"0");
		if(maxPage!=0){
		// Fresh load: the response list becomes itemList itself, or the list is emptied when the
		// response has none; the adapter is refreshed 500 ms later.
		if(!isMore){
		        ArrayList<HashMap<String,Object>> tempArray = returnObj.getDataList();  
		        if (tempArray != null) {  
		            itemList = tempArray;  
		        } else {  
		            itemList.clear();  
		        }  
		        mHandler.sendEmptyMessageDelayed(GET_DATA, 500L);
		 }else{
			  // Load-more: a null or empty page means the end was reached, so a notice is shown;
			  // page is not stepped back here.
			  if((returnObj.getDataList()!=null)&&(returnObj.getDataList().size()>0)){
				    itemList.addAll(returnObj.getDataList());
					mHandler.sendEmptyMessageDelayed(GET_DATA, 500L);	
				} else {  
					mHandler.sendEmptyMessageDelayed(NO_MORE_DATA, 500L);
		  }
		 }
		}else{
			// maxPage 0 counts as a failed load even during load-more, and uses the shorter 20 ms
			// delay.
			mHandler.sendEmptyMessageDelayed(FAIL_DATA, 20L);
	  }
	}

	
	/**
	 * 无数据更新
	 */
	@Override
	public void noUpdate(BaseResponseData returnObj) {
		    //页码回退
			if(isMore&&page>1){
			 // onPullUpToRefresh advanced page before the request, so a failed load-more steps it
			 // back. The page>1 guard keeps the page at 1 or above.
			 page--;
		}
			// An empty result during load-more is reported as "no more data", while an empty fresh
			// load is reported as a failure.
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
			if(isMore&&page>1){
			 // For example, a failed request for page 3 returns page to 2, so the next pull-up
			 // asks for page 3 again.
			 page--;
		}
			mHandler.sendEmptyMessageDelayed(FAIL_DATA, 20L);
	}

	/**
	 * 异步连接不到网
	 */
	@Override
	public void noNetwork() {
		  //页码回退
			if(isMore&&page>1){
			 page--;
		}	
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
				  Intent mIntent=new Intent(activity,ProjectDetailsActivity.class);//点击进入详情
				  // The list index is position minus one, so the first data row must arrive at
				  // position 1; its id is passed as a string extra for Task to read.
				  mIntent.putExtra("id",itemList.get(position-1).get("id").toString());
				  // The same intent is filled by Task and launched only if the detail fetch
				  // succeeds.
				  new Task().execute(mIntent);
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
				// Pull-down always restarts from page 1 and marks a fresh load, so updateView
				// replaces the list.
				page=1;
				isMore=false;
				getColumnsData();
		}
		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			 // For example, with maxPage 3 and page 3 no request is sent and only the notice
			 // appears; isMore is left as it was.
			 if(page==maxPage){
				 mHandler.sendEmptyMessageDelayed(NO_MORE_DATA, 500L);
			}else{
		     // page is advanced before the request; noUpdate, onFail and noNetwork step it back if
		     // the load fails.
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
				// The toast needs the activity; the refresh animation is ended even after detach.
				if(activity!=null){
					Toast.makeText(activity,activity.getResources().getString(R.string.not_more_data),
							Toast.LENGTH_SHORT).show();	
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
	private boolean mHasLoadedOnce=false;
	
	/**
	 * time is added before sorting, then sign is the MD5 of the sorted parameter string with
	 * Constants.PWD appended, and it is placed last in the query.
	 */
	private String getUrl(String id){
		String parameter="api=invoiceService_getById&id="+id+"&version=1&token="+GlobalFinalConstant.getToken(activity);
		 //拼装请求parameter
		 parameter=SignUtils.sortRequestURl(parameter+"&time="+new Date().getTime());
		 //生成接口
		 return Constants.DETAIL_URL+"?"+parameter+"&sign="+SignUtils.MD5(parameter+Constants.PWD);
	}
	
	/**
	 * Takes an intent holding "id", adds the server reply to it as extras, and returns it; it
	 * returns null if any step throws.
	 */
	class Task extends AsyncTask<Intent, Integer, Intent>{

		@Override
		protected Intent doInBackground(Intent... params) {
			HttpResponse httpResponse;
			InputStream result=null;
			ByteArrayOutputStream bufferStream=null;
			Intent mIntent=null;
			try{
				CharSequence id=params[0].getCharSequenceExtra("id");
				//得到httpRequest对象
				httpResponse = HttpRequestUtil.sendGetRequest(getUrl(id.toString()),null,null);
				//得到字符流
				result = httpResponse.getEntity().getContent();
				bufferStream = new ByteArrayOutputStream();
				//读写
				byte[] buf = new byte[10];
				int len;
				while((len = result.read(buf)) != -1){
					bufferStream.write(buf, 0, len);
				}
				// The bytes are decoded with the platform default charset.
				String result_return = new String(bufferStream.toByteArray());//response
				bufferStream.close();//关闭流
				result.close();
				JSONObject jsonObject=new JSONObject(result_return);
				 String return_result=jsonObject.getString("result");
				  // On "T" the whole response text goes to the detail screen under "layout"; any
				  // other result carries the server's "msg" for a toast instead.
				  if(return_result.equals("T")){
					  params[0].putExtra("result", return_result);
					  params[0].putExtra("layout", result_return);
				  }else{
					  params[0].putExtra("result", return_result);
					  params[0].putExtra("msg", jsonObject.getString("msg"));
				  }
			mIntent=params[0];
		} catch (Exception e) {
			// A missing extra, a network error or JSON without "result" all end here and leave
			// mIntent null.
			Log.i("yst", e.toString());
		}finally{
			// The streams may already be closed on success; closing them again here covers the
			// paths that threw before that point.
			if(result != null){
				try {
					result.close();
					result = null;
				} catch (IOException e) {
				}
			}
			if(bufferStream!= null){
				try {
					bufferStream.close();
					bufferStream = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
			return mIntent;
	}
		@Override
		protected void onPostExecute(Intent result) {
			// Detached while the request ran: nothing to show it in.
			if(activity==null){
				return;
			}
			// A null result means the fetch threw, so a centered network-error toast is shown
			// instead of opening the detail screen.
			if(result==null){
				Toast toast= Toast.makeText(activity, "网络异常！",
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
			     toast.show();
			}else{
				if(result.getStringExtra("result").equals("T")){
					  activity.startActivity(result);
				  }else{
					  Toast toast= Toast.makeText(activity,result.getStringExtra("msg"),
								Toast.LENGTH_SHORT);
					  toast.setGravity(Gravity.CENTER, 0, 0);
				     toast.show();
				  }
			}
		}
   }
}
