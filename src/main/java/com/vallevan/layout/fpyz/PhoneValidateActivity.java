/*
 * Builds an invoice-check form from the JSON "layout" extra, fetches a verification image, submits
 * the entered values and shows the verdict rows. onCreate parses the "data" array and creates one
 * input per entry, tagged with its "innerField". It loads the InvoiceCheckServer implementation
 * named by "checkService" and starts the first image fetch. MyRunnable fetches images off the main
 * thread and passes them to MyHandler, which adds the code input and image and wires the submit
 * button. The button fills ScanRecordInfo and params and starts ValidateRunnable, whose result
 * ValidateHandler renders before logging params and fetching a fresh image.
 */
package com.vallevan.layout.fpyz;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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

public class PhoneValidateActivity extends Activity {
	/**
	 * Request code passed to both child activities started from this screen.
	 */
	public static final int SETTING = 3; // 设置资源
	private InvoiceCheckServer checkServer = null;
	private TextView cxlstz;
	private TextView setting;
	private ProgressDialog progressDialog;
	private ScrollView scrollView;
	private CharSequence sequence;
	private HttpClient client;
	/**
	 * Filled with form values and the "code" entry on submit, then merged with the check result
	 * map and passed to Constants.writeLog; nothing shown clears it, so keys from earlier checks
	 * stay unless overwritten.
	 */
	private Map<String, String> params = new HashMap<String, String>();
	/**
	 * Both handlers are created with the activity, so with the no-arg Handler constructor their
	 * handleMessage runs on that thread, where views may be touched.
	 */
	MyHandler handler = new MyHandler();
	ValidateHandler validateHandler = new ValidateHandler();

    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	 if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
    		// permitAll drops StrictMode thread checks, so calls like network access are not
    		// flagged on the main thread.
    		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
         }
        // requestWindowFeature has to come before setContentView, and setFeatureInt after it, for
        // the custom title layout to apply.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_main_validate);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
        
        setting = (TextView)findViewById(R.id.sz_common);
        cxlstz = (TextView)findViewById(R.id.cxlstz);
        progressDialog = new ProgressDialog(this);
    	progressDialog.setCanceledOnTouchOutside( false );
    	progressDialog.setCancelable(true);
    	scrollView = (ScrollView) findViewById(R.id.scrollView);
        cxlstz.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PhoneValidateActivity.this,InvoiceIndentifyResultActivity.class);
            	startActivityForResult(intent, SETTING);
			}
    	});

		setting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentBc = new Intent(PhoneValidateActivity.this,SettingActivity.class);
				startActivityForResult(intentBc, SETTING);
			}
		});
        Button image = (Button)findViewById(R.id.return_btn);
        image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hands back the original "fpdm" value and the unchanged "layout" string with
				// RESULT_OK so the caller can restore its state.
				Intent data = new Intent();
				Bundle bundle = new Bundle();
				bundle.putCharSequence("fpdm", sequence);
				bundle.putString("layout", getIntent().getStringExtra("layout"));
				data.putExtras(bundle);
				setResult(RESULT_OK,data);
				finish();
			}
		});
        
        Intent intent = this.getIntent();
        sequence = intent.getCharSequenceExtra("fpdm");
        String layout = intent.getStringExtra("layout");
        JSONArray array = new JSONArray();
        String methodclass = null;

        // If layout cannot be parsed or lacks "data", array stays empty, methodclass stays null and
        // the handler receives no array. Without "checkService" only methodclass stays null.
        try {
			JSONObject jsonObject = new JSONObject(layout);
			array = jsonObject.getJSONArray("data");
			methodclass = jsonObject.optString("checkService", null);
			handler.setArray(array);
		} catch (JSONException e1) {
			Log.i("yst", e1.toString());
		}
        client = HttpRequestUtil.getHttpsClient();
        try {
			// Instantiated by reflection through its no-arg constructor, so the class must
			// implement InvoiceCheckServer. These failures are only printed and, like a missing
			// name, leave checkServer null.
			if (methodclass != null) {
				checkServer =  (InvoiceCheckServer) Class.forName(methodclass).newInstance();
			}
		} catch (InstantiationException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}
        TableLayout tableLayout = (TableLayout) findViewById(R.id.validateForm);
		// For each entry: "preInvoiceCode" fills the fixed vfpdm field and locks it, and any other
		// field adds a separator row and an input row. A value comes from a non-empty
		// "innerFieldValue", otherwise from the intent extra named by innerField (or "fpdm" for
		// the invoice code). A missing key throws and abandons only that entry, possibly after its
		// rows were added.
		for(int i = 0;i<array.length();i=i+1){
			try {
				JSONObject tempobject = (JSONObject) array.get(i);
				String innerField = tempobject.getString("innerField");
				if(null != innerField && innerField.equals("preInvoiceCode")){
					EditText fpdm_text = (EditText) findViewById(R.id.vfpdm);
					fpdm_text.setText((tempobject.getString("innerFieldValue") != null && !"".equals(tempobject.getString("innerFieldValue"))) ? tempobject.getString("innerFieldValue") : sequence);
					
					// The tag is what the submit listener uses in findViewWithTag to read this
					// field back.
					fpdm_text.setTag(innerField);
					fpdm_text.setEnabled(false);
				}
				else{
				TableRow view = (TableRow) LayoutInflater.from(this).inflate(R.layout.line, null);
		        tableLayout.addView(view);
		        TableRow tableRow = (TableRow) LayoutInflater.from(this).inflate(R.layout.etview, null);
				 EditText editText = (EditText) tableRow.findViewById(R.id.fpdm_line);
				 editText.setHint((CharSequence) tempobject.get("note"));
				 editText.setTag(tempobject.get("innerField"));
				 editText.setText((tempobject.getString("innerFieldValue") != null && !"".equals(tempobject.getString("innerFieldValue"))) ? tempobject.getString("innerFieldValue") : intent.getStringExtra(tempobject.getString("innerField")));
				 // Inflated rows all carry the same fpdm_line id, so each gets base + 1 + i, e.g.
				 // entry 2 becomes base + 3.
				 editText.setId(editText.getId()+1+i);
				 tableLayout.addView(tableRow);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
        // Starts the first image fetch; the submit button gets its listener only when MyHandler
        // receives that fetch's message.
        getValidateCode();
    }

    private void alert(String content){
    	Toast toast = Toast.makeText(getBaseContext(), content,Toast.LENGTH_SHORT);  
    	toast.setGravity(Gravity.CENTER, 0, 0);  
    	toast.show(); 
    }
   /**
    * Each call starts a new thread; it runs from onCreate, from a tap on the image and after every
    * finished check.
    */
   private void getValidateCode(){
       MyRunnable run = new MyRunnable();
	   run.setMethodclass(checkServer);
	   run.setClient(client);
	   run.start();
   }

    @Override
    protected void onResume() {
    	super.onResume();
    	StatService.onResume(this);
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	StatService.onPause(this);
    }
    
   /**
    * 请求验证后返回视图控制
    */
    @SuppressLint("HandlerLeak")
	class MyHandler extends Handler{

		/**
		 * The same "data" array parsed in onCreate, set before the first fetch starts; it lists
		 * the fields the submit step reads.
		 */
		private JSONArray array;
		
    	/**
    	 * The first image adds a code input tagged "yzm" and an ImageView tagged "image"; later
    	 * images only swap the bitmap, because the tag lookup finds the existing rows. A message
    	 * without an image adds nothing but still wires the button.
    	 */
    	public void handleMessage(Message msg) {
    		byte[] image = msg.getData().getByteArray("image");
    		TableLayout tableLayout = (TableLayout) findViewById(R.id.validateForm);
    		//是否已经存在验证码，如果没有则加上
    		if(image != null && tableLayout.findViewWithTag("yzm") == null){
        		TableRow view2 = (TableRow) LayoutInflater.from(getBaseContext()).inflate(R.layout.line, null);
        		tableLayout.addView(view2);
    			TableRow tableRow2 = (TableRow) LayoutInflater.from(getBaseContext()).inflate(R.layout.etview, null);
    			EditText editText2 = (EditText) tableRow2.findViewById(R.id.fpdm_line);
    			editText2.setHint("验证码(见下)");
    			editText2.setTag("yzm");
    			tableLayout.addView(tableRow2);
    			
    			TableRow view3 = (TableRow) LayoutInflater.from(getBaseContext()).inflate(R.layout.line, null);
    			tableLayout.addView(view3);
    			TableRow tableRow3 = new TableRow(getBaseContext());
    			// Full row width, 100 px high; adjustViewBounds lets the 140x70 maxima cap the
    			// scaled bitmap.
    			TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 100);
    			ImageView imageView = new ImageView(getBaseContext());
    			imageView.setLayoutParams(layoutParams);
    			imageView.setAdjustViewBounds(true);
    			imageView.setMaxWidth(140);
    			imageView.setMaxHeight(70);
    			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    			imageView.setTag("image");
    			tableRow3.addView(imageView);
    			tableLayout.addView(tableRow3);
    			imageView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						getValidateCode();
					}
				});
				imageView.setImageBitmap(BitmapFactory.decodeByteArray(image, 0,image.length));
    		}
    		else if(image != null){
    			ImageView imageView = (ImageView)tableLayout.findViewWithTag("image");
				imageView.setImageBitmap(BitmapFactory.decodeByteArray(image, 0,image.length));
    		}
			Button button = (Button) findViewById(R.id.validate_button);
			// Reassigned on every message, so only the newest listener is active.
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Constants.closeKeyword(PhoneValidateActivity.this);
					ScanRecordInfo scanRecordInfo = new ScanRecordInfo();
					Class<?> cls = ScanRecordInfo.class;
					TableLayout out = (TableLayout) findViewById(R.id.validateForm);
					// An empty input toasts its "itemName" and aborts the whole submit before any
					// thread starts. Otherwise the text goes into params and, by reflection, into
					// the ScanRecordInfo field that has the same name as innerField. A missing
					// JSON key or field is printed and only skips that step, so a value can reach
					// params without reaching scanRecordInfo.
					for(int i=0;i<array.length();i++){
						try {
							JSONObject temp = (JSONObject) array.get(i);
							String innerField = temp.get("innerField").toString();
							EditText temp_edit = (EditText) out.findViewWithTag(innerField);
							String fphm_text = temp_edit.getText().toString();
							if("".equals(fphm_text)){
								PhoneValidateActivity.this.alert(temp.getString("itemName")+"不能为空");
								return;
							}
							else{
								PhoneValidateActivity.this.params.put(innerField, fphm_text);
							}
							Field field = cls.getDeclaredField(innerField);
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
					//检测验证码是否不为空
					if((out.findViewWithTag("yzm") != null)){
						EditText temp_edit = (EditText) out.findViewWithTag("yzm");
						String fphm_text = temp_edit.getText().toString();
						if("".equals(fphm_text)){
							PhoneValidateActivity.this.alert("验证码不能为空");
							return;
						}else{
							PhoneValidateActivity.this.params.put("code", fphm_text);
							scanRecordInfo.setCode(fphm_text);
						}
					}
					// Stays up until ValidateHandler or the failure path in ValidateRunnable
					// dismisses it.
					progressDialog.setMessage("正在验证中…");
					PhoneValidateActivity.this.progressDialog.show();
					ValidateRunnable validateRunnable = new ValidateRunnable();
					validateRunnable.setMethodclass(checkServer);
					validateRunnable.setClient(client);
					validateRunnable.setScanRecordInfo(scanRecordInfo); //传递方法的参数值
					validateRunnable.start();
				}
			});		
		}

		public void setArray(JSONArray array) {
			this.array = array;
		}
    }
    
    /**
     * 请求验证码
     */
	class MyRunnable extends Thread {
		private InvoiceCheckServer methodclass;
		private HttpClient client;

		/**
		 * Both 20-second limits are written into the shared client's params on every fetch;
		 * ValidateRunnable uses the same client and relies on them.
		 */
		public void run() {
			//请求超时
			client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
			//等待数据超时
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);
			try {
				if (methodclass != null) {
					// 调用验证码接口
					byte[] result = methodclass.getVlidateCode(client);
					//封装返回数据
					Bundle bundle = new Bundle();
					Message message = new Message();
					// A null result still sends a message, just without "image".
					if(result != null)
						bundle.putByteArray("image", result);
					message.setData(bundle);
					handler.sendMessage(message);
				} else {
					// Caught below: logged, and a message without an image is sent, as on any
					// failure.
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
	
	class ValidateRunnable extends Thread {
		private InvoiceCheckServer methodclass;
		private HttpClient client;
		private ScanRecordInfo scanRecordInfo;
		public void run() {
			try {
				//调用发票查验接口
				ImageCheckResult result =  methodclass.invoiceCheck(scanRecordInfo, client);
				params.putAll(result.getResulMap());
				Message message = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("result","0".equals(result.getReCode()) ? "真" : "假");
				List result_list = result.getResultList();
				StringBuffer result_string = new StringBuffer();
				for(int i = 0;i < result_list.size(); i++ ){
						Map map = (Map) result_list.get(i);
						result_string.append(map.get("name")+"@@:@@"+map.get("value")+"&&&");
				}
				if(result_list.size() == 0){
					bundle.putString("content","错误结果:"+result.getErrMessage());
				}
				else{
					bundle.putString("content",result_string.toString());
				}
				message.setData(bundle);
				validateHandler.sendMessage(message);
			} catch (Exception e) {
				// Toast 只能在主线程显示
				runOnUiThread(new Runnable() {
					public void run() {
						progressDialog.dismiss();
						Toast toast = Toast.makeText(getBaseContext(), "网络异常！",Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				});
				e.printStackTrace();
				Log.i("请求验证:", e.toString());
			}
		}
		public void setScanRecordInfo(ScanRecordInfo scanRecordInfo){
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
    	/**
    	 * Clears the result table, splits content on "&&&" and each piece on "@@:@@" into label
    	 * and value. A piece without the separator, such as the error text, becomes a label with
    	 * an empty value. split drops trailing empty strings, so the final "&&&" adds no blank
    	 * row.
    	 */
    	public void handleMessage(Message msg) {
    		progressDialog.dismiss();
    		String content = msg.getData().getString("content");
    		TableLayout layout = (TableLayout) findViewById(R.id.validate_result);
    		layout.removeAllViews();
    		String[] array = content.split("&&&");
    		for(int i = 0; i < array.length; i++){
    			String[] temp = array[i].split("@@:@@");
    			TableRow view = (TableRow) LayoutInflater.from(getBaseContext()).inflate(R.layout.result, null);
    			TableRow line = (TableRow) LayoutInflater.from(getBaseContext()).inflate(R.layout.result_line, null);
        		TextView txt = (TextView) view.findViewById(R.id.label);
        		txt.setText(temp[0]);
        		TextView txt1 = (TextView) view.findViewById(R.id.content);
        		txt1.setText(temp.length > 1 ? temp[1] : "");
        		layout.addView(view);
        		layout.addView(line);
    		}
    		// Posted so the scroll runs after the new rows are laid out and reaches the real
    		// bottom.
    		new Handler().post(new Runnable() {
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
    	
    		alert("查验完成");
    		// Logs params under the caller's "id" extra, then requests a fresh image, since the
    		// one just entered has been used.
    		String id = getIntent().getStringExtra("id");
    		Constants.writeLog(id,PhoneValidateActivity.this,params);
    		getValidateCode();
    	}
    }
}
