/*
 * Checks a taxi invoice against a tax web service and turns the HTML reply into an
 * ImageCheckResult. getVlidateCode fetches the verification image bytes through the caller's
 * HttpClient. invoiceCheck first requests an index page with fpInfo's cookie. It then posts the
 * invoice code, number and fpInfo's code as a UTF-8 form and maps the reply to error codes or a
 * parsed success. parseResult reads the buyer name and tax number and sets a fixed taxi invoice
 * name.
 */
package com.vallevan.check.fpyz.fj.fjgs;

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

/**
 * 厦门国税出租车发票验证服务
 */
public class CheckXiaMenCZCFPServiceImpl implements InvoiceCheckServer {

	/**
	 * getVlidateCode appends the current time to this URL, so each fetch has a distinct address.
	 */
	public static String validCodeUrl = "http://222.76.203.36:7002/fpcx/wlfp/fpzwcx/fpzwcx_index.do?method=getCheckcode";
	/**
	 * Target of the form post; the invoice fields travel in the request body, not in this URL.
	 */
	public static String url = "http://222.76.203.36:7002/fpcx/jsp/fpzwcx/wlfp/fpzwcx/fpzwcx_index.do?method=queryDep";
	public static String className = CheckXiaMenCZCFPServiceImpl.class.getName();

	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo fpInfo, HttpClient httpclient) {
		ImageCheckResult icr = new ImageCheckResult();
		
		// 设置连接超时
		httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
		// 设置读取超时
		httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);
		try {
			HttpPost httpost = new HttpPost(url);
			
			// The index page is requested before the post, with the stored cookie when present;
			// its response is not read here.
			HttpGet hgStart = new HttpGet("http://222.76.203.36:7002/fpcx/jsp/fpzwcx/index.jsp?type=dep");
			if (fpInfo.getCookie() != null && fpInfo.getCookie().length() > 0) {
				hgStart.addHeader("Cookie", fpInfo.getCookie());
			}
			httpclient.execute(hgStart);
			
			String code = "";
			if (fpInfo.getCode() != null && fpInfo.getCode().length() > 0) {
				code = fpInfo.getCode();
			}
			// 增加网址验证码的打印输出
			Log.i(className, "网站验证码：" + code);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("fpdm", fpInfo.getPreInvoiceCode()));
			nvps.add(new BasicNameValuePair("fphm", fpInfo.getPreInvoceNum()));
			// Only code, number and verification code are sent; no amount field is part of this
			// form.
			nvps.add(new BasicNameValuePair("checkcode_dep", code));
			
			// UTF-8 form encoding percent-encodes each name and value before they go in the body.
			httpost.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
			HttpResponse hrFp = null;
			try {
				httpost.addHeader("Host", "222.76.203.36:7002");
				httpost.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:34.0) Gecko/20100101 Firefox/34.0");
				httpost.addHeader("Accept", "application/json, text/javascript, */*");
				httpost.addHeader("Accept-Language", "zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3");
				httpost.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				httpost.addHeader("Referer", "http://222.76.203.36:7002/fpcx/jsp/fpzwcx/wlfp/fpzwcx/fpzwcx_index.do?method=queryDep");
				if (fpInfo.getCookie() != null && fpInfo.getCookie().length() > 0) {
					httpost.addHeader("Cookie", fpInfo.getCookie());
				}
				hrFp = httpclient.execute(httpost);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(className, e.getMessage(), e);
				icr.setReCode("error-service");
				icr.setReMessage("厦门国税发票验证服务异常！");
				icr.setErrMessage(e.getMessage());
				return icr;
			}
			if (hrFp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				icr.setReCode("error-url");
				icr.setReMessage("厦门国税发票验证地址异常！(" + hrFp.getStatusLine().getStatusCode() + ")");
				icr.setErrMessage(hrFp.getStatusLine().getStatusCode() + "");
				return icr;
			}
			// 获取响应实体
			HttpEntity entityFp = hrFp.getEntity();
			if (entityFp != null) {
				String strResult = EntityUtils.toString(entityFp);
				strResult = strResult.trim();
				Log.d(className, "网站返回结果：" + strResult.length() + "->" + strResult);
				// The body is already read into strResult, so aborting here only releases the
				// connection before the checks below.
				httpost.abort();
				// A reply that is empty after trimming is taken as the service limiting requests.
				if (strResult.length() == 0) {
					icr.setReCode("error-limited");
					icr.setReMessage("请求受限！");
					icr.setErrMessage("请求受限！");
					return icr;
				}
				// The marker is matched in its percent-encoded form as it appears in the raw
				// reply. This branch reports it as an expired code, with the code that was sent as
				// errMessage.
				if (strResult.indexOf("%E9%AA%8C%E8%AF%81%E7%A0%81%E5%B7%B2%E8%BF%87%E6%9C%9F%EF%BC%81") > -1) {
					icr.setReCode("error-codeerr");
					icr.setReMessage("验证码过期！");
					icr.setErrMessage(code);
					return icr;
				}
				// No-data is detected by this phrase, so any other non-empty page is parsed as a
				// success.
				if (strResult.indexOf("未查询到相符发票信息") > -1) {
					icr.setReCode("error-infoerr");
					icr.setReMessage("未查询到相符发票信息！");
					icr.setErrMessage("未查询到相符发票信息");
					return icr;
				}
				icr = parseResult(strResult);
				return icr;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(className, e.getMessage(), e);
			icr.setReCode("error-other1");
			icr.setReMessage("处理异常！" + e.getMessage());
			icr.setErrMessage(e.getMessage());
			return icr;
		}
		// Reached only when a 200 response carries no entity.
		icr.setReCode("error-other2");
		icr.setReMessage("处理失败!");
		return icr;
	}

	@Override
	public byte[] getVlidateCode(HttpClient httpclient) {
		try {
			HttpGet hg = null;
			byte[] bb = null;
			Date now = new Date();
			hg = new HttpGet(validCodeUrl + "&a=" + now.getTime());
			HttpResponse hr = null;
			try {
				hr = httpclient.execute(hg);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(className, "请求" + validCodeUrl + "出错：" + e.getMessage(), e);
				// The outer catch below catches this exception and throws a new one with its own
				// prefix, so the message is wrapped twice.
				throw new RuntimeException("请求" + validCodeUrl + "出错：" + e.getMessage());
			}
			Log.i(className, "获取验证码：" + hr.getStatusLine().getStatusCode());
			// A non-200 status or a missing entity makes the method return null instead of
			// throwing.
			if (hr.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = hr.getEntity();
				if (entity != null) {
					bb = EntityUtils.toByteArray(entity);
					hg.abort();
				}
			}
			return bb;
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(className, "获取验证码出错：" + e.getMessage(), e);
			throw new RuntimeException("获取验证码出错：" + e.getMessage());
		}
	}

	/**
	 * 解析响应结果
	 */
	private ImageCheckResult parseResult(String strTempResult) {
		// Success is set before parsing, so a missing label leaves its field unset but the result
		// still reports success.
		ImageCheckResult icr = new ImageCheckResult();
		icr.setFpzt("正常");
		icr.setBz("操作成功");
		icr.setReCode("0");
		icr.setReMessage("成功");

		String objStr = "购票单位名称";
		String strResult = strTempResult;
		int iObjIndex = strResult.indexOf(objStr);
		if (iObjIndex > -1) {
			// The extra 6 skips six characters past the label before the search for '>'. With the
			// six-character label found at index 100, the search starts at 112.
			strResult = strResult.substring(iObjIndex + objStr.length() + 6);
			objStr = ">";
			iObjIndex = strResult.indexOf(objStr);
			strResult = strResult.substring(iObjIndex + objStr.length());
			objStr = "<";
			iObjIndex = strResult.indexOf(objStr);
			strResult = strResult.substring(0, iObjIndex);
			icr.setKjdwmc(strResult);
		}

		objStr = "购票单位税号";
		strResult = strTempResult;
		iObjIndex = strResult.indexOf(objStr);
		if (iObjIndex > -1) {
			strResult = strResult.substring(iObjIndex + objStr.length() + 6);
			objStr = ">";
			iObjIndex = strResult.indexOf(objStr);
			strResult = strResult.substring(iObjIndex + objStr.length());
			objStr = "<";
			iObjIndex = strResult.indexOf(objStr);
			strResult = strResult.substring(0, iObjIndex);
			icr.setKjdwnsrsbh(strResult);
		}
		// Set unconditionally, since this service handles only taxi invoices.
		icr.setFpmc("出租车发票");

		return icr;
	}
}
