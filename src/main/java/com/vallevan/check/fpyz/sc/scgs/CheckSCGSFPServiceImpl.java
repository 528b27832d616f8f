/*
 * Checks an invoice against a tax web form by posting the invoice code, the invoice number and a
 * verification code, then sorts the HTML reply into an ImageCheckResult by looking for marker
 * substrings. getVlidateCode fetches the verification-code image. The code read from that image
 * reaches invoiceCheck through sri.getCode(). Both methods take the caller's HttpClient, so
 * anything the client keeps between requests is shared by them. Transport failures, non-200
 * statuses, recognised replies and unrecognised replies each end in their own reCode.
 */
package com.vallevan.check.fpyz.sc.scgs;

import android.util.Log;

import com.vallevan.check.service.InvoiceCheckServer;
import com.vallevan.check.vo.ImageCheckResult;
import com.vallevan.check.vo.ScanRecordInfo;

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
 * 四川国税查发票
 */
public class CheckSCGSFPServiceImpl implements InvoiceCheckServer {
	public static String url = "http://wsbs.sc-n-tax.gov.cn/sscx/fpcx.htm";
	/**
	 * Image endpoint for the verification code; getVlidateCode appends a changing query value to
	 * it.
	 */
	public static String validCodeUrl = "http://wsbs.sc-n-tax.gov.cn/vcode";
	public static String className = CheckSCGSFPServiceImpl.class.getName();

	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo sri, HttpClient httpclient) {
		ImageCheckResult result = new ImageCheckResult();
		try {
			HttpPost httpPost = new HttpPost(url);
			// These set the shared client's own params, so the 20000 ms limits stay in force for
			// later requests made with the same client.
			httpclient.getParams().setParameter("http.connection.timeout", 20000);// 设置连接超时
			httpclient.getParams().setParameter("http.socket.timeout", 20000);// 设置传输超时
			// A null or empty code is sent as an empty vcode field rather than failing here, which
			// leaves rejection to the site.
			String validCode = "";
			if (sri.getCode() != null && sri.getCode().length() > 0) {
				validCode = sri.getCode();
			}
			Log.i(className, "网站验证码：" + validCode);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("fpdm", sri.getPreInvoiceCode()));// 票据代码
			nvps.add(new BasicNameValuePair("fphm", sri.getPreInvoceNum()));// 票据号码
			nvps.add(new BasicNameValuePair("vcode", validCode));
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			HttpResponse response = null;
			try {
				httpPost.addHeader("Host", "wsbs.sc-n-tax.gov.cn");
				httpPost.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:34.0) Gecko/20100101 Firefox/34.0");
				httpPost.addHeader("Accept", "application/json, text/javascript, */*");
				httpPost.addHeader("Accept-Language", "zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3");
				httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				httpPost.addHeader("Referer", "http://wsbs.sc-n-tax.gov.cn/sscx/fpcx.htm");
				// Only a failure while executing the request is reported as error-service;
				// failures building the form or reading the body reach the outer catch as
				// error-other1.
				response = httpclient.execute(httpPost);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(className, e.getMessage(), e);
				result.setReCode("error-service");
				result.setReMessage("四川国税发票验证服务异常！");
				result.setErrMessage(e.getMessage());
				return result;
			}
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity resEntity = response.getEntity();
				if (resEntity != null) {
					String responseText = EntityUtils.toString(resEntity);
					Log.e(className, "网站返回结果：" + responseText);
					// Markers are tested in this order and the first match wins, so a page holding
					// both the not-found text and the field labels counts as not found.
					if (responseText.contains("查询无此票")) {
						result.setFpzt("非正常");
						result.setReCode("error-no");
						result.setReMessage("查询无此票!");
						httpPost.abort();
						return result;
					} else if (responseText.contains("验证码错误，请重新输入")) {
						result.setBz("验证码错误");
						result.setReCode("error-no");
						result.setReMessage("验证码错误!");
						httpPost.abort();
						return result;
					} else if (responseText.contains("发票名称")) {
						result.setBz("操作成功");
						result.setReCode("0");
						result.setReMessage("成功");
						// Each field is taken the same way: find its label, skip past the next
						// "<td>" (4 characters), and keep the text up to the next "</td>",
						// trimmed; for example, a label followed by "<td> A </td>" gives "A".
						String tempStr = responseText;
						int ind = tempStr.indexOf("发票名称");
						if (ind != -1) {
							tempStr = tempStr.substring(ind);
							tempStr = tempStr.substring(tempStr.indexOf("<td>") + 4);
							result.setFpmc(tempStr.substring(0, tempStr.indexOf("</td>")).trim());
						}
						tempStr = responseText;
						// A label that is absent leaves its result field unset while the success
						// code stays; a missing "</td>" makes substring throw, which the outer
						// catch reports as error-other1.
						ind = tempStr.indexOf("领购人");
						if (ind != -1) {
							tempStr = tempStr.substring(ind);
							tempStr = tempStr.substring(tempStr.indexOf("<td>") + 4);
							result.setKjdwmc(tempStr.substring(0, tempStr.indexOf("</td>")).trim());
						}

						tempStr = responseText;
						ind = tempStr.indexOf("发票状态");
						if (ind != -1) {
							tempStr = tempStr.substring(ind);
							tempStr = tempStr.substring(tempStr.indexOf("<td>") + 4);
							result.setFpzt(tempStr.substring(0, tempStr.indexOf("</td>")).trim());
						}
						tempStr = responseText;
						ind = tempStr.indexOf("价税合计金额");
						if (ind != -1) {
							tempStr = tempStr.substring(ind);
							tempStr = tempStr.substring(tempStr.indexOf("<td>") + 4);
							result.setKjje(tempStr.substring(0, tempStr.indexOf("</td>")).trim());
						}
						return result;
					} else if (responseText.contains("error-tips")) {
						// Tabs and line breaks are removed before the marker is located, so the
						// fixed offset below is counted on the flattened text.
						responseText = responseText.replace("\t", "").replace("\r", "").replace("\n", "");
						int start = responseText.indexOf("error-tips");
						result.setFpzt("非正常");
						result.setReCode("error-no");
						// skip the markup after the error-tips marker to reach the message text
						String errtip = responseText.substring(start + 35);
						System.out.println(errtip);
						System.out.println(errtip.substring(0, errtip.indexOf("</div>")));
						// The message is everything from that offset up to the first "</div>"
						// after it.
						result.setReMessage(errtip.substring(0, errtip.indexOf("</div>")));
						httpPost.abort();
						return result;
					}
				}

			} else {
				// The status code goes into both messages, so a 503 gives an errMessage of "503".
				result.setReCode("error-url");
				result.setReMessage("四川国税发票验证地址异常！(" + response.getStatusLine().getStatusCode() + ")");
				result.setErrMessage("" + response.getStatusLine().getStatusCode());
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
		// Reached only when a 200 response has no entity or its body matches none of the four
		// markers.
		result.setReCode("error-other2");
		result.setReMessage("处理失败!");
		return result;
	}

	@Override
	public byte[] getVlidateCode(HttpClient httpclient) {
		try {
			byte[] bb = null;
			Date d = new Date();
			// The "?v=0." prefix plus the current millisecond time gives each request its own URL;
			// a getTime() of 1234 gives "?v=0.1234".
			String url = validCodeUrl + "?v=0." + d.getTime();
			HttpGet httpGet = new HttpGet(url);
			HttpResponse response = null;
			try {
				response = httpclient.execute(httpGet);
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(className, "请求" + validCodeUrl + "出错：" + e.getMessage(), e);
				// This exception is caught again by the outer catch and rethrown with the second
				// prefix added in front of the message.
				throw new RuntimeException("请求" + validCodeUrl + "出错：" + e.getMessage());
			}
			Log.i(className, "获取验证码：" + response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() == 200) {// 200表示成功
				HttpEntity resEntity = response.getEntity();
				if (resEntity != null) {
					bb = EntityUtils.toByteArray(resEntity);
					httpGet.abort();
				}
			}
			// Null when the status is not 200 or the response has no entity; callers must handle a
			// null image.
			return bb;
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(className, "获取验证码出错：" + e.getMessage(), e);
			throw new RuntimeException("获取验证码出错：" + e.getMessage());
		}
	}

}
