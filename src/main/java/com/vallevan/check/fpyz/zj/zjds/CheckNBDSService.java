/*
 * Checks a local tax invoice by POSTing its code, number and password as a form to a query page,
 * then reads the HTML that comes back. A page carrying the "no sales information" phrase ends the
 * check as not found. Any other page goes to parseResult, which cuts out the table between two
 * fixed markup markers, strips tags and spaces, and lifts the invoice name, buyer and purchase
 * date by their labels. The captcha image is fetched on its own through getVlidateCode;
 * invoiceCheck does not use it.
 */
package com.vallevan.check.fpyz.zj.zjds;

import android.util.Log;

import com.vallevan.check.service.InvoiceCheckServer;
import com.vallevan.check.vo.ImageCheckResult;
import com.vallevan.check.vo.ScanRecordInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

/**
 * 地址：http://taxapp.nbcs.gov.cn/aWeb/invoiceJsp/invoiceSearch.jsp
 * 
 * @ClassName: CheckNBDSService 
 * @remark 宁波地方发票验证Service
 */
public class CheckNBDSService implements InvoiceCheckServer {

	// 验证码地址
	public static String validCodeUrl="http://taxapp.nbcs.gov.cn/aWeb/invoiceJsp/image.jsp";
	/**
	 * Query page that invoiceCheck POSTs the form to.
	 */
	public static String url="http://taxapp.nbcs.gov.cn/aWeb/invoiceJsp/invoiceSearch.jsp";
	public static String className = CheckNBDSService.class.getName();

	/**
	 * Writes both 20000 ms timeouts into the passed client's own params, so they stay in force for
	 * later requests on that client. Every path returns a result: error-service if the request
	 * fails, error-url for a non-200 status, error-no for the not-found page, error-other1 for
	 * other exceptions, or whatever parseResult builds.
	 */
	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo record, HttpClient httpclient) {
		ImageCheckResult result = new ImageCheckResult();
		try {
			httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
			httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);

			// 查询请求
			HttpPost httpPost = new HttpPost(url);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();

			nvps.add(new BasicNameValuePair("fpdm", record.getPreInvoiceCode()));
			nvps.add(new BasicNameValuePair("fpxh", record.getPreInvoceNum()));
			nvps.add(new BasicNameValuePair("yjfpmm", record.getAuthCode()));
			Random r = new Random(99);
			int ran = r.nextInt();
			ran = Math.abs(ran);
			// randomStr is the first four characters of the absolute value in decimal.
			nvps.add(
					new BasicNameValuePair("randomStr", String.valueOf(ran).substring(0, 4)));
			
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
			HttpResponse response;
			try {
				response = httpclient.execute(httpPost);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(className, e.getMessage(), e);
				result.setReCode("error-service");
				result.setReMessage("宁波地税发票验证服务异常！");
				result.setErrMessage(e.getMessage());
				return result;
			}
			Log.d(className, "response.getStatusLine().getStatusCode()：" + response.getStatusLine().getStatusCode());
			// A 200 reply with a null entity returns the fresh result with no reCode set.
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity myEntity = response.getEntity();
				if (myEntity != null) {

					String responseText = EntityUtils.toString(myEntity);
					Log.d(className, "网站返回结果：" + responseText);
					// Checked before parsing because this page has no result table, so parseResult
					// would fail on it.
					if (responseText.indexOf("系统中没有该发票的销售信息") > -1) {
						result.setFpzt("未比对成功");
						result.setReCode("error-no");
						result.setReMessage("系统中没有该发票的销售信息!");
						httpPost.abort();
						return result;
					}
					// Replaces the whole result, so nothing set earlier in this method survives.
					result = parseResult(responseText);
				}
			} else {
				result.setReCode("error-url");
				result.setReMessage("宁波地税发票验证地址异常！(" + response.getStatusLine().getStatusCode() + ")");
				result.setErrMessage(response.getStatusLine().getStatusCode() + "");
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
	 * Starts from a success state (reCode "0", fpzt normal). Any exception, including a missing
	 * label, turns it into error-other1 with the message copied into bz.
	 */
	private ImageCheckResult parseResult(String responseText) {
		Log.i(className, "返回的字符串：" + responseText);
		ImageCheckResult result=new ImageCheckResult();
		result.setFpzt("正常");
		result.setBz("操作成功");
		result.setReCode("0");
		try {
			String idxStr="<table border=\"0\" width=\"789\" id=\"table2\">";
			int idx1 = responseText.indexOf(idxStr);
			
			int idx2 = responseText.indexOf("<td width=\"16\" background=\"../images/bak7.jpg\"></td>");
			// Needs the start marker and an end marker after it; otherwise substring would throw a
			// less clear index error.
			if (idx1 < 0 || idx2 < idx1 + idxStr.length()) {
				throw new IllegalStateException("返回结果格式异常");
			}
			// Ordinary spaces and tabs are removed before the last few replaces, so those patterns
			// are written without spaces ("<tdwidth=..."). The full-width space is kept and later
			// marks where each value ends.
			String temp=responseText.substring(idxStr.length()+idx1, idx2).replace("<tr>", "").replace("</tr>", "").replace("<td>", "").replace("</td>", "").replace("<td class=\"blue\">", "").replace("<td class=\"red\">", "").replace("\t", "").replace(" ", "").replace("<tdwidth=\"58\">　<tdwidth=\"232\"class=\"blue\">","").replace("<tdwidth=\"485\"class=\"red\">", "").replace("</table>", "");
			
			// 发票名称
			String fpmc      =temp.substring(temp.indexOf("发票名称:")+"发票名称:".length(),temp.indexOf("　购票单位（购票人）名称"));
			// Each value runs from just after its label to the full-width space before the next
			// label. If a label is absent, indexOf gives -1, the bounds go wrong and the catch
			// below takes over.
			String gprmc     =temp.substring(temp.indexOf("购票单位（购票人）名称:")+"购票单位（购票人）名称:".length(),temp.indexOf("　购买日期:"));
			String gmrq      =temp.substring(temp.indexOf("购买日期:")+"购买日期:".length(),temp.indexOf("　主管税务机关名称"));
			
			System.out.println("发票名称：" + fpmc);
			result.setFpmc(fpmc);
			System.out.println("开票日期：" + gmrq);
			// The purchase date goes into bz and overwrites the "操作成功" set above.
			result.setBz("购买日期:" + gmrq);
			System.out.println("开具单位名称:" + gprmc);
			result.setKjdwmc(gprmc);
			System.out.println("发票状态:正常");
			result.setFpzt("正常");
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(className, e.getMessage(), e);
			result.setFpzt("未比对成功");
			result.setReCode("error-other1");
			result.setReMessage("处理异常！" + e.getMessage());
			result.setErrMessage(e.getMessage());
			result.setBz(e.getMessage());
		}

		return result;
	}
	/**
	 * Returns null when the status is not 200 or the entity is null. Request and read failures are
	 * rethrown as RuntimeException, not returned.
	 */
	@Override
	public byte[] getVlidateCode(HttpClient httpclient) {
		try {

			byte[] validCode = null;
			HttpGet httpGet = new HttpGet(validCodeUrl);
			HttpResponse response;
			try {
				response = httpclient.execute(httpGet);
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(className, "请求" + validCodeUrl + "出错：" + e.getMessage(), e);
				throw new RuntimeException("请求" + validCodeUrl + "出错：" + e.getMessage());
			}

			Log.i(className, "获取验证码：" + response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity myEntity = response.getEntity();
				if (myEntity != null) {
					validCode = EntityUtils.toByteArray(myEntity);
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
