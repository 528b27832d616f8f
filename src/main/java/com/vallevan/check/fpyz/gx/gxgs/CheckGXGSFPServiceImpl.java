/*
 * Checks an invoice against a provincial tax query site by form POST, and fetches that site's
 * captcha image, reporting each check outcome through an ImageCheckResult instead of throwing.
 * getVlidateCode and invoiceCheck take the same HttpClient, so the captcha a person types is sent
 * back in the session it came from. invoiceCheck loads the query page first, then posts the
 * invoice fields, classifies the HTML reply by substring matches, and cuts its explanation text
 * out of a styled div.
 */
package com.vallevan.check.fpyz.gx.gxgs;

import android.util.Log;

import com.vallevan.check.fpyz.gz.gzds.CheckGZDSSGServiceImpl;
import com.vallevan.check.service.InvoiceCheckServer;
import com.vallevan.check.vo.ImageCheckResult;
import com.vallevan.check.vo.ScanRecordInfo;
import com.vallevan.layout.fpyz.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class CheckGXGSFPServiceImpl implements InvoiceCheckServer {

	//验证码图片地址
	public static String validCodeUrl = "http://www.gxgs.gov.cn:9600/fpcxweb/randomImage";
	//校验发票的地址
	public static String url = "http://www.gxgs.gov.cn:9600/fpcxweb/fpcx.action";
	/**
	 * Tag passed to every Log call in this class.
	 */
	public static String className = CheckGZDSSGServiceImpl.class.getName();

	/**
	 * Every path returns a result: reCode "0" when the reply contains the phrase meaning "reported
	 * normally", "error-no" otherwise, "error-codeerr" on a captcha complaint, "error-service"
	 * when the POST throws, "error-url" on a non-200 status, and "error-other1" on any other
	 * exception.
	 */
	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo record,
			HttpClient httpclient) {
		ImageCheckResult result = new ImageCheckResult();
		try {
			HttpPost httpPost = new HttpPost(url);
			// Both timeouts are in milliseconds and are set on the shared client's params, so they
			// stay in force for later requests made with the same client.
			httpclient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
			httpclient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 20000);
			
			// 先访问查询页面
			HttpPost httpPost1 = new HttpPost("http://www.gxgs.gov.cn:9600/fpcxweb/fpcxGxsj.action");
			httpPost1.addHeader("Host", "www.gxgs.gov.cn:9600");
			httpPost1.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:34.0) Gecko/20100101 Firefox/34.0");
			httpPost1.addHeader("Accept", "application/json, text/javascript, */*");
			httpPost1.addHeader("Accept-Language", "zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3");
			httpPost1.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			httpPost1.addHeader("Referer", "http://www.gxgs.gov.cn:9600/fpcxweb/fpcxGxsj.action");
			// The query page is loaded only for its effect on the client's session; its body is
			// discarded, and consumeContent frees the connection for the next POST.
			HttpEntity pageEntity = httpclient.execute(httpPost1).getEntity();
			if (pageEntity != null) pageEntity.consumeContent();
			
			// An empty string is used when no code was entered, so the yzm field is always present
			// in the form.
			String validCode = "";
			if (record.getCode() != null && record.getCode().length() > 0) {
				validCode = record.getCode();
			}
			Log.i(className, "网站验证码：" + validCode);

			// 设置参数
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();

			nvps.add(new BasicNameValuePair("queryMothd", "0"));
			nvps.add(new BasicNameValuePair("fpdm", record
					.getPreInvoiceCode()));//发票代码
			nvps.add(new BasicNameValuePair("fphm", record
					.getPreInvoceNum()));//发票号码
			nvps.add(new BasicNameValuePair("nsrsbh", record
					.getPreEntTaxNum()));//纳税人识别号
			nvps.add(new BasicNameValuePair("fpje", 
					record.getPreMoneySum()));//发票金额
			nvps.add(new BasicNameValuePair("kprq", record
					.getPreInvoiceDate()));//开票日期
			nvps.add(new BasicNameValuePair("yzm", validCode));//验证码
			
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));

			httpPost.addHeader("Host", "www.gxgs.gov.cn:9600");
			httpPost.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:34.0) Gecko/20100101 Firefox/34.0");
			httpPost.addHeader("Accept", "application/json, text/javascript, */*");
			httpPost.addHeader("Accept-Language", "zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3");
			httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			httpPost.addHeader("Referer", "http://www.gxgs.gov.cn:9600/fpcxweb/fpcx.action");
			// The record's cookie is sent only when it is non-empty; otherwise no Cookie header is
			// set here.
			if (record.getCookie() != null&&record.getCookie().length()>0) {
				httpPost.addHeader("Cookie", record.getCookie());
			}
			HttpResponse response;
			// A failing POST is reported as "error-service", apart from later errors, so callers
			// can tell an unreachable service from a bad reply.
			try {
				response = httpclient.execute(httpPost);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(className, e.getMessage(), e);
				result.setReCode("error-service");
				result.setReMessage("广西国税发票验证服务异常！");
				result.setErrMessage(e.getMessage());
				return result;
			}

			StatusLine status = response.getStatusLine();
			if (status.getStatusCode() != HttpStatus.SC_OK) {
				result.setReCode("error-url");
				result.setReMessage("广西地税发票验证地址异常！("+ status.getStatusCode() + ")");
				result.setErrMessage(status.getStatusCode()+"");
				return result;
			}
			HttpEntity myEntity = response.getEntity();
			if (myEntity != null) {
				String responseText = EntityUtils.toString(myEntity);
				Log.d(className, "网站返回结果：" + responseText);
				// The captcha check runs first and returns at once, keeping the typed code in
				// errMessage so the caller can show it and fetch a new image.
				if (responseText.contains("验证码输入有误")) {
					result.setReCode("error-codeerr");
					result.setReMessage("验证码不正确！");
					result.setErrMessage(validCode);
					httpPost.abort();
					return result;
				}
				// Any reply without this phrase counts as abnormal, including unexpected pages,
				// and reMessage stays unset there unless the div below is found.
				if (responseText.contains("已正常报检"))
				{
					result.setFpzt("正常");
					result.setReCode("0");
					result.setReMessage("成功");
				}
				else {
					result.setFpzt("非正常");
					result.setReCode("error-no");
					httpPost.abort();
				}

				// 截取结果说明
				String tag = "<div class=\"STYLE4\">";
				int start = responseText.indexOf(tag);
				if(start != -1)
				{
					responseText = responseText.substring(tag.length()+start);
					responseText = StringUtils.replaceCRLF(responseText);
					tag = "</div>";
					result.setBz(responseText.substring(0, responseText.indexOf(tag)));
					result.setReMessage(responseText.substring(0, responseText.indexOf(tag)));
				}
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

		// Reached only when a 200 reply has no entity.
		result.setReCode("error-other2");
		result.setReMessage("处理失败!");
		return result;
	}

	/**
	 * Returns null when the status is not 200 or there is no entity; an exception from the request
	 * is rethrown as a RuntimeException, which the outer catch wraps again with a second message
	 * prefix.
	 */
	@Override
	public byte[] getVlidateCode(HttpClient httpclient) {
		try {
			byte[] validCodeByte = null;
			HttpGet httpGet = new HttpGet(validCodeUrl);
			HttpResponse response;
			try {
				response = httpclient.execute(httpGet);
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(className, "请求" + validCodeUrl + "出错：" + e.getMessage(), e);
				throw new RuntimeException("请求" + validCodeUrl + "出错："
						+ e.getMessage());
			}

			StatusLine status = response.getStatusLine();
			Log.i(className, "获取验证码：" + status.getStatusCode());
			if (status.getStatusCode() == 200) {
				HttpEntity myEntity = response.getEntity();
				if (myEntity != null) {
					validCodeByte = EntityUtils.toByteArray(myEntity);
					// The bytes are fully copied before abort, so the returned array is
					// unaffected.
					httpGet.abort();

					return validCodeByte;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(className, "获取验证码出错：" + e.getMessage(), e);
			throw new RuntimeException("获取验证码出错：" + e.getMessage());
		}
		return null;
	}

}
