/*
 * Verifies a VAT invoice against the Hebei tax web service and turns the HTML reply into an
 * ImageCheckResult. getVlidateCode fetches a captcha image, and invoiceCheck sends the code stored
 * in the record as yzm, along with the invoice fields, as a UTF-8 form POST. The reply is scanned
 * for known phrases that select an error code; on the success phrase the page goes to parseResult,
 * which cuts out one HTML table and reads four fields by position. Network failures become
 * error-service, non-200 statuses become error-url, and any other exception becomes error-other1.
 */
package com.vallevan.check.fpyz.hb;

import android.util.Log;

import com.vallevan.check.service.InvoiceCheckServer;
import com.vallevan.check.vo.ImageCheckResult;
import com.vallevan.check.vo.ScanRecordInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * 河北国税发票校验服务类
 */
public class InvoiceCheckServerHBGS_ZZS implements InvoiceCheckServer {
	public static String validCodeUrl = "http://dzfp.he-n-tax.gov.cn/JPEGServlet";
	public static String url = "http://dzfp.he-n-tax.gov.cn/dzfpFpywQuery.do";

	public static String className = InvoiceCheckServerHBGS_ZZS.class.getName();

	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo record, HttpClient httpclient) {
		ImageCheckResult result = new ImageCheckResult();
		try {
			
			HttpPost httpPost = new HttpPost(url);
			// These timeouts are written into the client's own params, so they stay in force for
			// later requests made on the same client.
			httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
			httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);

			// A null or empty code is sent as an empty yzm value.
			String validCode = "";
			if (record.getCode() != null && record.getCode().length() > 0) {
				validCode = record.getCode();
			}
			
			Log.i("className", "网站验证码：" + validCode);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("taskId", "query"));
			nvps.add(new BasicNameValuePair("fplb", "3"));
			nvps.add(new BasicNameValuePair("s_fplb", "3"));
			nvps.add(new BasicNameValuePair("fpdm", record.getPreInvoiceCode()));
			nvps.add(new BasicNameValuePair("fphm", record.getPreInvoceNum()));
			nvps.add(new BasicNameValuePair("sbm", record.getAuthCode()));
			nvps.add(new BasicNameValuePair("fpje", record.getPreMoneySum()));
			nvps.add(new BasicNameValuePair("kpfsh", record.getPreEntTaxNum()));
			nvps.add(new BasicNameValuePair("yzm",validCode));
			httpPost.setEntity(new UrlEncodedFormEntity(nvps,HTTP.UTF_8));
			HttpResponse response;

			try {
				showRequestInfo(httpPost);
				response = httpclient.execute(httpPost);
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(className, e.getMessage(), e);
				result.setReCode("error-service");
				result.setReMessage("河北国税机关发票验证服务异常！");
				result.setErrMessage(e.getMessage());
				return result;
			}

			// Only status 200 is read; any other status, for example 503, yields reCode error-url
			// with "(503)" appended to the message and "503" in errMessage.
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity myEntity = response.getEntity();
				// A 200 reply with no entity returns the result with nothing set.
				if (myEntity != null) {
					String responseText = EntityUtils.toString(myEntity);
					// fpzt is preset to abnormal so every non-success branch reports it; the
					// success branch replaces the whole result object.
					result.setFpzt("非正常");
					// The phrases are tested in this order and the first match wins, so a page
					// containing both 查验失败 and 查验成功 is reported as error-no.
					if(responseText.indexOf("您输入的验证码不正确,请重新输入")>=0){
						result.setReCode("error-codeerr");
						result.setReMessage("验证码不正确！");
						result.setErrMessage(validCode);
						return result;
					}else if(responseText.indexOf("查验失败") > -1){
						result.setReCode("error-no");
						result.setReMessage("发票数据信息不正确!");
						return result;						
					}else if(responseText.indexOf("系统繁忙") > -1){
						result.setReCode("error-limited");
						result.setReMessage("系统繁忙,请稍后再试！");
						return result;						
					}else if(responseText.indexOf("开票方还未报送此发票开具信息")>-1){
						result.setReCode("error-no");
						result.setReMessage("开票方还未报送此发票开具信息！");
						return result;
					}else if(responseText.indexOf("查验成功")>-1){
						result = parseResult(responseText);
					}else{
						if(responseText.indexOf("开票方还未报送此发票开具信息！")>=0){
							result.setReCode("error-no");
							result.setReMessage("开票方还未报送此发票开具信息！");
							return result;
						}
					}

				}
			} else {
				result.setReCode("error-url");
				result.setReMessage("河北国税发票验证地址异常！(" + response.getStatusLine().getStatusCode() + ")");
				result.setErrMessage(response.getStatusLine().getStatusCode() + "");

			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(className, e.getMessage(), e);
			result.setReCode("error-other1");
			result.setReMessage("处理异常！" + e.getMessage());
			result.setErrMessage(e.getMessage());
		}
		return result;
	}

	/**
	 * Prints to stdout only the headers set on the request object itself at the time of the call,
	 * not any the client adds during execution.
	 */
	public static void showRequestInfo(HttpPost httpPost) {

		Header[] headers = httpPost.getAllHeaders();
		System.out.println("Post Header ..............");
		for (int i = 0; i < headers.length; i++) {
			Header h = headers[i];
			System.out.println(h.getName() + "=" + h.getValue());
		}

	}

	/**
	 * 获取河北国税验证码
	 * 
	 * @param httpclient
	 * @return
	 */
	@Override
	public byte[] getVlidateCode(HttpClient httpclient) {
		try {
			byte[] validCode = null;
			Date date = new Date();
			// The epoch millis are appended after "0." so each URL differs; for example, time
			// 12345 gives "?ran=0.12345".
			String codeUrl = validCodeUrl + "?ran=0." + date.getTime();

			HttpGet httpGet = new HttpGet(codeUrl);

			HttpResponse response;
			try {
				response = httpclient.execute(httpGet);
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(className, "请求" + validCodeUrl + "出错：" + e.getMessage(), e);
				// The outer catch wraps this exception again, so the final message carries both
				// prefixes: "获取验证码出错：请求…出错：…".
				throw new RuntimeException("请求" + validCodeUrl + "出错：" + e.getMessage());
			}
			Log.i(className, "获取验证码：" + response.getStatusLine().getStatusCode());
			// A non-200 status or a missing entity returns null rather than throwing.
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity myEntity = response.getEntity();
				if (myEntity != null) {
					validCode = EntityUtils.toByteArray(myEntity);
					// abort runs only after the body has been fully copied into the array, so the
					// returned bytes are complete.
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

	/**
	 * 截参数
	 * 
	 * @param responseText
	 * @return
	 */
	private ImageCheckResult parseResult(String responseText) {
		Log.i(className, "转换结果返回的字符串：" + responseText);

		// A fresh result is preset to success; the catch below overrides it, keeping any fields
		// set before the failure.
		ImageCheckResult result = new ImageCheckResult();
		result.setFpzt("正常");
		result.setBz("操作成功");
		result.setReCode("0");

		try {
			String idxStr = "class=\"list_detail\" id=\"submenu11\" style=\"display: none\">";
			int idx1 = responseText.indexOf(idxStr);
			// The cut spans from just after the hidden submenu11 table opening to the first
			// colspan=6 header.
			int idx2 = responseText.indexOf("<th colspan=\"6\">");
			// A missing marker makes indexOf return -1, which shifts the cut or throws; the catch
			// below reports error-other1.
			String temp = responseText.substring(idx1 + idxStr.length(), idx2);
			
			
			System.out.println("====返回结果截串=======");
			System.out.println(temp);
			System.out.println("====返回结果截串=======");
			
			// Removing every space turns "<td class" into "<tdclass", which is why the prefixes
			// below are written without a space.
			temp = temp.replace("<tr>", "")
			.replace("</tr>", "")
			.replace("<br />", "")
			.replace("</th>", "")
			.replace("</td>", "")
			.replace("\r\n", "")
			.replace("\t", "")
			.replace(" ", "");
	
			 System.out.println("====返回结果截串后再替换=======");
			 System.out.println( temp);
			 System.out.println("====返回结果截串后再替换=======");

			// Each piece after splitting on "<th>" is a label followed by its value cell; fewer
			// than eight pieces makes the fixed indexes below throw, which the catch reports as
			// error-other1.
			String[] strTemp = temp.split("<th>");
			for (int i = 0; i < strTemp.length; i++) {
				System.out.println(i + ":" + strTemp[i]);
			}
			// The prefix is not checked, only skipped by its length; for example,
			// "开票金额：<tdclass=\"cha\">100.00" yields "100.00".
			temp = strTemp[4].substring("开票金额：<tdclass=\"cha\">".length());
			System.out.println("开具金额:" + temp);
			result.setKjje(temp);
			temp = strTemp[5].substring("开票方名称：<td>".length());
			System.out.println("开具单位名称:" + temp);
			result.setKjdwmc(temp);
			temp = strTemp[6].substring("开票方税号：<tdclass=\"cha\">".length());
			System.out.println("开具单位税号编号:" + temp);
			result.setKjdwnsrsbh(temp);
			temp = strTemp[7].substring("发票状态：<td>".length());
			System.out.println("发票状态:" + temp);
			// fpzt is replaced with the site's own status text, overriding the preset 正常.
			result.setFpzt(temp);
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(className, e.getMessage(), e);
			result.setBz(e.getMessage());
			result.setFpzt("非正常");
			result.setReCode("error-other1");
			result.setReMessage("处理异常！" + e.getMessage());
		}
		return result;
	}

}
