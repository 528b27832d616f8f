/*
 * Checks an invoice through a multi-step web flow and downloads its captcha image. invoiceCheck
 * first GETs the query page to scrape a hidden ssid value, then POSTs invoice code, number,
 * captcha code and ssid as a UTF-8 form. Which page name appears in the POST reply decides the
 * next GET: the exists page is parsed for the taxpayer name, the query page is searched for a
 * captcha-error marker, and the unable page marks the query as limited. Every request reuses the
 * caller's HttpClient and the cookie on the scan record. getVlidateCode is the separate call that
 * fetches the captcha image.
 */
package com.vallevan.check.fpyz.hub.hbgs;

import android.util.Log;

import com.vallevan.check.fpyz.hub.hbds.CheckHUBDSFPServiceImpl;
import com.vallevan.check.service.InvoiceCheckServer;
import com.vallevan.check.vo.ImageCheckResult;
import com.vallevan.check.vo.ScanRecordInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class CheckHUBGSFPServiceImpl implements InvoiceCheckServer {
	public static String validCodeUrl = "http://swcx.hb-n-tax.gov.cn:8002/hbgs/VerifyCodeServlet?code=4&var=qq";
	public static String url = "http://swcx.hb-n-tax.gov.cn:8002/hbgs/invoice/front/invoice_opr.jsp";
	public static String url2 = "http://swcx.hb-n-tax.gov.cn:8002/hbgs/invoice/front/invoice_query_exist.jsp";
	public static String iframe = "http://swcx.hb-n-tax.gov.cn:8002/hbgs/invoice/front/invoice_query.jsp";
	public static String className = CheckHUBDSFPServiceImpl.class.getName();

	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo scan, HttpClient httpclient) {
		ImageCheckResult result = new ImageCheckResult();
		try {
			// The POST object is created up front but is only sent once the ssid has been found.
			HttpPost httpPost = new HttpPost(url);
			httpclient.getParams().setParameter("http.connection.timeout", 20000);
			httpclient.getParams().setParameter("http.socket.timeout", 20000);
			
			HttpResponse response;
			try {
				// If this page is not 200 or has no entity, no POST is sent and response still
				// holds this GET's reply, which the code below then reads as if it came from the
				// POST.
				HttpGet httpget = new HttpGet(iframe);
				if(scan.getCookie()!=null && scan.getCookie().length()>0){
					httpget.addHeader("Cookie",scan.getCookie());
				}
				response = httpclient.execute(httpget);
				if (response.getStatusLine().getStatusCode() == 200) {
					HttpEntity res = response.getEntity();
					if (res != null) {
						String responseText = EntityUtils.toString(res);
						// Without the ssid field no POST is sent, and the check ends as a service
						// error.
						int index = responseText.indexOf("name=\"ssid\"");
						String ssid = "";
						if(index!=-1){
							// 取出ssid
							responseText = responseText.substring(index + "name=\"ssid\" value=\"".length());
							ssid = responseText.substring(0, responseText.indexOf("\""));
							// 验证码
							String validCode = "";
							if(scan.getCode()!=null && scan.getCode().length()>0){
								// 如果有
								validCode = scan.getCode();
							}
							Log.i(className, "网站验证码：" + validCode);
							
							// The headers match a browser form submission whose Referer is the
							// same page the POST targets.
							httpPost.addHeader("Host","swcx.hb-n-tax.gov.cn:8002");
							httpPost.addHeader("User-Agent","Mozilla/5.0 (Windows NT 6.1; WOW64; rv:34.0) Gecko/20100101 Firefox/34.0");
							httpPost.addHeader("Accept","application/json, text/javascript, */*");
							httpPost.addHeader("Accept-Language","zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3");
							httpPost.addHeader("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
							httpPost.addHeader("Referer","http://swcx.hb-n-tax.gov.cn:8002/hbgs/invoice/front/invoice_opr.jsp");
							
							if(scan.getCookie()!=null && scan.getCookie().length()>0){
								httpPost.addHeader("Cookie",scan.getCookie());
							}

							List<NameValuePair> nvps = new ArrayList<NameValuePair>(); 
							nvps.add(new BasicNameValuePair("fp_code", scan.getPreInvoiceCode())); 
							nvps.add(new BasicNameValuePair("fp_number", scan.getPreInvoceNum())); 
							nvps.add(new BasicNameValuePair("verify_code", validCode));
							nvps.add(new BasicNameValuePair("ssid", ssid));
							httpPost.setEntity(new UrlEncodedFormEntity(nvps,"utf-8"));
							// response is overwritten with the POST reply, which the checks after
							// this try block inspect.
							response = httpclient.execute(httpPost);
						}else{
							throw new IllegalStateException("查询页面没有ssid");
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(className, e.getMessage(),e);
				result.setReCode("error-service");
				result.setReMessage("湖北省国税发票验证服务异常！");
				result.setErrMessage(e.getMessage());
				return result;
			}
			
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity res = response.getEntity();
				if (res != null) {
					String responseText = EntityUtils.toString(res);
					Log.d(className, "网站返回结果：" + responseText);
					
					// The POST reply is not parsed for data; only which page name it mentions
					// decides the next request.
					if(responseText.indexOf("invoice_query_exist.jsp")>=0){
						// 跳转到有效发票
						HttpGet httpget = new HttpGet(url2);
						if(scan.getCookie()!=null && scan.getCookie().length()>0){
							httpget.addHeader("Cookie",scan.getCookie());
						}
						response = httpclient.execute(httpget);
						if (response.getStatusLine().getStatusCode() == 200) {
							res = response.getEntity();
							if (res != null) {
								responseText = EntityUtils.toString(res);
								Log.d(className, "网站返回结果：" + responseText);
								// Only tabs and line breaks are removed here, so spaces remain and
								// count toward the fixed 27-character skip below.
								responseText = responseText.replace("\t", "").replace("\r", "").replace("\n", "");
								int index = responseText.indexOf("纳税人名称");
								// index > 0 treats a label at position 0 as not found.
								if(index>0){
									// 正常票
									String strs = responseText.substring(index + 27);
									String nsrmc = strs.substring(0, strs.indexOf("</td>"));
									// 判断纳税人是否为正常的信息，如果没有，则认为发票不正确
									if(nsrmc!=null && !"".equals(nsrmc)){
										result.setFpzt("正常");
										result.setBz("操作成功");
										result.setReCode("0");
										result.setReMessage("成功");
										result.setKjdwmc(nsrmc);
										httpPost.abort();
										return result;
									}
								}
							}
						}
					}else if(responseText.indexOf("invoice_query.jsp")>=0){
						// 跳转到验证码界面
						HttpGet httpget = new HttpGet(iframe);
						if(scan.getCookie()!=null && scan.getCookie().length()>0){
							httpget.addHeader("Cookie",scan.getCookie());
						}
						response = httpclient.execute(httpget);
						if (response.getStatusLine().getStatusCode() == 200) {
							res = response.getEntity();
							if (res != null) {
								responseText = EntityUtils.toString(res);
								Log.d(className, "网站返回结果：" + responseText);
								httpPost.abort();
								int index = responseText.indexOf("验证码错误");
								if (index >= 0) {
									// 验证码错误
									result = new ImageCheckResult();
									result.setReCode("error-codeerr");
									result.setErrMessage("验证码错误");
									return result;
								}
							}
						}
					}else if(responseText.indexOf("invoice_query_unable.jsp")>=0){
						// A fresh result again, so only the limited code and messages are set.
						result = new ImageCheckResult();
						result.setReCode("error-limited");
						result.setReMessage("限制查询");
						result.setErrMessage("限制查询");
						return result;
					}
				}
				// Reached for every 200 reply that no branch above returned from, including an
				// exists page with no name and a query page without the error text.
				result.setFpzt("非正常");
				result.setReCode("error-no");
				result.setReMessage("您查询的发票号码不存在。");
				result.setErrMessage("您查询的发票号码不存在。");
				httpPost.abort();
			}else{
				// This status belongs to the POST, or to the first GET when that page was not 200
				// and no POST was sent.
				result.setReCode("error-url");
				result.setReMessage("湖北省国税发票验证地址异常！("+response.getStatusLine().getStatusCode()+")");
				result.setErrMessage(response.getStatusLine().getStatusCode()+"");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(className, e.getMessage(),e);
			result.setReCode("error-other1");
			result.setReMessage("处理异常！"+e.getMessage());
			result.setErrMessage(e.getMessage());
		}
		// The single exit for not-found, error-url and error-other1 results.
		return result;
	}

	@Override
	public byte[] getVlidateCode(HttpClient httpclient) {
		try {
			byte[] buff = null;
			Date date = new Date();
			// validCodeUrl already carries a query string
			HttpGet httpget = new HttpGet(validCodeUrl+"&sid=0." + date.getTime());
			HttpResponse response;
			try{
				response = httpclient.execute(httpget);
			}catch(Exception e){
				e.printStackTrace();
				Log.i(className, "请求"+validCodeUrl+"出错："+e.getMessage(),e);
				throw new RuntimeException("请求"+validCodeUrl+"出错："+e.getMessage());
			}
			Log.i(className, "获取验证码："+response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity res = response.getEntity();
				if (res != null) {
					buff = EntityUtils.toByteArray(res);
					httpget.abort();
				}
			}
			// Null when the status is not 200 or there is no entity; transport errors are thrown
			// instead.
			return buff;
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(className, "获取验证码出错："+e.getMessage(),e);
			throw new RuntimeException("获取验证码出错："+e.getMessage());
		}
	}// 获取验证码

}
