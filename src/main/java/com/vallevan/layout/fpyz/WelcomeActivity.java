package com.vallevan.layout.fpyz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.tencent.android.tpush.XGPushManager;

/**
 * 启动页：注册推送，稍后进入首页
 */
public class WelcomeActivity extends Activity {
	private static final long DELAY = 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_activity);
		XGPushManager.registerPush(getApplicationContext());

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				Intent intent = new Intent(WelcomeActivity.this,
						IndexActivity.class);
				// 点击推送消息进入时直接打开鉴定结果
				intent.putExtra("gotoDetail",
						getIntent().getBooleanExtra("gotoDetail", false));
				startActivity(intent);
				finish();
			}
		}, DELAY);
	}
}
