/*
 * Runs the phone-number login screen. initView first fills the fields from saved preferences, and
 * onResume then overrides them with intent extras. A click validates the input through charge()
 * and calls login(), which sends the request on a ThreadPoolManager worker. The worker hands the
 * result to the main-thread handler as a Message. On success the handler stores the token fields
 * in preferences, calls gotoMain() and finishes. Constants.User.USERNAME and PASSWORD are static
 * state written by both the click listener and the text watcher, and any edit clears the stored
 * token and tokenkey.
 */
package cn.welrefen.login.lib.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.welrefen.login.lib.R;
import cn.welrefen.login.lib.callback.LoginCallBack;
import cn.welrefen.login.lib.http.CustomHttpUtil;
import cn.welrefen.login.lib.utils.Constants;
import cn.welrefen.login.lib.utils.GlobalFinalConstant;
import cn.welrefen.login.lib.utils.HLog;
import cn.welrefen.login.lib.utils.LoginUtil;
import cn.welrefen.login.lib.utils.PreferenceUtils;
import cn.welrefen.login.lib.utils.ThreadPoolManager;

import com.tencent.android.tpush.XGPushConfig;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

public class UserLoginActivity extends Activity implements LoginCallBack {

	HLog log = new HLog(getClass().getSimpleName());
	
