/*
 * Looks up an invoice in two requests that depend on each other. The first post sends an XML
 * document holding the invoice code and number to url2. Only a returnCode of 0000 lets the tid
 * from that reply be posted to url3. The taxpayer id, taxpayer name and invoice name are then cut
 * out of the second reply. url1 is used only as the Referer. A non-empty cookie from sri is added
 * to both posts. getVlidateCode returns null, so this lookup has no verification-code step.
 */
package com.vallevan.check.fpyz.sd.sdds;

import android.util.Log;

import com.vallevan.check.service.InvoiceCheckServer;
import com.vallevan.check.vo.ImageCheckResult;
import com.vallevan.check.vo.ScanRecordInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 山东地税发票查询
 */
public class CheckSDDSFPLXCXServiceImpl implements InvoiceCheckServer {
	public static String url1 = "https://www.12366.cn/etax/fpcy/jsp/fpcx.jsp";
	public static String url2 = "https://www.12366.cn/etax/bizfront/dataQuery.do";
	public static String url3 = "https://www.12366.cn/etax/bizfront/rejoinQuery.do";
	public static String className = CheckSDDSFPLXCXServiceImpl.class.getName();

	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo sri, HttpClient httpclient) {
		ImageCheckResult result = new ImageCheckResult();
		try {
			// The 30000 ms limits are written into the shared client's params and stay in force
			// for its later requests.
			httpclient.getParams().setParameter("http.connection.timeout", 30000);// 设置连接超时
			httpclient.getParams().setParameter("http.socket.timeout", 30000);// 设置传输超时
			List<NameValuePair> nvps2 = new ArrayList<NameValuePair>();
			// The code and number are inserted as-is between the fpdm and fphm tags, and the fpje
			// and ip elements carry the literal text undefined.
			String requestXml = "<taxML xmlns=\"http://www.chinatax.gov.cn/gt3nf\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"SbFpcyCshReq\" cnName=\"\" name=\"SbFpcyCshReq\" version=\"SW5001-2006\"><fpdm>" + sri.getPreInvoiceCode() + "</fpdm><fphm>" + sri.getPreInvoceNum() + "</fphm><fpje>undefined</fpje><ip>undefined</ip></taxML>";
			nvps2.add(new BasicNameValuePair("requestXml", requestXml));
			// The same sid goes with the tid request, so both steps name the same query.
			nvps2.add(new BasicNameValuePair("sid", "ETax.SB.fpcx.Fpcy"));
			HttpPost httpPost2 = new HttpPost(url2);
			httpPost2.setEntity(new UrlEncodedFormEntity(nvps2, "utf-8"));
			HttpResponse response = null;
			try {
				httpPost2.addHeader("Host", "www.12366.cn");
				httpPost2.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:34.0) Gecko/20100101 Firefox/34.0");
				httpPost2.addHeader("Referer", url1);
				httpPost2.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
				httpPost2.addHeader("Accept-Language", "zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3");
				httpPost2.addHeader("Accept", "text/plain;charset=UTF-8");
				// The header is added only when sri carries a non-empty cookie; the second post
				// repeats this check.
				if (sri.getCookie() != null && sri.getCookie().length() > 0) {
					httpPost2.addHeader("Cookie", sri.getCookie());
				}
				response = httpclient.execute(httpPost2);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(className, e.getMessage(), e);
				result.setReCode("error-service");
				result.setReMessage("山东地税发票验证服务异常！");
				result.setErrMessage(e.getMessage());
				return result;
			}
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity resEntity = response.getEntity();
				if (resEntity != null) {
					String responseText = EntityUtils.toString(resEntity);
					Log.d(className, "网站返回结果：" + responseText);
					String returnCodeFlag = "<returnCode>";
					// A reply with no returnCode, a code other than 0000, a non-200 second
					// response or a missing entity falls through to the generic not-found result
					// below.
					if (responseText.contains(returnCodeFlag)) {
						// For "<returnCode>0000</returnCode>", indexStr starts at "0000</...", and
						// the text before the first "<" is "0000".
						String indexStr = responseText.substring(responseText.indexOf(returnCodeFlag) + returnCodeFlag.length());
						if (indexStr.substring(0, indexStr.indexOf("<")).equals("0000")) {
							// the first query returns a tid that is used to fetch the actual result
							String tidFlag = "<tid>";
							// If the reply has no "<tid>", indexOf gives -1, so the substring
							// starts at offset 4 of the whole reply and the tid sent is whatever
							// text comes before the next "<" there.
							String tidStr = responseText.substring(responseText.indexOf(tidFlag) + tidFlag.length());
							tidStr = tidStr.substring(0, tidStr.indexOf("<"));
							HttpPost httpPost3;
							try {
								httpPost3 = new HttpPost(url3);
								List<NameValuePair> nvps3 = new ArrayList<NameValuePair>();
								nvps3.add(new BasicNameValuePair("action", "queryXml"));
								nvps3.add(new BasicNameValuePair("tid", tidStr));
								nvps3.add(new BasicNameValuePair("sid", "ETax.SB.fpcx.Fpcy"));

								httpPost3.addHeader("Host", "www.12366.cn");
								httpPost3.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:34.0) Gecko/20100101 Firefox/34.0");
								httpPost3.addHeader("Referer", url1);
								httpPost3.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
								httpPost3.addHeader("Accept-Language", "zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3");
								httpPost3.addHeader("Accept", "text/plain;charset=UTF-8");
								httpPost3.setEntity(new UrlEncodedFormEntity(nvps3, "utf-8"));
								if (sri.getCookie() != null && sri.getCookie().length() > 0) {
									httpPost3.addHeader("Cookie", sri.getCookie());
								}
								// The second response replaces the first in the same variable, so
								// the status check below applies to the tid query only.
								response = httpclient.execute(httpPost3);
							} catch (Exception e) {
								e.printStackTrace();
								Log.e(className, e.getMessage(), e);
								result.setReCode("error-service");
								result.setReMessage("山东地税发票验证服务异常！");
								result.setErrMessage(e.getMessage());
								return result;
							}
							if (response.getStatusLine().getStatusCode() == 200) {
								System.out.println(response.getEntity() == null ? null : response.getEntity().getContentType());
								resEntity = response.getEntity();
								if (resEntity != null) {
									// The second reply is decoded as UTF-8 explicitly, whereas the
									// first reply uses the entity's declared charset or the
									// library default.
									responseText = EntityUtils.toString(resEntity, "UTF-8");
									Log.d(className, "===============================\n网站返回结果：" + responseText);
									httpPost3.abort();
									String nsrsbhFlag = "<nsrsbh>";
									// Each field runs from just after its opening tag to the next
									// "<", so an empty element such as "<nsrmc></nsrmc>" gives an
									// empty string.
									String nsrsbhStr = responseText.substring(responseText.indexOf(nsrsbhFlag) + nsrsbhFlag.length());
									nsrsbhStr = nsrsbhStr.substring(0, nsrsbhStr.indexOf("<"));
									result.setKjdwnsrsbh(nsrsbhStr);

									String nsrmcFlag = "<nsrmc>";
									String nsrmcStr = responseText.substring(responseText.indexOf(nsrmcFlag) + nsrmcFlag.length());
									nsrmcStr = nsrmcStr.substring(0, nsrmcStr.indexOf("<"));
									result.setKjdwmc(nsrmcStr);

									String fpmcFlag = "<fpmc>";
									String fpmcStr = responseText.substring(responseText.indexOf(fpmcFlag) + fpmcFlag.length());
									fpmcStr = fpmcStr.substring(0, fpmcStr.indexOf("<"));
									result.setFpmc(fpmcStr);

									// The success fields are set only after all three extractions;
									// a substring failure before this point leaves reCode as
									// error-other1 instead.
									result.setReCode("0");
									result.setReMessage("操作成功");
									result.setBz("操作成功");
									return result;
								}
							}
						}
					}
				}
				// The not-found text is copied into reMessage, errMessage and bz alike, and fpzt
				// is marked abnormal.
				result.setReCode("error-no");
				result.setFpzt("非正常");
				result.setReMessage("未能查询到该发票信息，请您到办税服务厅进一步核对");
				result.setErrMessage("未能查询到该发票信息，请您到办税服务厅进一步核对");
				result.setBz("未能查询到该发票信息，请您到办税服务厅进一步核对");
				return result;
			} else {
				result.setReCode("error-url");
				result.setReMessage("山东地税发票验证地址异常！(" + response.getStatusLine().getStatusCode() + ")");
				result.setErrMessage("" + response.getStatusLine().getStatusCode());
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(className, e.getMessage(), e);
			result.setReCode("error-other1");
			result.setReMessage("处理异常！" + e.getMessage());
			result.setErrMessage(e.getMessage());
		}
		// After the outer catch the result carries the error-other1 fields; every other path has
		// already returned.
		return result;
	}

	@Override
	public byte[] getVlidateCode(HttpClient httpclient) {
		// This lookup needs no verification code, so no image is ever returned.
		return null;
	}
}
