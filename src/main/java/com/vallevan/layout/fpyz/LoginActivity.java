/*
 * Collects a phone number and password, checks them locally, then sends a login request on a pool
 * thread and hands the outcome back to the UI thread through the Handler h. On success, the
 * reply's token fields and the username are written to preferences, the saved password is blanked,
 * and IndexActivity is started. While the user types, the input is mirrored into the static
 * Constants.User fields, and each edit also empties the stored token and tokenkey. Constants here
 * is the login library's class, unlike the one IndexActivity uses.
 */
package com.vallevan.layout.fpyz;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.welrefen.login.lib.activity.ForgetPwdActivity;
import cn.welrefen.login.lib.activity.UserRegistActivity;
import cn.welrefen.login.lib.callback.LoginCallBack;
import cn.welrefen.login.lib.http.CustomHttpUtil;
import cn.welrefen.login.lib.utils.Constants;
import cn.welrefen.login.lib.utils.GlobalFinalConstant;
import cn.welrefen.login.lib.utils.HLog;
import cn.welrefen.login.lib.utils.LoginUtil;
import cn.welrefen.login.lib.utils.PreferenceUtils;
import cn.welrefen.login.lib.utils.ThreadPoolManager;

import com.baidu.mobstat.StatService;
import com.tencent.android.tpush.XGPushConfig;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

