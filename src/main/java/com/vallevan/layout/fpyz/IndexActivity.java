/*
 * Serves as the home screen. It sets up a custom title bar, loads OpenCV and a native tracker
 * library, and fills a three-cell grid whose positions 0, 1 and 2 open photo identification, the
 * region-capture screen and the result list. Every child screen is started for a result.
 * onActivityResult refreshes the login button through validateLogin and, based on boolean extras
 * in the reply, can chain from capture to results or back again. Login state is judged the same
 * way in two places: no token, or a stored username equal to the device id. A back press is
 * intercepted so the app closes only on a second press within two seconds.
 */
package com.vallevan.layout.fpyz;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.welrefen.login.lib.utils.GlobalFinalConstant;
import cn.welrefen.login.lib.utils.PreferenceUtils;

import com.baidu.mobstat.StatService;
import com.vallevan.layout.fpyz.adapter.IndexGridAdapter;
import com.vallevan.layout.fpyz.camera.ActivityCapture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.opencv.android.OpenCVLoader;

public class IndexActivity extends Activity {
	private TextView setting;
	/**
	 * Request codes for startActivityForResult; onActivityResult acts only on PHOTO_VALIDATE and
	 * VALIDATE_RESULT, and every other code falls to its empty default. SETTING and CROP_VALIDATE
	 * both equal 3.
	 */
	public final static int SETTING = 3;
	private final int PHOTO_VALIDATE = 1;
	private final int CODE_VALIDATE = 2;
	private final int CROP_VALIDATE = 3;
	private final int VALIDATE_RESULT = 4;
	private final int HUO_DONG = 5;
	private final int LOGIN_CODE = 6;
	TextView return_btn;
	String token;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When launched with the gotoDetail extra set, the results screen is opened straight away,
		// before this screen's own layout is built. Constants here is the class in this package,
		// not the login library's class.
		if (getIntent().getBooleanExtra("gotoDetail", false)) {
			Constants.validateLogin(IndexActivity.this, LoginActivity.class);
			Intent intent2 = new Intent(IndexActivity.this,
					InvoiceIndentifyResultActivity.class);
			startActivityForResult(intent2, VALIDATE_RESULT);
		}
		// The custom title feature must be requested before setContentView, and setFeatureInt can
		// only install the title layout after the content view exists, so these three calls must
		// stay in this order.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		WindowManager wm = getWindowManager();
		int width = wm.getDefaultDisplay().getWidth();
		Log.i("wwww", width + "");
		setContentView(R.layout.activity_index);

