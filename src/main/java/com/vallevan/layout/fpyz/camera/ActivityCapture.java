/*
 * Activity with no UI of its own that runs the capture loop. The system camera writes to the
 * shared crop photo path. ShowPicNewActivity or ShowPicActivity, chosen by the isnew extra, is
 * then opened on that path. A non-OK result from either step ends this activity; an OK result from
 * the preview step means retake, so the camera opens again.
 */
package com.vallevan.layout.fpyz.camera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;

import com.vallevan.layout.fpyz.ShowPicActivity;
import com.vallevan.layout.fpyz.ShowPicNewActivity;
import com.vallevan.layout.fpyz.util.PathManager;

import java.io.File;

/**
 * 用系统相机拍照，再打开划取页面；划取页面返回重新拍照时再拍一张
 */
public class ActivityCapture extends Activity {
	private static final int TAKE_PHOTO = 1;
	private static final int SHOW_PIC = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on first creation; after recreation, the pending result is delivered to
		// onActivityResult instead.
		if (savedInstanceState == null) {
			takePhoto();
		}
	}

	private void takePhoto() {
		startActivityForResult(cameraIntent(), TAKE_PHOTO);
	}

	/**
	 * 系统相机拍照，照片存到 PathManager.getCropPhotoPath()
	 */
	static Intent cameraIntent() {
		// 允许把 file:// 地址交给相机
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
		File file = PathManager.getCropPhotoPath();
		// Any earlier photo at the path is removed before the camera writes a new one there.
		file.delete();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT makes the camera write the full image to this file instead of returning a
		// thumbnail.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		return intent;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any non-OK result, whether from the camera or from the preview, closes this screen.
		if (resultCode != RESULT_OK) {
			finish();
			return;
		}
		switch (requestCode) {
		case TAKE_PHOTO:
			Intent intent = new Intent(this,
					getIntent().getBooleanExtra("isnew", false) ? ShowPicNewActivity.class
							: ShowPicActivity.class);
			intent.putExtra("photo_path", PathManager.getCropPhotoPath()
					.getAbsolutePath());
			startActivityForResult(intent, SHOW_PIC);
			break;
		case SHOW_PIC:
			// 划取页面点了重新拍照
			takePhoto();
			break;
		}
	}
}
