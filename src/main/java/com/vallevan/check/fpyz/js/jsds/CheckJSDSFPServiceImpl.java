/*
 * Checks one invoice against the provincial local-tax web service by posting its barcode and
 * reading the HTML that comes back. invoiceCheck sets timeouts on the caller's client, builds a
 * form POST with the scan's cookie, waits, sends it, and turns the page into an ImageCheckResult
 * by keyword matching and fixed-offset text cuts. getVlidateCode separately fetches the captcha
 * image bytes from the same site. Every failure is reported through reCode and reMessage on the
 * result, not thrown, except in getVlidateCode.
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
 * 江苏地税发票查询 地址：http://www.jsds.gov.cn/kpgl/rzxt/queryframe.jsp
 */
public class CheckJSDSFPServiceImpl implements InvoiceCheckServer {

	/**
	 * Fetched by getVlidateCode to get the captcha image.
	 */
	public static String validCodeUrl = "http://www.jsds.gov.cn/kpgl/yzcodeServlet";

	public static String url = "http://www.jsds.gov.cn/kpgl/rzxt/wss_wwall";
	
	public static String url2 = "http://wsbs.js-l-tax.gov.cn/kpgl/rzxt/query2.jsp";

	/**
	 * Used as the tag for every log call in this class.
	 */
	public static String className = CheckJSDSFPServiceImpl.class.getName();