		// 添加标题栏
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.index_titlebar);

		Log.i("IndexActivity", "OpenCV library load!");
		// The native detection_based_tracker library is loaded only if OpenCV initialised; on
		// failure the screen still runs and only a log line records it.
		if (!OpenCVLoader.initDebug()) {
			Log.i("IndexActivity", "OpenCV load not successfully");
		} else {
			System.loadLibrary("detection_based_tracker");
		}

		setting = (TextView) findViewById(R.id.sz_btn);
		setting.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intentBc = new Intent(IndexActivity.this,
						SettingActivity.class);
				startActivityForResult(intentBc, SETTING);
			}
		});

		GridView gridview = (GridView) findViewById(R.id.index_item);
		gridview.setVerticalScrollBarEnabled(false);
		// 生成动态数组，加入数据
		ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
		// 主页面数据
		HashMap<String, Object> map = new HashMap<String, Object>();
		// Each map is one grid cell. Its keys match the from-array given to the adapter below, and
		// the order of the adds fixes the positions 0 to 2 handled in ItemClickListener.
		map.put("ItemImage", R.drawable.bn_index_pzjd_selector);// 添加图像资源的ID
		map.put("ItemText", getResources().getString(R.string.pzjd));
		map.put("ItemIntroduce", "拍照发票自动鉴定，适用于清晰平整的发票。");
		lstImageItem.add(map);

		HashMap<String, Object> map2 = new HashMap<String, Object>();
		map2.put("ItemImage", R.drawable.bn_index_wycz_selector);// 添加图像资源的ID
		map2.put("ItemText", getResources().getString(R.string.wycz));
		map2.put("ItemIntroduce",
				"通过拍照分别划取发票关键位置信息进行鉴定，适用于有褶皱、模糊的发票。");
		lstImageItem.add(map2);

		HashMap<String, Object> map3 = new HashMap<String, Object>();
		map3.put("ItemImage", R.drawable.bn_index_jdjg_selector);// 添加图像资源的ID
		map3.put("ItemText", getResources().getString(R.string.jdjg));
		map3.put("ItemIntroduce", "展示发票鉴定列表和鉴定结果详情。\n异常发票可以重新鉴定。");
		lstImageItem.add(map3);

		// 生成适配器的ImageItem <====> 动态数组的元素，两者一一对应
		IndexGridAdapter saImageItems = new IndexGridAdapter(this,
		lstImageItem,
		// 数据来源
				R.layout.index_item,

				// 动态数组中的数据源的键对应到imageitem的TextView上
				new String[] { "ItemImage", "ItemText", "ItemIntroduce" },

				// ImageItem的XML文件里面的一个ImageView,两个TextView ID
				new int[] { R.id.ItemImage, R.id.ItemText, R.id.ItemIntroduce });
		saImageItems.setmColors(new int[] { R.color.white, R.color.white,
				R.color.white, R.color.white });
		// 添加并且显示
		gridview.setAdapter(saImageItems);
		// 添加消息处理
		gridview.setOnItemClickListener(new ItemClickListener());

		// A transparent selector hides the grid's default press highlight, leaving the item
		// drawables, which are selectors, to show the pressed state.
		gridview.setSelector(new ColorDrawable(Color.TRANSPARENT));

		// 添加活动事件
		ImageView huodong = (ImageView) findViewById(R.id.huodong);
		huodong.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uses the same logged-out test as validateLogin: with no token, or with the
				// username equal to the device id, the activity image leads to LoginActivity
				// instead of LotteryActivity.
				String username = PreferenceUtils.getPrefString(
						getApplicationContext(), "username", "");
				String default_username = Constants.getDeviceId(IndexActivity.this);
				String token = GlobalFinalConstant
						.getToken(getApplicationContext());

				if (token == null || token.length() == 0
						|| default_username.equals(username)) {
					// 如果未登录进入登录页面
					Intent it = new Intent(IndexActivity.this,
							LoginActivity.class);
					startActivityForResult(it, LOGIN_CODE);
				} else {
					Intent intent2 = new Intent(IndexActivity.this,
							LotteryActivity.class);
					startActivityForResult(intent2, HUO_DONG);
				}
			}
		});

		// The title bar's return_btn is reused as a login button; validateLogin decides whether it
		// is shown.
		return_btn = (TextView) findViewById(R.id.return_btn);
		return_btn.setBackgroundColor(getResources().getColor(
				android.R.color.transparent));
		return_btn.setText("登录");
		return_btn.setTextColor(getResources().getColor(R.color.white));
		this.validateLogin();
	}

	/**
	 * Logged out means the token is null or empty, or the stored username equals the device id. In
	 * that case the button is shown and opens LoginActivity with LOGIN_CODE; otherwise it is set
	 * to GONE so it takes no space in the title bar.
	 */
	private void validateLogin() {
		String username = PreferenceUtils.getPrefString(
				getApplicationContext(), "username", "");
		String default_username = Constants.getDeviceId(IndexActivity.this);
		String token = GlobalFinalConstant
				.getToken(getApplicationContext());

		// 未检测到登录
		if (token == null || token.length() == 0
				|| default_username.equals(username)) {

			return_btn.setVisibility(View.VISIBLE);
			return_btn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent it = new Intent(IndexActivity.this,
							LoginActivity.class);
					startActivityForResult(it, LOGIN_CODE);

				}
			});

		} else {
			// 已检测到登录
			return_btn.setVisibility(View.GONE);
		}

	}

	// 子项单击事件
	class ItemClickListener implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent,// The AdapterView where the
													// click happened
				View view,// The view within the AdapterView that was clicked
				int position,// The position of the view in the adapter
				long id// The row id of the item that was clicked
		) {
			// 点击后的动作
			switch (position) {
			// Position 0 opens CaptureActivity and position 1 opens ActivityCapture, both flagged
			// isnew. Position 1 uses SETTING as its request code, so its reply reaches only the
			// default case. Position 2 runs the login check before opening the result list.
			case 0:
				Intent intent = new Intent(IndexActivity.this,
						CaptureActivity.class);
				intent.putExtra("isnew", true);
				startActivityForResult(intent, PHOTO_VALIDATE);
				break;
			case 1:
				
				Intent intent1 = new Intent(IndexActivity.this,
						ActivityCapture.class);
				intent1.putExtra("isnew", true);
				startActivityForResult(intent1, SETTING);
				break;
			case 2:
				Constants
						.validateLogin(IndexActivity.this, LoginActivity.class);
				Intent intent2 = new Intent(IndexActivity.this,
						InvoiceIndentifyResultActivity.class);
				startActivityForResult(intent2, VALIDATE_RESULT);
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs before the result code is checked, so returning from any child, including a
		// cancelled LoginActivity, refreshes the login button.
		validateLogin();
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case PHOTO_VALIDATE:
				// A capture flow that reports gotoDetail moves on to the results screen, and a
				// results screen that reports openCamera goes back to capture. The two can hand
				// off to each other any number of times, each step with a fresh login check.
				if (data.getBooleanExtra("gotoDetail", false)) {
					Constants.validateLogin(IndexActivity.this,
							LoginActivity.class);
					Intent intent2 = new Intent(IndexActivity.this,
							InvoiceIndentifyResultActivity.class);
					startActivityForResult(intent2, VALIDATE_RESULT);
				}
				break;
			case VALIDATE_RESULT:
				if (data.getBooleanExtra("openCamera", false)) {

					Constants
							.validateLogin(IndexActivity.this, LoginActivity.class);

					Intent intent = new Intent(IndexActivity.this,
							CaptureActivity.class);
					intent.putExtra("isnew", true);
					startActivityForResult(intent, PHOTO_VALIDATE);
				}
				break;
			default:
				;
			}

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed by returning true, so the default handling that would finish the
		// activity never runs; exitBy2Click decides instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitBy2Click();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Static, so it is shared by all instances and survives a recreated activity. The timer thread
	 * writes it and the UI thread reads it.
	 */
	private static Boolean isExit = false;

	/**
	 * Example: a first back press at 0 s sets isExit and shows a toast. A second press at 1.5 s
	 * finishes the activity, while one at 2.5 s finds the flag already reset by the timer and
	 * starts over. A new Timer is created for each first press.
	 */
	private void exitBy2Click() {
		Timer tExit = null;
		if (isExit == false) {
			isExit = true; // 准备退出
			Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false; // 取消退出
				}
			}, 2000); // 2秒后重置退出标记

		} else {
			finish();
		}
	}

	/*
	 * ret : 提示内容
	 */
	private void alert(String ret) {
		// Shows a short toast centred on screen instead of at the default bottom position.
		Toast toast = Toast.makeText(IndexActivity.this.getBaseContext(),
				ret, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Opens settings the same way as the title button's listener. It is public with a View
	 * parameter so a layout can bind it as an onClick handler.
	 */
	public void setting(View v) {
		Intent intentBc = new Intent(this, SettingActivity.class);
		startActivityForResult(intentBc, SETTING);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports resume and pause to the statistics service; each onResume report is paired with
		// the onPause report below.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

}
