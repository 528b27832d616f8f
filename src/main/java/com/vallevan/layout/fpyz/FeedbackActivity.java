/*
 * Collects free-text feedback and posts it to the phoneService_save API. The commit button checks
 * that the text is not empty, then commit queues a worker on ThreadPoolManager. The worker builds
 * a fixed form holding the text, posts it, reads the JSON reply and sends code 257 or 256 to
 * mHandler. On the main thread, mHandler shows a toast and, on 257, closes the screen.
 */
package com.vallevan.layout.fpyz;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.welrefen.login.lib.http.CustomHttpUtil;
import cn.welrefen.login.lib.utils.GlobalFinalConstant;
import cn.welrefen.login.lib.utils.ThreadPoolManager;

import com.baidu.mobstat.StatService;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class FeedbackActivity extends Activity implements View.OnClickListener {
	
	private Button btnTitleLeft;
	private TextView tvTitleCenter;
	private Button btnCommit;
	private EditText etContent;
	private ObjectMapper objectMapper = new ObjectMapper();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout_feedback);
		initView();
	}
	
	private void initView(){
		btnTitleLeft = (Button)findViewById(R.id.title_left);
		btnTitleLeft.setVisibility(View.VISIBLE);
		btnTitleLeft.setOnClickListener(this);
		tvTitleCenter = (TextView)findViewById(R.id.title_center);
		tvTitleCenter.setText(R.string.feedback);
		btnCommit = (Button)findViewById(R.id.btnOK);
		btnCommit.setOnClickListener(this);
		etContent = (EditText)findViewById(R.id.feed_content);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnOK:
			// Empty input never reaches commit; it only shows a toast, so no request is sent.
			if(etContent.getText()!=null&&etContent.getText().length()>0){
				commit();
			}else{
				Toast.makeText(this, "意见不能为空", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.title_left:
			finish();
			break;

		default:
			break;
		}
	}
	/**
	 * Created with the activity on the main thread, so the toasts and finish run there even though
	 * the messages come from the worker.
	 */
	public Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 256 is sent for a reply whose result is not "T" and for any exception; 257 is sent
			// only when result is "T".
			case 256:
				Toast.makeText(FeedbackActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
				break;
			case 257:
				Toast.makeText(FeedbackActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
				finish();
				break;

			default:
				break;
			}
		}
		
	};
	
	void commit(){
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				Message msg = Message.obtain();
				// Every field except txt is a fixed string, so only the typed text varies between
				// submissions.
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("cid", "");
				map.put("modelId", "900");
				map.put("model.id", "900");
				map.put("channelId", "99");
				map.put("typeId", "1");
				map.put("tagStr", "test");
				map.put("recommend", "false");
				map.put("draft", "false");
				map.put("copyimg", "false");
				map.put("title", "发票鉴定APP用户意见反馈");
				// The text is read when the worker runs, not when the button was pressed.
				map.put("txt", etContent.getText().toString());
				String data = "";
				try {
					// The query carries the api name, the current time, the stored token and the
					// version; the map is sent as the POST parameters.
					data = CustomHttpUtil.postParams(GlobalFinalConstant.getPfjpURLArgsResult(
							"api=phoneService_save", "time="
									+ System.currentTimeMillis(), "token="
									+ GlobalFinalConstant.getToken(FeedbackActivity.this),"version=1"), map);
					HashMap<String, String> json = (HashMap<String, String>) objectMapper.readValue(data, Map.class);
					// A reply without a result key throws here and falls into the catch, which
					// also sends 256.
					if(json.get("result").equals("T")){
						msg.what = 257;
					}else{
						msg.what = 256;
					}
					mHandler.sendMessage(msg);
				} catch (Exception e) {
					msg.what = 256;
					mHandler.sendMessage(msg);
					e.printStackTrace();
				}
			}
		};
		// Returns at once; the outcome arrives later only through mHandler.
		ThreadPoolManager.getInstance().addTask(runnable);
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

}
