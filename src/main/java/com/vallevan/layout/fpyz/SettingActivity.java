/*
 * A settings screen that sends taps on its rows and title button to other screens and shows either
 * a login or a logout button. onCreate loads the layout, and initView wires every view to this one
 * click listener. onResume reads the stored token and user name again each time the screen comes
 * back, so the button choice and the cached token field follow logins made on other screens.
 * Logout clears the default preferences and the static token, then restarts at WelcomeActivity.
 */
package com.vallevan.layout.fpyz;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.welrefen.login.lib.activity.ModifyPwdActivity;
import cn.welrefen.login.lib.utils.GlobalFinalConstant;
import cn.welrefen.login.lib.utils.PreferenceUtils;

import com.baidu.mobstat.StatService;

public class SettingActivity extends Activity implements View.OnClickListener {

	private Button btnTitleLeft;
	private Button btnLogin, btnLogout;
	private TextView tvTitleCenter;
	private RelativeLayout rlFeedBack, rlProblems, rlAbout, rlModifyPwd;
    /**
     * Cached by onResume and read by the modify-password branch of onClick, so it reflects the
     * login state at the last resume, not at the moment of the click.
     */
    String token ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout_setting);
		initView();
	}

	private void initView() {
		btnLogin = (Button) findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(this);
		btnLogout = (Button) findViewById(R.id.btnLogout);
		rlModifyPwd = (RelativeLayout) findViewById(R.id.rlModifyPwd);
		rlModifyPwd.setOnClickListener(this);
		// The modify-password row gets a listener but starts hidden.
		rlModifyPwd.setVisibility(View.GONE);
		rlFeedBack = (RelativeLayout) findViewById(R.id.rlFeedBack);
		rlFeedBack.setOnClickListener(this);
		rlProblems = (RelativeLayout) findViewById(R.id.rlProblems);
		rlProblems.setOnClickListener(this);
		rlAbout = (RelativeLayout) findViewById(R.id.rlAbout);
		rlAbout.setOnClickListener(this);

		btnTitleLeft = (Button) findViewById(R.id.title_left);
		btnTitleLeft.setVisibility(View.VISIBLE);
		btnTitleLeft.setOnClickListener(this);
		tvTitleCenter = (TextView) findViewById(R.id.title_center);
		tvTitleCenter.setText(R.string.sz);
		btnLogout.setOnClickListener(this);

	}

	@Override
	protected void onResume() {
		// Runs on every resume, so returning from LoginActivity swaps the Login button for Logout
		// without recreating the screen.
		String username = PreferenceUtils.getPrefString(this,"username","");
		String defaultname = Constants.getDeviceId(this);
		token = GlobalFinalConstant.getToken(this);
		// Logged in means a non-empty token and a stored user name that differs from the device
		// id; a user name equal to the device id counts as logged out, so Login is shown.
		if(token!=null&&token.length()>0 && !defaultname.equals(username)){
			btnLogout.setVisibility(View.VISIBLE);
			btnLogin.setVisibility(View.GONE);
		}else{
			btnLogout.setVisibility(View.GONE);
			btnLogin.setVisibility(View.VISIBLE);
		}
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.rlModifyPwd:
			// Without a token the row leads to LoginActivity instead of the password screen.
			if(token!=null&&token.length()>0){
				intent.setClass(this,ModifyPwdActivity.class);
			}else{
				intent.setClass(this,LoginActivity.class);
			}
			startActivity(intent);
			break;
		case R.id.rlProblems:
			intent.setClass(this,CommonProblemActivity.class);
			startActivity(intent);
			break;
		case R.id.rlFeedBack:
			intent.setClass(this, FeedbackActivity.class);
			startActivity(intent);
			break;
		case R.id.rlAbout:
			intent.setClass(this,AboutUsActivity.class);
			startActivity(intent);
			break;
		case R.id.btnLogout:
			// The preferences clear removes the stored values, and nulling
			// GlobalFinalConstant.token drops the in-memory copy; finish() keeps this screen off
			// the back stack behind WelcomeActivity.
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			PreferenceUtils.clearPreference(this, mPrefs);
			GlobalFinalConstant.token = null;
			intent.setClass(this, WelcomeActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.btnLogin:
			intent.setClass(this, LoginActivity.class);
			startActivity(intent);
			break;
		case R.id.title_left:
			finish();
			break;
		}

	}

	protected void onDestroy() {
		// Result code 256 is set during teardown, whichever button closed the screen.
		setResult(256);
		super.onDestroy();
	}

	/**
	 * Paired with StatService.onResume in onResume, so each visit is reported as one open and one
	 * close.
	 */
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

}
