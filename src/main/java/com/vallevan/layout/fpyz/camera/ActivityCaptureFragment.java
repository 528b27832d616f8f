/*
 * Fragment form of the capture step, for a host activity that switches between it and a preview.
 * It launches the camera with ActivityCapture.cameraIntent. On success it writes the photo path
 * into the intent it shares with the host and calls the host's changeToShowPic, so the host must
 * implement ChangePic. reload retakes a photo, and defers the launch to onActivityCreated when the
 * fragment is not yet added.
 */
package com.vallevan.layout.fpyz.camera;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vallevan.layout.fpyz.util.PathManager;

/**
 * 用系统相机拍照，照片路径以 photo_path 存入共用的 intent，再切换到划取页面
 */
public class ActivityCaptureFragment extends Fragment {
	private static final int TAKE_PHOTO = 1;

	private Context context;
	/**
	 * Shared with the host; this fragment only writes the photo_path extra into it.
	 */
	private Intent intent;
	private Activity activity;
	// reload 时还没有加入 Activity，加入后再拍照
	private boolean pending;

	public ActivityCaptureFragment(Context context, Intent intent,
			Activity activity) {
		this.context = context;
		this.intent = intent;
		this.activity = activity;
	}

	public interface ChangePic {
		void changeToShowPic();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// An empty placeholder view, since the camera activity supplies all visible UI.
		return new FrameLayout(context);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The flag is cleared before launching, so the deferred shot is taken once.
		if (pending) {
			pending = false;
			takePhoto();
		}
	}

	/** 重新拍照 */
	public void reload() {
		if (isAdded()) {
			takePhoto();
		} else {
			pending = true;
		}
	}

	private void takePhoto() {
		// Started from the fragment so the result returns to this fragment's onActivityResult.
		startActivityForResult(ActivityCapture.cameraIntent(), TAKE_PHOTO);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Ignores results for requests this fragment did not start.
		if (requestCode != TAKE_PHOTO) {
			return;
		}
		if (resultCode == Activity.RESULT_OK) {
			intent.putExtra("photo_path", PathManager.getCropPhotoPath()
					.getAbsolutePath());
			((ChangePic) activity).changeToShowPic();
		} else {
			// Cancelling the camera closes the whole host activity, not just this fragment.
			activity.finish();
		}
	}
}
