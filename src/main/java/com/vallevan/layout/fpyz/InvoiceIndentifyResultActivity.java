/*
 * Shows identification results as two tabs supplied to the IndicatorFragmentActivity base, one
 * built from IdentifyedFragment and one from IdentifyFragment, with titles from string resources.
 * The base is given its layout id through getMainViewResId. The title views are looked up only
 * after super.onCreate has run.
 */
package com.vallevan.layout.fpyz;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import cn.welrefen.login.lib.utils.HLog;

import com.baidu.mobstat.StatService;

import java.util.List;

/**
 * 判断发票真伪结果
 */
public class InvoiceIndentifyResultActivity extends IndicatorFragmentActivity implements OnClickListener {
	private Button btnTitleLeft, btnTitleRight;
	private TextView tvTitleCenter;
	HLog log = new HLog(this);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}

	private void initView() {
		btnTitleLeft = (Button) findViewById(R.id.title_left);
		btnTitleLeft.setVisibility(View.VISIBLE);
		btnTitleLeft.setOnClickListener(this);
		btnTitleRight = (Button) findViewById(R.id.title_right);
		btnTitleRight.setOnClickListener(this);
		tvTitleCenter = (TextView) findViewById(R.id.title_center);
		tvTitleCenter.setText("鉴定结果");
	}

	/**
	 * Only the left title button has a case. It finishes without setting a result, so
	 * IndexActivity receives RESULT_CANCELED and only refreshes its login button. Clicks on the
	 * right title button reach the empty default.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
	     case R.id.title_left:
	    	 finish();
		
		break;

		default:
			break;
		}
	}

	@Override
	protected int getMainViewResId() {
		return R.layout.activity_layout_indecator;
	}

	@Override
	protected int supplyTabs(List<IndicatorFragmentActivity.TabInfo> tabs) {
		tabs.add(new TabInfo(1, getResources().getString(R.string.indentifyed), IdentifyedFragment.class));
		tabs.add(new TabInfo(2, getResources().getString(R.string.indentify), IdentifyFragment.class));
		return 0;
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
}
