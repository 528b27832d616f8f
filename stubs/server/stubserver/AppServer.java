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
 * the user API keeps accounts, SMS codes and tokens in memory, the invoice API the user's records
 * (photo uploads and logged checks), listed page by page; phoneService_save keeps feedback with
 * its user. Sending an SMS is a sign-in service: this stand-in keeps the code and hands it back
 * in `data`.
 */
public class AppServer implements Site {
	/** The signing key the app holds as cn.welrefen.login.lib.utils.Constants.KEY. */
	static final String KEY = "YOUR_SIGN_KEY";
	private static final String PHONE = "^1[3-9]\\d{9}$";
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final Map<String, String> SMS_CODES = new ConcurrentHashMap<String, String>();
	private static final List<Feedback> FEEDBACKS = new java.util.concurrent.CopyOnWriteArrayList<Feedback>();

	static final String HOST = "upload.service.example";
	private static final String PICTURES = "/fpcy/pictures/";
	private static final int PAGE = 10;
	/** Result rows of a check, in the order and with the labels of ImageCheckResult. */
	private static final String[][] RESULT_ROWS = { { "fpmc", "发票名称" }, { "fpzt", "发票状态" },
			{ "kjdwmc", "开票单位名称" }, { "kjdwnsrsbh", "开票单位纳税人识别号" }, { "kjdwzt", "开票单位状态" },
			{ "kjje", "开票金额" }, { "zjje", "中奖金额" }, { "cxcs", "已查询次数" }, { "bz", "备注" } };

	/** Rows of checkservices.tsv: invoice-code pattern, check service, fields (name:label:note|...). */
	private static final List<String[]> CHECK_SERVICES = StubServer.table("checkservices.tsv");

	final List<Record> records = new ArrayList<Record>();
	private final Map<String, String[]> users = new ConcurrentHashMap<String, String[]>();
	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	private final Map<String, String[]> resetKeys = new ConcurrentHashMap<String, String[]>();

	/** The SMS code last sent to phone (what the user reads off the message). */
	public static String smsCode(String phone) {
		return SMS_CODES.get(phone);
	}

	/** A feedback (phoneService_save): its user and every field it was posted with. */
	public record Feedback(String account, Map<String, String> fields) {
	}

	/** The feedback kept so far, oldest first. */
	public static List<Feedback> feedbacks() {
		return new ArrayList<Feedback>(FEEDBACKS);
	}

