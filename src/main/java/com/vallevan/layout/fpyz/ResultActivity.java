/*
 * Hosts IdentifyedFragment in the fragment container under a title bar with a back button and an
 * optional logout button. The logout button is shown on each resume only while a non-empty token
 * is stored. Logging out clears the default shared preferences and the static token, then opens
 * LoginActivity.
 */
package com.vallevan.layout.fpyz;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.welrefen.login.lib.utils.GlobalFinalConstant;
import cn.welrefen.login.lib.utils.PreferenceUtils;

import com.baidu.mobstat.StatService;

public class ResultActivity extends FragmentActivity implements View.OnClickListener {

	private FragmentManager fragmentManager;
	private FragmentTransaction fragmentTransaction;
	private TextView tvTitleCenter;
	private Button btnTitleLeft;
	private Button btnLogout;
	String token;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout_result);
		 // 初始化页面
        initView();
        
        IdentifyedFragment identifyedFragment = new IdentifyedFragment();

		fragmentManager = getSupportFragmentManager();
		fragmentTransaction = fragmentManager.beginTransaction();
		// replace swaps out any fragment already in the container, and the tag lets it be looked
		// up later by name.
		fragmentTransaction.replace(R.id.fragment_replace_layout, identifyedFragment, "identifyedFragment");
		fragmentTransaction.commit();
		
	}

	private void initView(){
		btnTitleLeft = (Button)this.findViewById(R.id.title_left);
		btnTitleLeft.setVisibility(View.VISIBLE);
		btnTitleLeft.setOnClickListener(this);
	
		tvTitleCenter = (TextView)findViewById(R.id.title_center);
		tvTitleCenter.setText(R.string.sz);

		btnLogout = (Button)findViewById(R.id.btnLogout);
		// The logout button may be absent from this layout, so every use is null-checked.
		if (btnLogout != null) {
			btnLogout.setOnClickListener(this);
		}
	
	}
	  @Override
	    protected void onResume() {
	        // Re-read on every resume, so the button follows a login or logout that happened in
	        // another activity.
	        token = GlobalFinalConstant.getToken(this);
	        // 判断退出按钮是否显示
	        if (btnLogout != null) {
	            if (token != null && token.length() > 0) {
	                btnLogout.setVisibility(View.VISIBLE);
	            } else {
	                btnLogout.setVisibility(View.INVISIBLE);
	            }
	        }
	        super.onResume();
	    	 StatService.onResume(this);
	    }
    @Override
	public void onClick(View v) {
		Intent it = new Intent();
        switch (v.getId()) {
        case R.id.title_left:
        	finish();
        	break;
        case R.id.btnLogout: // 注销按钮
            // Both the stored preferences and the in-memory token are cleared, so a later getToken
            // is not expected to find the old session.
            PreferenceUtils.clearPreference(this,
                    PreferenceManager.getDefaultSharedPreferences(this));
            GlobalFinalConstant.token = null;
            it.setClass(this, LoginActivity.class);
            startActivity(it);
            finish();
            break;
        default:
        	break;
        }
	}
     protected void onDestroy() {
    	 // Sets result code 256 while the activity is being destroyed.
    	 setResult(256);
    	super.onDestroy();
    }
    @Override
    protected void onPause() {
    	super.onPause();
    	StatService.onPause(this);
    }
}
