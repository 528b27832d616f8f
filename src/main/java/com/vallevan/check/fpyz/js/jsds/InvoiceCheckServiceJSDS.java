/*
 * Checks an invoice against the provincial local-tax web service using its code, number, date,
 * amount and a captcha the user has typed. getVlidateCode supplies the captcha image, and the
 * user's answer comes back in as scanInfo.getCode(). invoiceCheck posts the form with the scan's
 * cookie and matches known error texts in a fixed order. When none match, it reads a hidden status
 * field, and for status "1" parseResult cuts the invoice details out of the HTML between fixed
 * start and end markers.
 */
package com.vallevan.check.fpyz.js.jsds;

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

/**
 * 江苏地税发票查询
 */
public class InvoiceCheckServiceJSDS implements InvoiceCheckServer {

	/**
	 * Fetched by getVlidateCode. The answer to this captcha is the yzm field posted to url.
	 */
	public static String validCodeUrl = "http://www.jsds.gov.cn/kpgl/yzcodeServlet";

	public static String url = "http://www.jsds.gov.cn/kpgl/rzxt/wss_wwall";

	public static String className = InvoiceCheckServiceJSDS.class.getName();

	@SuppressWarnings("deprecation")
	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo scanInfo,
			HttpClient httpclient) {
		// The timeouts are set outside the try, so a null client throws out of the method instead
		// of producing an error result. They also persist on the caller's client.
		ImageCheckResult result = new ImageCheckResult();
		// 超时20s
		httpclient.getParams().setParameter("http.connection.timeout",
				20 * 1000);
		httpclient.getParams().setParameter("http.socket.timeout",
				20 * 1000);
		try {
			// The captcha answer is posted as yzm, or an empty string when none was given.
			String validCode = "";
			if (scanInfo.getCode() != null && scanInfo.getCode().length() > 0) {
				validCode = scanInfo.getCode();
			}
			Log.i(className, "网站验证码：" + validCode);

			HttpPost httpPost = new HttpPost(url);
			
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			// Apart from the invoice code, number, date, amount and captcha from scanInfo, every
			// field is a constant. The barcode and phone fields are sent empty.
			nvps.add(new BasicNameValuePair("sfphone", "0"));
			nvps.add(new BasicNameValuePair("cxfs", "0"));
			nvps.add(new BasicNameValuePair("hideshow_tm1", "0"));
			nvps.add(new BasicNameValuePair("fpdm", scanInfo
					.getPreInvoiceCode()));
			nvps.add(new BasicNameValuePair("fphm", scanInfo
					.getPreInvoceNum()));
			nvps.add(new BasicNameValuePair("kprq", scanInfo
					.getPreInvoiceDate()));
			nvps.add(new BasicNameValuePair("jine", scanInfo
					.getPreMoneySum()));
			nvps.add(new BasicNameValuePair("yzm", validCode));
			nvps.add(new BasicNameValuePair("INVOICE_CHECKING_CHECKCODE",
					"6002"));
			nvps.add(new BasicNameValuePair("phoneno", ""));
			nvps.add(new BasicNameValuePair("fptxm", ""));
			nvps.add(new BasicNameValuePair("phonenotm", ""));

			UrlEncodedFormEntity encodedFormEntity = new UrlEncodedFormEntity(
					nvps, "utf-8");
			httpPost.setEntity(encodedFormEntity);

			if (scanInfo.getCookie() != null
					&& scanInfo.getCookie().length() > 0) {
				httpPost.addHeader("Cookie", scanInfo.getCookie());
			}
			/**
			 * 请求
			 */
			HttpResponse response;
			try {
				// Any failure while executing the request gives error-service.
				response = httpclient.execute(httpPost);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(className, e.getMessage(), e);
				result.setReCode("error-service");
				result.setReMessage("江苏省地税发票验证服务异常！");
				result.setErrMessage(e.getMessage());
				return result;
			}

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				result.setReCode("error-url");
				result.setReMessage("江苏省地税发票验证地址异常！("+ response.getStatusLine()
						.getStatusCode() + ")");
				result.setErrMessage(response.getStatusLine().getStatusCode()
						+ "");
				return result;
			} else {
				HttpEntity entity = response.getEntity();
				if (null != entity) {
					// The body is trimmed, so a whitespace-only reply counts as empty and is
					// reported below as error-limited.
					String responseText = EntityUtils.toString(entity).trim()
							;
					
					Log.d(className, "网站返回结果：" + responseText.length() + "->" + responseText);
					
					// 停止
					httpPost.abort();

					// Only the first message that matches decides the outcome, so the order of
					// these tests matters.
					if (responseText.length() == 0) {
						result.setReCode("error-limited");
						result.setReMessage("请求受限！");
						result.setErrMessage("请求受限！");
					} else if (responseText.indexOf("验证码错误") > -1) {
						result.setReCode("error-codeerr");
						result.setReMessage("验证码错误");
						result.setErrMessage(validCode);
					} else if (responseText
							.indexOf("您输入的开票信息与数据库记录开票信息不一致") > -1) {
						result.setReCode("error-hmrqjeerr");
						result
								.setReMessage("输入的开票信息与数据库记录开票信息不一致！");
						// errMessage joins the number, date and amount with underscores so the
						// caller can see which inputs were sent.
						result.setErrMessage(scanInfo.getPreInvoceNum()
								+ "_" + scanInfo.getPreInvoiceDate()
								+ "_" + scanInfo.getPreMoneySum());
					} else if (responseText
							.indexOf("不存在该发票种类，请至主管税务机关进一步核实发票真伪情况") > -1) {
						result.setReCode("error-fpdmerr");
						result
								.setReMessage("不存在该发票种类，请至主管税务机关进一步核实发票真伪情况！");
						result.setErrMessage(scanInfo
								.getPreInvoiceCode());
					} else if (responseText.indexOf("输入发票信息不在目前提供查询的范围内") > -1) {
						result.setReCode("error-no");
						result
								.setReMessage("输入发票信息不在目前提供查询的范围内,请至主管税务机关进一步核实发票真伪情况。");
						result.setErrMessage(scanInfo
								.getPreInvoiceCode());

					} else {
						
						// Reads the value of the hidden status_txt input, for example value="1"
						// gives "1". If no closing quote and bracket follows, substring(0, -1)
						// throws and the outer catch sets error-other1.
						String idxStr = "<input type=\"hidden\" name=\"status_txt\" value=\"";
						int idx1 = responseText.indexOf(idxStr);
						String temp = responseText.substring(idx1 + idxStr.length());
						idxStr = "\">";
						idx1 = temp.indexOf(idxStr);
						temp = temp.substring(0, idx1);
						
						if("1".equals(temp))
						{
							// 解析信息
							result = parseResult(responseText);
							result.setBz("操作成功");
							result.setReCode("0");
							result.setReMessage("成功");
						}
						else
						{
							Log.d(className, "查询信息有误");
							result.setReCode("error-infoerr");
							result.setReMessage("查询信息有误！");
							
						}

					}
					// Every branch that has a body returns here.
					return result;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(className, e.getMessage(), e);
			result.setReCode("error-other1");
			result.setReMessage("处理异常！" + e.getMessage());
			result.setErrMessage(e.getMessage());
			return result;
		}

		// Reached only when the status is 200 but there is no entity. fpzt is then 非正常 and reCode
		// is left unset.
		result.setFpzt("非正常");

		return result;
	}

	@SuppressWarnings("deprecation")
	@Override
	public  byte[] getVlidateCode(final HttpClient httpclient) {
		// 获取网站验证码
		byte[] returnObj = null;
		try {
			// The captcha image comes back as raw bytes. A non-200 status or an empty entity
			// returns null, and a request or read failure throws RuntimeException.
			HttpGet httpGet = new HttpGet(validCodeUrl);
			Date date = new Date();

			httpGet.getParams().setParameter("t", date);

			HttpResponse response = null;
			try {
				response = httpclient.execute(httpGet);
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(className, "请求" + validCodeUrl + "出错：" + e.getMessage(), e);
				throw new RuntimeException("请求" + validCodeUrl + "出错："
						+ e.getMessage());
			}

			Log.i(className, "获取验证码：" + response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				if (null != entity) {
					returnObj =  EntityUtils.toByteArray(entity);
					
					// 停止
					httpGet.abort();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.i(className, "获取验证码出错：" + e.getMessage(), e);
			throw new RuntimeException("获取验证码出错：" + e.getMessage());
		}

		return returnObj;
	}

	/**
	 * Each field is taken by finding its start marker in the whole page and cutting at the first
	 * end marker after it. For example, id="kp_je_txt">100.00</span></td> yields "100.00". If an
	 * end marker is missing, substring(0, -1) throws, and invoiceCheck's catch reports
	 * error-other1.
	 */
	private ImageCheckResult parseResult(String responseText)
	{
		ImageCheckResult result = new ImageCheckResult();
		
		String idx1Str = "id=\"kp_je_txt\">";
		int idx1 = responseText.indexOf(idx1Str);
		String temp = responseText.substring(idx1 + idx1Str.length());
		idx1Str = "</span></td>";
		idx1 = temp.indexOf(idx1Str);
		String value = temp.substring(0, idx1);
		Log.d(className, "开具金额:" + value);
		result.setKjje(value);
		
		// The marker's spaces must match the page exactly. This cell is logged as 行业分类 and stored
		// with setKjdwzt.
		idx1Str = "<td   class=\"bluefont\"  align=\"left\">";
		idx1 = responseText.indexOf(idx1Str);
		temp = responseText.substring(idx1 + idx1Str.length());
		idx1Str = "</td>";
		idx1 = temp.indexOf(idx1Str);
		value = temp.substring(0, idx1);
		Log.d(className, "行业分类:" + value);
		result.setKjdwzt(value);
		
		idx1Str = "id=\"kpfmc_txt\">";
		idx1 = responseText.indexOf(idx1Str);
		temp = responseText.substring(idx1 + idx1Str.length());
		idx1Str = "</span></td>";
		idx1 = temp.indexOf(idx1Str);
		value = temp.substring(0, idx1);
		Log.d(className, "开票方名称:" + value);
		result.setKjdwmc(value);
		
		idx1Str = "<td  class=\"bluefont\"><span id=\"kpfsbm_txt\">";
		idx1 = responseText.indexOf(idx1Str);
		temp = responseText.substring(idx1 + idx1Str.length());
		idx1Str = "</span></td>";
		idx1 = temp.indexOf(idx1Str);
		value = temp.substring(0, idx1);
		Log.d(className, "开票方识别号:" + value);
		result.setKjdwnsrsbh(value);
		
		// fpzt is copied from the page, so a successful query reports whatever invoice status the
		// site shows.
		idx1Str = "id=\"fpztmc_txt\">";
		idx1 = responseText.indexOf(idx1Str);
		temp = responseText.substring(idx1 + idx1Str.length());
		idx1Str = "</span></td>";
		idx1 = temp.indexOf(idx1Str);
		value = temp.substring(0, idx1);
		Log.d(className, "发票状态" + value);
		result.setFpzt(value);
		
		return result;
	}
	
}
