/*
 * Receives push-service callbacks and turns them into navigation. Clicked notifications and text
 * messages open the invoice result screen with gotoDetail set to true. A shown notification whose
 * custom content is valid JSON sends a SEND_PUSH broadcast when isTopActivity matches. A failed
 * registration is retried through registerPush when NetWorkHelper reports a network, and the tag
 * and unregister callbacks do nothing.
 */
package com.vallevan.check.service;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import cn.welrefen.login.lib.http.NetWorkHelper;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;
import com.vallevan.layout.fpyz.InvoiceIndentifyResultActivity;
import com.vallevan.layout.fpyz.WelcomeActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageService extends XGPushBaseReceiver {
	/**
	 * Overwritten on every click, so it holds only the last intent that was started.
	 */
	Intent intent = null;
	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tag) {
	
	}

	@Override
	public void onNotifactionClickedResult(Context context,
			XGPushClickedResult message) {
		// action type 2 is ignored; every other action opens the result page
		if (context != null && message != null && message.getActionType() != 2L)
		{	   
		    try {  
		    	// Both branches start the same screen with the same flag and extra; NEW_TASK is
		    	// required because a receiver's context is not an activity.
		    	if(isTopActivity(context)){
					intent = new Intent();
					intent.setClass(context,InvoiceIndentifyResultActivity.class);
					intent.putExtra("gotoDetail", true);//标示消息是否点击过
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}else{
					intent = new Intent(context,InvoiceIndentifyResultActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("gotoDetail", true);//标示消息是否点击过
					context.startActivity(intent);
				}
				
		    } catch (Exception e) {
		        e.printStackTrace();
		        // If starting the result screen throws, the welcome screen opens instead; an
		        // exception from this second start is not caught.
		        intent = new Intent(context, WelcomeActivity.class );
		        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        context.startActivity(intent);
		    }
		}
	}
	
	@Override
	public void onNotifactionShowedResult(Context context,
			XGPushShowedResult notifiShowedRlt) {
		if (notifiShowedRlt.getCustomContent() != null) {
			String extra = notifiShowedRlt.getCustomContent();
			try {
				// The parsed object is discarded; parsing only filters out content that is not
				// valid JSON, and that content skips the broadcast.
				new JSONObject(extra);
				
				// The broadcast goes out only when isTopActivity returns true.
				if(isTopActivity(context)){
					Intent broadCastIntent = new Intent();
					broadCastIntent.setAction("SEND_PUSH");
					context.sendBroadcast(broadCastIntent);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}
	

	@Override
	public void onRegisterResult(Context context, int errorCode,XGPushRegisterResult message) {
		String text = null;
		this.context = context;
		if (context == null || message == null) {
			return;
		}
		// 判断注册是否成功
		if (errorCode == 0) {
			text = message + "注册成功";
		} else {
			text = message + "注册失败，错误码：" + errorCode;
			// 有网络时重试注册
			if(NetWorkHelper.checkNetState(context)){
				XGPushManager.registerPush(context.getApplicationContext());
			}
		}
	}

	@Override
	public void onSetTagResult(Context context, int errorCode, String tag) {

	}

	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {
		if (context == null || message == null) {
			return;
		}
		String text = "接受到的消息是：" + message.toString();
		// 获取自定义key-value
		String customContent = message.getCustomContent();
		
		// Every text message opens the result screen, whatever its content.
		Intent messageIntent = new Intent(); 
		messageIntent.setClass(context, InvoiceIndentifyResultActivity.class);
		messageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		messageIntent.putExtra("gotoDetail", true);//标示消息是否点击过
		context.startActivity(messageIntent);
	}

	@Override
	public void onUnregisterResult(Context context, int errorCode) {
	}
	private Context context;
	/**
	 * Asks for the single most recent task. Returns true only when that task's top activity
	 * belongs to the given package and its base activity is the given class, and false when the
	 * list is empty.
	 */
	private boolean isTopActivity(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1);
		if (tasksInfo.size() > 0) 
		{ 
			String appActivityName ="com.babacaijing.identify.activity.MainActivity";
			String appPackageName = "com.babacaijing.identify";
			return  appPackageName.equals(tasksInfo.get(0).topActivity.getPackageName()) && appActivityName.equals(tasksInfo.get(0).baseActivity.getClassName());
		}
		return false;	
	}
}