	@Override
	public Response handle(Request request) throws Exception {
		if (request.path.startsWith(PICTURES)) {
			return picture(request.path);
		}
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
		} else if ("phoneService_save".equals(api)) {
			FEEDBACKS.add(new Feedback(account, new LinkedHashMap<String, String>(p)));
			return ok("提交成功");
		} else if ("invoiceService_submitImage".equals(api)) {
			return submitImage(account, request);
		} else if ("invoiceService_writeLog".equals(api)) {
			return writeLog(account, p);
		} else if ("invoiceService_list".equals(api)) {
			return list(account, p);
		} else if ("invoiceService_input".equals(api)) {
			return input(account, p);
		} else if ("invoiceService_getById".equals(api)) {
			Record record = record(account, p.get("id"));
			return record == null ? fail("记录不存在") : ok("", detail(record));
		}
		return fail("未知接口：" + api);
	}

	/**
	 * The check service of an invoice code and the fields it reads (checkservices.tsv), with the
	 * values known so far: the code, and for a record's re-check (id) the values it was checked with.
	 */
	private Response input(String account, Map<String, String> p) {
		String code = p.get("preInvoiceCode");
		Record record = p.get("id") == null ? null : record(account, p.get("id"));
		for (String[] service : CHECK_SERVICES) {
			if (code != null && code.matches(service[0])) {
				List<Map<String, String>> fields = new ArrayList<Map<String, String>>();
				for (String field : service[2].split("\\|")) {
					String[] f = field.split(":");
					String value = f[0].equals("preInvoiceCode") ? code
							: record != null && record.fields.get(f[0]) != null ? record.fields.get(f[0]) : "";
					Map<String, String> item = new LinkedHashMap<String, String>();
					item.put("innerField", f[0]);
					item.put("itemName", f[1]);
					item.put("note", f[2]);
					item.put("innerFieldValue", value);
					fields.add(item);
				}
				return ok("", "checkService", service[1], "data", fields);
			}
		}
		return fail("暂不支持该发票代码的查验");
	}

	/** A photo of the photo check: kept as an unprocessed record with its picture. */
	private Response submitImage(String account, Request request) {
		byte[] picture = request.files().get("Filedata");
		if (picture == null || picture.length == 0) {
			return fail("没有上传图片");
		}
		Record record = newRecord(account);
		record.picture = picture;
		return ok("上传成功", "id", String.valueOf(record.id));
	}

	/**
	 * The log of a check (Constants.writeLog): the inputs and the result, as a processed record;
	 * with an id, the check of that record again. Its state is the posted fpzt, or, where a
	 * service sets none, 正常 for reCode 0 and 非正常 otherwise.
	 */
	private Response writeLog(String account, Map<String, String> form) {
		Record record = form.get("id") == null ? newRecord(account) : record(account, form.get("id"));
		if (record == null) {
			return fail("记录不存在");
		}
		synchronized (record) {
			record.fields.putAll(form);
			String state = form.get("fpzt");
			record.checkStatus = state != null && state.length() > 0 ? state
					: "0".equals(form.get("reCode")) ? "正常" : "非正常";
			String bz = form.get("bz");
			record.bz = bz != null && bz.length() > 0 ? bz : form.get("reMessage");
			record.rows.clear();
			for (String[] row : RESULT_ROWS) {
				String value = form.get(row[0]);
				if (value != null && value.length() > 0) {
					record.rows.add(row(row[1], value));
				}
			}
			record.checkTime = System.currentTimeMillis();
			record.processed = true;
		}
		return ok("保存成功", "id", String.valueOf(record.id));
	}

	/** One page (10 a page, newest first) of the user's records, processed (status 1) or not. */
	private Response list(String account, Map<String, String> p) {
		boolean processed = "1".equals(p.get("status"));
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		synchronized (records) {
			for (int i = records.size() - 1; i >= 0; i--) {
				Record record = records.get(i);
				if (record.account.equals(account) && record.processed == processed) {
					items.add(item(record));
				}
			}
		}
		int page = Math.max(1, Integer.parseInt(p.containsKey("page") ? p.get("page") : "1"));
		int maxpage = Math.max(1, (items.size() + PAGE - 1) / PAGE); // the lists read 0 as a failure
		List<Map<String, Object>> data = items.subList(Math.min(items.size(), (page - 1) * PAGE),
				Math.min(items.size(), page * PAGE));
		return ok("", "maxpage", String.valueOf(maxpage), "data", data);
	}

	/** The picture of a record (its picUrl); not signed, as an image loader fetches it. */
	private Response picture(String path) {
		Record record = null;
		synchronized (records) {
			for (Record r : records) {
				if (path.equals(PICTURES + r.id + ".jpg")) {
					record = r;
				}
			}
		}
		return record == null || record.picture == null ? Response.status(404)
				: new Response(200, "image/jpeg", record.picture);
	}

	/**
	 * Processes the photo uploads waiting (the /_stub/process control): tesseract reads each
	 * picture for an invoice code (10 or 12 digits), kept as its preInvoiceCode when found; the
	 * record is then processed, with or without a code. Returns how many were processed.
	 */
	public int processUploads() throws Exception {
		List<Record> waiting = new ArrayList<Record>();
		synchronized (records) {
			for (Record r : records) {
				if (!r.processed && r.picture != null) {
					waiting.add(r);
				}
			}
		}
		for (Record r : waiting) {
			String text = OcrServer.read(r.picture, "0123456789");
			java.util.regex.Matcher code = java.util.regex.Pattern.compile("(?<!\\d)(\\d{12}|\\d{10})(?!\\d)")
					.matcher(text == null ? "" : text);
			synchronized (r) {
				if (code.find()) {
					r.fields.put("preInvoiceCode", code.group(1));
				}
				r.checkTime = System.currentTimeMillis();
				r.processed = true;
			}
		}
		return waiting.size();
	}

	private Record newRecord(String account) {
		synchronized (records) {
			Record record = new Record(records.size() + 1, account);
			records.add(record);
			return record;
		}
	}

	Record record(String account, String id) {
		synchronized (records) {
			for (Record r : records) {
				if (String.valueOf(r.id).equals(id) && r.account.equals(account)) {
					return r;
				}
			}
		}
		return null;
	}

	/** A record as a row of the list (CommonListAdapter). */
	private static Map<String, Object> item(Record r) {
		Map<String, Object> item = new LinkedHashMap<String, Object>();
		item.put("id", String.valueOf(r.id));
		item.put("preInvoiceCode", r.fields.getOrDefault("preInvoiceCode", "")); // empty when none was read
		for (String field : new String[] { "preInvoceNum", "authCode" }) {
			if (r.fields.get(field) != null) {
				item.put(field, r.fields.get(field));
			}
		}
		put(item, "checkStatus", r.checkStatus);
		put(item, "bz", r.bz);
		put(item, "checkEntName", r.fields.get("kjdwmc"));
		if (r.picture != null) {
			item.put("picUrl", "https://" + HOST + PICTURES + r.id + ".jpg");
		}
		if (r.checkTime != null) {
			item.put("date", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(r.checkTime)));
		}
		return item;
	}

	/** A record with its result rows (ProjectDetailsActivity). */
	private static Object[] detail(Record r) {
		Map<String, Object> item = item(r);
		List<Object> fields = new ArrayList<Object>();
		for (Map.Entry<String, Object> e : item.entrySet()) {
			fields.add(e.getKey());
			fields.add(e.getValue());
		}
		if (r.checkTime != null) {
			fields.add("checkDate");
			fields.add(java.util.Collections.singletonMap("time", String.valueOf(r.checkTime)));
		}
		fields.add("data");
		fields.add(r.rows);
		return fields.toArray();
	}

	private static void put(Map<String, Object> map, String key, String value) {
		if (value != null) {
			map.put(key, value);
		}
	}

	private static Map<String, String> row(String name, String value) {
		Map<String, String> row = new LinkedHashMap<String, String>();
		row.put("name", name);
		row.put("value", value);
		return row;
	}

	/** An invoice record of a user: a photo upload or a logged check. */
	static class Record {
		final long id;
		final String account;
		final Map<String, String> fields = new LinkedHashMap<String, String>();
		final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		String checkStatus;
		String bz;
		Long checkTime;
		boolean processed;
		byte[] picture;

		Record(long id, String account) {
			this.id = id;
			this.account = account;
		}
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
