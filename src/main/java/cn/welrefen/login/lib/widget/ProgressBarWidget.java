/*
 * An untitled loading dialog that shows the progress_view layout with a message. show and dismiss
 * check isShowing first, so repeated calls to either do nothing extra.
 */
package cn.welrefen.login.lib.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import cn.welrefen.login.lib.R;

/**
 * 加载中对话框：显示 progress_view 布局和提示文字
 */
public class ProgressBarWidget {

	private Dialog mDialog;

	public ProgressBarWidget(Context context, String msg) {
		mDialog = new Dialog(context);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.progress_view);
		// A touch outside does not close the dialog, but it stays cancelable by the back key.
		mDialog.setCanceledOnTouchOutside(false);
		((TextView) mDialog.findViewById(R.id.progress_message)).setText(msg);
	}

	public void show() {
		if (!mDialog.isShowing()) {
			mDialog.show();
		}
	}

	public void dismiss() {
		if (mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}
}
