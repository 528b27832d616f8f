/*
 * Checks one invoice against a tax-bureau query page and turns the HTML reply into an
 * ImageCheckResult. getVlidateCode downloads captcha image bytes. invoiceCheck sends the caller's
 * session cookie and the stored code together with the invoice code and number. It sorts the reply
 * by substring matches, and a page that matches none of them goes to parseResult. Both methods use
 * the HttpClient passed in by the caller, and invoiceCheck writes its timeouts into that client's
 * shared params, so later requests on the same client keep them.
 */
package com.vallevan.check.fpyz.gs;

import android.util.Log;

import com.vallevan.check.fpyz.bj.InvoiceCheckServerBJDS;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class CheckGSGSFPServiceImpl implements InvoiceCheckServer {

	public static String validCodeUrl = "http://www.gs12366.gov.cn/nettax/captcha.svl";
	public static String url = "http://www.gs12366.gov.cn/nettax/public/query/fp/queryfplx.do";
	public static String url2 = "http://www.gs12366.gov.cn/nettax/public/query/fp/queryfplx.do";
	public static String className = InvoiceCheckServerBJDS.class.getName();

	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo scanRecord,
			HttpClient httpclient) {
		ImageCheckResult result = new ImageCheckResult();
		try {
			HttpPost httpPost = new HttpPost(url);
			// The timeouts go into the client's params, not the request, so they stay in force
			// after this call: 20 s to connect and 30 s per socket read.
			httpclient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
			httpclient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 30000);
			// A GET to the query page goes out with the session cookie before the POST. Its
			// response is only consumed, to free the connection; only an exception from it changes
			// the outcome, and that ends as error-other1.
			HttpGet httpGet = new HttpGet(url2);
			if (scanRecord.getCookie() != null
					&& scanRecord.getCookie().length() > 0)
				httpGet.addHeader("Cookie", scanRecord.getCookie());
			HttpEntity pageEntity = httpclient.execute(httpGet).getEntity();
			if (pageEntity != null) pageEntity.consumeContent();
			// The empty default means the captcha field is always posted. The same value is echoed
			// in errMessage for captcha and not-found replies.
			String validCode = "";
			if (scanRecord.getCode() != null && scanRecord.getCode().length() > 0)
				validCode = scanRecord.getCode();
			
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();

			nvps.add(new BasicNameValuePair("fpdm", scanRecord
					.getPreInvoiceCode()));
			nvps.add(new BasicNameValuePair("fphm", scanRecord
					.getPreInvoceNum()));
			nvps.add(new BasicNameValuePair("captcha", validCode));
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
			HttpResponse response = null;
			try {
				// The cookie is added under the same non-empty rule as on the GET, so both
				// requests carry the same session.
				if (scanRecord.getCookie() != null
						&& scanRecord.getCookie().length() > 0)
					httpPost.addHeader("Cookie", scanRecord.getCookie());
				response = httpclient.execute(httpPost);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(className, e.getMessage(), e);
				result.setReCode("error-service");
				result.setReMessage("甘肃国税发票验证服务异常！");
				result.setErrMessage(e.getMessage());
				return result;
			}
			// Any non-200 status gives error-url with the code in both fields; for example, 502
			// yields a message ending "(502)" and errMessage "502".
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					String responseText = EntityUtils.toString(entity).trim();
					Log.e(className, "网站返回结果：" + responseText);
					// After trimming, an empty body is read as the site refusing the request and
					// reported as error-limited.
					if (responseText.length() == 0) {
						result.setReCode("error-limited");
						result.setReMessage("请求受限！");
						result.setErrMessage("请求受限！");
						return result;
					}
					// The markers are tested in order, captcha error first and then not found. The
					// first match returns, and anything else is taken as a result page.
					if (responseText.indexOf("验证码输入错误") > -1) {
						result.setReCode("error-codeerr");
						result.setReMessage("验证码输入错误");
						result.setErrMessage(validCode);
						return result;
					}
					if (responseText.indexOf("未查询到您要的发票") > -1) {
						result.setReCode("error-data");
						result.setReMessage("未查询到您要的发票!");
						result.setErrMessage(validCode);
						return result;
					}
					
					// parseResult builds a new object, so whatever was set on result here is
					// dropped; the new reCode is "0" or error-other1.
					result = parseResult(responseText);
				} else {
					result.setReCode("error-url");
					result.setReMessage("甘肃地税发票验证地址异常！("
							+ response.getStatusLine().getStatusCode() + ")");
					result.setErrMessage(response.getStatusLine()
							.getStatusCode() + "");
					return result;
				}
			} else {
				result.setReCode("error-url");
				result.setReMessage("甘肃地税发票验证地址异常！("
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
		}
		return result;
	}
	
	/**
	 * 从返回页面的结果面板中截取纳税人识别号和纳税人名称
	 */
	private ImageCheckResult parseResult(String responseText){
		Log.i(className,"转换结果返回的字符串：" + responseText);
		// The result starts as a success and is overwritten only by the catch below.
		ImageCheckResult r = new ImageCheckResult();
		r.setFpzt("正常");
		r.setBz("操作成功");
		r.setReCode("0");
		
		try {
			String idxStr = "<div class=\"panel-body\"><h4>";
			// When the panel marker is absent, indexOf gives -1 and the later substring(0, -1) on
			// the closing tag throws, which ends in error-other1 with fpzt "非正常".
			int idx = responseText.indexOf(idxStr);
			String str = responseText.substring(idx+idxStr.length());
			idx = str.indexOf("</h4></div>");
			str = str.substring(0,idx);
			System.out.println("====返回结果截串=======");
			System.out.println(str);
			System.out.println("====返回结果截串=======");
			
			// The taxpayer ID is the text after the marker up to the next comma. For
			// "纳税人识别号是:123,..." it yields "123". A missing comma throws into the catch.
			idxStr = "纳税人识别号是:";
			idx = str.indexOf(idxStr);
			String nsrsbh = str.substring(idx+idxStr.length());
			nsrsbh = nsrsbh.substring(0,nsrsbh.indexOf(","));
			r.setKjdwnsrsbh(nsrsbh);
			
			idxStr = "纳税人名称是:";
			idx = str.indexOf(idxStr);
			// The name runs from its marker to "的纳税人".
			String nsrmc = str.substring(idx+idxStr.length());
			nsrmc = nsrmc.substring(0,nsrmc.indexOf("的纳税人"));
			r.setKjdwmc(nsrmc);
			// On success bz is replaced by the whole panel text.
			r.setBz(str);
			System.out.println("发票状态:正常");
			r.setFpzt("正常");			
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(className,e.getMessage(),e);
			r.setBz(e.getMessage());
			r.setFpzt("非正常");
			r.setReCode("error-other1");
			r.setReMessage("处理异常！" + e.getMessage());
		}
		return r;
	}
	
	@Override
	public byte[] getVlidateCode(HttpClient httpclient) {
		try {

			byte[] validCode = null;
			String getUrl = validCodeUrl + "?d=" + new Date().getTime();
			HttpGet httpGet = new HttpGet(validCodeUrl);
			HttpResponse response = null;
			try {
				// A send failure is rethrown here and then caught by the outer catch, so the
				// caller sees a RuntimeException whose message carries both prefixes.
				response = httpclient.execute(httpGet);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(className,"请求" + validCodeUrl + "出错："+e.getMessage(),e);
				throw new RuntimeException("请求" + validCodeUrl + "出错："
						+ e.getMessage());
			}
			Log.d(className, "获取验证码："
					+ response.getStatusLine().getStatusCode());
			// A non-200 status or a missing entity returns null rather than throwing.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					validCode = EntityUtils.toByteArray(entity);
					// The body has already been read fully into the byte array, so aborting only
					// releases the connection.
					httpGet.abort();
				}
			}
			return validCode;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(className, "获取验证码出错："+e.getMessage(),e);
			throw new RuntimeException("获取验证码出错：" + e.getMessage());
		}
	}
	
}
