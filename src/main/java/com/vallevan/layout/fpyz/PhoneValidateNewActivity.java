/*
 * Builds a form that reads invoice fields from photos and then runs an invoice check. It reads a
 * photo path, a rotation and a layout JSON from its intent, and adds one row per entry in the
 * layout's "data" array. Each row's cropped image is uploaded for text recognition, and
 * handler_upload writes the returned text into the row's EditText. A check service named by the
 * layout's "checkService" is loaded by reflection: MyRunnable fetches a captcha image through it,
 * MyHandler adds the captcha row and wires the submit button, and ValidateRunnable posts the check
 * result to ValidateHandler. The fields array, params, currentInnerField, checkServer and client
 * are shared by all of these.
 */
package com.vallevan.layout.fpyz;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import cn.welrefen.login.lib.utils.GlobalFinalConstant;

import com.baidu.mobstat.StatService;
import com.vallevan.check.service.InvoiceCheckServer;
import com.vallevan.check.vo.ImageCheckResult;
import com.vallevan.check.vo.ScanRecordInfo;
import com.vallevan.layout.fpyz.camera.SmearCropImageView;
import com.vallevan.layout.fpyz.util.BitmapUtil;
import com.vallevan.layout.fpyz.util.PathManager;
import com.vallevan.layout.fpyz.util.UploadUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every row's cancel button, which carries its row index as its
 * tag. It also acts as the upload listener; those callbacks only post messages to handler_upload,
 * so all view work stays on the main thread.
 */
