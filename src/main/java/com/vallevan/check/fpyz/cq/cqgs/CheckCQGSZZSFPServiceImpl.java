/*
 * Checks a VAT special invoice against a remote verification service in two requests: first a page
 * is loaded to scrape a form token, then the token is posted with the invoice code, number,
 * amount, seller tax number, issue date and a user-typed verification code. As in the other
 * checker, getVlidateCode returns the verification image bytes, and the typed answer arrives
 * through record.getCode(). Only a page containing the exact match sentence is reported as a pass
 * (reCode "0"); every other path sets an error code. On a pass, the seller name is left empty and
 * the tax number is copied from the record rather than read from the page.
 */
package com.vallevan.check.fpyz.cq.cqgs;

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
import org.apache.http.util.EntityUtils;

public class CheckCQGSZZSFPServiceImpl implements InvoiceCheckServer {

	/**
	 * Both URLs already carry a query string, so getVlidateCode appends its timestamp with &
	 * rather than ?.
	 */
	public static String validCodeUrl = "http://218.70.65.72:7002"
			+ "/cqfpcy/netinv/search.do?method=randomImage";
	// 国税发票查验地址
	public static String url = "http://218.70.65.72:7002"
			+ "/cqfpcy/netinv/callback.do?method=preQueryInvoiceFact";
	// 获取最新TOKEN地址
	public static String indexUrl = "http://218.70.65.72:7002/cqfpcy/main.jsp";

