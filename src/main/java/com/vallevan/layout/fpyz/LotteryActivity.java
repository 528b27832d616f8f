/*
 * Screen showing only the shared title bar, titled for the activity, whose left button closes it.
 */
package com.vallevan.layout.fpyz;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * 活动页面
 */
public class LotteryActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.titlebar);
		Button btnTitleLeft = (Button) findViewById(R.id.title_left);
		btnTitleLeft.setVisibility(View.VISIBLE);
		btnTitleLeft.setOnClickListener(this);
		((TextView) findViewById(R.id.title_center)).setText("活动");
	}

	@Override
	public void onClick(View v) {
		// The activity is the click listener itself, so the id check picks out the title bar's
		// left button.
		if (v.getId() == R.id.title_left) {
			finish();
		}
	}
}
