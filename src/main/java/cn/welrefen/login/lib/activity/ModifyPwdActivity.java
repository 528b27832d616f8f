/*
 * Changes a logged-in user's password. OK validates the old password, the new password and its
 * confirmation, shows a progress dialog, and then modify sends the old and new password with the
 * stored token on the shared thread pool. The JSON reply is posted to handler as what 1 when
 * result is "T", and as 0 otherwise. On success the saved "password" preference is blanked and the
 * screen closes; on failure the server's message, or a generic one, is shown as a toast.
 */
package cn.welrefen.login.lib.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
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
import cn.welrefen.login.lib.utils.GlobalFinalConstant;
import cn.welrefen.login.lib.utils.PreferenceUtils;
import cn.welrefen.login.lib.utils.ThreadPoolManager;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 修改密码：原密码 + 新密码（已登录，带 token）
 */
public class ModifyPwdActivity extends Activity {

	private EditText etOldPwd;
	private EditText etNewPwd;
	private EditText etConfirmPwd;
	/**
	 * Only OK clicks set this, so handler and onDestroy check it for null.
	 */
	private ProgressDialog dialog;
	private ObjectMapper objectMapper = new ObjectMapper();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout_modifypwd);

		((TextView) findViewById(R.id.title_center)).setText("修改密码");
		TextView tvTitleLeft = (TextView) findViewById(R.id.title_left);
		tvTitleLeft.setVisibility(View.VISIBLE);
		tvTitleLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		etOldPwd = (EditText) findViewById(R.id.etOldPwd);
		etNewPwd = (EditText) findViewById(R.id.etNewPwd);
		etConfirmPwd = (EditText) findViewById(R.id.etConfirmPwd);
		((Button) findViewById(R.id.btnOK)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (charge()) {
					dialog = new ProgressDialog(ModifyPwdActivity.this);
					dialog.setMessage("提交中...");
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
					// No signkey is passed, so getUserURLArgsResult adds no device parameters; the
					// token comes from GlobalFinalConstant's cache or from preferences.
					modify("api=phoneUserService_modifyPwd", "oldPassword=" + etOldPwd.getText().toString().trim(),
							"password=" + etNewPwd.getText().toString().trim(), "token="
									+ GlobalFinalConstant.getToken(ModifyPwdActivity.this),
							"time=" + System.currentTimeMillis(), "version=1");
				}
			}
		});
	}

	private void modify(final String... args) {
		ThreadPoolManager.getInstance().addTask(new Runnable() {

			@Override
			public void run() {
				Message msg = Message.obtain();
				Bundle b = new Bundle();
				try {
					String data = CustomHttpUtil.getFromWebByHttpUrlConnection(Constants.getUserURLArgsResult(args));
					// A reply that is not JSON, or one without a msg field, throws and is reported
					// through the catch as a failure.
					HashMap<String, Object> mJson = (HashMap<String, Object>) objectMapper.readValue(data, Map.class);
					b.putString("msg", mJson.get("msg").toString());
					msg.what = "T".equals(mJson.get("result")) ? 1 : 0;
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
	 * Created during construction on the main thread, so it handles messages there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (dialog != null) {
				dialog.dismiss();
			}
			if (msg.what == 1) {
				// Clears the saved password preference; the write is committed before finish runs.
				PreferenceUtils.setPrefString(ModifyPwdActivity.this, "password", "");
				Toast.makeText(ModifyPwdActivity.this, "密码修改成功", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(ModifyPwdActivity.this, msg.getData().getString("msg"), Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Checks run in order and stop at the first failure; the old password is only checked for
	 * being non-empty, while the new one must also be at least 6 characters and match the
	 * confirmation.
	 */
	private boolean charge() {
		String pwd = etNewPwd.getText().toString().trim();
		if (etOldPwd.getText().toString().trim().length() == 0) {
			Toast.makeText(this, "原密码不能为空", Toast.LENGTH_SHORT).show();
			return false;
		} else if (pwd.length() == 0) {
			Toast.makeText(this, "新密码不能为空", Toast.LENGTH_SHORT).show();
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
		if (dialog != null) {
			dialog.cancel();
		}
		super.onDestroy();
	}
}
