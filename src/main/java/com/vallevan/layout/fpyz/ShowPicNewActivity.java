/*
 * Lets the user smear-select regions of an invoice photo one field at a time and gathers each
 * field's text as extras on the activity's own launch intent. The first crop is saved to a file
 * and uploaded with a signed query. The returned text fills the EditText, and a confirm panel
 * appears. Confirming that value runs Task, which fetches a field layout whose "data" array then
 * drives index and length through the remaining prompts. After the last field the gathered extras
 * are copied to a PhoneValidate activity started for result, and onActivityResult returns the
 * screen to its first step.
 */
package com.vallevan.layout.fpyz;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.welrefen.login.lib.utils.GlobalFinalConstant;

import com.ant.liao.GifView;
import com.ant.liao.GifView.GifImageType;
import com.baidu.mobstat.StatService;
import com.vallevan.layout.fpyz.camera.SmearCropImageView;
import com.vallevan.layout.fpyz.util.BitmapUtil;
import com.vallevan.layout.fpyz.util.PathManager;
import com.vallevan.layout.fpyz.util.UploadUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the upload listener so UploadUtil callbacks reach this activity; each callback is
 * turned into a Message for handler.
 */
public class ShowPicNewActivity extends Activity implements
		UploadUtil.OnUploadProcessListener {
	/**
	 * Last cropped image, kept after the crop click so the UPLOAD_FILE_DONE branch can show a 1.5x
	 * scaled preview of it.
	 */
	Bitmap bitmap;
	public static final int TO_SELECT_PHOTO = 3;
	/**
	 * Message codes for handler. UPLOAD_INIT_PROCESS (4) is also the request code for both
	 * PhoneValidate launches, which onActivityResult matches.
	 */
	protected static final int TO_UPLOAD_FILE = 1;
	protected static final int UPLOAD_FILE_DONE = 2; // 上传文件完成
	private static final int UPLOAD_INIT_PROCESS = 4;
	private static final int UPLOAD_IN_PROCESS = 5;
	/**
	 * Upload endpoint for the first crop, chosen once by Constants.DEBUG when the class loads.
	 */
	private static String requestURL = (Constants.DEBUG ? "http://192.168.1.104:1080/ocr/"
			: "https://ocr.vendor.example/")
			+ "fullTextOcr.jhtml";
	private SmearCropImageView showView;
	private GridLayout sureLayout;
	private ImageView surebutton;
	private ImageView cancelbutton;
	private ImageView returncropImage;
	private ImageView returnCameraImage;
	private ImageView imageView;
	private TextView noticeInput;
	private EditText fpdm;
	private ProgressDialog progressDialog;
	private RelativeLayout shadeLayout;
	/**
	 * Absolute path of the file the crop was last saved to; toUploadFile sends this file and puts
	 * its name in RemoteFile.
	 */
	private String picPath = null;

	/**
	 * Parsed layout response and its "data" array of field descriptors, each read for innerField,
	 * note and itemName; both are set in onPostExecute.
	 */
	private JSONObject object;
	private JSONArray array;
	/**
	 * index points at the current field in array; length stays 0 until a layout is loaded.
	 */
	private int index = 0;
	private int length = 0;

	private TextView croptitle;
	private GifView helpView;
	private ImageView helpbtn;
	/**
	 * Initial prompt text. The sure listener compares noticeInput against it to tell the
	 * invoice-code step from later field steps, so both uses must stay in step.
	 */
	private String fpdmText = "请手滑选取发票代码";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_croppic);
		showView = (SmearCropImageView) findViewById(R.id.showvcropView);
		Intent intent = getIntent();
		// Expects a "photo_path" extra holding the image file path; the drawable is decoded from
		// that file.
		String path = intent.getExtras().getString("photo_path");
		progressDialog = new ProgressDialog(this);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(true);
		showView.setDrawable(Drawable.createFromPath(path), 300, 300);
		sureLayout = (GridLayout) findViewById(R.id.sureLayout);
		imageView = (ImageView) findViewById(R.id.cropimage);
		noticeInput = (TextView) findViewById(R.id.noticeInput);
		croptitle = (TextView) findViewById(R.id.croptitle);
		noticeInput.setText(fpdmText);
		croptitle.setText("发票代码");
		surebutton = (ImageView) findViewById(R.id.sureButton);
		cancelbutton = (ImageView) findViewById(R.id.cancelButton);
		ImageView crop = (ImageView) findViewById(R.id.cropbutton);
		returncropImage = (ImageView) findViewById(R.id.returncropImage);
		shadeLayout = (RelativeLayout) findViewById(R.id.shadeLayout);
		fpdm = (EditText) findViewById(R.id.cfpdm);
		returnCameraImage = (ImageView) findViewById(R.id.returnCameraImage);
		helpbtn = (ImageView) findViewById(R.id.helpcropImage);
		helpView = (GifView) findViewById(R.id.gifView);
		helpView.setGifImage(R.drawable.helpv);
		helpView.setShowDimension(600, 350);
		helpView.setGifImageType(GifImageType.COVER);
		// Toggles the help animation: INVISIBLE becomes VISIBLE, and any other state, GONE
		// included, becomes INVISIBLE.
		helpbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (helpView.getVisibility() == View.INVISIBLE) {
					helpView.setVisibility(View.VISIBLE);
				} else {
					helpView.setVisibility(View.INVISIBLE);
				}
			}
		});
		crop.setOnClickListener(new OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				// The field name sets both the output file name and what happens next; with no
				// layout loaded (length 0), or when the lookup throws, it stays "preInvoiceCode".
				String innerField = "preInvoiceCode";
				try {
					if (length != 0) {
						JSONObject tempobject = array.getJSONObject(index);
						innerField = tempobject.getString("innerField");
					} else {
						innerField = "preInvoiceCode";
					}
				} catch (JSONException e2) {
				}
				File file = PathManager.getPhotoPathByName(innerField);
				picPath = file.getAbsolutePath();
				// A null crop means nothing was selected and leads to the toast in the else
				// branch.
				bitmap = showView.getCropImage();
				if (bitmap != null) {
					bitmap = BitmapUtil.rotateAndScale(bitmap,
							0, 300.0f);
					// The upload and the next activity read the file at picPath, so neither starts
					// when it cannot be written.
					if (!BitmapUtil.saveBitmap2file(bitmap, file,
							Bitmap.CompressFormat.JPEG, 100)) {
						alert("上传的文件路径出错");
						return;
					}
					// Only the invoice-code crop is uploaded. For later fields the prompt advances
					// instead. With length 3 and index 1, item 2's note is shown with its wording
					// replaced and index becomes 2. At index 2, the rotation and the EditText text
					// for item 2 are stored and PhoneValidateNewActivity starts.
					if (picPath != null && innerField.equals("preInvoiceCode")) {
						handler.sendEmptyMessage(TO_UPLOAD_FILE);
					} else {
						if (index < length) {
							JSONObject tempobject;
							try {
								if (index + 1 < length) {
									showView.clearPath();
									tempobject = array.getJSONObject(index + 1);
									noticeInput.setText(tempobject.getString(
											"note").replace("输入", "手滑选取"));
									index++;
								} else {
									JSONObject tempobject2 = array.getJSONObject(index);
									String fieldName = tempobject2.getString("innerField");
									// The rotation and last value are added to the launch intent.
									// All of its extras, including earlier fields and Task's
									// "layout" JSON, are then copied to the next activity.
									getIntent().putExtra("degree",
											showView.getDagree());
									getIntent().putExtra(
											fieldName, fpdm.getText().toString());
									Intent localintent = new Intent(
											ShowPicNewActivity.this,
											PhoneValidateNewActivity.class);
									localintent.putExtras(getIntent()
											.getExtras());
									startActivityForResult(
											localintent,
											UPLOAD_INIT_PROCESS);
								}
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}
					}
				} else {
					alert("裁剪区域不能为空！");
				}
			}
		});
		surebutton.setOnClickListener(new OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				// The panel and shade are hidden first in both branches.
				showView.clearPath();
				sureLayout.setVisibility(View.INVISIBLE);
				shadeLayout.setVisibility(View.INVISIBLE);
				// Still on the invoice-code prompt: the EditText value, possibly edited by the
				// user, is stored as "fpdm", and Task fetches the layout for it.
				if (noticeInput.getText().equals(fpdmText)) {
					progressDialog.setMessage("正在识别中...");
					progressDialog.show();
					getIntent().putExtra("fpdm", fpdm.getText().toString());
					new Task().execute(getIntent());
				} else {
					// Later steps store the current field's text under its innerField, then show
					// the next descriptor's note as hint and prompt and its itemName as title. At
					// the last index PhoneValidateActivity is launched instead, and index is left
					// unchanged.
					if (index < length) {
						JSONObject tempobject;
						try {
							if (index + 1 < length) {
								tempobject = array.getJSONObject(index + 1);
								fpdm.setHint(tempobject.getString("note"));
								noticeInput.setText(tempobject.getString("note")
										.replace("输入", "手滑选取"));
								croptitle.setText(tempobject.getString("itemName"));
								// Stores the value for the current field index under its innerField
								// name before index moves to the next one.
								JSONObject tempobject2 = array.getJSONObject(index);
								String innerField = tempobject2.getString("innerField");
								getIntent().putExtra(
										innerField, fpdm.getText().toString());
								index++;
							} else {
								JSONObject tempobject2 = array.getJSONObject(index);
								String innerField = tempobject2.getString("innerField");
								getIntent().putExtra(
										innerField, fpdm.getText().toString());
								Intent localintent = new Intent(
										ShowPicNewActivity.this,
										PhoneValidateActivity.class);
								localintent.putExtras(getIntent().getExtras());
								startActivityForResult(localintent,
										UPLOAD_INIT_PROCESS);
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
				}
			}
		});
		cancelbutton.setOnClickListener(new OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				// Discards the smear path and hides the panel without storing anything, so the
				// same field can be selected again.
				showView.clearPath();
				sureLayout.setVisibility(View.INVISIBLE);
				shadeLayout.setVisibility(View.INVISIBLE);
			}
		});
		returncropImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showView.clearPath();
			}
		});
		returnCameraImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returns to the camera screen with RESULT_OK and an empty bundle; no collected
				// value is passed back.
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// 只在竖屏上展示
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * Built without a Looper argument, so it is bound to the thread that constructs the activity,
	 * and handleMessage updates views there. Only TO_UPLOAD_FILE and UPLOAD_FILE_DONE are acted
	 * on; other codes only reach super.
	 */
	private Handler handler = new Handler() {
		@SuppressLint("NewApi")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TO_UPLOAD_FILE:
				toUploadFile();
				break;
			case UPLOAD_FILE_DONE:
				JSONObject object = null;
				try {
					// msg.obj is the upload response text, and its "data" string becomes the
					// EditText value. If parsing fails, the EditText keeps its text but the
					// preview and panel are still shown.
					object = new JSONObject((String) (msg.obj));
					fpdm.setText(object.getString("data"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				imageView.setImageBitmap(BitmapUtil.scaleBitmap(bitmap,
						1.5f));
				sureLayout.setVisibility(View.VISIBLE);
				shadeLayout.setVisibility(View.VISIBLE);
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onUploadDone(int responseCode, String message) {
		// Dismisses the dialog shown by toUploadFile, then passes the response to handler; arg1
		// carries the response code, which handleMessage does not read.
		progressDialog.dismiss();
		Message msg = Message.obtain();
		msg.what = UPLOAD_FILE_DONE;
		msg.arg1 = responseCode;
		msg.obj = message;
		handler.sendMessage(msg);
	}

	@Override
	public void onUploadProcess(int uploadSize) {
		// Size reports are forwarded as messages, but handler has no case for this code or for
		// initUpload's.
		Message msg = Message.obtain();
		msg.what = UPLOAD_IN_PROCESS;
		msg.arg1 = uploadSize;
		handler.sendMessage(msg);
	}

	@Override
	public void initUpload(int fileSize) {
		Message msg = Message.obtain();
		msg.what = UPLOAD_INIT_PROCESS;
		msg.arg1 = fileSize;
		handler.sendMessage(msg);
	}

	/**
	 * Uploads the file at picPath under the key "Filedata" with an empty params map. The api value
	 * is the current field's innerField, resolved the same way as in the crop listener.
	 */
	private void toUploadFile() {
		progressDialog.setMessage("正在识别中...");
		progressDialog.show();
		String fileKey = "Filedata";
		UploadUtil uploadUtil = UploadUtil.getInstance();
		uploadUtil.setOnUploadProcessListener(this);
		String innerField = "preInvoiceCode";
		try {
			if (length != 0) {
				JSONObject tempobject = array.getJSONObject(index);
				innerField = tempobject.getString("innerField");
			} else {
				innerField = "preInvoiceCode";
			}
		} catch (JSONException e2) {
		}
		Map<String, String> params = new HashMap<String, String>();
		// 原始参数
		String uploadParam = "api=" + innerField + "&RemoteFile="
				+ new File(picPath).getName() + "&version=1&token="
				+ GlobalFinalConstant.getToken(this);
		// 请求时间
		Date date_new = new Date();
		uploadParam += "&time=" + date_new.getTime();
		// 按a~Z排序
		uploadParam = SignUtils.sortRequestURl(uploadParam);
		// 原始参数+密钥进行MD5加密后生成的标识
		String sign_new = SignUtils.MD5(uploadParam + Constants.PWD);
		// 请求地址
		String uri = requestURL + "?" + uploadParam + "&sign=" + sign_new;
		uploadUtil.uploadFile(picPath, fileKey, uri, params);
	}

	/**
	 * Uses the same signing scheme as toUploadFile, for a GET to Constants.SERVER_URL with api
	 * invoiceService_input and the entered code as preInvoiceCode.
	 */
	private String getUrl(String fpdm) {
		String uploadParam = "api=invoiceService_input&preInvoiceCode=" + fpdm
				+ "&version=1&token=" + GlobalFinalConstant.getToken(this);
		// 请求时间
		Date date_new = new Date();
		uploadParam += "&time=" + date_new.getTime();
		// 按a~Z排序
		uploadParam = SignUtils.sortRequestURl(uploadParam);
		// 原始参数+密钥进行MD5加密后生成的标识
		String sign_new = SignUtils.MD5(uploadParam + Constants.PWD);
		// 请求地址
		return Constants.SERVER_URL + "?" + uploadParam + "&sign="
				+ sign_new;
	}

	/**
	 * Runs the layout request off the UI thread. The Intent passed in is the activity's own
	 * getIntent(), so the extras added here stay on it and later travel to the PhoneValidate
	 * activities.
	 */
	class Task extends AsyncTask<Intent, Integer, Intent> {
		@Override
		protected Intent doInBackground(Intent... params) {
			Intent intent = null;
			InputStream is = null;
			ByteArrayOutputStream baos = null;
			try {
				CharSequence fpdm = params[0].getCharSequenceExtra("fpdm");
				String url = getUrl(fpdm.toString());
				HttpResponse response = HttpRequestUtil.sendGetRequest(url,
						null, null);
				is = response.getEntity().getContent();
				baos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				while (true) {
					int len = is.read(buf);
					if (len == -1) {
						break;
					}
					baos.write(buf, 0, len);
				}
				// The body is decoded with the platform default charset.
				String result = new String(baos.toByteArray());
				baos.close();
				is.close();
				JSONObject object = new JSONObject(result);
				String result_return = object.getString("result");
				// "T" keeps the whole response text as "layout" for onPostExecute to parse; any
				// other value keeps the server's "msg". A missing "result" or "msg", a body that
				// is not JSON, or a network error falls into the catch and yields null.
				if (result_return.equals("T")) {
					params[0].putExtra("result", result_return);
					params[0].putExtra("layout", result);
				} else {
					params[0].putExtra("result", result_return);
					params[0].putExtra("msg", object.getString("msg"));
				}
				intent = params[0];
			} catch (Exception e) {
				Log.i("yst", e.toString());
			} finally {
				// Closing again in finally covers the exception paths, where the close calls above
				// were skipped.
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
				if (baos != null) {
					try {
						baos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			// A null result tells onPostExecute to show the network-error toast.
			return intent;
		}

		@Override
		protected void onPostExecute(Intent intent) {
			progressDialog.dismiss();
			if (intent == null) {
				Toast toast = Toast.makeText(getBaseContext(), "网络异常！",
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				return;
			}
			if (intent.getStringExtra("result").equals("T")) {
				String layout = intent.getStringExtra("layout");
				try {
					// Replaces object, array and length with the new layout. index is not reset
					// here; it starts at 0 and is zeroed again in onActivityResult.
					object = new JSONObject(layout);
					array = object.getJSONArray("data");
					length = array.length();
					if (index < length) {
						JSONObject tempobject = null;
						try {
							tempobject = array.getJSONObject(index);
							String innerField = tempobject
									.getString("innerField");
							if (innerField != null
									&& innerField.equals("preInvoiceCode")) {
								// The layout list may begin with the invoice code, which is
								// already entered, so index skips past it. With only that one item
								// the lookup throws, and the prompts stay as they were.
								tempobject = array.getJSONObject(++index);
							}
							fpdm.setHint(tempobject.getString("note"));
							noticeInput.setText(tempobject.getString("note")
									.replace("输入", "手滑选取"));
							croptitle.setText(tempobject.getString("itemName"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} catch (JSONException e) {
					// On an unparsable layout, object and array become empty; length is only
					// assigned on the success path above.
					object = new JSONObject();
					array = new JSONArray();
				}
			} else {
				alert(intent.getStringExtra("msg"));
			}
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK also sets the smear view's rotation back to 0. An OK
		// result for request UPLOAD_INIT_PROCESS or 0 resets prompt, title, index and length but
		// keeps the rotation. Other OK request codes leave the state as it is.
		if (resultCode != RESULT_OK) {
			showView.clearPath();
			noticeInput.setText(fpdmText);
			croptitle.setText("发票代码");
			index = 0;
			length = 0;
			showView.setDagree(0);
			return;
		}
		switch (requestCode) {
		case UPLOAD_INIT_PROCESS:
			showView.clearPath();
			noticeInput.setText(fpdmText);
			croptitle.setText("发票代码");
			index = 0;
			length = 0;
			break;
		case 0:
			showView.clearPath();
			noticeInput.setText(fpdmText);
			croptitle.setText("发票代码");
			index = 0;
			length = 0;
			break;
		}
	}

	/**
	 * Shows a short toast centered on screen; used for crop and save errors and for the server's
	 * "msg" text.
	 */
	private void alert(String content) {
		Toast toast = Toast.makeText(getBaseContext(), content,
				Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with StatService.onPause below so the analytics library records each visit to
		// this screen as opened and closed.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