public class LoginActivity extends Activity implements LoginCallBack {
	private Button mLogin;
	private TextView mRegist, tvTitleCenter, tvTitleLeft, tvForgetPwd,
			tvTouristLogin;
	private EditText et_user;
	private EditText et_password;
	HLog log = new HLog(getClass().getSimpleName());
	private ProgressDialog logindialog;
	protected JSONObject jj;
	/**
	 * Created on the thread that builds the activity, so handleMessage runs on the UI thread. It
	 * dismisses the progress dialog first for both outcomes. A what of 1 means the server accepted
	 * the login and the bundle holds the raw reply under data. A what of 0 carries an optional
	 * msg, which is shown or replaced by a default failure text.
	 */
	private Handler h = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (logindialog != null) {
				logindialog.dismiss();
			}
			switch (msg.what) {
			case 1:
				String data = msg.getData().get("data").toString();
				try {
					// The reply is parsed again here. If token, tokenkey, tokenTimeout or time is
					// absent, toString throws, the exception is only printed, and the user stays
					// on this screen with no toast. Only entuserstate may be missing; it is then
					// stored as an empty string.
					HashMap<String, Object> mJson = (HashMap<String, Object>) objectMapper.readValue(
							data, Map.class);
					PreferenceUtils.setPrefString(LoginActivity.this,
							"username", et_user.getText().toString().trim());
					// 密码不保存在本地：清除以前保存的
					PreferenceUtils.setPrefString(LoginActivity.this,
							"password", "");
					PreferenceUtils.setPrefString(LoginActivity.this, "token",
							mJson.get("token").toString());
					PreferenceUtils.setPrefString(LoginActivity.this,
							"tokenkey", mJson.get("tokenkey").toString());
					PreferenceUtils.setPrefString(LoginActivity.this,
							"tokenTimeout", mJson.get("tokenTimeout")
									.toString());
					PreferenceUtils.setPrefString(LoginActivity.this, "time",
							mJson.get("time").toString());
					PreferenceUtils.setPrefString(LoginActivity.this,
							"entuserstate",
							mJson.get("entuserstate") != null ? mJson.get(
									"entuserstate").toString() : "");
					Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT)
							.show();
					log.e("fyk=====");
					gotoMain();
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 0:
				Toast.makeText(
						LoginActivity.this,
						msg.getData().get("msg") != null ? msg.getData()
								.get("msg").toString() : "登录失败",
						Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};
	private ObjectMapper objectMapper = new ObjectMapper();
	HashMap<String, Object> params;

	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_layout_userlogin);
		initView();

	}

	protected void onResume() {
		super.onResume();
		// Prefills the fields only when the launching intent carries both the username and the
		// password extras. This runs on every resume, so coming back to this screen resets the
		// fields to those extras.
		if (getIntent().getStringExtra("username") != null
				&& getIntent().getStringExtra("password") != null) {
			et_user.setText(getIntent().getStringExtra("username"));
			et_password.setText(getIntent().getStringExtra("password"));
		}
		StatService.onResume(this);
	};

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	private void initView() {
		tvTitleCenter = (TextView) findViewById(R.id.title_center);
		tvTitleCenter.setText("登录");
		tvTitleLeft = (TextView) findViewById(R.id.title_left);
		tvTitleLeft.setVisibility(View.VISIBLE);
		mLogin = (Button) findViewById(R.id.bt_load);
		mRegist = (TextView) findViewById(R.id.bt_regist);
		tvForgetPwd = (TextView) findViewById(R.id.tvForgetPwd);
		tvTouristLogin = (TextView) findViewById(R.id.tvTouristLogin);

		et_user = (EditText) findViewById(R.id.et_user);
		et_password = (EditText) findViewById(R.id.et_password);
		et_user.addTextChangedListener(mTextWatcher);
		et_password.addTextChangedListener(mTextWatcher);

		tvForgetPwd.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent();
				it.setClass(LoginActivity.this, ForgetPwdActivity.class);
				startActivity(it);
			}
		});

		tvTouristLogin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		mLogin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The raw, untrimmed text is copied into the static fields before validation.
				// charge reads these fields, and the same values go into the request.
				Constants.User.USERNAME = et_user.getText().toString();
				Constants.User.PASSWORD = et_password.getText().toString();
				if (charge()) {
					showlogindialog();

					// Each argument is a key=value string that Constants.getUserURLArgsResult
					// turns into the request URL. time is the current epoch in milliseconds and
					// devToken is the push token from XGPushConfig.
					login("api=phoneUserService_login",
							"version=1",
							"account=" + Constants.User.USERNAME,
							"password=" + Constants.User.PASSWORD,
							"time=" + System.currentTimeMillis(),
							"devToken=" + XGPushConfig.getToken(LoginActivity.this), "devType=Android");
				}
			}
		});

		mRegist.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				to_Regist();
			}
		});

		tvTitleLeft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Runs the network call on a ThreadPoolManager thread, off the UI thread, and every path ends
	 * by sending a message to h, which dismisses the dialog. A reply counts as a success only when
	 * its result value equals "T". msg is read before result is checked, so a reply without msg
	 * throws and the catch block reports it as a request failure.
	 */
	private void login(final String... args) {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				Message msg = Message.obtain();
				Bundle b = new Bundle();
				try {
					String data = CustomHttpUtil
							.getFromWebByHttpUrlConnection(Constants
									.getUserURLArgsResult(args));
					HashMap<String, Object> mJson = (HashMap<String, Object>) objectMapper.readValue(
							data, Map.class);
					b.putString("msg", mJson.get("msg").toString());
					if (mJson.get("result").equals("T")) {
						b.putString("data", data);
						// Clears the in-memory token and marks the static user status as logged in
						// before the handler stores the new token in preferences.
						GlobalFinalConstant.token = null;

						Constants.User.STATUS = 1;
						msg.what = 1;
					} else {
						msg.what = 0;
					}
					msg.setData(b);
					h.sendMessage(msg);
				} catch (Exception e) {
					msg.what = 0;
					b.putString("msg", "服务器请求异常");
					msg.setData(b);
					h.sendMessage(msg);
					e.printStackTrace();
				}
			}
		};
		ThreadPoolManager.getInstance().addTask(runnable);
	}

	private void to_Regist() {
		Intent intent = new Intent(LoginActivity.this, UserRegistActivity.class);
		// Registration is started for a result; onActivityResult closes this screen whenever any
		// child returns result code 20.
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {// 页面跳转之后返回
		switch (resultCode) {
		case 20:
			this.finish();

		}
	}

	/**
	 * The dialog is built once and then reused. Touching outside it does not dismiss it; h
	 * dismisses it when the reply arrives.
	 */
	private void showlogindialog() {
		if (logindialog == null) {
			logindialog = new ProgressDialog(this);
			logindialog.setMessage("登录中...");
			logindialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			logindialog.setCanceledOnTouchOutside(false);
		}
		logindialog.show();
	}

	/**
	 * Checks the rules in order and shows a toast only for the first one broken: empty phone,
	 * phone not matching Constants.User.regPhone via LoginUtil.isPhone (tested on trimmed text),
	 * empty password, then length under six. Example: with a valid phone and the password "12345",
	 * the empty check passes but the length check fails because 5 < 6.
	 */
	private Boolean charge() {
		Boolean b = true;
		if (Constants.User.USERNAME.length() == 0) {
			Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show();
			b = false;
		} else if (!LoginUtil.isPhone(et_user.getText().toString().trim(), Constants.User.regPhone)) {
			Toast.makeText(this, "手机号格式不正确", Toast.LENGTH_SHORT).show();
			b = false;
		} else if (Constants.User.PASSWORD.length() == 0) {
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
			b = false;
		} else if (Constants.User.PASSWORD.length() < 6) {
			Toast.makeText(this, "密码长度至少六位", Toast.LENGTH_SHORT).show();
			b = false;
		}
		return b;
	}

	/**
	 * Fires on every edit of either field. It copies the trimmed text into Constants.User and
	 * empties the stored token and tokenkey, so any edit discards the saved token until a new
	 * login succeeds.
	 */
	private TextWatcher mTextWatcher = new TextWatcher() {

		private CharSequence temp;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			temp = s;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			Constants.User.USERNAME = et_user.getText().toString().trim();
			Constants.User.PASSWORD = et_password.getText().toString().trim();
			PreferenceUtils.setPrefString(LoginActivity.this, "token", "");
			PreferenceUtils.setPrefString(LoginActivity.this, "tokenkey", "");
		}
	};

	@Override
	public void gotoMain() {
		Intent it = new Intent();
		it.setClass(this, IndexActivity.class);
		startActivity(it);
		finish();
	}
}
