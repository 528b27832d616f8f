/*
 * Splash screen shown for about a second before IndexActivity. onCreate registers for push, then
 * on a pool thread signs in with the device ID when no token is stored. The delayed switch is
 * posted only after that sign-in returns, so the home page starts with the new token in place. The
 * switch runs on the main thread through the handler and forwards the gotoDetail flag from the
 * launching intent.
 */
package com.vallevan.layout.fpyz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import cn.welrefen.login.lib.http.CustomHttpUtil;
import cn.welrefen.login.lib.utils.GlobalFinalConstant;
import cn.welrefen.login.lib.utils.PreferenceUtils;
import cn.welrefen.login.lib.utils.ThreadPoolManager;

import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 启动页：注册推送；没有token时以本机标识登录，稍后进入首页
 */
public class WelcomeActivity extends Activity {
	private static final long DELAY = 1000;
	/**
	 * Created on the main thread, so Runnables posted from the pool thread still run on the UI
	 * thread.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_activity);
		XGPushManager.registerPush(getApplicationContext());

		// Read once on the main thread; the pool task only sees this snapshot.
		final String token = GlobalFinalConstant.getToken(this);
		ThreadPoolManager.getInstance().addTask(new Runnable() {
			@Override
			public void run() {
				if (token == null || token.length() == 0) {
					signInAsDevice();
				}
				// Posted after any sign-in has finished, so the one-second delay counts from then,
				// not from onCreate.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Skips the switch when the splash screen was already closed during the
						// wait.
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
		});
	}

	/**
	 * 以本机标识为用户名登录，使接口调用带有token；首页把该用户名视为未登录
	 */
	private void signInAsDevice() {
		// The device ID serves as both account and password in the request below.
		String id = Constants.getDeviceId(this);
		try {
			String data = CustomHttpUtil
					.getFromWebByHttpUrlConnection(cn.welrefen.login.lib.utils.Constants
							.getUserURLArgsResult("api=phoneUserService_login",
									"version=1", "account=" + id, "password=" + id,
									"time=" + System.currentTimeMillis(), "devToken="
											+ XGPushConfig.getToken(this),
									"devType=Android"));
			// The reply is read as a generic JSON map, and only a result of "T" counts as success.
			Map<?, ?> json = new ObjectMapper().readValue(data, Map.class);
			if ("T".equals(json.get("result"))) {
				PreferenceUtils.setPrefString(this, "username", id);
				for (String key : new String[] { "token", "tokenkey",
						"tokenTimeout", "time", "entuserstate" }) {
					// Each field is stored as a string; a missing one is stored as empty so no
					// earlier value for that key remains.
					PreferenceUtils.setPrefString(this, key,
							json.get(key) != null ? json.get(key).toString() : "");
				}
			}
		} catch (Exception e) {
			// Any network or parsing failure is only logged; the switch to the home page still
			// happens.
			Log.e("WelcomeActivity", "本机登录失败", e);
		}
	}
}
