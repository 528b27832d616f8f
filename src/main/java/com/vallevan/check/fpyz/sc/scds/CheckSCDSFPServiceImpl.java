/*
 * Checks an invoice against a tax-bureau web query. getVlidateCode fetches the captcha image, and
 * the user's reading of it comes back through ScanRecordInfo.getCode(). invoiceCheck then posts
 * that answer as a form together with the invoice code, number and auth code. The reply HTML is
 * scanned for a captcha-error phrase or a result span and written into an ImageCheckResult. Both
 * methods use the caller's HttpClient, so the captcha should be fetched first on the same client
 * for the answer to match its session.
 */
package com.vallevan.check.fpyz.sc.scds;

import android.util.Log;

import com.vallevan.check.service.InvoiceCheckServer;
import com.vallevan.check.vo.ImageCheckResult;
import com.vallevan.check.vo.ScanRecordInfo;
import com.vallevan.layout.fpyz.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 四川地税发票查询服务类
 * 
 */
public class CheckSCDSFPServiceImpl implements InvoiceCheckServer {

	// 验证码地址
	public static String validCodeUrl = "http://182.151.197.163:7002/FPCY_SCDS_WW/Captcha";
	// 地址
	public static String url = "http://182.151.197.163:7002/FPCY_SCDS_WW/wwfpcy";
	public static String className = CheckSCDSFPServiceImpl.class.getName();

	/**
	 * 验证方法
	 */
	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo info, HttpClient httpclient) {
		ImageCheckResult result = new ImageCheckResult();
		try {
			HttpPost post = new HttpPost(url);
			// Timeouts are set in milliseconds on the caller's client params, so they also apply
			// to any later request made with that client.
			httpclient.getParams().setParameter("http.connection.timeout", 20000);
			httpclient.getParams().setParameter("http.socket.timeout", 20000);

			// 输入验证码
			String validate = "";
			// A null or empty captcha answer is sent as an empty imgcode field instead of failing
			// here.
			if (info.getCode() != null && info.getCode().length() > 0) {
				validate = info.getCode();
			}
			Log.i(className, "网站验证码：" + validate);
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("fpdm0", info.getPreInvoiceCode()));
			list.add(new BasicNameValuePair("fphm0", info.getPreInvoceNum()));
			list.add(new BasicNameValuePair("imgcode", validate));
			list.add(new BasicNameValuePair("yzm0", info.getAuthCode()));
			post.addHeader("Host", "182.151.197.163:7002");
			post.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:34.0) Gecko/20100101 Firefox/34.0");
			post.addHeader("Accept", "application/json, text/javascript, */*");
			post.addHeader("Accept-Language", "zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3");
			post.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			post.addHeader("Referer", "http://182.151.197.163:7002/FPCY_SCDS_WW/wwfpcy");
			post.setEntity(new UrlEncodedFormEntity(list, "UTF-8"));
			HttpResponse response = null;
			// Transport failures are caught separately, so they report error-service rather than
			// the generic error-other1 below.
			try {
				response = httpclient.execute(post);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(className, e.getMessage(), e);
				result.setReCode("error-service");
				result.setReMessage("四川地税发票验证服务异常！");
				result.setErrMessage(e.getMessage());
				return result;
			}
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					String responseText = EntityUtils.toString(entity);
					Log.d(className, "网站返回结果：" + responseText);
					// The body is already read into responseText, so aborting releases the
					// connection without losing data.
					post.abort();
					if (responseText.indexOf("您输入的图片验证码错误") >= 0) {
						result.setReCode("error-codeerr");
						result.setReMessage("验证码不正确！");
						result.setErrMessage(validate);
					} else {
						// The span opening tag is 16 characters long, so adding 16 starts msg just
						// after it; the text up to the next closing span is the query outcome.
						int start = responseText.indexOf("<span id=\"cxjj\">") + 16;
						String msg = responseText.substring(start);
						// 去掉回车换行
						msg = StringUtils.replaceCRLF(msg.substring(0, msg.indexOf("</span>")));
						Log.d(className, msg);
						// With the sale marker present, the unit name starts after its 3
						// characters and ends one character before the verify marker; otherwise
						// the whole message, with br tags removed, becomes the remark and message.
						if (msg.indexOf("配售给") >= 0) {
							result.setKjdwmc(
									msg.substring(msg.indexOf("配售给") + 3, msg.indexOf("请核实") - 1));
							result.setFpzt("正常");
							result.setBz("操作成功");
							result.setReCode("0");
							result.setReMessage("成功");
							// The 12-character prefix is skipped and the text up to the last count
							// suffix is kept, so the prefix followed by 3 and then the suffix
							// yields cxcs "3".
							result.setCxcs(msg.substring(msg.indexOf("您本次查询为此张发票的第") + 12, msg.lastIndexOf("次查询")));
						} else {
							result.setFpzt("正常");
							result.setBz("操作成功");
							result.setReCode("0");
							result.setBz(msg.replace("<br>", ""));
							result.setReMessage(msg.replace("<br>", ""));
						}
					}
					return result;
				}
			} else {
				// Any non-200 status is reported with the code itself, e.g. 404 gives error-url,
				// "(404)" in the message and "404" in errMessage.
				result.setReCode("error-url");
				result.setReMessage("四川地税发票验证地址异常！(" + response.getStatusLine().getStatusCode() + ")");
				result.setErrMessage(response.getStatusLine().getStatusCode() + "");
				return result;

			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(className, e.getMessage(), e);
			result.setReCode("error-other1");
			result.setReMessage("处理异常！" + e.getMessage());
			result.setErrMessage(e.getMessage());
			return result;
		}
		// Reached only when the status is 200 but the response has no entity.
		result.setReCode("error-other2");
		result.setReMessage("处理失败!");
		return result;
	}

	/**
	 * 获取验证码
	 */
	@Override
	public byte[] getVlidateCode(HttpClient httpclient) {
		try {
			byte[] photo = null;
			Date date = new Date();
			// 验证码地址
			String requestUrl = validCodeUrl + "?t=0." + date.getTime();
			HttpGet get = new HttpGet(requestUrl);
			HttpResponse response = null;
			try {
				get.addHeader("Host", "182.151.197.163:7002");
				get.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:34.0) Gecko/20100101 Firefox/34.0");
				get.addHeader("Accept", "application/json, text/javascript, */*");
				get.addHeader("Accept-Language", "zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3");
				get.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				get.addHeader("Referer", "http://182.151.197.163:7002/FPCY_SCDS_WW/wwfpcy");
				response = httpclient.execute(get);
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(className, "请求" + validCodeUrl + "出错：" + e.getMessage(), e);
				throw new RuntimeException("请求" + validCodeUrl + "出错：" + e.getMessage());
			}
			Log.i(className, "获取验证码：" + response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					photo = EntityUtils.toByteArray(entity);
					get.abort();
				}
			}
			// Null is returned for a non-200 status or a missing entity, so callers must check
			// before showing the image.
			return photo;
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(className, "获取验证码出错：" + e.getMessage(), e);
			throw new RuntimeException("获取验证码出错：" + e.getMessage());
		}
	}

}
