/*
 * Shows a captured photo in a crop view, writes the user's crop to a JPEG file and uploads it with
 * a signed query string through UploadUtil. A click on the crop button saves the file and then
 * posts a message to the handler. The handler runs toUploadFile, and UploadUtil reports back
 * through this fragment's OnUploadProcessListener methods, which post further messages to the same
 * handler. On an upload-done message the handler reads the server's JSON reply. On success a
 * dialog lets the host activity return to the camera or finish with a gotoDetail result. The host
 * activity must implement ChangeCapture, and the intent must carry a photo_path extra.
 */
package com.vallevan.layout.fpyz;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import cn.welrefen.login.lib.utils.GlobalFinalConstant;

import com.ant.liao.GifView;
import com.baidu.mobstat.StatService;
import com.vallevan.layout.fpyz.camera.CropImageView;
import com.vallevan.layout.fpyz.util.BitmapUtil;
import com.vallevan.layout.fpyz.util.PathManager;
import com.vallevan.layout.fpyz.util.UploadUtil;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowPicFragment extends Fragment implements UploadUtil.OnUploadProcessListener {
	
	public static final int TO_SELECT_PHOTO = 3;
	/**
	 * Message codes read by handler: TO_UPLOAD_FILE starts the upload, and UPLOAD_FILE_DONE
	 * carries the server reply string in obj.
	 */
	protected static final int TO_UPLOAD_FILE = 1;
	protected static final int UPLOAD_FILE_DONE = 2;
	
	private Activity activity;
	private Intent intent;
	private static final int UPLOAD_INIT_PROCESS = 4;
	private static final int UPLOAD_IN_PROCESS = 5;
	/**
	 * Constants.DEBUG picks the base address; both choices use the same endpoint path.
	 */
	private final String requestURL = (Constants.DEBUG ? "http://192.168.1.104:8080/" : "https://upload.service.example/") + "fpcy/phone/submitImagePhone.tg";
	private Context curcontext;

	private AlertDialog alertDialog;
    Bitmap bitmap;
    private ImageView returncropImage;
    private ImageView helpbtn;
    private ImageView returnCameraImage;
    private CropImageView showView;
    private GifView helpView;
    
	private String picPath = null;
	private ProgressDialog progressDialog;
	
	/**
	 * The context backs the dialogs and toasts, and the intent supplies photo_path. The activity
	 * is cast to ChangeCapture by the button handlers, so it must implement that interface.
	 */
	public ShowPicFragment(Context context, Intent intent, Activity activity) {
		curcontext = context;
		this.intent = intent;
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.activity_croppic_fragment, container, false);
		showView = (CropImageView)view.findViewById(R.id.showvcropView);
		
		String path = intent.getExtras().getString("photo_path");
		
		progressDialog = new ProgressDialog(curcontext);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(true);
		
		// Built once here and shown again after every successful upload.
		alertDialog = new android.app.AlertDialog.Builder(curcontext).create();
		alertDialog.setTitle("");
		alertDialog.setMessage("上传成功! 是否继续拍照鉴定？");
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						((ChangeCapture)activity).changeToCapture();
					}
				});

		// Declining ends the host activity with RESULT_OK and gotoDetail set to true instead of
		// going back to the camera.
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();
						Intent intent = new Intent();
						intent.putExtra("gotoDetail", true);
						activity.setResult(Activity.RESULT_OK, intent);
						activity.finish();
					}
				});
		
		// reload() repeats this same call after it resets the crop view.
		showView.setDrawable(Drawable.createFromPath(path),300, 300);
		ImageView crop = (ImageView) view.findViewById(R.id.cropbutton);
		returncropImage = (ImageView) view.findViewById(R.id.returncropImage);
		returncropImage.setVisibility(View.INVISIBLE);
		returnCameraImage = (ImageView) view.findViewById(R.id.returnCameraImage);
		helpbtn = (ImageView) view.findViewById(R.id.helpcropImage);
		helpView = (GifView) view.findViewById(R.id.gifView);
		helpView.setGifImage(R.drawable.helpv);
		helpView.setShowDimension(600,350);
		helpView.setGifImageType(GifView.GifImageType.COVER);
		// Any visibility other than INVISIBLE, including GONE from the layout, switches the
		// animation to INVISIBLE.
		helpbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				if(helpView.getVisibility()==View.INVISIBLE){
					helpView.setVisibility(View.VISIBLE);
				}
				else{
					helpView.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		// Crop, save and upload happen in that order. The upload only starts when a cropped bitmap
		// exists and was written to the file.
		crop.setOnClickListener(new View.OnClickListener() {
			@Override
			@SuppressLint("NewApi")
			public void onClick(View v) {
				File file = PathManager.getPhotoPath();
			    picPath = file.getAbsolutePath();
		    	bitmap = showView.getCropImage();
		    	
		      if (bitmap != null) {
		        boolean result = false;
		        bitmap = BitmapUtil.rotateAndScale(bitmap, 0,3000);
		        // the cropped image is uploaded only once it has been written
		        result = BitmapUtil.saveBitmap2file(bitmap,
		        		  file,
		                  Bitmap.CompressFormat.JPEG, 100);
		        // Clearing picPath on a failed write makes the check below show the path error
		        // instead of starting an upload.
		        if (result == false) {
		          picPath = null;
		        }
		        
		        if (picPath != null) {
		        // The upload is posted rather than called directly, so toUploadFile runs on the
		        // handler's thread after this click returns.
		        handler.sendEmptyMessage(TO_UPLOAD_FILE);
		        } else {
		          Toast.makeText(curcontext, "上传的文件路径出错",Toast.LENGTH_LONG).show();
		        }
		      }
		      else{
		        // getCropImage returned null, so there is nothing to upload.
		        alert("裁剪区域不能为空！");
		      }
			}
		});

		returncropImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		returnCameraImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	((ChangeCapture)activity).changeToCapture();
			}
		});
		return view;
	}

	public interface ChangeCapture {
		void changeToCapture();
	}
	
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }

	/**
	 * Created during construction, so it runs on the looper of the thread that builds the
	 * fragment. All dialog and toast work from upload callbacks is posted here.
	 */
	private Handler handler = new Handler() {
		 @SuppressLint("NewApi")
		public void handleMessage(Message msg) {

			switch (msg.what) {
				case UPLOAD_IN_PROCESS:
					break;
		
				case TO_UPLOAD_FILE:
					toUploadFile();
					break;
		
				case UPLOAD_INIT_PROCESS:
					break;
			  
			  	case UPLOAD_FILE_DONE:	
					JSONObject json;
					try {
						// A reply that is not JSON or lacks "result" throws JSONException, which
						// is only printed; no dialog or toast follows in that case.
						json = new JSONObject((String) msg.obj);
						// Only the exact string "T" counts as success.
						if("T".equals(json.getString("result"))){
							alertDialog.show();
						}
						else {
							alert("上传失败");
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
	public void onUploadDone(int responseCode, String message) {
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

	  /**
	   * Builds the query, adds a timestamp, sorts it with SignUtils, then signs the sorted form.
	   * The params map is empty, so the request carries only the file under the Filedata field.
	   */
	  private void toUploadFile()	  {
		  progressDialog.setMessage("正在上传");
		  progressDialog.show();

		    String fileKey = "Filedata";
		    UploadUtil uploadUtil = UploadUtil.getInstance();
		    // The listener is set again before every upload so that the callbacks reach this
		    // fragment.
		    uploadUtil.setOnUploadProcessListener(this);
		    Map<String, String> params = new HashMap<String, String>();
		    String url = "api=invoiceService_submitImage&RemoteFile="+new File(picPath).getName()+"&version=1&token="+GlobalFinalConstant.getToken(curcontext);
		    // The time is added before sorting so that it is covered by the signature.
		    url = SignUtils.sortRequestURl(url + "&time="+new Date().getTime());
		    // signature is the MD5 of the sorted query plus the shared key
		    url = requestURL+"?"+url+"&sign="+SignUtils.MD5(url+Constants.PWD);

		    uploadUtil.uploadFile(picPath, fileKey, url, params);
	  }
	  
	  /**
	   * Shows a short toast centred on the screen.
	   */
	  private void alert(String content) {
		    Toast toast = Toast.makeText(curcontext,content, Toast.LENGTH_SHORT);
		    toast.setGravity(Gravity.CENTER, 0, 0);
		    toast.show();
	  }
	  /**
	   * Before onCreateView has run, showView is null and this does nothing. Otherwise it reloads
	   * the same photo_path image with isFrist set to true first.
	   */
	  public void reload(){
			if(showView!=null){
				String path = intent.getExtras().getString("photo_path");
				showView.isFrist = true;
				showView.setDrawable(Drawable.createFromPath(path),300, 300);
			}			
	}
	  
	@Override
	public void onResume() {
		super.onResume();
		// StatService.onResume and StatService.onPause are paired through this fragment's resume
		// and pause.
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

}
