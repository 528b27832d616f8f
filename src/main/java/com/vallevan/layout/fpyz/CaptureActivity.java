/*
 * Runs a full-screen activity that switches between a capture fragment and a picture preview
 * fragment in one container. Both fragments are added once in onCreate and are afterwards only
 * hidden or shown. Each receives this activity as its callback, so the capture fragment asks for
 * the preview through changeToShowPic and the preview asks to go back through changeToCapture.
 * Each switch calls reload on the fragment being shown.
 */
package com.vallevan.layout.fpyz;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.baidu.mobstat.StatService;
import com.vallevan.layout.fpyz.camera.ActivityCaptureFragment;

/**
 * Hosts the capture fragment and the picture preview fragment and switches
 * between them.
 */
public class CaptureActivity extends Activity implements ActivityCaptureFragment.ChangePic,ShowPicFragment.ChangeCapture{

	private ActivityCaptureFragment capturFragment;
	private ShowPicFragment showPicFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The fragments take constructor arguments and cannot be restored, so no saved state is
		// handed on: a recreated screen holds only the two built below.
		super.onCreate(null);
		// 设置无标题
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Window features must be requested before setContentView, which would otherwise throw.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_fragment);
		
		capturFragment = new ActivityCaptureFragment(this, getIntent(), this);
		showPicFragment = new ShowPicFragment(this, getIntent(), this);
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// Both fragments go into the same container; hiding rather than replacing keeps each
		// fragment and its state alive between switches.
		transaction.add(R.id.replaceLayout, capturFragment);
		transaction.add(R.id.replaceLayout, showPicFragment);
		transaction.commit();
		
		// The activity opens on the capture fragment. This transaction queues after the add above,
		// so both fragments exist when hide and show apply.
		changeToCapture();
	}

	@Override
	public void changeToCapture() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.hide(showPicFragment).show(capturFragment).commit();
		// commit only schedules the transaction, so reload runs before the hide and show have
		// actually taken effect.
		capturFragment.reload();
	}

	@Override
	public void changeToShowPic() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.hide(capturFragment).show(showPicFragment).commit();
		showPicFragment.reload();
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
