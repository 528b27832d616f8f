/*
 * Lets the user smear-select a region of an invoice photo, uploads that region for text
 * recognition, and then steps through server-supplied form fields, storing one value per field in
 * the launching Intent before handing them all to PhoneValidateActivity. A crop click saves a JPEG
 * and posts TO_UPLOAD_FILE to the handler; toUploadFile uploads it through UploadUtil, and
 * onUploadDone posts UPLOAD_FILE_DONE, whose JSON "data" fills the fpdm box. The first confirm
 * sends the invoice code through Task, which loads the field list into array and length. Later
 * confirms store fpdm under the current field's innerField and advance index. index and length are
 * shared with toUploadFile, which uses them to pick the field being recognized, and
 * onActivityResult resets both to restart at the invoice code.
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
import android.view.Window;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.welrefen.login.lib.utils.GlobalFinalConstant;

import com.ant.liao.GifView;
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

public class ShowPicActivity extends Activity implements
		UploadUtil.OnUploadProcessListener {
	/** 上传服务器内容标识 */
	protected static final int TO_UPLOAD_FILE = 1;
	/** 上传文件响应 */
	protected static final int UPLOAD_FILE_DONE = 2;
	/** 选择文件 */
	public static final int TO_SELECT_PHOTO = 3;
	/** 上传初始化 */
	private static final int UPLOAD_INIT_PROCESS = 4;
	/** 上传中 */
	private static final int UPLOAD_IN_PROCESS = 5;
	/**
	 * Chosen once, when the class loads, by Constants.DEBUG; toUploadFile appends the signed query
	 * string.
	 */
	private static String requestURL = (Constants.DEBUG ? "http://192.168.1.104:1080/ocr/":"https://service.example/")+"fullTextOcr.jhtml";
	/**
	 * The last cropped image after rotateAndScale; the handler shows it enlarged 1.5x once the
	 * upload answers.
	 */
	Bitmap bitmap;
	/** 发票码显示*/
	private EditText fpdm;
	private SmearCropImageView showView;
	private TextView noticeInput;
	private TextView croptitle;
	private ImageView returncropImage;
	private ImageView returnCameraImage;
	private ImageView helpbtn;
	private ImageView surebutton;
	private ImageView cancelbutton;
	private ImageView imageView;
	private GridLayout sureLayout;
	private String picPath = null;

	private GifView helpView;
	private ProgressDialog progressDialog;
	private JSONObject object;
	/**
	 * Entries carry "note", "itemName" and "innerField"; filled by Task.onPostExecute.
	 */
	private JSONArray array;
	/**
	 * Position of the field now being entered; length 0 means no layout is loaded yet, which makes
	 * toUploadFile use preInvoiceCode.
	 */
	private int index = 0;
	private int length = 0;
	/**
	 * Also a state marker: the confirm button compares noticeInput's text with it to tell whether
	 * the screen is still at the invoice-code step.
	 */
	private String fpdmText = "请选取发票代码";
	private String replaceStr = "手滑选取";

	/**
	 * Upload callbacks post here so that view updates run on the thread that owns the views. Only
	 * the upload-start and upload-done codes have cases; progress and init messages are ignored.
	 */
	private Handler handler = new Handler() {
		@SuppressLint({ "NewApi", "NewApi" })
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TO_UPLOAD_FILE:
				toUploadFile();
				break;
			case UPLOAD_FILE_DONE:
				try {
					// msg.obj is the raw response body; if it fails to parse, fpdm keeps its old
					// text, but the crop preview and confirm bar are still shown.
					JSONObject object = new JSONObject((String) msg.obj);
					fpdm.setText(object.getString("data"));
				} catch (JSONException e) {

					e.printStackTrace();
				}
				imageView.setImageBitmap(BitmapUtil.scaleBitmap(bitmap,  1.5f));

				sureLayout.setVisibility(View.VISIBLE);
				break;

			}
			super.handleMessage(msg);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_croppic);
		showView = (SmearCropImageView) findViewById(R.id.showvcropView);
		Intent intent = getIntent();
		// The launcher must supply "photo_path"; onCreate reads it from the extras without a null
		// check.
		String path = intent.getExtras().getString("photo_path");// 得到路径
		progressDialog = new ProgressDialog(this);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(true);
		showView.setDrawable(Drawable.createFromPath(path),300,300);// 设置图像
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
		fpdm = (EditText) findViewById(R.id.cfpdm);
		returnCameraImage = (ImageView) findViewById(R.id.returnCameraImage);
		helpbtn = (ImageView) findViewById(R.id.helpcropImage);
		helpView = (GifView) findViewById(R.id.gifView);
		// 设置资源
		helpView.setGifImage(R.drawable.helpv);
		// 设置显示尺寸
		helpView.setShowDimension(600, 350);
		// 设置非透明覆盖矩形
		helpView.setGifImageType(GifView.GifImageType.COVER);
		helpbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles the help animation between visible and invisible.
				if (helpView.getVisibility() == View.INVISIBLE)
					helpView.setVisibility(View.VISIBLE);
				else
					helpView.setVisibility(View.INVISIBLE);
			}
		});
		crop.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				File file = PathManager.getPhotoPath();
				// picPath is set to null when saving fails, so the upload is never started on a
				// missing file.
				picPath = file.getAbsolutePath();
				bitmap = showView.getCropImage();
				if (bitmap != null) {
					// Rotation 0 and size 300 go to rotateAndScale before the image is saved as
					// JPEG at quality 100.
					bitmap = BitmapUtil.rotateAndScale(bitmap, 0, 300);
					boolean success = BitmapUtil.saveBitmap2file(bitmap, file,
							Bitmap.CompressFormat.JPEG, 100);
					if (!success) {// 保存失败则不上传
						picPath = null;
					}
					if (picPath != null) {
						// 上传服务器
						handler.sendEmptyMessage(TO_UPLOAD_FILE);
					} else {
						Toast.makeText(ShowPicActivity.this, "上传的文件路径出错",
								Toast.LENGTH_LONG).show();
					}
				} else {
					alert("裁剪区域不能为空！");
				}
			}
		});

		surebutton.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				showView.clearPath();
				sureLayout.setVisibility(View.INVISIBLE);
				// While the prompt still shows fpdmText, confirm submits the invoice code;
				// otherwise it stores the value for the current field.
				if (noticeInput.getText().equals(fpdmText)) {
					progressDialog.setMessage("正在识别中...");
					progressDialog.show();
					// Kept in the activity's own Intent so that Task and, later,
					// PhoneValidateActivity receive it.
					getIntent().putExtra("fpdm", fpdm.getText().toString());
					new Task().execute(getIntent());
				} else if (index < length) {
					// 进行下一次启动
					try {
						// Example with length 3: at index 0, confirm stores field 0, shows field
						// 1's prompts and sets index to 1. At index 2, confirm stores field 2 and
						// opens PhoneValidateActivity; index stays at 2.
						if ((index + 1) < length) {
							JSONObject tempobject = array
									.getJSONObject((index + 1));
							fpdm.setHint(tempobject.getString("note"));
							// In the note, the substring "输入" is replaced with replaceStr, so the
							// prompt asks the user to smear-select instead of type.
							noticeInput.setText(tempobject.getString("note")
									.replace("输入", replaceStr));
							croptitle.setText(tempobject.getString("itemName"));
							String innerField = array.getJSONObject(index)
									.getString("innerField");
							getIntent().putExtra(innerField,
									fpdm.getText().toString());
							index++;
						}else{
							String innerField = array.getJSONObject(index)
									.getString("innerField");
							getIntent().putExtra(innerField,
									fpdm.getText().toString());
							Intent new_intent = new Intent(ShowPicActivity.this,
									PhoneValidateActivity.class);
							new_intent.putExtras(getIntent().getExtras());
							// Request code 4 matches the reset case in onActivityResult.
							startActivityForResult(new_intent, 4);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
		});
		cancelbutton.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				showView.clearPath();
				sureLayout.setVisibility(View.INVISIBLE);
			}
		});
		returncropImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showView.clearPath();
			}

		});
		returnCameraImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closes with RESULT_OK and an empty bundle.
				Intent data = new Intent();
				Bundle bundle = new Bundle();
				data.putExtras(bundle);
				setResult(RESULT_OK, data);
				finish();
			}

		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forces portrait whenever the configuration changes.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

	}

	@Override
	public void onUploadDone(int responseCode, String message) {
		// Closes the dialog opened by toUploadFile; the response code goes into arg1, but the
		// handler reads only obj.
		progressDialog.dismiss();
		Message msg = Message.obtain();
		msg.what = UPLOAD_FILE_DONE;
		msg.arg1 = responseCode;
		msg.obj = message;
		handler.sendMessage(msg);
	}

	@Override
	public void onUploadProcess(int uploadSize) {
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

	/*
	 * 服务器异步Task类，用于提交发票代码并获取录入项
	 */
	class Task extends AsyncTask<Intent, Integer, Intent> {

		@Override
		protected Intent doInBackground(Intent... params) {
			InputStream urlStream = null;
			ByteArrayOutputStream swapStream = null;
			try {
				// The Intent passed in is getIntent(), so extras written here land on the
				// activity's own Intent.
				CharSequence fpdm = params[0].getCharSequenceExtra("fpdm");
				HttpResponse response = HttpRequestUtil.sendGetRequest(
						getUrl(fpdm.toString()), null, null);
				urlStream = response.getEntity().getContent();
				// 将内容输出成字节流
				swapStream = new ByteArrayOutputStream();
				byte[] buff = new byte[1024];
				int rc = 0;
				// Reads in chunks of at most 1024 bytes until end of stream; the bytes are decoded
				// with the platform's default charset.
				while ((rc = urlStream.read(buff)) != -1) {// 一次最多读入1024个字节
					swapStream.write(buff, 0, rc); // 输出到缓冲区
				}
				String result = new String(swapStream.toByteArray());
				swapStream.close();
				urlStream.close();
				JSONObject jsonObject = new JSONObject(result);
				String return_result = jsonObject.getString("result");
				// "T" marks success; the whole body is kept as "layout" so onPostExecute can parse
				// the field list from it.
				if (return_result.equals("T")) {
					params[0].putExtra("result", return_result);
					params[0].putExtra("layout", result);
				} else {
					params[0].putExtra("result", return_result);
					params[0].putExtra("msg", jsonObject.getString("msg"));
				}
			} catch (Exception e) {
				// Any failure (network, missing key, bad JSON) returns null, which onPostExecute
				// reports as a network error toast.
				params[0] = null;
				Log.i("yst", e.toString());
			} finally {
				if (urlStream != null) {
					try {
						urlStream.close();
					} catch (IOException e) {
					}
				}
				if (swapStream != null) {
					try {
						swapStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}
			return params[0];
		}

		@Override
		protected void onPostExecute(Intent result) {
			progressDialog.dismiss();
			if (result == null) {
				Toast toast = Toast.makeText(getBaseContext(), "网络异常！",
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else {
				if (result.getStringExtra("result").equals("T")) {
					String layout = result.getStringExtra("layout");
					try {
						object = new JSONObject(layout);
						array = object.getJSONArray("data");

						length = array.length();
						if (index < length) {
							// 进行下一次启动
							try {
								JSONObject tempobject = array
										.getJSONObject(index);
								String innerField = tempobject
										.getString("innerField");
								// The invoice code is already collected, so a leading
								// preInvoiceCode entry is skipped. Example: for data
								// [preInvoiceCode, A, B], index moves from 0 to 1 and the prompts
								// show A.
								if (innerField != null
										&& innerField.equals("preInvoiceCode"))
									tempobject = array.getJSONObject(++index);
								fpdm.setHint(tempobject.getString("note"));
								noticeInput.setText(tempobject.getString("note")
										.replace("输入", replaceStr));
								croptitle.setText(tempobject
										.getString("itemName"));

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

					} catch (JSONException e) {						 
						// On a parse failure, object and array become empty containers.
						object = new JSONObject();
						array = new JSONArray();						 
					}
				} else {
					alert(result.getStringExtra("msg"));
				}
			}
			progressDialog.dismiss();

		}
	}

	/**
	 * @title: 上传到服务器
	 * @description: 提交到服务器
	 * @return void
	 */
	private void toUploadFile() {
		progressDialog.setMessage("正在识别中...");
		progressDialog.show();
		String fileKey = "Filedata";
		UploadUtil uploadUtil = UploadUtil.getInstance();
		uploadUtil.setOnUploadProcessListener(this); // 设置监听器监听上传状态
		// Defaults to preInvoiceCode when no layout is loaded (length 0); otherwise it uses the
		// current field's innerField, so recognition targets that field. A lookup failure keeps
		// the default.
		String api = "preInvoiceCode";
		try {
			if (length != 0) {
				api = array.getJSONObject(index).getString("innerField");
			}
		} catch (JSONException e) {

		}
		Map<String, String> params = new HashMap<String, String>();
		// The query is signed: a timestamp is appended, SignUtils.sortRequestURl orders the pairs,
		// and the MD5 of the sorted string plus Constants.PWD is appended as "sign".
		String sign = "api=" + api + "&RemoteFile="
				+ new File(picPath).getName() + "&version=1&"
				+ "token=" + GlobalFinalConstant.getToken(this);
		sign = SignUtils.sortRequestURl(sign+"&time="+new Date().getTime());
		String url = requestURL+"?"+sign+"&sign="+SignUtils.MD5(sign+Constants.PWD);
		uploadUtil.uploadFile(picPath, fileKey, url, params);
	}

	/**
	 * Uses the same signing steps for the invoiceService_input call, with fpdm sent as
	 * preInvoiceCode.
	 */
	private String getUrl(String fpdm) {
		String sign = "api=invoiceService_input" + "&preInvoiceCode=" + fpdm
				+ "&version=1&token=" + GlobalFinalConstant.getToken(this);
		sign = SignUtils.sortRequestURl(sign+"&time="+new Date().getTime());
		return Constants.SERVER_URL+"?"+sign+"&sign="+SignUtils.MD5(sign+Constants.PWD);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than OK returns to the invoice-code step and also sets showView's
		// degree back to 0.
		if (resultCode != Activity.RESULT_OK) {
			noticeInput.setText(fpdmText);
			croptitle.setText("发票代码");
			index = 0;
			length = 0;
			showView.setDagree(0);
			return;
		} 
		// Successful returns from requests 0 and 4 restart at the invoice-code step but leave
		// showView's rotation unchanged.
		switch (requestCode) {
		case 0:
			noticeInput.setText(fpdmText);
			croptitle.setText("发票代码");
			index = 0;
			length = 0;
			break;
		case 4:
			noticeInput.setText(fpdmText);
			croptitle.setText("发票代码");
			index = 0;
			length = 0;
			break;
		default:
			break;
		}
	}

	/**
	 * Shows a short toast centred on the screen.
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
		StatService.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
