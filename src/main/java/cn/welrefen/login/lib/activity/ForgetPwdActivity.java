/*
 * Resets a forgotten password in two server calls. The code button validates the phone number and
 * asks for an SMS code; the OK button validates every field and submits the reset. Both go through
 * request, which runs on the shared thread pool, parses the JSON reply and posts a message to
 * handler on the main thread, with what set to the request number on success or 0 on failure. A
 * successful code request stores tokenkey and serverTime, and the reset request feeds them into
 * its signkey, so a reset relies on an earlier successful code request. TimeCount locks the code
 * button for a minute after each sent code.
 */
package cn.welrefen.login.lib.activity;

import android.app.Activity;
import android.app.ProgressDialog;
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
import cn.welrefen.login.lib.utils.KeyBoardUtils;
import cn.welrefen.login.lib.utils.LoginParams;
import cn.welrefen.login.lib.utils.LoginUtil;
import cn.welrefen.login.lib.utils.ThreadPoolManager;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 忘记密码：手机号 + 短信验证码重设密码
 */
public class ForgetPwdActivity extends Activity {

	private EditText etMobile;
	private EditText etCode;
	private EditText etNewPwd;
	private EditText etConfirmPwd;
	private Button btnCode;
	private Button btnOK;
	private ProgressDialog dialog;
	/**
	 * Sixty-second countdown, created once in onCreate and restarted by each successful code
	 * request.
	 */
	private TimeCount time;
	private ObjectMapper objectMapper = new ObjectMapper();
	/**
	 * Both stay null until a code request succeeds; they are written on a pool thread and read on
	 * the main thread when OK is clicked.
	 */
	private String tokenkey;
	private String serverTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout_forgetpwd);
		// 60000 ms in total with a tick every 1000 ms, so the button label counts the seconds down
		// before the button is enabled again.
		time = new TimeCount(60000L, 1000L);
		initView();
	}

	private void initView() {
		((TextView) findViewById(R.id.title_center)).setText("忘记密码");
		TextView tvTitleLeft = (TextView) findViewById(R.id.title_left);
		tvTitleLeft.setVisibility(View.VISIBLE);
		tvTitleLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		etMobile = (EditText) findViewById(R.id.etMobile);
		etCode = (EditText) findViewById(R.id.etCode);
		etNewPwd = (EditText) findViewById(R.id.etNewPwd);
		etConfirmPwd = (EditText) findViewById(R.id.etConfirmPwd);
		btnCode = (Button) findViewById(R.id.btnCode);
		btnOK = (Button) findViewById(R.id.btnOK);

		btnCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An invalid number shows its own toast and sends nothing.
				if (checkPhone()) {
					/**
					 * 获取短信验证码
					 */
					request(1, "version=1", "api=phoneUserService_getSmsValidCode", "phone="
							+ etMobile.getText().toString().trim(), "time=" + System.currentTimeMillis());
				}
			}
		});

		btnOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				KeyBoardUtils.closeKeybord(etMobile, ForgetPwdActivity.this);
				if (charge()) {
					// A new dialog is made for each submit, and handler dismisses whichever one
					// this field holds when a reply arrives.
					dialog = new ProgressDialog(ForgetPwdActivity.this);
					dialog.setMessage("提交中...");
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
					String code = etCode.getText().toString().trim();
					// The request carries a signkey, so Constants.getUserURLArgsResult also
					// appends the device parameters before signing the URL.
					request(2, "api=phoneUserService_resetPwd", "phone=" + etMobile.getText().toString().trim(),
							"code=" + code, "password=" + etNewPwd.getText().toString().trim(), "time="
									+ System.currentTimeMillis(), "version=1", "signkey="
									+ LoginParams.get(ForgetPwdActivity.this).getSignReString(code, tokenkey, serverTime));
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The keyboard is focused on the phone field when the screen resumes and hidden on pause,
		// so it does not stay up over another screen.
		KeyBoardUtils.openKeybord(etMobile, this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		KeyBoardUtils.closeKeybord(etMobile, this);
	}

	/**
	 * 请求用户接口，成功时以 what 通知 handler，失败时 what 为 0
	 */
	private void request(final int what, final String... args) {
		// The network call and JSON parsing run off the main thread, and only handler touches
		// views.
		ThreadPoolManager.getInstance().addTask(new Runnable() {

			@Override
			public void run() {
				Message msg = Message.obtain();
				Bundle b = new Bundle();
				try {
					String data = CustomHttpUtil.getFromWebByHttpUrlConnection(Constants.getUserURLArgsResult(args));
					// Any failure here lands in the catch and is reported as what 0 with a generic
					// message: a network error, a reply that is not JSON, or a missing msg key,
					// which throws on toString.
					HashMap<String, Object> mJson = (HashMap<String, Object>) objectMapper.readValue(data, Map.class);
					b.putString("msg", mJson.get("msg").toString());
					// Only the exact string "T" in result counts as success; for example, result
					// "F" gives what 0 and the server's msg is shown as a toast.
					msg.what = "T".equals(mJson.get("result")) ? what : 0;
					if (msg.what == 1) {
						// 重置密码一步用验证码这一步返回的 tokenkey 与时间签名
						tokenkey = String.valueOf(mJson.get("tokenkey"));
						serverTime = String.valueOf(mJson.get("time"));
					}
				} catch (Exception e) {
					msg.what = 0;
					b.putString("msg", "服务器请求异常");
					e.printStackTrace();
				}
				msg.setData(b);
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 * Created with the no-argument constructor while the activity is being built on the main
	 * thread, so messages are handled there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only OK clicks set dialog, so for a code reply this dismisses the last submit
			// dialog, if there is one.
			if (dialog != null) {
				dialog.dismiss();
			}
			switch (msg.what) {
			case 1:
				// 成功获取验证码 倒计时
				time.start();
				break;
			case 2:
				Toast.makeText(ForgetPwdActivity.this, "密码重置成功", Toast.LENGTH_SHORT).show();
				finish();
				break;
			case 0:
				Toast.makeText(ForgetPwdActivity.this, msg.getData().getString("msg"), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * The empty case is checked first so it gets its own message; otherwise the trimmed number is
	 * matched against Constants.User.regPhone.
	 */
	private boolean checkPhone() {
		if (etMobile.getText().toString().trim().length() == 0) {
			Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show();
			return false;
		} else if (!LoginUtil.isPhone(etMobile.getText().toString().trim(), Constants.User.regPhone)) {
			Toast.makeText(this, "手机号格式不正确", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * Checks run in order and stop at the first failure, so exactly one toast is shown; for
	 * example, "abc12" confirmed as "abc12" passes the phone, code and empty checks and then fails
	 * the length check.
	 */
	private boolean charge() {
		String pwd = etNewPwd.getText().toString().trim();
		if (!checkPhone()) {
			return false;
		} else if (etCode.getText().toString().trim().length() == 0) {
			Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
			return false;
		} else if (pwd.length() == 0) {
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
			return false;
		} else if (pwd.length() < 6) {
			Toast.makeText(this, "密码长度必须大于6位", Toast.LENGTH_SHORT).show();
			return false;
		} else if (!pwd.equals(etConfirmPwd.getText().toString().trim())) {
			Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops ticks that would otherwise keep rewriting btnCode after the activity is
		// gone.
		time.cancel();
		if (dialog != null) {
			dialog.cancel();
		}
		super.onDestroy();
	}

	/**
	 * 验证码倒计时
	 */
	class TimeCount extends CountDownTimer {

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// This is set on every tick, so the button stays locked for the whole countdown.
			btnCode.setClickable(false);//防止重复点击
			// For example, 42300 ms left shows 42.
			btnCode.setText(millisUntilFinished / 1000 + "秒后可重新发送");
		}

		@Override
		public void onFinish() {
			// The button is clickable again only once the full minute has run out.
			btnCode.setText("重新获取");
			btnCode.setClickable(true);
		}
	}
}
