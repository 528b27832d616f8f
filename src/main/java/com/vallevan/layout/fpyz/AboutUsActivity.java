/*
 * Shows a static about screen. The title bar's left button closes it, and a text view shows "V"
 * followed by the string CommonUtil.getAppInfo returns. StatService is told of each resume and
 * pause.
 */
package com.vallevan.layout.fpyz;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.welrefen.login.lib.utils.CommonUtil;

import com.baidu.mobstat.StatService;

public class AboutUsActivity extends Activity implements View.OnClickListener {
	
	private Button btnTitleLeft;
	private TextView tvTitleCenter;
	private TextView tvVersionNum;
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout_aboutus);
		initView();
	}
	
	private void initView(){
		btnTitleLeft = (Button)findViewById(R.id.title_left);
		// The shared title bar's left button is made visible here and routed to onClick, which
		// finishes the activity.
		btnTitleLeft.setVisibility(View.VISIBLE);
		btnTitleLeft.setOnClickListener(this);
		tvTitleCenter = (TextView)findViewById(R.id.title_center);
		tvTitleCenter.setText(R.string.aboutus);
		tvVersionNum = (TextView)findViewById(R.id.tvVersionNum);
		tvVersionNum.setText("V"+CommonUtil.getAppInfo(this));
	}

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
    protected void onResume() {
        super.onResume();
        // Paired with StatService.onPause below, so each visible period is reported.
        StatService.onResume(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

}
