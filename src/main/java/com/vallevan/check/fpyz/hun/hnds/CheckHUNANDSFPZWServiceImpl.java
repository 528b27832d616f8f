/*
 * Checks an invoice against the Hunan local tax web service. getVlidateCode downloads a captcha
 * image with the caller's HttpClient. invoiceCheck posts the record's invoice code, number, money
 * sum and captcha text, then maps the HTML reply onto an ImageCheckResult. The two methods share
 * no state, so the caller must carry the captcha text and any cookie into the record between the
 * two calls.
 */
package com.vallevan.check.fpyz.hun.hnds;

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

public class CheckHUNANDSFPZWServiceImpl implements InvoiceCheckServer {
	public static String validCodeUrl = "http://www.hnds.gov.cn/wssb/rand.action";

	public static String url = "http://www.hnds.gov.cn/wssb/invoiceVerify.action";

	public static String className = CheckHUNANDSFPZWServiceImpl.class.getName();


	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo dscanRec, HttpClient httpclient) {
		ImageCheckResult result = new ImageCheckResult();
		try {
			HttpPost httpPost = new HttpPost(url);
			
			// These calls change the passed-in client's own parameters, so the 20-second limits
			// stay in force for later requests made with the same client.
			httpclient.getParams().setParameter("http.connection.timeout", 20000);// 设置连接超时时间
			httpclient.getParams().setParameter("http.socket.timeout", 20000);// 设置读取数据超时时间
			String validCode = "";
			///////// 验证码有关问题 /////////////////
			if (dscanRec.getCode() != null && dscanRec.getCode().length() > 0) {
				// 网站验证码
				validCode = dscanRec.getCode();
			}
			Log.i(className, "网站验证码：" + validCode);
			HttpResponse response;

			try {
				// Question marks and leading or trailing whitespace are removed before sending,
				// and this cleaned value is what gets reported back on a captcha error.
				validCode = validCode.replace("?", "").trim();
				
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("invCode", dscanRec
						.getPreInvoiceCode()));
				nvps.add(new BasicNameValuePair("invNo", dscanRec
						.getPreInvoceNum()));
				nvps.add(new BasicNameValuePair("invMoney", dscanRec
						.getPreMoneySum()));
				nvps.add(new BasicNameValuePair("rand", validCode));
				httpPost.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
				
				// 添加消息头
				httpPost.addHeader("Host", "www.hnds.gov.cn");
				httpPost.addHeader("User-Agent",
						"Mozilla/5.0 (Windows NT 6.1; WOW64; rv:34.0) Gecko/20100101 Firefox/34.0");
				httpPost.addHeader("Accept",
						"application/json, text/javascript, */*");
				httpPost.addHeader("Accept-Language",
						"zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3");
				httpPost.addHeader("Content-Type",
						"application/x-www-form-urlencoded; charset=UTF-8");
				httpPost.addHeader("Referer",
						"http://www.hnds.gov.cn/hnmh/bsfw/zxcx/fpzwcx/default.htm");
				// The record's cookie is attached only when it is non-null and non-empty.
				if (dscanRec.getCookie() != null
						&& dscanRec.getCookie().length() > 0) {
					httpPost.addHeader("Cookie", dscanRec.getCookie());
				}
				response = httpclient.execute(httpPost);				
			} catch (Exception e1) {
				e1.printStackTrace();
				Log.e(className, e1.getMessage(), e1);
				result.setReCode("error-service");
				result.setReMessage("湖南省地税发票验证服务异常！");
				result.setErrMessage(e1.getMessage());
				return result;
			}
			// Any status other than 200, or a 200 with no body, falls through and returns a result
			// with no code or message set.
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity myEntity = response.getEntity();
				if (myEntity != null) {
					String responseText = EntityUtils.toString(myEntity);
					Log.d(className, "网站返回结果："
							+ responseText);
					// The body is already read into responseText, so aborting only releases the
					// connection.
					httpPost.abort();					
					// Success is recognised by the fc3 class marker. Kjdwmc is the text between
					// that marker and the next '<', e.g. '<td class="fc3">ABC</td>' yields ABC.
					if (responseText.contains("class=\"fc3\">")) {
						String temp = "class=\"fc3\">";
						result.setReCode("0");
						result.setFpzt("正常");
						result.setBz("操作成功");
						result.setReMessage("操作成功");
						String result1 = responseText.substring(responseText.indexOf(temp)
								+ temp.length());
						result.setKjdwmc(StringUtils.replaceCRLF(result1
								.substring(0, result1.indexOf("<"))));
					} else if (StringUtils.replaceCRLF(responseText).equals("error")) {
						result.setReCode("error-codeerr");
						result.setFpzt("非正常");
						result.setBz("验证码不正确");
						result.setReMessage("验证码不正确");
						result.setErrMessage(validCode);
					} else {
						result.setReCode("error-no");
						result.setFpzt("非正常");
						result.setBz("发票信息不匹配");
						result.setReMessage("发票信息不匹配");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(className, e.getMessage(), e);
			result.setReCode("error-other1");
			result.setReMessage("处理异常！" + e.getMessage());
			result.setErrMessage(e.getMessage());
		}
		return result;
	}

	// 获取网站验证码图片
	@Override
	public byte[] getVlidateCode(HttpClient httpclient) {
		byte[] validCode = null;
		try {
			Date date = new Date();
			// The current time in milliseconds is appended as d, so every captcha request has a
			// distinct URL.
			HttpGet httpGet = new HttpGet(validCodeUrl + "?d=" + date.getTime());
			HttpResponse response;
			try {
				response = httpclient.execute(httpGet);
			} catch (Exception e1) {
				e1.printStackTrace();
				Log.i(className, "请求" + validCodeUrl
						+ "出错：" + e1.getMessage(), e1);
				throw new RuntimeException("请求" + validCodeUrl
						+ "出错：" + e1.getMessage());
			}
			Log.i(className, "获取验证码：" + response.getStatusLine().getStatusCode());
			// The image bytes are returned only for a 200 reply with a body; otherwise the method
			// returns null.
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity myEntity = response.getEntity();
				if (myEntity != null) {
					validCode = EntityUtils.toByteArray(myEntity);
					httpGet.abort();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(className, "获取验证码出错：" + e.getMessage(), e);
			throw new RuntimeException("获取验证码出错：" + e.getMessage());
		}
    	return validCode;
	}

}
