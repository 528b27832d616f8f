/*
 * Checks one invoice against a JSON query endpoint. invoiceCheck posts the invoice code and
 * number, a fixed tid, the captcha and the record's auth code, with browser-style headers. It then
 * maps the reply's "result" and "msg" fields to a result code, and a reply that fits no known case
 * ends as error-other2. getVlidateCode fetches captcha image bytes from a URL carrying a
 * timestamp. Both methods use the caller's HttpClient, and the timeouts set in invoiceCheck are
 * written into that client's shared params.
 */
package com.vallevan.check.fpyz.gx.gxds;

import android.util.Log;

import com.vallevan.check.service.InvoiceCheckServer;
import com.vallevan.check.vo.ImageCheckResult;
import com.vallevan.check.vo.ScanRecordInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CheckGXDSFPServiceImpl implements InvoiceCheckServer {

	public static String validCodeUrl = "http://222.216.195.41:7366/fpzwcx/loginimage.jsp";

	public static String url = "http://222.216.195.41:7366/fpzwcx/fpcx/fpcx!query.action?";

	public static String className = CheckGXDSFPServiceImpl.class.getName();

	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo scanRecord,
			HttpClient httpclient) {
		ImageCheckResult result = new ImageCheckResult();
		try {
			HttpPost httpPost = new HttpPost(url);
			// Both timeouts are 20 s and, being client params, persist for later requests on the
			// same client.
			httpclient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
			httpclient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 20000);
			// The empty default keeps the yzm field present even when no code was entered.
			String validCode = "";
			if (scanRecord.getCode() != null
					&& scanRecord.getCode().length() > 0)
				validCode = scanRecord.getCode();
			Log.i(className, "网站验证码：" + validCode);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();

			nvps.add(new BasicNameValuePair("fpdm", scanRecord
					.getPreInvoiceCode()));
			nvps.add(new BasicNameValuePair("fphm", scanRecord
					.getPreInvoceNum()));
			// tid is always the constant "two".
			nvps.add(new BasicNameValuePair("tid", "two"));
			nvps.add(new BasicNameValuePair("yzm", validCode));
			nvps.add(new BasicNameValuePair("cxm", scanRecord.getAuthCode()));
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));

			// 添加http 头信息
			httpPost.addHeader("Host", "222.216.195.47:7366");
			httpPost.addHeader("User-Agent",
					"Mozilla/5.0 (Windows NT 6.1; WOW64; rv:39.0) Gecko/20100101 Firefox/39.0");
			httpPost.addHeader("Accept", "text/html, */*; q=0.01");
			httpPost.addHeader("Accept-Language",
					"zh-CN,zh;q=0.8,en-US;q=0.5,en;q=0.3");
			httpPost.addHeader("Content-Type",
					"application/x-www-form-urlencoded; charset=UTF-8");
			httpPost.addHeader("Referer",
					"http://222.216.195.47:7366/fpzwcx/query.jsp");

			// The headers are added to this request only, so each call sends them again.
			HttpResponse response = null;
			try {
				// Only a failure to send gives error-service. Later failures, such as a body that
				// is not JSON, go to the outer catch as error-other1.
				response = httpclient.execute(httpPost);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(className, e.getMessage(), e);
				result.setReCode("error-service");
				result.setReMessage("广西地税发票验证服务异常！");
				result.setErrMessage(e.getMessage());
				return result;
			}
			// A non-200 status gives error-url with the status code, for example "(404)" in the
			// message and "404" in errMessage.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					String responseText = EntityUtils.toString(entity);
					Log.d(className, "网站返回结果：" + responseText);
					// 取得结果
					JSONObject resultObject = new JSONObject(responseText);
					// data is read before result is checked; it is null when the response has no
					// data object, as a captcha error or a not-found reply may.
					JSONObject dataJsonObject = resultObject
							.optJSONObject("data");
					
					// 验证码错误
					if (resultObject.getString("result").equals("error_show")
							&& resultObject.getString("msg").contains("验证码错误")) {
						result.setFpzt("非正常");
						result.setReCode("error-codeerr");
						result.setReMessage("验证码错误");
						return result;
					}

					// 查询成功
					if ("success".equals(resultObject.getString("result"))) {
						result.setFpzt("正常");
						result.setReCode("0");
						result.setKjdwmc(dataJsonObject.getString("skdw"));
						result.setKjje(dataJsonObject.getString("kpje"));
						result.setCxcs(dataJsonObject.getString("cxcs"));
						return result;
					}

					// 未查询到
					if (resultObject.getString("result").equals("error")
							&& resultObject.getString("msg").contains("不存在")) {
						result.setFpzt("非正常");
						result.setReCode("error-no");
						result.setReMessage("发票不存在");
						return result;
					}

				}
			} else {
				result.setReCode("error-url");
				result.setReMessage("广西地税发票验证地址异常！("
						+ response.getStatusLine().getStatusCode() + ")");
				result.setErrMessage(response.getStatusLine().getStatusCode()
						+ "");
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
		// This line is reached on a 200 with no entity, or on a reply matching none of the three
		// branches, such as result "error" with a different msg.
		result.setReCode("error-other2");
		result.setReMessage("处理失败!");
		return result;
	}

	@Override
	public byte[] getVlidateCode(HttpClient httpclient) {
		try {

			byte[] validCode = null;
			Date date = new Date();
			// The millisecond timestamp gives each captcha request a different URL.
			HttpGet httpGet = new HttpGet(validCodeUrl + "?d="
					+ date.getTime()); 
			HttpResponse response = null;
			try {
				// A send failure is wrapped here and again by the outer catch, so the final
				// message carries both prefixes.
				response = httpclient.execute(httpGet);
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(className, "请求" + validCodeUrl + "出错：" + e.getMessage(), e);
				throw new RuntimeException("请求" + validCodeUrl + "出错："
						+ e.getMessage());
			}
			Log.i(className, "获取验证码："
					+ response.getStatusLine().getStatusCode());
			// A non-200 status or a missing entity returns null.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					validCode = EntityUtils.toByteArray(entity);
					httpGet.abort();
				}
			}
			return validCode;
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(className, "获取验证码出错：" + e.getMessage(), e);
			throw new RuntimeException("获取验证码出错：" + e.getMessage());
		}
	}

}
