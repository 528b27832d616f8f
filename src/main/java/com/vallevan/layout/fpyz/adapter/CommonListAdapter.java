/*
 * Binds a list of invoice records, each a HashMap keyed by strings, to list rows, and lets each
 * row's second badge either re-check the invoice over HTTP or send the host Activity back to the
 * camera. getView recycles rows through ViewHolder. It picks badge text and colors from
 * checkStatus, bz, picUrl and preInvoiceCode according to the index mode, and shows each optional
 * field only when its key is non-null. The click handler reads the shared list at click time. Task
 * builds a signed URL with getUrl, fetches JSON off the main thread and, on result T, starts the
 * validation Activity with the reply attached.
 */
package com.vallevan.layout.fpyz.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.welrefen.login.lib.ContextApplication;
import cn.welrefen.login.lib.utils.CommonUtil;
import cn.welrefen.login.lib.utils.GlobalFinalConstant;

import com.vallevan.layout.fpyz.Constants;
import com.vallevan.layout.fpyz.HttpRequestUtil;
import com.vallevan.layout.fpyz.PhoneValidateActivity;
import com.vallevan.layout.fpyz.R;
import com.vallevan.layout.fpyz.SignUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class CommonListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<HashMap<String, Object>> list;
	/**
	 * Held as an Activity rather than a plain Context because the click handler calls setResult
	 * and finish on it.
	 */
	private Activity mContext;
	/**
	 * A quarter of the screen width in pixels, e.g. 270 on a 1080-pixel-wide screen; y holds 5dp
	 * converted to pixels.
	 */
	private int x;
	private int y;
	/**
	 * Selects the row mode: 1 shows verification badges derived from checkStatus, while any other
	 * value shows checkStatus as plain text and hides the second badge.
	 */
	private int index;
	
	public CommonListAdapter(Activity context, List<HashMap<String, Object>> news, int index) {
		this.mContext = context;
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.list = news;
		x = CommonUtil.getScreenWidth(this.mContext)*1/4;
		y = CommonUtil.dip2px(this.mContext, 5.0F);
		this.index = index;
	}

	public List<HashMap<String, Object>> getList() {
		return list;
	}

	/**
	 * Replaces only the list reference, so the ListView redraws only after notifyDataSetChanged.
	 * Click listeners already bound read this field when clicked, so they see the new list.
	 */
	public void setList(List<HashMap<String, Object>> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public HashMap<String, Object> getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflated with a null parent, so the XML root's layout params are not applied; the
			// holder then caches every child lookup on the row's tag.
			convertView = mInflater.inflate(R.layout.layout_listview_item, null);
			holder = new ViewHolder();
			holder.ivPreview = (ImageView) convertView.findViewById(R.id.ivPreview);
			holder.tvIsTrue = (TextView) convertView.findViewById(R.id.tvCommentNum);
			holder.tvTwo = (TextView) convertView.findViewById(R.id.tvEnjoyNum);
			holder.tvInvoiceCode = (TextView) convertView.findViewById(R.id.tvTitle);
			holder.tvInvoiceNum = (TextView) convertView.findViewById(R.id.tvIntroduction);
			holder.tvInvoicePwd = (TextView) convertView.findViewById(R.id.tvInvoicePwd);
			holder.tvCheckEntName = (TextView) convertView.findViewById(R.id.tvCheckEntName);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Used for rendering only; the click listener below re-reads list.get(position) when it
		// fires.
		final HashMap<String, Object> bean = list.get(position);
		// 给背景加颜色
		if ((position&1)!=0) {
			// Odd positions get white and even ones gray; e.g. position 3 has low bit 1, so it is
			// white.
			convertView.setBackgroundResource(R.color.common_white);
		} else {
			convertView.setBackgroundResource(R.color.item_gray);
		}
		/**************判断验证列表所需设置的控件参数**************/
		if (index == 1) {
			// Made visible first because a recycled row may have been hidden by the branch below
			// that hides both badges.
			holder.tvIsTrue.setVisibility(View.VISIBLE);
			Log.e("", "dev--checkStatus---"+bean.get("checkStatus"));
			if (bean.get("checkStatus")!=null && bean.get("checkStatus").equals("正常")) {
				
				holder.tvIsTrue.setVisibility(View.GONE);
				holder.tvTwo.setVisibility(View.GONE);
				
			} else if (bean.get("checkStatus")!=null && bean.get("checkStatus").equals("非正常")) {
				
				// String.valueOf turns a missing bz into the text "null", so a null bz falls to
				// the red badge instead of throwing.
				if (String.valueOf(bean.get("bz")).indexOf("验证码") >-1) {
					holder.tvIsTrue.setBackgroundResource(R.drawable.shape_oval_yellow);
					holder.tvIsTrue.setText("验证码错误");
				} else {
					holder.tvIsTrue.setBackgroundResource(R.drawable.shape_oval_red);
					holder.tvIsTrue.setText(R.string.not_real);
				}
				holder.tvTwo.setVisibility(View.VISIBLE);
				holder.tvTwo.setBackgroundResource(R.drawable.shape_oval_zise);
				holder.tvTwo.setText("重新鉴定");
				
			} else if (bean.get("picUrl") != null && (bean.get("preInvoiceCode") == null || "".equals(bean.get("preInvoiceCode")))) {
				
				// Reached when checkStatus matches neither status text, a picture exists and
				// preInvoiceCode is missing or empty; the action offered is to retake the photo.
				holder.tvIsTrue.setBackgroundResource(R.drawable.shape_oval_lanse);
				holder.tvIsTrue.setText("未识别");
				holder.tvTwo.setVisibility(View.VISIBLE);
				holder.tvTwo.setBackgroundResource(R.drawable.shape_oval_zise);
				holder.tvTwo.setText("重新拍照");
				
			} else {
				
				// Any other record, e.g. one with no picture and no status, offers a re-check
				// instead.
				holder.tvIsTrue.setBackgroundResource(R.drawable.shape_oval_lanse);
				holder.tvIsTrue.setText("未识别");
				holder.tvTwo.setVisibility(View.VISIBLE);
				holder.tvTwo.setBackgroundResource(R.drawable.shape_oval_zise);
				holder.tvTwo.setText("重新鉴定");
				
			}
		} else {
			// INVISIBLE rather than GONE keeps the badge's space in the row layout.
			holder.tvTwo.setVisibility(View.INVISIBLE);
			if (bean.get("checkStatus") != null) {
				holder.tvIsTrue.setVisibility(View.VISIBLE);
				holder.tvIsTrue.setBackgroundResource(R.drawable.shape_oval_lanse);
				holder.tvIsTrue.setText(bean.get("checkStatus").toString());
			} else {
				holder.tvIsTrue.setVisibility(View.INVISIBLE);
			}
		}
		/**************判断各种参数是否需要显示**************/
		if (bean.get("picUrl") != null) {
			// Each optional field below sets both visibility and content in every branch, so
			// recycled rows never keep a previous record's values.
			holder.ivPreview.setVisibility(View.VISIBLE);
			ContextApplication.mImageLoader.displayImage(
					bean.get("picUrl").toString(), holder.ivPreview,
					ContextApplication.mOptions);
		} else {
			holder.ivPreview.setVisibility(View.GONE);
		}
		if (bean.get("preInvoiceCode") != null) {
			holder.tvInvoiceCode.setVisibility(View.VISIBLE);
			holder.tvInvoiceCode.setText("发票代码：" + bean.get("preInvoiceCode").toString());
		} else {
			holder.tvInvoiceCode.setVisibility(View.GONE);
		}
		if (bean.get("preInvoceNum") != null) {
			holder.tvInvoiceNum.setVisibility(View.VISIBLE);
			holder.tvInvoiceNum.setText("发票号码：" + bean.get("preInvoceNum").toString());
		} else {
			holder.tvInvoiceNum.setVisibility(View.GONE);
		}
		if (bean.get("authCode") != null) {
			holder.tvInvoicePwd.setVisibility(View.VISIBLE);
			holder.tvInvoicePwd.setText("发票密码：" + bean.get("authCode").toString());
		} else {
			holder.tvInvoicePwd.setVisibility(View.GONE);
		}
		if (bean.get("checkEntName") != null) {
			holder.tvCheckEntName.setVisibility(View.VISIBLE);
			holder.tvCheckEntName.setText("购票单位：" + bean.get("checkEntName").toString());
		} else {
			holder.tvCheckEntName.setVisibility(View.GONE);
		}
		if (bean.get("date") != null) {
			holder.tvTime.setVisibility(View.VISIBLE);
			holder.tvTime.setText("鉴定时间：" + bean.get("date").toString());
		} else {
			holder.tvTime.setVisibility(View.GONE);
		}
		/**************为item各控件设置事件**************/
		holder.tvIsTrue.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		holder.tvTwo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it = new Intent();
				// Checked in order: a non-empty invoice code triggers a server re-check; otherwise
				// a non-empty picture URL returns to the camera; otherwise a toast says the code
				// is required.
				if (list.get(position).get("preInvoiceCode") != null && (list.get(position).get("preInvoiceCode")).toString().length()>0) {
					it.putExtra("preInvoiceCode", list.get(position).get("preInvoiceCode").toString());
					// Requires id whenever preInvoiceCode is set, since toString is called on it.
					it.putExtra("id", list.get(position).get("id").toString());
					it.setClass(mContext, PhoneValidateActivity.class);
					// The Intent already targets PhoneValidateActivity; Task adds the server reply
					// and starts it only on success.
					new Task().execute(it);
				} else if (list.get(position).get("picUrl") != null && (list.get(position).get("picUrl")).toString().length()>0) {
					Intent resultIntent = new Intent();
					resultIntent.putExtra("openCamera", true);
					// Hands openCamera=true back to the Activity that started the host, then
					// closes the host, leaving the caller to reopen the camera.
					mContext.setResult(Activity.RESULT_OK, resultIntent);
					mContext.finish();
				} else {
					Toast toast = Toast.makeText(mContext, "发票代码不能为空！",
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		});
		return convertView;
	}
	
	private String getUrl(String fpdm){
		String timedQuery = "";
		String url = "";
		// Task passes the code with an &id= suffix, so the id arrives as a separate query
		// parameter.
		String query = "api=invoiceService_input" + "&preInvoiceCode=" + fpdm + "&version=1&token="+GlobalFinalConstant.getToken(mContext);
		// A millisecond timestamp makes each signed query distinct.
		timedQuery = query + "&time=" + new Date().getTime();
		url = SignUtils.sortRequestURl(timedQuery);
		// The sign parameter is the MD5 of the processed query concatenated with Constants.PWD,
		// and it is appended after the server base URL and that query.
		url = Constants.SERVER_URL + "?" + url + "&sign=" + SignUtils.MD5(url + Constants.PWD);
		
		return url;
	}
	/**
	 * Holds a row's child views on the row's tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		ImageView ivPreview;
		TextView tvIsTrue;
		TextView tvTwo;
		TextView tvInvoiceCode;		
		TextView tvInvoiceNum;
		TextView tvInvoicePwd;		
		TextView tvCheckEntName;
		TextView tvTime;
	}
	
	/**
	 * Runs the re-check request off the UI thread and passes the filled Intent to onPostExecute,
	 * or null on any failure.
	 */
	class Task extends AsyncTask<Intent, Integer, Intent> {

		@Override
		protected Intent doInBackground(Intent... params) {
			InputStream reader = null;
			ByteArrayOutputStream baos = null;
			try {
				// Read as a CharSequence extra; the String stored by the click handler satisfies
				// that.
				String preInvoiceCode = params[0].getCharSequenceExtra("preInvoiceCode").toString();
				String id = params[0].getStringExtra("id");
				String url = getUrl(preInvoiceCode+"&id="+id);
				HttpResponse response = HttpRequestUtil.sendGetRequest(url, null, null);
				reader = response.getEntity().getContent();
				baos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int len;
				while ((len = reader.read(buf)) != -1) {
					baos.write(buf, 0, len);
				}
				// Decoded with the platform default charset.
				String result_return = new String(baos.toByteArray());
				baos.close();
				reader.close();
				JSONObject jsonObject = new JSONObject(result_return);

				String return_result = jsonObject.getString("result");
				// Result T stores the whole raw JSON under layout for the next screen; any other
				// result stores the server msg instead, and a missing msg throws JSONException and
				// ends in the network-error toast.
				if(return_result.equals("T")){
				    params[0].putExtra("result", return_result);
				    params[0].putExtra("layout", result_return);
				}else{
					params[0].putExtra("result", return_result);
					params[0].putExtra("msg", jsonObject.getString("msg"));
				}
				return params[0];
			} catch (Exception e) {
				Log.i("yst", e.toString());
			} finally {
				// Closing again here is harmless after the normal path and covers streams left
				// open when an exception skipped the closes above.
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {

					}
				}
				if (baos != null) {
					try {
						baos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			// Any exception, including a non-JSON body or a missing result key, ends here and is
			// reported as a network error.
			return null;
		}

		@Override
		protected void onPostExecute(Intent result) {

			if (result == null) {
				Toast toast = Toast.makeText(mContext,
						"网络异常！", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else {
				// Only T opens the validation screen; other results are dropped with no message,
				// and msg is not shown here.
				if (result.getStringExtra("result").equals("T")) {
					mContext.startActivity(result);
				}
			}
		}
	}
}
