/*
 * Static screen whose only behaviour is its title bar. The left button is shown and finishes the
 * activity, the title is set from R.string.common_problem, and resume and pause are reported to
 * StatService.
 */
package com.vallevan.layout.fpyz;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mobstat.StatService;

public class CommonProblemActivity extends Activity implements View.OnClickListener {
	
	private Button btnTitleLeft;
	private TextView tvTitleCenter;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout_commonproblems);
		initView();
	}
	
	private void initView(){
		btnTitleLeft = (Button)findViewById(R.id.title_left);
		btnTitleLeft.setVisibility(View.VISIBLE);
		btnTitleLeft.setOnClickListener(this);
		tvTitleCenter = (TextView)findViewById(R.id.title_center);
		tvTitleCenter.setText(R.string.common_problem);
		
	}

	@Override
	public void onClick(View v) {
		// Only the title bar's left button registers this listener, so the default branch is never
		// reached through this activity's own wiring.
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
        StatService.onResume(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

}
