package stubserver;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;

/**
 * The app's own server (replaced), upload.service.example: dispatches on the `api` parameter.
 * Every request is signed as the app signs it (MD5 of the query sorted by name, plus the key);
 * the user API keeps accounts, SMS codes and tokens in memory. Sending an SMS is a sign-in
 * service: this stand-in keeps the code and hands it back in `data`.
 */
public class AppServer implements Site {
	/** The signing key the app holds as cn.welrefen.login.lib.utils.Constants.KEY. */
	static final String KEY = "YOUR_SIGN_KEY";
	private static final String PHONE = "^1[3-9]\\d{9}$";
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final Map<String, String> SMS_CODES = new ConcurrentHashMap<String, String>();

	private final Map<String, String[]> users = new ConcurrentHashMap<String, String[]>();
	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	private final Map<String, String[]> resetKeys = new ConcurrentHashMap<String, String[]>();

	/** The SMS code last sent to phone (what the user reads off the message). */
	public static String smsCode(String phone) {
		return SMS_CODES.get(phone);
	}

	@Override
	public Response handle(Request request) throws Exception {
		Map<String, String> query = new LinkedHashMap<String, String>();
		Request.parseUrlEncoded(request.query, query);
		if (!query.containsKey("sign") || !query.remove("sign").equals(sign(query))) {
			return fail("签名错误");
		}
		Map<String, String> p = request.params();
		String api = p.get("api");
		if ("phoneUserService_getSmsValidCode".equals(api)) {
			return sendSmsCode(p.get("phone"));
		} else if ("phoneUserService_register".equals(api)) {
			return register(p);
		} else if ("phoneUserService_login".equals(api)) {
			return login(p);
		} else if ("phoneUserService_resetPwd".equals(api)) {
			return resetPassword(p);
		}
		String account = tokens.get(request.param("token"));
		if (account == null) {
			return fail("token错误");
		}
		if ("phoneUserService_modifyPwd".equals(api)) {
			return modifyPassword(account, p);
		}
		return fail("未知接口：" + api);
	}

	private Response sendSmsCode(String phone) {
		if (phone == null || !phone.matches(PHONE)) {
			return fail("手机号格式不正确");
		}
		String code = String.format("%06d", RANDOM.nextInt(1000000));
		SMS_CODES.put(phone, code);
		// the key and time the forgot-password step signs with (LoginParams.getSignReString)
		String tokenkey = random();
		String time = String.valueOf(System.currentTimeMillis());
		resetKeys.put(phone, new String[] { tokenkey, time });
		return ok("验证码已发送", "data", code, "tokenkey", tokenkey, "time", time);
	}

	private Response register(Map<String, String> p) {
		String phone = p.get("phone");
		if (!codeMatches(phone, p.get("code"))) {
			return fail("验证码错误");
		} else if (users.containsKey(phone)) {
			return fail("该手机号已注册");
		} else if (p.get("password") == null || p.get("password").length() < 6) {
			return fail("密码长度至少六位");
		}
		SMS_CODES.remove(phone);
		users.put(phone, new String[] { p.get("password"), p.get("usertype") });
		return ok("注册成功");
	}

	private Response login(Map<String, String> p) {
		String account = p.get("account");
		String password = p.get("password");
		if (!md5(p.get("aid") + "|" + p.get("facility_id") + "|" + p.get("facility_type") + "|" + p.get("ip") + "|"
				+ password + "|" + p.get("sid") + "|" + p.get("time") + "|" + account + "|" + KEY)
				.equals(p.get("signkey"))) {
			return fail("签名错误");
		}
		if (account != null && !account.matches(PHONE) && !users.containsKey(account)) {
			// a device signs in under its own id the first time it asks
			users.put(account, new String[] { password, "0" });
		}
		String[] user = account == null ? null : users.get(account);
		if (user == null || !user[0].equals(password)) {
			return fail("用户名或密码错误");
		}
		String token = random();
		tokens.put(token, account);
		return ok("登录成功", "token", token, "tokenkey", random(), "tokenTimeout", "7200", "time",
				String.valueOf(System.currentTimeMillis()), "entuserstate", user[1] == null ? "" : user[1]);
	}

	private Response resetPassword(Map<String, String> p) {
		String phone = p.get("phone");
		String[] key = resetKeys.get(phone);
		if (!codeMatches(phone, p.get("code")) || key == null) {
			return fail("验证码错误");
		} else if (!md5(p.get("aid") + "|" + p.get("facility_id") + "|" + p.get("facility_type") + "|" + p.get("ip")
				+ "|" + p.get("sid") + "|" + key[1] + "|" + p.get("code") + "|" + key[0] + "|" + KEY)
				.equals(p.get("signkey"))) {
			return fail("签名错误");
		} else if (!users.containsKey(phone)) {
			return fail("该手机号未注册");
		} else if (p.get("password") == null || p.get("password").length() < 6) {
			return fail("密码长度至少六位");
		}
		SMS_CODES.remove(phone);
		resetKeys.remove(phone);
		users.get(phone)[0] = p.get("password");
		return ok("密码重置成功");
	}

	private Response modifyPassword(String account, Map<String, String> p) {
		String[] user = users.get(account);
		if (!user[0].equals(p.get("oldPassword"))) {
			return fail("原密码错误");
		} else if (p.get("password") == null || p.get("password").length() < 6) {
			return fail("密码长度至少六位");
		}
		user[0] = p.get("password");
		return ok("密码修改成功");
	}

	private static boolean codeMatches(String phone, String code) {
		return phone != null && code != null && code.equals(SMS_CODES.get(phone));
	}

	/** The app's signature: MD5 of the name-sorted "k=v&..." query plus the key. */
	static String sign(Map<String, String> query) {
		List<String> names = new ArrayList<String>(query.keySet());
		java.util.Collections.sort(names);
		StringBuilder sorted = new StringBuilder();
		for (String name : names) {
			sorted.append(sorted.length() > 0 ? "&" : "").append(name).append('=').append(query.get(name));
		}
		return md5(sorted + KEY);
	}

	static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String random() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	static Response ok(String msg, Object... fields) {
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		json.put("result", "T");
		json.put("msg", msg);
		for (int i = 0; i < fields.length; i += 2) {
			json.put((String) fields[i], fields[i + 1]);
		}
		return Response.json(new Gson().toJson(json));
	}

	static Response fail(String msg) {
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		json.put("result", "F");
		json.put("msg", msg);
		return Response.json(new Gson().toJson(json));
	}
}
