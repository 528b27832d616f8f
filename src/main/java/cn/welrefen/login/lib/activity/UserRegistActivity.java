/*
 * Runs the registration screen with two background requests on ThreadPoolManager: fetching an SMS
 * code and registering. Both post a Message to the main-thread handler. what=1 means the code was
 * sent and starts the 60-second TimeCount. what=2 means registration succeeded, which opens
 * UserLoginActivity with the phone and password as extras and finishes. what=0 shows the message
 * text. charge() must pass before regist is called, while the code button checks only the phone
 * number.
 */
package cn.welrefen.login.lib.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.welrefen.login.lib.R;
import cn.welrefen.login.lib.http.CustomHttpUtil;
import cn.welrefen.login.lib.utils.Constants;
import cn.welrefen.login.lib.utils.HLog;
import cn.welrefen.login.lib.utils.KeyBoardUtils;
import cn.welrefen.login.lib.utils.LoginUtil;
import cn.welrefen.login.lib.utils.ThreadPoolManager;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class UserRegistActivity extends Activity {

	HLog log = new HLog(getClass().getSimpleName());

	private EditText etMobile;
	private EditText etPassword;
	private EditText etConfirm;
	private EditText etCode;
	private Button btn_code;
	private Button mRegist;
	private ProgressDialog registdialog;
	private TimeCount time;

	private TextView tvTitleCenter;
	private TextView tvTitleLeft;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout_userregist);
		// The countdown runs 60000 ms with ticks every 1000 ms. The first tick shows 60 because
		// the remaining millis are divided by 1000.
		time = new TimeCount(60000L, 1000L);
		initVIew();
	}

	private void initVIew() {

		tvTitleCenter = (TextView) findViewById(R.id.title_center);
		tvTitleCenter.setText("注册");

		tvTitleLeft = (TextView) findViewById(R.id.title_left);
		tvTitleLeft.setVisibility(View.VISIBLE);

		mRegist = (Button) findViewById(R.id.bt_regist);
		etMobile = (EditText) findViewById(R.id.etMobile);
		etPassword = (EditText) findViewById(R.id.etPassword);
		etConfirm = (EditText) findViewById(R.id.etConfirm);
		etCode = (EditText) findViewById(R.id.etCode);
		btn_code = (Button) findViewById(R.id.btnCode);

		btn_code.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The emptiness check trims, but isPhone receives the untrimmed text, while the
				// request sends the trimmed number.
				if (etMobile.getText().toString().trim().length() == 0) {
					Toast.makeText(UserRegistActivity.this, "手机号不能为空", Toast.LENGTH_SHORT).show();
				} else if (!LoginUtil.isPhone(etMobile.getText().toString(), Constants.User.regPhone)) {
					Toast.makeText(UserRegistActivity.this, "手机号格式不正确", Toast.LENGTH_SHORT).show();
				} else {
					/**
					 * 获取短信验证码
					 */
					getCode("version=1", "api=phoneUserService_getSmsValidCode", "phone="
							+ etMobile.getText().toString().trim(), "time=" + System.currentTimeMillis());
				}
			}
		});
		
		tvTitleLeft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		mRegist.setOnClickListener(registClickListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The keyboard opens on the phone field whenever the screen resumes and is closed again in
		// onPause.
		KeyBoardUtils.openKeybord(etMobile, this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		KeyBoardUtils.closeKeybord(etMobile, this);
	}

	/**
	 * No progress dialog is shown for this request. A success only starts the countdown through
	 * what=1.
	 */
	private void getCode(String... args) {

		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				Message msg = Message.obtain();
				Bundle b = new Bundle();
				try {
					String data = CustomHttpUtil.getFromWebByHttpUrlConnection(Constants.getUserURLArgsResult(args));
					HashMap<String, Object> mJson = (HashMap<String, Object>) objectMapper.readValue(data, Map.class);
					b.putString("msg", mJson.get("msg").toString());
					if (mJson.get("result").equals("T")) {
						b.putString("code", mJson.get("data").toString());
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

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// getCode shows no dialog, so this dismisses whichever dialog regist last created, if
			// any.
			if (registdialog != null) {
				registdialog.dismiss();
			}

			switch (msg.what) {
			case 1:
				/**
				 * 成功获取验证码 倒计时
				 */
				time.start();

				break;
			case 0:
				// Every message sent here has a bundle with "msg", so the server text or the
				// request-failure text is shown.
				Toast.makeText(UserRegistActivity.this, msg.getData() != null ? msg.getData().getString("msg") : "请求失败", Toast.LENGTH_SHORT).show();
				break;

			case 2:
				Toast.makeText(UserRegistActivity.this, "注册成功", Toast.LENGTH_SHORT).show();

				// UserLoginActivity.onResume copies these two extras into its fields only when
				// both are non-null.
				Intent it = new Intent();
				it.setClass(UserRegistActivity.this, UserLoginActivity.class);
				it.putExtra("username", etMobile.getText().toString().trim());
				it.putExtra("password", etPassword.getText().toString().trim());
				startActivity(it);
				finish();

				break;
			}
		}

	};

	private View.OnClickListener registClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			KeyBoardUtils.closeKeybord(etMobile, UserRegistActivity.this);
			if (charge()) {
				showregistdialog();

				// The phone number is sent as both phone and username, with an empty realname and
				// usertype=1.
				regist("api=phoneUserService_register", "code=" + etCode.getText().toString().trim(), "password="
						+ etPassword.getText().toString().trim(), "phone=" + etMobile.getText().toString().trim(),
						"realname=", "time=" + System.currentTimeMillis(), "username="
								+ etMobile.getText().toString().trim(), "usertype=1", "version=1");
			}
		}
	};

	private ObjectMapper objectMapper = new ObjectMapper();

	private void showregistdialog() {
		// A new dialog is built on every register click rather than reused, so registdialog always
		// points at the latest one.
		registdialog = new ProgressDialog(this);
		registdialog.setMessage("注册中...");
		registdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		registdialog.setCanceledOnTouchOutside(false);
		registdialog.show();
	}

	private void regist(String... args) {

		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				Message msg = Message.obtain();
				Bundle b = new Bundle();
				try {
					String data = CustomHttpUtil.getFromWebByHttpUrlConnection(Constants.getUserURLArgsResult(args));
					HashMap<String, Object> mJson = (HashMap<String, Object>) objectMapper.readValue(data, Map.class);
					b.putString("msg", mJson.get("msg").toString());
					if (mJson.get("result").equals("T")) {
						msg.what = 2;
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

	/**
	 * The rules run in order, and the SMS code is checked last. For example, a valid phone with
	 * password "123456" and an empty code fails only on the code.
	 */
	private Boolean charge() {
		Boolean b = false;
		if (etMobile.getText().toString().trim().length() == 0) {
			Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show();
			b = false;
		} else if (!LoginUtil.isPhone(etMobile.getText().toString().trim(), Constants.User.regPhone)) {
			Toast.makeText(this, "手机号格式不正确", Toast.LENGTH_SHORT).show();
			b = false;
		} else if (etPassword.getText().toString().trim().length() == 0) {
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
			b = false;
		} else if (etPassword.getText().toString().trim().length() < 6) {
			Toast.makeText(this, "密码长度必须大于6位", Toast.LENGTH_SHORT).show();
			b = false;
		} 
		else if (etCode.getText().toString().trim().length() == 0) {
			Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
			b = false;
		} else {
			b = true;
		}
		return b;
	}

	@Override
	protected void onDestroy() {
		// The dialog is cancelled before the window goes away, so it is not left showing over a
		// destroyed activity.
		if (registdialog != null) {
			registdialog.cancel();
		}
		super.onDestroy();
	}

	/**
	 * 计时器
	 * 
	 */
	class TimeCount extends CountDownTimer {

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		//计时过程
		public void onTick(long millisUntilFinished) {
			// This runs on every tick, so the button stays unclickable for the whole countdown.
			btn_code.setClickable(false);//防止重复点击
			btn_code.setText(millisUntilFinished / 1000 + "秒后可重新发送");// 设置倒计时时间
		}

		@Override
		public void onFinish() {
			btn_code.setText("");
			// The button is clickable again only after the full 60 seconds.
			btn_code.setText("重新获取");//重新获得验证码
			btn_code.setClickable(true);//恢复可点击
		}
	}
}
