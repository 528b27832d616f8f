/*
 * Drives the login library's screens against the stub server that AppTest routes the app through:
 * register, log in, forgotten password, change password, log out, and their input checks. Each
 * test starts from a newly registered phone number, types into views by id, clicks, and then waits
 * with await, awaitStarted or toastAfter for the background request to finish. Besides checking
 * what the screens show, the tests read the shared preferences to confirm that the token is stored
 * and the password never is.
 */
package com.vallevan.layout.fpyz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import cn.welrefen.login.lib.activity.ForgetPwdActivity;
import cn.welrefen.login.lib.activity.ModifyPwdActivity;
import cn.welrefen.login.lib.activity.UserLoginActivity;
import cn.welrefen.login.lib.activity.UserRegistActivity;
import cn.welrefen.login.lib.utils.GlobalFinalConstant;
import cn.welrefen.login.lib.utils.PreferenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.AppServer;

public class AccountTest extends AppTest {

	@Test
	public void registerLandsOnTheLoginScreenFilledIn() throws Exception {
		UserRegistActivity regist = Robolectric.buildActivity(UserRegistActivity.class).setup().get();
		String phone = newPhone();
		type(regist, R.id.etMobile, phone);
		click(regist, R.id.btnCode);
		// The SMS code is read from the stub server once the code request has reached it, and
		// await keeps polling while smsCode gives null.
		type(regist, R.id.etCode, await(() -> AppServer.smsCode(phone)));
		type(regist, R.id.etPassword, "secret1");
		type(regist, R.id.etConfirm, "secret1");
		click(regist, R.id.bt_regist);
		// A successful registration opens the login screen carrying the phone and password, which
		// it shows in its fields.
		UserLoginActivity login = awaitStarted(regist, UserLoginActivity.class);
		assertEquals(phone, text(login, R.id.et_user));
		assertEquals("secret1", text(login, R.id.et_password));
	}

	@Test
	public void loginFromBothScreensStoresTheTokenAndNotThePassword() throws Exception {
		String phone = registered("secret1");
		IndexActivity index = logIn(phone, "secret1");
		// Logging in from LoginActivity leads to the index screen with its return button hidden.
		assertEquals(View.GONE, index.findViewById(R.id.return_btn).getVisibility());
		assertEquals("", PreferenceUtils.getPrefString(index, "password", ""));

		// Clearing the stored token means the later token() check can only pass if this second
		// login screen stores a new one.
		PreferenceUtils.setPrefString(RuntimeEnvironment.getApplication(), "token", "");
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		type(login, R.id.et_user, phone);
		type(login, R.id.et_password, "secret1");
		click(login, R.id.bt_load);
		// UserLoginActivity finishes itself instead of opening another screen, so finishing is
		// what the test waits for.
		await(() -> login.isFinishing());
		assertTrue(token().length() > 0);
		assertEquals("", PreferenceUtils.getPrefString(login, "password", ""));
	}

	@Test
	public void forgottenPasswordIsReplaced() throws Exception {
		String phone = registered("secret1");
		ForgetPwdActivity forget = Robolectric.buildActivity(ForgetPwdActivity.class).setup().get();
		type(forget, R.id.etMobile, phone);
		click(forget, R.id.btnCode);
		// the countdown starts once the answer, whose tokenkey signs the reset, has arrived
		await(() -> text(forget, R.id.btnCode).endsWith("秒后可重新发送"));
		// There is no wait here because the countdown above already shows that the code request
		// was answered.
		type(forget, R.id.etCode, AppServer.smsCode(phone));
		type(forget, R.id.etNewPwd, "secret2");
		type(forget, R.id.etConfirmPwd, "secret2");
		assertEquals("密码重置成功", toastAfter(() -> click(forget, R.id.btnOK)));

		// The old password must now fail with the server's error toast, and the new one must log
		// in.
		assertEquals("用户名或密码错误", loginToast(phone, "secret1"));
		logIn(phone, "secret2");
	}

	@Test
	public void passwordIsChangedFromTheSettings() throws Exception {
		String phone = registered("secret1");
		logIn(phone, "secret1");
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		click(setting, R.id.rlModifyPwd);
		ModifyPwdActivity modify = awaitStarted(setting, ModifyPwdActivity.class);
		type(modify, R.id.etOldPwd, "secret1");
		type(modify, R.id.etNewPwd, "secret3");
		type(modify, R.id.etConfirmPwd, "secret3");
		assertEquals("密码修改成功", toastAfter(() -> click(modify, R.id.btnOK)));
		// Neither the old nor the new password is stored after the change.
		assertEquals("", PreferenceUtils.getPrefString(modify, "password", ""));
		logIn(phone, "secret3");
	}

	@Test
	public void logoutClearsTheLoginAndGoesBackToTheStart() throws Exception {
		logIn(registered("secret1"), "secret1");
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		click(setting, R.id.btnLogout);
		assertEquals("", PreferenceUtils.getPrefString(setting, "token", ""));
		assertEquals("", PreferenceUtils.getPrefString(setting, "username", ""));
		// Logout clears the in-memory token as well as the preferences.
		assertEquals(null, GlobalFinalConstant.token);
		awaitStarted(setting, WelcomeActivity.class);
	}

	@Test
	public void eachCheckShowsItsToast() throws Exception {
		String phone = registered("secret1");
		// The checks run in this order: an empty phone, a malformed phone, a five-character
		// password, and then a well-formed but wrong password, which reaches the server.
		assertEquals("手机号不能为空", loginToast("", "secret1"));
		assertEquals("手机号格式不正确", loginToast("12345", "secret1"));
		assertEquals("密码长度至少六位", loginToast(phone, "12345"));
		assertEquals("用户名或密码错误", loginToast(phone, "wrong12"));
		UserRegistActivity regist = Robolectric.buildActivity(UserRegistActivity.class).setup().get();
		type(regist, R.id.etMobile, newPhone());
		type(regist, R.id.etPassword, "secret1");
		// No SMS code was requested or typed, so the empty code field is the one reported.
		assertEquals("验证码不能为空", toastAfter(() -> click(regist, R.id.bt_regist)));
	}

	private static String loginToast(String phone, String password) throws Exception {
		// Each call builds a fresh LoginActivity, so earlier input does not carry over.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.et_user, phone);
		type(login, R.id.et_password, password);
		return toastAfter(() -> click(login, R.id.bt_load));
	}

	private static String text(Activity activity, int id) {
		return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
	}
}
