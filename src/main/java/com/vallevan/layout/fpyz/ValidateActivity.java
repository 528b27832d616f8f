/*
 * Builds an invoice check form from a JSON "layout" extra and runs the check through an
 * InvoiceCheckServer whose class name comes from the same JSON. onCreate parses the "data" item
 * array, adds one input row per item, and starts the first captcha fetch. MyRunnable fetches the
 * captcha image on a worker thread and posts it to MyHandler. MyHandler shows the image and wires
 * the submit button. Submitting copies each input into params and, by reflection, into a
 * ScanRecordInfo. ValidateRunnable then calls the check service, and ValidateHandler lists the
 * returned name/value pairs, writes a log and fetches a new captcha.
 */
package com.vallevan.layout.fpyz;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.vallevan.check.service.InvoiceCheckServer;
import com.vallevan.check.vo.ImageCheckResult;
import com.vallevan.check.vo.ScanRecordInfo;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发票验证查询
 */
public class ValidateActivity extends Activity {

	/**
	 * Request code passed to both startActivityForResult calls, the settings screen and the
	 * identify-result screen.
	 */
	public static final int SETTING = 3;
	private HttpClient client;
	private TextView cxlstz;
	private CharSequence sequence;
	private ScrollView scrollView;
	private TextView setting;
	private ProgressDialog progressDialog;
	/**
	 * When the result's reCode equals this value, the displayed result begins with the service's
	 * reMessage.
	 */
	private String CODE_ERR = "error-codeerr";
	private InvoiceCheckServer checkServer = null;
	/**
	 * Holds the submitted field values, the optional "code" entry and the result map from the
	 * service, and is passed to Constants.writeLog. Entries stay between checks in this activity,
	 * and each submit overwrites keys of the same name.
	 */
	private Map<String, String> params = new HashMap<String, String>();
	/**
	 * Both handlers are built with the activity, on the main thread, so messages sent from the
	 * worker threads are handled on the UI thread.
	 */
	MyHandler handler = new MyHandler();
	ValidateHandler validateHandler = new ValidateHandler();

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must run before setContentView, and the custom title layout is set
		// only after the content view.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_main_validate);
		getWindow()
				.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);

		setting = (TextView) findViewById(R.id.sz_common);
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		setting.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentBc = new Intent(ValidateActivity.this,
						SettingActivity.class);
				startActivityForResult(intentBc, SETTING);
			}
		});

		Button image = (Button) this.findViewById(R.id.return_btn);
		image.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent data = new Intent();
				Bundle bundle = new Bundle();
				// Hands the invoice code received in the "fpdm" extra back unchanged to the
				// caller.
				bundle.putCharSequence("fpdm", sequence);
				data.putExtras(bundle);

				setResult(RESULT_OK, data);

				ValidateActivity.this.finish();

			}

		});

		Intent intent = this.getIntent();

		cxlstz = (TextView) findViewById(R.id.cxlstz);
		cxlstz.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ValidateActivity.this,
						InvoiceIndentifyResultActivity.class);
				startActivityForResult(intent, SETTING);
			}
		});

		sequence = intent.getCharSequenceExtra("fpdm");

		String layout = intent.getStringExtra("layout");

		JSONArray array = new JSONArray();
		JSONObject jsonObject = null;

		String methodclass = null;

		try {
			jsonObject = new JSONObject(layout);
			array = jsonObject.getJSONArray("data");
			// optString with a null fallback leaves methodclass null when "checkService" is
			// missing, and then no service is created.
			methodclass = jsonObject.optString("checkService", null);
			// The handler gets the item array only if the layout JSON and its "data" array parsed;
			// otherwise array stays empty and no rows are built.
			handler.setArray(array);
		} catch (JSONException e) {
			Log.i("yst", e.toString());
		}

		client = HttpRequestUtil.getHttpsClient();

		try {
			if (methodclass != null) {
				// Needs a public no-argument constructor on the named class; a failure is only
				// printed and checkServer stays null.
				checkServer = (InvoiceCheckServer) Class.forName(methodclass)
						.newInstance();
			}
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		TableLayout tableLayout = (TableLayout) findViewById(R.id.validateForm);

		// One input row per item, each tagged with its innerField so the submit handler can find
		// it again with findViewWithTag.
		for (int i = 0; i < array.length(); i++) {
			JSONObject tempobject;
			try {
				tempobject = (JSONObject) array.get(i);

				String innerField = tempobject.getString("innerField");

				// The "preInvoiceCode" item reuses the fixed vfpdm field, which is filled with the
				// passed-in code and disabled so it cannot be edited.
				if (innerField != null
						&& innerField.equals("preInvoiceCode")) {

					EditText fpdm_text = (EditText) findViewById(R.id.vfpdm);
					fpdm_text.setText(sequence);
					fpdm_text.setTag(innerField);
					fpdm_text.setEnabled(false);

				} else {
					// line
					TableRow view = (TableRow) LayoutInflater.from(this)
							.inflate(R.layout.line, null);
					tableLayout.addView(view);

					TableRow tableRow = (TableRow) LayoutInflater.from(this)
							.inflate(R.layout.etview, null);
					EditText editText = (EditText) tableRow
							.findViewById(R.id.fpdm_line);
					editText.setHint((CharSequence) tempobject.get("note"));

					editText.setTag(tempobject.get("innerField"));

					// Every inflated row carries the same R.id.fpdm_line id, so each copy is given
					// a new one: for example, item i=2 gets the base id plus 3.
					editText.setId(editText.getId() + 1 + i);

					tableLayout.addView(tableRow);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// The reply to this first fetch is also what attaches the submit listener, through
		// MyHandler.
		getValidateCode();

	}

	private void alert(String content) {
		Toast toast = Toast.makeText(getBaseContext(), content,
				Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	@SuppressLint("HandlerLeak")
	class MyHandler extends Handler {

		private JSONArray array;

		/**
		 * An empty message carries no image and only re-wires the submit button.
		 */
		@SuppressLint("InflateParams")
		public void handleMessage(Message msg) {
			byte[] image = msg.getData().getByteArray("image");

			TableLayout tableLayout = (TableLayout) findViewById(R.id.validateForm);
			// The first image adds the captcha input (tag "yzm") and the image row (tag "image");
			// later images only replace the bitmap.
			if (image != null && tableLayout.findViewWithTag("yzm") == null) {

				// line
				TableRow view = (TableRow) LayoutInflater.from(
						getBaseContext()).inflate(R.layout.line, null);
				tableLayout.addView(view);

				TableRow tableRow = (TableRow) LayoutInflater.from(
						getBaseContext()).inflate(R.layout.etview, null);
				EditText editText = (EditText) tableRow
						.findViewById(R.id.fpdm_line);
				editText.setHint("验证码(见下)");
				editText.setTag("yzm");
				tableLayout.addView(tableRow);

				view = (TableRow) LayoutInflater.from(
						getBaseContext()).inflate(R.layout.line, null);
				tableLayout.addView(view);

				tableRow = new TableRow(getBaseContext());

				TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
						TableRow.LayoutParams.MATCH_PARENT, 70);

				ImageView imageView = new ImageView(getBaseContext());
				imageView.setLayoutParams(layoutParams);
				imageView.setAdjustViewBounds(true);
				// Caps the captcha image at 140 by 70 pixels, scaled to fit while keeping its
				// aspect ratio.
				imageView.setMaxWidth(140);
				imageView.setMaxHeight(70);
				imageView.setScaleType(ScaleType.FIT_CENTER);
				imageView.setTag("image");
				tableRow.addView(imageView);
				tableLayout.addView(tableRow);

				// Tapping the captcha image fetches a new one.
				imageView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						getValidateCode();
					}
				});
				imageView.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
			} else if (image != null) {
				ImageView imageView = (ImageView) tableLayout
						.findViewWithTag("image");
				imageView
						.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
			}
			// The listener is set again on every message, each time replacing the previous one.
			Button button = (Button) findViewById(R.id.validate_button);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Constants.closeKeyword(ValidateActivity.this);
					// 初始化查验对象
					ScanRecordInfo scanRecordInfo = new ScanRecordInfo();
					Class<ScanRecordInfo> scanRecordInfoClass = ScanRecordInfo.class;
					TableLayout out = (TableLayout) findViewById(R.id.validateForm);

					for (int i = 0; i < array.length(); i++) {
						JSONObject temp;
						try {
							temp = (JSONObject) array.get(i);

							String innerField = temp.get("innerField").toString();

							EditText temp_edit = (EditText) out
									.findViewWithTag(innerField);
							String fphm_text = temp_edit.getText().toString();

							// An empty field shows "<itemName>不能为空" and stops the submit before
							// anything is sent.
							if ("".equals(fphm_text)) {
								alert(temp.getString("itemName") + "不能为空");
								return;
							}

							params.put(innerField, fphm_text);

							// innerField must name a declared field of ScanRecordInfo that can
							// hold a String; otherwise the exception is printed and the loop goes
							// on with the next item, with params already updated.
							Field field = scanRecordInfoClass
									.getDeclaredField(innerField);
							field.setAccessible(true);

							field.set(scanRecordInfo, fphm_text);

						} catch (JSONException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (NoSuchFieldException e) {
							e.printStackTrace();
						}

					}
					// 验证码 需要单独处理
					if (out.findViewWithTag("yzm") != null) {

						EditText temp_edit = (EditText) out
								.findViewWithTag("yzm");
						String fphm_text = temp_edit.getText().toString();
						if ("".equals(fphm_text)) {
							alert("验证码不能为空");
							return;
						}
						// Stored under "code" in params and also set on the record for the
						// service.
						params.put("code", fphm_text);
						scanRecordInfo.setCode(fphm_text);
					}

					// The dialog is closed by ValidateHandler on success or by the catch block in
					// ValidateRunnable.
					progressDialog = ProgressDialog
							.show(ValidateActivity.this, "", "正在验证中…");
					ValidateRunnable validateRunnable = new ValidateRunnable();
					validateRunnable.setMethodclass(checkServer);
					validateRunnable.setClient(client);
					validateRunnable.setScanRecordInfo(scanRecordInfo);
					validateRunnable.start();
				}
			});

		}

		public void setArray(JSONArray array) {
			this.array = array;
		}
	}

	/**
	 * 获取验证码
	 */
	private void getValidateCode() {
		MyRunnable run = new MyRunnable();
		run.setMethodclass(checkServer);
		run.setClient(client);
		run.start();
	}

	class MyRunnable extends Thread {

		private HttpClient client;
		private InvoiceCheckServer methodclass;

		public void run() {
			// Sets 20-second connect and read timeouts on the shared client before each captcha
			// request.
			client.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
					20000);
			try {
				if (methodclass != null) {

					byte[] result = methodclass.getVlidateCode(client);

					Bundle bundle = new Bundle();
					Message message = new Message();

					// A null result still sends a message, so the handler wires the button without
					// adding captcha rows.
					if (result != null) {
						bundle.putByteArray("image", result);
					}

					message.setData(bundle);
					handler.sendMessage(message);
				} else {
					// Thrown so the catch block below still posts an empty message and the form
					// stays usable.
					throw new RuntimeException("方法没有传递");
				}

			} catch (Exception e) {
				e.printStackTrace();
				Log.i("请求图片:", e.toString());
				handler.sendMessage(new Message()); // no image, but the submit button is wired
			}

		}

		public void setMethodclass(InvoiceCheckServer methodclass) {
			this.methodclass = methodclass;
		}

		public void setClient(HttpClient client) {
			this.client = client;
		}

	}

	/**
	 * 校验结果
	 */
	class ValidateRunnable extends Thread {

		private HttpClient client;
		private InvoiceCheckServer methodclass;
		private ScanRecordInfo scanRecordInfo;

		@Override
		public void run() {

			try {
				// Any exception here, from the network or from reading the result, ends in the
				// catch block, which closes the dialog and shows a toast.
				ImageCheckResult result = methodclass.invoiceCheck(
						scanRecordInfo, client);
				params.putAll(result.getResulMap());

				Message message = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("result",
						("0".equals(result.getReCode())) ? "真" : "假");

				List<?> result_list = result.getResultList();
				// Builds "name@@:@@value&&&" segments. For example, items A=1 and B=2 give
				// "A@@:@@1&&&B@@:@@2&&&", which ValidateHandler splits back into rows.
				StringBuffer result_string = new StringBuffer();
				if (CODE_ERR.equals(result.getReCode())) {
					result_string.append("错误结果:" + result.getReMessage()
							+ "&&&");
				}
				for (int i = 0; i < result_list.size(); i++) {
					Map<?, ?> map = (Map<?, ?>) result_list.get(i);
					result_string.append(map.get("name") + "@@:@@"
							+ map.get("value") + "&&&");
				}

				// With an empty result list, only getErrMessage is shown, and any CODE_ERR prefix
				// built above is dropped.
				if (result_list.size() == 0) {
					bundle.putString("content",
							"错误结果:" + result.getErrMessage());
				} else {
					bundle.putString("content", result_string.toString());
				}

				message.setData(bundle);
				validateHandler.sendMessage(message);

			} catch (Exception e) {
				// Toast 只能在主线程显示
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
						Toast toast = Toast.makeText(getBaseContext(), "网络异常！",
								Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				});
				e.printStackTrace();
				Log.i("请求验证:", e.toString());
			}

		}

		public void setScanRecordInfo(ScanRecordInfo scanRecordInfo) {
			this.scanRecordInfo = scanRecordInfo;
		}

		public void setMethodclass(InvoiceCheckServer methodclass) {
			this.methodclass = methodclass;
		}

		public void setClient(HttpClient client) {
			this.client = client;
		}

	}

	/**
	 * 处理验证结果
	 */
	@SuppressLint("HandlerLeak")
	class ValidateHandler extends Handler {
		@SuppressLint("InflateParams")
		public void handleMessage(Message msg) {

			progressDialog.dismiss();

			String content = msg.getData().getString("content");

			TableLayout layout = (TableLayout) findViewById(R.id.validate_result);
			layout.removeAllViews();

			// String.split drops trailing empty strings, so the final "&&&" adds no blank row. A
			// segment without "@@:@@" shows as a label with an empty value.
			String[] array = content.split("&&&");
			for (int i = 0; i < array.length; i++) {
				String[] temp = array[i].split("@@:@@");
				TableRow view = (TableRow) LayoutInflater.from(getBaseContext())
						.inflate(R.layout.result, null);
				TableRow line = (TableRow) LayoutInflater.from(getBaseContext())
						.inflate(R.layout.result_line, null);
				TextView txt = (TextView) view.findViewById(R.id.label);
				txt.setText(temp[0]);
				TextView txt1 = (TextView) view.findViewById(R.id.content);
				txt1.setText((temp.length > 1 ? temp[1] : ""));
				layout.addView(view);
				layout.addView(line);
			}

			// Posted so the scroll runs after the new rows have been laid out, which brings the
			// result into view.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					scrollView.fullScroll(ScrollView.FOCUS_DOWN);
				}
			});
			alert("查验完成");
			Constants.writeLog(null, ValidateActivity.this, params);
			// Fetches a fresh captcha for the next check.
			getValidateCode();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Tells StatService the page resumed; onPause makes the matching call.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

}