public class PhoneValidateNewActivity extends Activity implements
		View.OnClickListener, UploadUtil.OnUploadProcessListener {

	/**
	 * Request code used when starting both SettingActivity and InvoiceIndentifyResultActivity.
	 */
	public static final int SETTING = 3;

	public static final int TO_SELECT_PHOTO = 3;

	/**
	 * Message codes for handler_upload: TO_UPLOAD_FILE carries an innerField name, and
	 * UPLOAD_FILE_DONE carries the server's JSON reply.
	 */
	protected static final int TO_UPLOAD_FILE = 1;

	protected static final int UPLOAD_FILE_DONE = 2;

	/**
	 * Progress messages are posted by initUpload and onUploadProcess, but handler_upload takes no
	 * action on them.
	 */
	private static final int UPLOAD_INIT_PROCESS = 4;

	private static final int UPLOAD_IN_PROCESS = 5;

	/**
	 * The base address is chosen once by Constants.DEBUG, and the same recognition path is
	 * appended in both cases.
	 */
	private static String requestURL = (Constants.DEBUG ? "http://192.168.1.104:1080/ocr/"
			: "https://ocr.example/") + "fullTextOcr.jhtml";

	private TextView cxlstz;

	private FrameLayout changeFrame;

	private FrameLayout frameLayout;

	private SmearCropImageView showView;
	
	private TextView noticeInput;

	private ImageView returncropImage;

	private ImageView returnCameraImage;

	/**
	 * Collects the entered field values, the captcha under "code" and each check's result map,
	 * then goes to Constants.writeLog. The shown code never clears it, so entries build up across
	 * checks.
	 */
	private Map<String, String> params = new HashMap<String, String>();

	private HttpClient client;

	private ScrollView scrollView;

	private TextView setting;

	/**
	 * A result code equal to this adds an error line ahead of the result rows.
	 */
	private String CODE_ERR = "error-codeerr";

	private ProgressDialog progressDialog;

	/**
	 * Makes only the first window focus force portrait, so later focus changes keep the user's
	 * crop orientation.
	 */
	private boolean isOnce = true;

	/**
	 * Value from the intent's "fpdm" extra; it fills the preInvoiceCode row and is handed back
	 * unchanged by the return button.
	 */
	private CharSequence sequence;
	
	/**
	 * Field chosen for re-cropping in onClick; the crop button uses it to find the photo file and
	 * row views. It is set to "yzm" when the captcha branch runs.
	 */
	private String currentInnerField;

	private String hintString = "正在识别中....";

	/**
	 * Stays null when the layout names no service or the class cannot be loaded or created.
	 */
	private InvoiceCheckServer checkServer = null;

	JSONArray array = new JSONArray();

	/**
	 * Both handlers are built with the activity on the main thread, so the worker threads'
	 * messages run on the UI thread.
	 */
	MyHandler handler = new MyHandler();

	ValidateHandler validateHandler = new ValidateHandler();

	/**
	 * Runs on the main thread. TO_UPLOAD_FILE starts an upload, and UPLOAD_FILE_DONE takes the
	 * reply's "api" value, which is the innerField sent in toUploadFile, to find the row to fill.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler_upload = new Handler() {
		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 初始化
			case UPLOAD_INIT_PROCESS:
				break;
			case UPLOAD_IN_PROCESS:
				break;

			case TO_UPLOAD_FILE:
				toUploadFile((String) msg.obj);
				break;
			case UPLOAD_FILE_DONE:
				try {
					String result = (String) msg.obj;
					JSONObject object = new JSONObject(result);
					EditText fpdm;
					//对成功失败都是修改值  返回后有提示操作
					if ("F".equals(object.getString("result"))) {
						fpdm = (EditText) findViewById(R.id.validateForm)
								.findViewWithTag(object.getString("api"));
					} else {
						fpdm = (EditText) findViewById(R.id.validateForm)
								.findViewWithTag(object.getString("api"));
					}
					// With "data" the recognized text replaces the row's content and the hint
					// returns to the input prompt; without it only the hint changes, to a failure
					// notice.
					if (object.has("data")) {
						String data = object.getString("data");

						fpdm.setHint("请输入图片内容");
						fpdm.setText(data);
					} else {
						String data = "此次无法识别！";
						fpdm.setHint(data);
					}
				} catch (JSONException e) {
					e.printStackTrace();

				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lifts the main thread's StrictMode checks on API levels above Gingerbread.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,   

				LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_main_new_validate);

		setting = (TextView) findViewById(R.id.sz_common);

		setting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentBc = new Intent(PhoneValidateNewActivity.this,
						SettingActivity.class);
				startActivityForResult(intentBc, SETTING);
			}
		});

		Button image = (Button) findViewById(R.id.return_btn);
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returns the incoming "fpdm" value and the same layout string, so the caller gets
				// back what it sent.
				Intent data = new Intent();
				Bundle bundle = new Bundle();
				bundle.putCharSequence("fpdm", sequence);
				bundle.putString("layout",
						getIntent().getStringExtra("layout"));
				data.putExtras(bundle);
				setResult(RESULT_OK, data);
				finish();
			}
		});

		cxlstz = (TextView) findViewById(R.id.cxlstz);
		cxlstz.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PhoneValidateNewActivity.this,
						InvoiceIndentifyResultActivity.class);
				startActivityForResult(intent, SETTING);
			}
		});

		changeFrame = (FrameLayout) findViewById(R.id.changeFrame);
		frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		// Portrait starts with the scrollable form above the crop frame; onConfigurationChanged
		// swaps the two.
		changeFrame.bringChildToFront(scrollView);
		showView = (SmearCropImageView) findViewById(R.id.showvcropView);
		noticeInput=(TextView)findViewById(R.id.noticeInput);
		returncropImage = (ImageView) findViewById(R.id.returncropImage);

		returncropImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Discards the smeared selection so the user can mark a new crop area.
				showView.clearPath();
			}
		});

		returnCameraImage = (ImageView) findViewById(R.id.returnCameraImage);
		// 有多次，所以重新拍照得去隐藏
		returnCameraImage.setVisibility(View.GONE);
		ImageView crop = (ImageView) findViewById(R.id.cropbutton);

		crop.setOnClickListener(new View.OnClickListener() {
			@Override
			@SuppressLint("NewApi")
			public void onClick(View v) {//裁剪点击事件
				// Overwrites the selected field's photo file with the crop. If saving fails it
				// stops before any upload; on success it reloads the row image, clears the text,
				// queues a new upload and flips back to portrait.
				File file = PathManager.getPhotoPathByName(currentInnerField);
				Bitmap bitmap = showView.getCropImage();
				if (bitmap != null) {// 保存
					bitmap = BitmapUtil.rotateAndScale(bitmap, 0, 300.0F);

					boolean successful = BitmapUtil.saveBitmap2file(bitmap,
							file, Bitmap.CompressFormat.JPEG, 100);
					if (successful == false) {
						alert("上传的文件路径出错");
						return;
					}
					// 进行显示图片
					File filetmp = PathManager
							.getPhotoPathByName(currentInnerField);
					// onClick never selects preInvoiceCode, so the selected field is one whose
					// image carries this tag, set when the rows are built.
					ImageView cropimage = (ImageView) scrollView
							.findViewWithTag(currentInnerField + "image");
					cropimage.setImageBitmap(BitmapUtil.loadBitmap(filetmp
							.getPath()));
					// 进行number编辑
					EditText edittext = (EditText) scrollView
							.findViewWithTag(currentInnerField);
					edittext.setHint(hintString);
					edittext.setText("");
					// 进行图片上传
					Message msg = Message.obtain();
					msg.what = TO_UPLOAD_FILE;
					msg.obj = currentInnerField;
					handler_upload.sendMessage(msg);
					// 改变样式
					changeOrientation();
				} else {
					alert("裁剪区域不能为空！");
				}
			}

		});

		// The extras must include "photo_path" and "degree"; without extras getString throws.
		Intent intent = getIntent();
		Bundle data = intent.getExtras();
		String path = data.getString("photo_path");

		showView.setDagree(data.getInt("degree"));

		showView.setDrawable(Drawable.createFromPath(path), 300, 300);

		this.sequence = intent.getCharSequenceExtra("fpdm");

		String layout = intent.getStringExtra("layout");

		String methodclass = null;
		try {
			// Each "data" entry needs "innerField" and "itemName"; "note" is read when the row is
			// chosen for cropping. A parse failure leaves array empty, so no rows are built and
			// checkServer stays null.
			JSONObject jsonObject = new JSONObject(layout);

			array = jsonObject.getJSONArray("data");

			methodclass = jsonObject.optString("checkService", null);

			// MyHandler keeps this same array, so its row indexes match the cancel-button tags.
			handler.setArray(array);
		} catch (JSONException e) {
			Log.i("yst", e.toString());
		}

		client = HttpRequestUtil.getHttpsClient();

		try {
			if (methodclass != null) {
				// Loads the class without initializing it. It is used only if it implements
				// InvoiceCheckServer and newInstance succeeds; otherwise the error is logged and
				// checkServer stays null.
				Class<?> serverClass = Class.forName(methodclass, false,
						PhoneValidateNewActivity.class.getClassLoader());
				if (InvoiceCheckServer.class.isAssignableFrom(serverClass)) {
					checkServer = (InvoiceCheckServer) serverClass.newInstance();
				} else {
					Log.i("yst", methodclass);
				}
			}
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		// Each field adds a divider row and a confirmwidgt grid. The cancel button's tag is the
		// loop index i, which onClick uses to look the entry up again in array.
		TableLayout tableLayout = (TableLayout) findViewById(R.id.validateForm);
		for (int i = 0; i < array.length(); i++) {
			try {
				JSONObject tempobject = (JSONObject) array.get(i);
				String innerField = tempobject.getString("innerField");
				TableRow view = (TableRow) LayoutInflater.from(this).inflate(
						R.layout.line, null);
				tableLayout.addView(view);
				GridLayout gridlayout = (GridLayout) LayoutInflater.from(this)
						.inflate(R.layout.confirmwidgt, null);
				gridlayout.setVisibility(View.VISIBLE);
				ImageView imageView = (ImageView) gridlayout
						.findViewById(R.id.sureButton);
				ImageView cropimage = (ImageView) gridlayout
						.findViewById(R.id.cropimage);
				EditText cfpdm = (EditText) gridlayout.findViewById(R.id.cfpdm);
				TextView croptitle = (TextView) gridlayout
						.findViewById(R.id.croptitle);
				imageView.setVisibility(View.GONE);
				// The preInvoiceCode row shows its saved image and the intent's value, is not
				// editable, and is never uploaded.
				if (innerField != null && innerField.equals("preInvoiceCode")) {
					cropimage.setImageBitmap(BitmapUtil
							.loadBitmap(PathManager.getPhotoPathByName(
									innerField).getPath()));
					cfpdm.setEnabled(false);
					cfpdm.setTag(innerField);
					cfpdm.setText(sequence);
					Button cancelButton = (Button) gridlayout
							.findViewById(R.id.cancelButton);
					cancelButton.setTag(i);
					cancelButton.setOnClickListener(this);
					croptitle.setText(tempobject.getString("itemName"));
					tableLayout.addView(gridlayout);
				} else {
					// 进行图片上传
					Message msg = Message.obtain();
					msg.what = TO_UPLOAD_FILE;
					msg.obj = innerField;
					handler_upload.sendMessage(msg);

					cropimage.setImageBitmap(BitmapUtil
							.loadBitmap(PathManager.getPhotoPathByName(
									innerField).getPath()));
					cropimage.setTag(tempobject.get("innerField") + "image");
					cfpdm.setHint(hintString);
					cfpdm.setTag(tempobject.get("innerField"));
					croptitle.setText(tempobject.getString("itemName"));

					Button cancelButton = (Button) gridlayout
							.findViewById(R.id.cancelButton);
					cancelButton.setTag(i);
					cancelButton.setOnClickListener(this);
					tableLayout.addView(gridlayout);

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Fetches the first captcha; handling its reply also wires the submit button, even when no
		// image comes back.
		getValidateCode();

	}

	@Override
	public void onUploadDone(int responseCode, String message) {
		// Called from the upload code; the response code is passed along but the handler only
		// reads the message string.
		Message msg = Message.obtain();
		msg.what = UPLOAD_FILE_DONE;
		msg.arg1 = responseCode;
		msg.obj = message;
		handler_upload.sendMessage(msg);

	}

	@Override
	public void onUploadProcess(int uploadSize) {
		Message msg = Message.obtain();
		msg.what = UPLOAD_IN_PROCESS;
		msg.arg1 = uploadSize;
		handler_upload.sendMessage(msg);

	}

	@Override
	public void initUpload(int fileSize) {
		Message msg = Message.obtain();
		msg.what = UPLOAD_INIT_PROCESS;
		msg.arg1 = fileSize;
		handler_upload.sendMessage(msg);

	}

	/**
	 * Builds the query from api, RemoteFile, version=1 and the login token, then adds the current
	 * time and passes it through SignUtils.sortRequestURl. The sign is SignUtils.MD5 over that
	 * processed string followed by Constants.PWD, and the reply comes back through onUploadDone.
	 */
	private void toUploadFile(String innerField) {
		// 上传响应
		String fileKey = "Filedata";
		UploadUtil uploadUtil = UploadUtil.getInstance();
		uploadUtil.setOnUploadProcessListener(this);

		Map<String, String> params = new HashMap<String, String>();
		File file = PathManager.getPhotoPathByName(innerField);

		params.put("api", innerField);
		String urlParams = "api=" + innerField + "&RemoteFile="
				+ file.getName() + "&version=1" + "&token="
				+ GlobalFinalConstant.getToken(this);
		urlParams = SignUtils.sortRequestURl(urlParams + "&time="
				+ new Date().getTime());
		String uri = requestURL + "?" + urlParams + "&sign="
				+ SignUtils.MD5(urlParams + Constants.PWD);

		uploadUtil.uploadFile(file.getAbsoluteFile(), fileKey, uri,
				params);
	}

	@Override
	public void onClick(View v) {
		// Tags 0 to length-1 pick a field and length picks the captcha. With three fields the row
		// buttons carry 0, 1 and 2, and the captcha's hidden button carries 3.
		int i = (Integer) v.getTag();
		JSONObject tempobject;
		try {
			if (i != array.length()) {
				tempobject = array.getJSONObject(i);
				currentInnerField = tempobject.getString("innerField");
				if ("preInvoiceCode".equals(currentInnerField)) {
					currentInnerField = "preInvoiceCode";
					alert("已经识别无需重选！");
				} else {
					// Shows the field's note, with "输入" replaced by the swipe-select wording,
					// before the switch to the landscape crop view.
					noticeInput.setText(tempobject.getString("note").replace("输入", "手滑选取"));
					changeOrientation();
				}
			} else if (i == array.length()) {// 验证码
				currentInnerField = "yzm";
				getValidateCode();

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hides the keyboard, then toggles only between portrait and landscape; any other requested
	 * orientation is left unchanged.
	 */
	private void changeOrientation() {
		Constants.closeKeyword(this);
		if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	private void alert(String string) {
		Toast toast = Toast.makeText(getBaseContext(), string, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Checks the requested orientation rather than newConfig. Landscape clears the old smear
		// path and raises the crop frame, and any other value raises the form.
		if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			showView.clearPath();
			changeFrame.bringChildToFront(frameLayout);
		} else {
			changeFrame.bringChildToFront(scrollView);
		}
		super.onConfigurationChanged(newConfig);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The first focus gain forces portrait, which starts the activity in form view.
		if (hasFocus) {
			if (isOnce) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			isOnce = false;
		}
	}

	/**
	 * Starts a new thread on every call; its reply reaches MyHandler.
	 */
	private void getValidateCode() {
		MyRunnable run = new MyRunnable();
		run.setMethodclass(checkServer);
		run.setClient(client);
		run.start();
	}

	@SuppressLint({ "HandlerLeak", "InflateParams" })
	class MyHandler extends Handler {

		private JSONArray array;

		@Override
		//生成的OCR的界面
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			byte[] image = bundle.getByteArray("image");
			TableLayout tableLayout = (TableLayout) findViewById(R.id.validateForm);
			if (image != null && tableLayout.findViewWithTag("yzm") == null) {
				TableRow view = (TableRow) LayoutInflater.from(
						PhoneValidateNewActivity.this.getBaseContext())
						.inflate(R.layout.line, null);
				
				tableLayout.addView(view);
				
				GridLayout gridlayout = (GridLayout) LayoutInflater
						.from(PhoneValidateNewActivity.this).inflate(
								R.layout.confirmwidgt, null);
				gridlayout.setVisibility(View.VISIBLE);
				ImageView imageView = (ImageView) gridlayout
						.findViewById(R.id.sureButton);
				ImageView cropimage = (ImageView) gridlayout
						.findViewById(R.id.cropimage);
				TextView sbLabel = (TextView) gridlayout
						.findViewById(R.id.sbLabel);
				EditText cfpdm = (EditText) gridlayout.findViewById(R.id.cfpdm);
				TextView croptitle = (TextView) gridlayout
						.findViewById(R.id.croptitle);
				imageView.setVisibility(View.GONE);
				cropimage.setImageBitmap(BitmapFactory.decodeByteArray(image, 0,
						image.length));
				cropimage.setTag("image");
				cfpdm.setHint("验证码");
				cfpdm.setTag("yzm");
				sbLabel.setText("验证码");
				croptitle.setText("验证码");
				Button cancelButton = (Button) gridlayout
						.findViewById(R.id.cancelButton);
				// Tag array.length sends this hidden button to onClick's captcha branch; the
				// visible way to refresh is tapping the captcha image.
				cancelButton.setTag(array.length());
				cancelButton.setVisibility(View.GONE);
				cancelButton.setOnClickListener(PhoneValidateNewActivity.this);
				tableLayout.addView(gridlayout);
				
				cropimage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getValidateCode();
					}
				});
				imageView
						.setImageBitmap(BitmapFactory.decodeByteArray(image, 0,
								image.length));
			} else if (image != null) {// 验证码更换
				ImageView imageView = (ImageView) tableLayout
						.findViewWithTag("image");
				imageView.setImageBitmap(BitmapFactory.decodeByteArray(image, 0,
						image.length));
			}
			//点击查询 发生的时间
			Button button = (Button) findViewById(R.id.validate_button);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Constants.closeKeyword(PhoneValidateNewActivity.this);
					ScanRecordInfo scanRecordInfo = new ScanRecordInfo();
					Class<ScanRecordInfo> scanRecordInfoClass = ScanRecordInfo.class;
					TableLayout out = (TableLayout) findViewById(R.id.validateForm);
					// Any empty field stops the check with a toast. Each value is stored in params
					// and in the ScanRecordInfo field whose name equals the innerField; a missing
					// field name is only logged and the loop goes on.
					for (int i = 0; i < array.length(); i++) {
						try {
							JSONObject temp = (JSONObject) array.get(i);
							String innerField = temp.get("innerField")
									.toString();
							EditText temp_edit = (EditText) out
									.findViewWithTag(innerField);
							String fphm_text = temp_edit.getText().toString();
							if ("".equals(fphm_text)) {
								alert(temp.getString("itemName") + "不能为空");
								return;
							} else {
								params.put(innerField, fphm_text);
								Field field = scanRecordInfoClass
										.getDeclaredField(innerField);
								field.setAccessible(true);
								field.set(scanRecordInfo, fphm_text);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (NoSuchFieldException e) {
							e.printStackTrace();
						}
					}
					// The captcha is required only when its row exists, which needs an image from
					// an earlier fetch.
					if (out.findViewWithTag("yzm") != null) {
						EditText temp_edit = (EditText) out
								.findViewWithTag("yzm");
						String fphm_text = temp_edit.getText().toString();
						if ("".equals(fphm_text)) {
							alert("验证码不能为空");
							return;
						} else {
							params.put("code", fphm_text);
							scanRecordInfo.setCode(fphm_text);
						}
					}
					// Dismissed either by ValidateHandler or by ValidateRunnable's error path.
					progressDialog = ProgressDialog.show(
							PhoneValidateNewActivity.this, "", "正在验证中…");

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

	class MyRunnable extends Thread {

		private InvoiceCheckServer methodclass;

		private HttpClient client;

		@Override
		public void run() {
			// Sets 20000 ms connect and read timeouts on the shared client, so they also apply to
			// later check requests.
			client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);
			try {
				// With no service the exception is caught below and an empty message is still
				// sent.
				if (methodclass == null) {
					throw new RuntimeException("方法没有传递");
				}
				byte[] result = methodclass.getVlidateCode(client);
				Bundle bundle = new Bundle();
				Message message = new Message();
				if (result != null) {
					bundle.putByteArray("image", result);
				}
				message.setData(bundle);
				handler.sendMessage(message);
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

	class ValidateRunnable extends Thread {

		private InvoiceCheckServer methodclass;

		private HttpClient client;

		private ScanRecordInfo scanRecordInfo;

		@Override
		public void run() {
			try {
				ImageCheckResult result = methodclass.invoiceCheck(
						scanRecordInfo, client);
				// Merges the service's result map into params before the result is logged.
				params.putAll(result.getResulMap());
				Message message = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("result", "0".equals(result.getReCode()) ? "真"
						: "假");
				List<Map<String, String>> result_list = result.getResultList();
				StringBuffer result_string = new StringBuffer();
				// Content is made of name@@:@@value entries, each ending in &&&. Two entries A=1
				// and B=2 give "A@@:@@1&&&B@@:@@2&&&".
				if (CODE_ERR.equals(result.getReCode())) {
					result_string.append("错误结果:" + result.getReMessage()
							+ "&&&");
				}
				for (int i = 0; i < result_list.size(); i++) {
					Map<String, String> map = result_list.get(i);
					result_string.append(map.get("name") + "@@:@@"
							+ map.get("value") + "&&&");
				}
				// An empty result list gives one error line with no separator in its place, and
				// the CODE_ERR line is dropped.
				if (result_list.size() == 0) {
					bundle.putString("content",
							"错误结果:" + result.getErrMessage());
				} else {
					bundle.putString("content", result_string.toString());
				}
				message.setData(bundle);
				validateHandler.sendMessage(message);
			} catch (Exception e) {
				// Toasts must be shown from the UI thread
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Runs on the UI thread so the progress dialog can be closed and the toast
						// shown.
						progressDialog.dismiss();
						Toast toast = Toast.makeText(
								PhoneValidateNewActivity.this.getBaseContext(), "网络异常！",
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

	@SuppressLint("HandlerLeak")
	class ValidateHandler extends Handler {

		@Override
		@SuppressLint("InflateParams")
		public void handleMessage(Message msg) {

			// Rebuilds the result table from scratch. String.split drops the trailing empty piece
			// after the last &&&, so "A@@:@@1&&&" gives one row, and a piece without @@:@@ shows
			// only a label.
			progressDialog.dismiss();
			Bundle bundle = msg.getData();
			String content = bundle.getString("content");
			TableLayout layout = (TableLayout) findViewById(R.id.validate_result);
			layout.removeAllViews();

			String[] array = content.split("&&&");
			for (int i = 0; i < array.length; i++) {
				String[] temp = array[i].split("@@:@@");

				TableRow view = (TableRow) LayoutInflater.from(
						PhoneValidateNewActivity.this.getBaseContext())
						.inflate(R.layout.result, null);
				TableRow line = (TableRow) LayoutInflater.from(
						PhoneValidateNewActivity.this.getBaseContext())
						.inflate(R.layout.result_line, null);

				TextView txt = (TextView) view.findViewById(R.id.label);
				txt.setText(temp[0]);
				TextView txt1 = (TextView) view.findViewById(R.id.content);
				txt1.setText((temp.length > 1) ? temp[1] : "");
				layout.addView(view);
				layout.addView(line);
			}
			// Posted so the scroll runs after the new rows are laid out and reaches the bottom.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					scrollView.fullScroll(ScrollView.FOCUS_DOWN);
				}
			});
			alert("查验完成");
			Constants
					.writeLog(null, PhoneValidateNewActivity.this, params);

			// Fetches a fresh captcha after every completed check.
			getValidateCode();
		}
	}

	// 之前界面导航统计
	@Override
	protected void onResume() {
		// onResume and onPause each report to StatService, keeping the statistics calls paired.
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

}
