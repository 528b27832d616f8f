/*
 * Checks one invoice against a remote tax query page in two calls that share only the caller's
 * HttpClient. getVlidateCode downloads the captcha image as raw bytes. invoiceCheck posts the
 * invoice fields with the captcha text from the record, then sorts the HTML reply by searching for
 * known message phrases, mapping each to a reCode. Only a reply with the success phrase goes to
 * parseResult, which cuts the result table out of the page and reads fields by position. Failures
 * of the check come back inside ImageCheckResult, while failures of the captcha fetch are thrown
 * as RuntimeException.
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
import org.apache.http.util.EntityUtils;

/**
 * 河北国税机打版通票验证
 */
public class InvoiceCheckServerHBGS_JDPTFP implements InvoiceCheckServer {
	/**
	 * Public static and not final, so a reassignment changes the captcha address for every
	 * instance; getVlidateCode appends a fresh query string to it on each call.
	 */
	public static String validCodeUrl = "http://dzfp.he-n-tax.gov.cn/JPEGServlet";
	public static String url = "http://dzfp.he-n-tax.gov.cn/dzfpFpywQuery.do";
	public static String className = InvoiceCheckServerHBGS_JDPTFP.class
			.getName();

	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo recordInfo,
			HttpClient httpclient) {
		ImageCheckResult result = new ImageCheckResult();
		try {
			HttpPost httpPost = new HttpPost(url);
			// The timeouts of 20000 ms for connecting and for reading are set on the caller's
			// client params, not on this request, so they also apply to later requests made with
			// that client.
			httpclient.getParams().setParameter("http.connection.timeout",
					20000);
			httpclient.getParams()
					.setParameter("http.socket.timeout", 20000);
			// When the record has no captcha text, an empty yzm value is still posted.
			String validCode = "";
			if (recordInfo.getCode() != null && recordInfo.getCode().length() > 0) {
				validCode = recordInfo.getCode();
			}
			Log.i("className", "网站验证码：" + validCode);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			// Category fields are "1" here, and the amount field fpje is posted; the SGPTFP class
			// sends "2" and no amount.
			nvps.add(new BasicNameValuePair("taskId", "query"));
			nvps.add(new BasicNameValuePair("fplb", "1"));
			nvps.add(new BasicNameValuePair("s_fplb", "1"));
			nvps.add(new BasicNameValuePair("fpdm", recordInfo.getPreInvoiceCode()));
			nvps.add(new BasicNameValuePair("fphm", recordInfo.getPreInvoceNum()));
			nvps.add(new BasicNameValuePair("sbm", recordInfo.getAuthCode()));
			nvps.add(new BasicNameValuePair("fpje", recordInfo.getPreMoneySum()));
			nvps.add(new BasicNameValuePair("kpfsh", recordInfo.getPreEntTaxNum()));
			nvps.add(new BasicNameValuePair("yzm", validCode));
			// The form is encoded as UTF-8 so Chinese field values reach the server intact.
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			HttpResponse response = null;
			// This inner try keeps transport failures (reCode error-service) apart from failures
			// while reading or parsing the reply, which fall to the outer catch as error-other1.
			try {
				showRequestInfo(httpPost);
				response = httpclient.execute(httpPost);
			} catch (Exception e2) {
				e2.printStackTrace();
				Log.i(className, e2.getMessage(), e2);
				result.setReCode("error-service");
				result.setReMessage("河北国税机关发票验证服务异常！");
				result.setErrMessage(e2.getMessage());
				return result;
			}
			// Any status other than 200 gives error-url, with the code in both messages; for
			// example, 503 gives a reMessage ending "(503)" and an errMessage of "503".
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity myEntity = response.getEntity();
				if (myEntity != null) {
					String responseText = EntityUtils.toString(myEntity);
					// The status is preset to abnormal so that each early return keeps it; a reply
					// that matches none of the phrases below also leaves it set, with no reCode
					// assigned here.
					result.setFpzt("非正常");
					// The first matching phrase wins, so the captcha error is tested before the
					// other messages; on a captcha error the submitted text is returned in
					// errMessage.
					if (responseText.indexOf("您输入的验证码不正确,请重新输入") >= 0) {
						result.setReCode("error-codeerr");
						result.setReMessage("验证码不正确！");
						result.setErrMessage(validCode);
						return result;
					} else if (responseText.indexOf("查验失败") > -1) {
						result.setReCode("error-no");
						result.setReMessage("发票数据信息不正确!");
						return result;
					} else if (responseText.indexOf("系统繁忙") > -1) {
						result.setReCode("error-limited");
						result.setReMessage("系统繁忙,请稍后再试！");
						return result;
					} else if (responseText.indexOf("开票方还未报送此发票开具信息") > -1) {
						result.setReCode("error-no");
						result.setReMessage("开票方还未报送此发票开具信息！");
						return result;
					} else if (responseText.indexOf("查验成功") > -1) {
						// The whole result is replaced by the parsed object, which drops the
						// abnormal preset.
						result = parseResult(responseText);
					}
				}
			} else {
				result.setReCode("error-url");
				result.setReMessage("河北国税发票验证地址异常！("
						+ response.getStatusLine().getStatusCode() + ")");
				result.setErrMessage(response.getStatusLine().getStatusCode()
						+ "");
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			Log.i(className, e1.getMessage());
			result.setReCode("error-other1");
			result.setReMessage("处理异常！" + e1.getMessage());
			result.setErrMessage(e1.getMessage());
		}
		return result;
	}

	public static void showRequestInfo(HttpPost post) {
		// Prints only the headers on the request object to standard output, not the form body.
		Header[] headers = post.getAllHeaders();
		System.out.println("Post Header ..............");
		for (int i = 0; i < headers.length; i++) {
			Header h = headers[i];
			System.out.println(h.getName() + "=" + h.getValue());
		}
	}

	@Override
	public byte[] getVlidateCode(HttpClient httpclient) {
		byte[] validCode = null;
		try {
			HttpGet httpget = null;
			Date date=new Date();
			// The current time in milliseconds makes each captcha URL unique; a time of 123456
			// gives "?ran=0.123456".
			String codeUrl = validCodeUrl + "?ran=0."+date.getTime();
			httpget = new HttpGet(codeUrl);
			HttpResponse response = null;
			try {
				response = httpclient.execute(httpget);
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(className, "请求" + validCodeUrl + "出错：" + e.getMessage(), e);
				// This exception is caught by the outer catch and wrapped a second time, so the
				// caller's message carries both the fetch-error prefix and the request-error text.
				throw new RuntimeException("请求" + validCodeUrl + "出错："
						+ e.getMessage());
			}
			Log.i(className, "获取验证码：" + response.getStatusLine().getStatusCode());
			// A non-200 status or a missing entity returns null without an exception, so callers
			// must handle a null image.
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity myEntity = response.getEntity();
				if (myEntity != null) {
					validCode = EntityUtils.toByteArray(myEntity);
					// The abort runs only after the body has been read fully into memory.
					httpget.abort();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(className, "获取验证码出错：" + e.getMessage(), e);
			throw new RuntimeException("获取验证码出错：" + e.getMessage());
		}
		return validCode;
	}

	/**
	 * 转换返回的字符串
	 * 
	 * @param responseText 查询结果字符串
	 * @return 转换后的结果对象
	 */
	private ImageCheckResult parseResult(String responseText) {
		Log.i(className, "转换结果返回的字符串：" + responseText);
		ImageCheckResult result = new ImageCheckResult();
		result.setFpzt("正常");
		result.setBz("操作成功");
		result.setReCode("0");
		try {
			// The slice starts right after the hidden detail block's opening tag and ends at the
			// first six-column header; if either marker is missing, substring throws, or returns
			// the wrong span, and the catch below reports it.
			String idxStr = "class=\"list_detail\" id=\"submenu11\" style=\"display: none\">";
			String strTag = "<th colspan=\"6\">";
			int idx1=responseText.indexOf(idxStr);
			int idx2=responseText.indexOf(strTag);
			String temp=responseText.substring(idx1+idxStr.length(),idx2);
			System.out.println("====返回结果截串=======");
			System.out.println(temp);
			System.out.println("====返回结果截串=======");
			// Removing every space turns "<td class" into "<tdclass", which is why the prefixes
			// below are written without that space.
			temp=temp.replace("<tr>", "").replace("</tr>", "")
					 .replace("<br />", "").replace("</th>", "")
					 .replace("</td>", "").replace("\r\n", "")
					 .replace("\t", "")
					 .replace(" ", "");
			System.out.println("====返回结果截串后再替换=======");
			System.out.println(temp);
			System.out.println("====返回结果截串后再替换=======");
			// After splitting on "<th>", each piece starts with a field label, and piece 0 is the
			// text before the first header; the parsed fields are read from pieces 4 to 7.
			String[] tempArry=temp.split("<th>");
			for (int i = 0; i < tempArry.length; i++) {
				System.out.println(i+":"+tempArry[i]);
			}
			// Only the prefix's length is used, and its characters are never compared;
			// "开票金额：<tdclass=\"cha\">100.00" yields "100.00".
			temp=tempArry[4].substring("开票金额：<tdclass=\"cha\">".length());
			System.out.println("开具金额:"+temp);
			result.setKjje(temp);
			
			temp=tempArry[5].substring("开票方名称：<td>".length());
			System.out.println("开具单位名称:"+temp);
			result.setKjdwmc(temp);
			
			temp=tempArry[6].substring("开票方税号：<tdclass=\"cha\">".length());
			System.out.println("开具单位税号编号:"+temp);
			result.setKjdwnsrsbh(temp);

			// The page's own status text replaces the "正常" preset.
			temp=tempArry[7].substring("发票状态：<td>".length());
			System.out.println("发票状态:"+temp);
		    result.setFpzt(temp);
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(className, e.getMessage(), e);
			result.setBz(e.getMessage());
		}

		return result;
	}
}