	/**
	 * Tag used for every Log call in this class.
	 */
	public static String className = CheckCQGSZZSFPServiceImpl.class.getName();

	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo record,
			HttpClient httpclient) {
		ImageCheckResult result = new ImageCheckResult();
		try {
			HttpPost httpPost = new HttpPost(url);

			// Timeouts are in milliseconds on the caller's client; getToken sets the same values
			// again before its own request.
			httpclient.getParams().setParameter("http.connection.timeout",
					20000);
			httpclient.getParams().setParameter("http.socket.timeout", 20000);

			String validCode = "";
			if (record.getCode() != null && record.getCode().length() > 0) {
				validCode = record.getCode();
			}
			Log.i(className, "网站验证码：" + validCode);
			// 获取TOKEN
			String htmlTOKEN = this.getToken(httpclient, record);
			// The token comes from a separate GET made before this post; if that fetch fails,
			// getToken returns "" and the post still goes out with an empty token.
			List<NameValuePair> nvps = new ArrayList<NameValuePair>(); // 生成请求参数
			nvps.add(new BasicNameValuePair("token", htmlTOKEN));
			nvps.add(new BasicNameValuePair("search_fpdm", record
					.getPreInvoiceCode()));
			nvps.add(new BasicNameValuePair("search_fphm", record
					.getPreInvoceNum()));
			nvps.add(new BasicNameValuePair("search_je", record.getPreMoneySum()));
			nvps.add(new BasicNameValuePair("search_kjfsbh", record
					.getPreEntTaxNum()));
			nvps.add(new BasicNameValuePair("search_kprq", record
					.getPreInvoiceDate()));
			nvps.add(new BasicNameValuePair("search_yzm", validCode));
			nvps.add(new BasicNameValuePair("abc", "000"));

			// The form is encoded as UTF-8 to match the charset named in the Content-Type header
			// below.
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
			HttpResponse response;
			try {
				httpPost.addHeader("Host", "218.70.65.72:7002");
				httpPost.addHeader("User-Agent",
						"Mozilla/5.0 (Windows NT 6.1; WOW64; rv:34.0) Gecko/20100101 Firefox/34.0");
				httpPost.addHeader("Accept",
						"application/json, text/javascript, */*");
				httpPost.addHeader("Accept-Language",
						"zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3");
				httpPost.addHeader("Content-Type",
						"application/x-www-form-urlencoded; charset=UTF-8");
				httpPost.addHeader("Referer",
						"http://218.70.65.72:7002/cqfpcy/netinv/callback.do?method=preQueryInvoiceFact");
				response = httpclient.execute(httpPost);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(className, e.getMessage(), e);
				result.setReCode("error-service");
				result.setReMessage("重庆国税发票验证服务异常！");
				result.setErrMessage(e.getMessage());
				return result;
			}
			// A non-200 status returns here, so the code below handles only OK responses.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				result.setReCode("error-url");
				result.setReMessage("重庆国税发票验证地址异常！("
						+ response.getStatusLine().getStatusCode() + ")");
				result.setErrMessage(response.getStatusLine().getStatusCode()
						+ "");
				return result;
			}
			HttpEntity myEntity = response.getEntity();
			if (myEntity != null) {
				String responseText = EntityUtils.toString(myEntity);

				Log.d(className, "网站返回结果：" + responseText + "\r\n验证码=" + validCode );
				int index = 0;
				// Order matters: the wrong-code text is tested first; after that, any page without
				// the exact match sentence, including an empty or unexpected page, counts as a
				// mismatch (error-no).
				if ((index = responseText.indexOf("验证码不正确")) >= 0) {
					result.setReCode("error-codeerr");
					result.setReMessage("验证码不正确！");
					result.setErrMessage(validCode);
					httpPost.abort();
					return result;
				} else if ((index = responseText.indexOf("与开票方采集信息相符。")) < 0) {
					result.setFpzt("非正常");
					result.setReCode("error-no");
					result.setReMessage("此开具信息不相符!");
					httpPost.abort();
					return result;
				}
				result.setFpzt("正常");
				result.setBz("与开票方采集信息相符。");
				result.setReCode("0");
				result.setReMessage("与开票方采集信息相符。");

				result.setKjdwmc("");
				// Only the tax number the caller supplied is echoed back; the page is not parsed
				// for seller details.
				result.setKjdwnsrsbh(record.getPreEntTaxNum());
				result.setFpmc("重庆增值税专用发票");
				return result;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e(className, ex.getMessage(), ex);
			result.setReCode("error-other1");
			result.setReMessage("处理异常！" + ex.getMessage());
			result.setErrMessage(ex.getMessage());
			return result;
		}
		// Reached only when a 200 response has no entity.
		result.setReCode("error-other2");
		result.setReMessage("处理失败!");
		return result;
	}

	/**
	 * 获取最新Token
	 */
	private String getToken(HttpClient httpclient, ScanRecordInfo record) {
		ImageCheckResult result = new ImageCheckResult();
		// Every failure path returns "" rather than throwing, so invoiceCheck cannot tell a failed
		// fetch from a page that has no token.
		String htmlTOKEN = "";

		try {
			HttpGet httpget = new HttpGet(indexUrl);

			httpclient.getParams().setParameter("http.connection.timeout",
					20000);
			httpclient.getParams().setParameter("http.socket.timeout", 20000);

			httpget.setHeader("User-Agent",
					"Mozilla/5.0 (Windows NT 6.1; WOW64; rv:33.0) Gecko/20100101 Firefox/33.0");
			HttpResponse response;
			try {
				response = httpclient.execute(httpget);
			} catch (Exception e) {
				e.printStackTrace();
				Log.d(className, e.getMessage(), e);
				result.setReCode("error-service");
				result.setReMessage("重庆国税发票验证服务异常！");
				result.setErrMessage(e.getMessage());
				return "";
			}
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				result.setReCode("error-url");
				result.setReMessage("重庆国税发票验证地址异常！("
						+ response.getStatusLine().getStatusCode() + ")");
				result.setErrMessage(response.getStatusLine().getStatusCode()
						+ "");
				return "";
			}
			HttpEntity myEntity = response.getEntity();
			if (myEntity != null) {
				String responseText = EntityUtils.toString(myEntity);

				int index = 0;
				// The attribute name="token" is 12 characters, so for name="token" value="ab12"/>
				// the rest is cut at "/> to give value="ab12, and the text after the first ="
				// gives ab12; if "/> is missing, substring throws and the outer catch returns "".
				if ((index = responseText.indexOf("name=\"token\"")) >= 0) {
					String tmp = responseText.substring(index + 12);
					tmp = tmp.substring(0, tmp.indexOf("\"/>"));
					htmlTOKEN = tmp.substring(tmp.indexOf("=\"") + 2);
				}
				Log.d(className, "网站返回结果：" + responseText + "\r\nhtmlTOKEN=" + htmlTOKEN);
				return htmlTOKEN;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e(className, ex.getMessage(), ex);
			result.setReCode("error-other1");
			result.setReMessage("处理异常！" + ex.getMessage());
			result.setErrMessage(ex.getMessage());
			return "";
		}
		// Reached only when a 200 response has no entity.
		result.setReCode("error-other2");
		result.setReMessage("处理失败!");
		return "";
	}

	/**
	 * Returns image bytes on a 200 response with a body and null otherwise; any failure is thrown
	 * as a RuntimeException whose message carries both catch prefixes.
	 */
	@Override
	public byte[] getVlidateCode(HttpClient httpclient) {
		try {
			byte[] validCode = null;
			// 取得验证码图片
			Date dt = new Date();
			// For example, a time of 12345 ms gives ...method=randomImage&d=12345, so each call
			// uses a distinct URL.
			String imgurl = validCodeUrl + "&d=" + dt.getTime();
			HttpGet httpget = new HttpGet(imgurl);
			HttpResponse response;
			try {
				response = httpclient.execute(httpget);
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(className, "请求" + validCodeUrl + "出错：" + e.getMessage(), e);
				throw new RuntimeException("请求" + validCodeUrl + "出错："
						+ e.getMessage());
			}
			Log.i(className, "获取验证码：" + response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity myEntity = response.getEntity();
				if (myEntity != null) {
					validCode = EntityUtils.toByteArray(myEntity);
					// The bytes are already read, so abort only releases the connection.
					httpget.abort();
				}
			}
			return validCode;
		}

		catch (Exception ex) {
			ex.printStackTrace();
			Log.i(className, "获取验证码出错：" + ex.getMessage(), ex);
			throw new RuntimeException("获取验证码出错：" + ex.getMessage());
		}
	}
}