	@SuppressWarnings("deprecation")
	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo scanInfo,
			HttpClient httpclient) {
		// One result object is filled in and returned on every path. reCode "0" marks both a
		// matched and a mismatched invoice, so callers must read fpzt to tell them apart.
		ImageCheckResult result = new ImageCheckResult();
		// The timeouts are written into the caller's client parameters, so they stay in force for
		// every later request made with that client.
		try {
			// 超时30s
			httpclient.getParams().setParameter("http.connection.timeout",
					30 * 1000);
			httpclient.getParams().setParameter("http.socket.timeout",
					30 * 1000);

			// Declared outside the builder block so the request block can use it. The builder's
			// catch always returns, so httpPost is assigned whenever the code gets past it.
			HttpPost httpPost;
			try {
				String validCode = "";
				if (scanInfo.getCode() != null && scanInfo.getCode().length() > 0) {
					validCode = scanInfo.getCode();
				}
				Log.i(className, "网站验证码：" + validCode);

				httpPost = new HttpPost(url);
				
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				
				// The form sends only the barcode text from getAuthCode and cxfs fixed at "1".
				nvps.add(new BasicNameValuePair("fptxm", scanInfo.getAuthCode()));
				nvps.add(new BasicNameValuePair("cxfs", "1"));
				UrlEncodedFormEntity encodedFormEntity = new UrlEncodedFormEntity(
						nvps, "utf-8");
				httpPost.setEntity(encodedFormEntity);

				// The Cookie header is added only for a non-empty value, so a null or empty cookie
				// sends no header at all.
				if (scanInfo.getCookie() != null
						&& scanInfo.getCookie().length() > 0) {
					httpPost.addHeader("Cookie", scanInfo.getCookie());
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(className, e.getMessage(), e);
				result.setReCode("error-service");
				result.setReMessage("江苏省地税发票验证服务异常！");
				result.setErrMessage(e.getMessage());
				return result;
			}
				 
			/**
			 * 请求
			 */
			HttpResponse response;
			try {
				// These headers make the POST look like a form submitted from the site's own query
				// page.
				httpPost.addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
				httpPost.addHeader("Host", "www.jsds.gov.cn");
				httpPost.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/43.0.2357.81 Safari/537.36");
				httpPost.addHeader("Referer", "http://www.jsds.gov.cn/kpgl/rzxt/queryframe.jsp");
				httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");
				httpPost.addHeader("Origin", "http://www.jsds.gov.cn");
				
				// Every check waits eight seconds before sending, so one call takes at least that
				// long and blocks its thread. An interrupt lands in the catch below and yields
				// error-service.
				Thread.sleep(8000);
				
				response = httpclient.execute(httpPost);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(className, e.getMessage(), e);
				result.setReCode("error-service");
				result.setReMessage("江苏省地税发票验证服务异常！");
				result.setErrMessage(e.getMessage());
				return result;
			}
					
			// A non-200 status gives error-url with the code in errMessage, then falls through to
			// the final return.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				result.setReCode("error-url");
				result.setReMessage("江苏国税发票验证地址异常！("+ response.getStatusLine()
						.getStatusCode() + ")");
				result.setErrMessage(response.getStatusLine().getStatusCode()
						+ "");
			} else {
				HttpEntity entity = response.getEntity();
				if (null != entity) {
					// The body is always decoded as UTF-8, whatever charset the response declares.
					String responseText = EntityUtils.toString(entity, "utf-8")
							;
					
					Log.d(className, "网站返回结果：" + responseText);
					
					// Tested before the success keyword, so a page holding both the mismatch text
					// and the name label is reported as 非正常.
					if (responseText.contains("条形码数据未找到")
							|| responseText.contains("您输入的开票信息与数据库记录开票信息不一致")) {
						result.setFpzt("非正常");
						result.setReCode("0");
						result.setReMessage("您输入的开票信息与数据库记录开票信息不一致!");
						result.setBz("您输入的开票信息与数据库记录开票信息不一致!");
					} else if (responseText.contains("开票方名称")) {
						// 正常
						result.setFpzt("正常");
						result.setBz("操作成功");
						result.setReCode("0");
						result.setReMessage("成功");

						// Tabs, CR and LF are stripped so the fixed offsets below land on the same
						// characters however the page is wrapped.
						responseText = responseText.replace("	", "");
						responseText = responseText.replace("\r", "");
						responseText =  responseText.replace("\n", "");
						
						// 按固定偏移截取开票方名称与开具金额
						int index = responseText.indexOf("开票方名称");
						if(index != -1) {
							// The name starts a fixed 67 characters after the label and runs to
							// the next </span>. If none follows, substring(0, -1) throws and the
							// outer catch sets error-other1, while fpzt stays 正常.
							String dwmc = responseText.substring(index + 67);
							dwmc = dwmc.substring(0, dwmc.indexOf("</span>"));
							result.setKjdwmc(dwmc);
						}
						
						index = responseText.indexOf("kp_je_txt");
						if(index != -1) {
							// The amount starts 11 characters after the start of kp_je_txt and
							// ends at the next </span>.
							String kjje = responseText.substring(index + 11);
							kjje = kjje.substring(0, kjje.indexOf("</span>"));
							result.setKjje(kjje);
						}
						
					} else if(responseText.contains("error-tips")){
						
						responseText = responseText.replace("	", "");
						responseText = responseText.replace("\r", "");
						responseText =  responseText.replace("\n", "");
						
						// The page's own error text is cut from 35 characters past this marker up
						// to the next </div>. This branch returns at once.
						int index = responseText.indexOf("error-tips");
						
						result.setFpzt("非正常");
						result.setReCode("error-no");
						
						String errtip = responseText.substring(index + 35);
						
						System.out.println(errtip);
						System.out.println(errtip.substring(0, errtip.indexOf("</div>")));

						result.setReMessage(errtip.substring(0, errtip.indexOf("</div>")));
						
						return result;

					} else {
						// Status 200, but the page matched none of the known keywords.
						result.setReCode("error-other2");
						result.setReMessage("处理失败!");
					}
				} else {
					// Status 200 with no body.
					result.setReCode("error-other2");
					result.setReMessage("处理失败!");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(className, e.getMessage(), e);
			// Any exception not caught earlier ends here, including the substring failures from
			// the parsing above.
			result.setReCode("error-other1");
			result.setReMessage("处理异常！" + e.getMessage());
			result.setErrMessage(e.getMessage());
		}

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
					// The request is aborted only after the whole body has been read, which frees
					// the connection.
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

}