	protected JSONObject jj;
	private EditText et_user;
	private EditText et_password;
	private Button mLogin;
	private TextView mRegist;
	private ProgressDialog logindialog;
	HashMap<String, Object> params;
	private TextView tvForgetPwd;
	private TextView tvTouristLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout_userlogin);
		initView();

	}

	@Override
	protected void onResume() {
		super.onResume();
		 
		// Both extras must be present, as UserRegistActivity sends after a successful
		// registration. This runs after onCreate, so these values replace the ones initView loaded
		// from preferences. Because the watcher is already attached, these setText calls also
		// clear the stored token.
		if (getIntent().getStringExtra("username") != null && getIntent().getStringExtra("password") != null) {
			et_user.setText(getIntent().getStringExtra("username"));
			et_password.setText(getIntent().getStringExtra("password"));
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void initView() {
		mLogin = (Button) findViewById(R.id.bt_load);
		mRegist = (TextView) findViewById(R.id.bt_regist);
		tvForgetPwd = (TextView) findViewById(R.id.tvForgetPwd);
		tvTouristLogin = (TextView) findViewById(R.id.tvTouristLogin);
		et_user = (EditText) findViewById(R.id.et_user);
		et_password = (EditText) findViewById(R.id.et_password);
		
		// The default is "". A successful login saves "password" as "", so on later launches only
		// the phone number comes back.
		String username = PreferenceUtils.getPrefString(UserLoginActivity.this, "username", "");
		et_user.setText(username);
		String password = PreferenceUtils.getPrefString(UserLoginActivity.this, "password", "");
		et_password.setText(password);

		// The listeners are attached after the prefill setText calls, so that initial fill does
		// not trigger the token clearing in afterTextChanged.
		et_user.addTextChangedListener(mTextWatcher);
		et_password.addTextChangedListener(mTextWatcher);

		tvForgetPwd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent it = new Intent();
				it.setClass(UserLoginActivity.this, ForgetPwdActivity.class);
				startActivity(it);
			}
		});

		tvTouristLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
			}
		});
		
		mLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// These untrimmed values replace the trimmed ones the watcher stored. charge() and
				// the request therefore see the text as typed.
				Constants.User.USERNAME = et_user.getText().toString();
				Constants.User.PASSWORD = et_password.getText().toString();
				if (charge()) {
					showlogindialog();
					// Each argument is a "key=value" pair handed to
					// Constants.getUserURLArgsResult. The progress dialog shown just before is
					// dismissed by the handler for every outcome.
					login("api=phoneUserService_login", "version=1", "account=" + Constants.User.USERNAME, "password="
							+ Constants.User.PASSWORD, "time="+System.currentTimeMillis(), "devToken="
							+XGPushConfig.getToken(UserLoginActivity.this), "devType=Android");
				}
			}
		});

		mRegist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				toRegist();
			}
		});

	}

	/**
	 * The reply reaches the handler with what=1 and the raw body under "data" on success, or
	 * what=0 and a "msg" text on failure.
	 */
	private void login(String... args) {

		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				Message msg = Message.obtain();
				Bundle b = new Bundle();
				try {
					String data = CustomHttpUtil.getFromWebByHttpUrlConnection(Constants.getUserURLArgsResult(args));
					// If "msg" or "result" is missing, the NullPointerException lands in the catch
					// below. The user then sees the generic server-error text instead of a crash.
					HashMap<String, Object> mJson = (HashMap<String, Object>) objectMapper.readValue(data, Map.class);
					b.putString("msg", mJson.get("msg").toString());

					if (mJson.get("result").equals("T")) {
						b.putString("data", data);
						
						//登录时清空当前token
						GlobalFinalConstant.token = null;
						
						// This is set on the worker thread before the handler has stored any
						// token.
						Constants.User.STATUS = 1;
						msg.what = 1;
						
					} else {
						msg.what = 0;
					}

					msg.setData(b);
					handler.sendMessage(msg);

				} catch (Exception e) {

					msg.what = 0;
					b.putString("msg", "服务器请求异常");
					msg.setData(b);
					handler.sendMessage(msg);

					e.printStackTrace();
				}
			}
		};

		ThreadPoolManager.getInstance().addTask(runnable);

	}

	private void toRegist() {
		startActivityForResult(new Intent(this, UserRegistActivity.class), 0);
	}

	/**
	 * The handler is created with the activity, so handleMessage runs on the main thread, where
	 * the dialog and toasts can be touched.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (logindialog != null) {
				logindialog.dismiss();
			}

			switch (msg.what) {
			case 1:
				String data = msg.getData().get("data").toString();
				// 获取JSON
				HashMap<String, Object> mJson;
				try {
					mJson = (HashMap<String, Object>) objectMapper.readValue(data, Map.class);
					//更新本地持久化
					PreferenceUtils.setPrefString(UserLoginActivity.this, "username", et_user.getText().toString().trim());
					// 密码不保存在本地：清除以前保存的
					PreferenceUtils.setPrefString(UserLoginActivity.this, "password", "");
					// token, tokenkey, tokenTimeout and time must all be present. If one is null,
					// toString throws after username and password are already saved, and the catch
					// skips the toast, gotoMain and finish. The screen stays open with its dialog
					// dismissed.
					PreferenceUtils.setPrefString(UserLoginActivity.this, "token", mJson.get("token").toString());
					PreferenceUtils.setPrefString(UserLoginActivity.this, "tokenkey", mJson.get("tokenkey").toString());
					PreferenceUtils.setPrefString(UserLoginActivity.this, "tokenTimeout", mJson.get("tokenTimeout").toString());
					PreferenceUtils.setPrefString(UserLoginActivity.this, "time", mJson.get("time").toString());
					// entuserstate is optional: a missing value is stored as "".
					PreferenceUtils.setPrefString(UserLoginActivity.this, "entuserstate", mJson.get("entuserstate")==null?"":mJson.get("entuserstate").toString());
					
					
					Toast.makeText(UserLoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();

					log.e("login token saved");
								
					//登录成功回调
					gotoMain();
					
					//finish登录页面
					finish();
					
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			case 0:
				
				// The failure case shows the server's "msg" when present, otherwise the fixed
				// fallback text.
				Toast.makeText(UserLoginActivity.this, (msg.getData().get("msg") != null) ? msg.getData().get("msg").toString()
						: "登录失败", Toast.LENGTH_SHORT).show();
				
				break;
			}
		}

	};

	private ObjectMapper objectMapper = new ObjectMapper();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only result code 20 from the registration screen closes this screen as well.
		switch (resultCode) {
		case 20:
			finish();
			break;
		}
	}

	/**
	 * The dialog is created once and reused on later login attempts.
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
	 * The checks run in order and only the first failure is toasted. For example, a valid phone
	 * with password "12345" fails the length check, since 5 < 6.
	 */
	private Boolean charge() {
		Boolean b = false;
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
		} else {
			b = true;
		}
		return b;
	}

	private TextWatcher mTextWatcher = new TextWatcher() {
		private CharSequence temp;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			temp = s;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Both fields are re-read and trimmed on every edit to either one. Each keystroke also
			// empties the saved token and tokenkey.
			Constants.User.USERNAME = et_user.getText().toString().trim();
			Constants.User.PASSWORD = et_password.getText().toString().trim();
			
			//输入变化时清空已保存的token
			PreferenceUtils.setPrefString(UserLoginActivity.this, "token", "");
			PreferenceUtils.setPrefString(UserLoginActivity.this, "tokenkey", "");
		}
	};

	/**
	 * The handler calls this after the token fields are saved and just before finish().
	 */
	@Override
	public void gotoMain() {
		
	}

}
