/*
 * Checks an invoice against a query service that needs an image code, a page token and the invoice
 * amount. getVlidateCode downloads a fresh code image. invoiceCheck sends the caller's code from
 * param.getCode as search_yzm, and a page that shows neither a found invoice nor the not-found
 * text ends in error-codeerr. invoiceCheck first GETs the main page to scrape a token, then posts
 * code, number, image code, amount and token on the same HttpClient, adding the caller's cookie
 * when one is given. JavaScript variables in the reply are read into the ImageCheckResult, and
 * failures become reCode values rather than exceptions.
 */
package com.vallevan.check.fpyz.hain.hngs;

import android.util.Log;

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
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

/**
 * 海南发票真伪查询
 *
 */
public class CheckHaiNGSFPServiceImpl implements InvoiceCheckServer{
	
	public static String validCodeUrl = "http://221.176.87.246:9090/fpcy/netinv/search.do";
	public static String url = "http://221.176.87.246:9090/fpcy/netinv/callback.do?method=preQueryInvoiceFact";
	public static String url2 = "http://221.176.87.246:9090/fpcy/main.jsp";
	public static String className=CheckHaiNGSFPServiceImpl.class.getName();
	
	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo param,
			HttpClient httpclient) {
		ImageCheckResult imgResult=new ImageCheckResult();
		try {
			
			HttpPost httppost = new HttpPost(url);
			httpclient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
			httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
					20000);

			String validCode = "";
			// A null or empty code is sent as an empty string.
			if(param.getCode() != null && param.getCode().length() > 0){
				validCode = param.getCode();
			}
			Log.i(className, "网站验证码：" + validCode);

			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("search_fpdm", param.getPreInvoiceCode()));
			nvps.add(new BasicNameValuePair("search_fphm", param.getPreInvoceNum()));
			nvps.add(new BasicNameValuePair("search_yzm", validCode));
			nvps.add(new BasicNameValuePair("search_je",param.getPreMoneySum()));
				
			// This first entity lacks the token; it is replaced once the token has been read.
			httppost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));			
			
			HttpResponse resp = null;
			try{
		       // the main page carries the token needed by the query request
		       HttpGet httpget = new HttpGet(url2);
		       resp = httpclient.execute(httpget);
		       
		       // When the main page is not 200 or has no body, the POST is never sent and resp
		       // still holds the GET reply. A non-200 status then gives error-url, and a missing
		       // body falls through to error-other2.
		       if (resp.getStatusLine().getStatusCode() == 200) {
						HttpEntity entity = resp.getEntity();

						if (entity != null) {
							String resultStr = EntityUtils.toString(entity);
							// The token value starts 14 characters after the start of the word
							// token, 9 past its end, and stops one character before the next "/>".
							// If the word is absent, substring(-1) throws and the catch reports
							// error-service.
							int index=resultStr.indexOf("token");
							String tokenPart=resultStr.substring(index);
							String token=tokenPart.substring(14,tokenPart.indexOf("/>")-1);
						    nvps.add(new BasicNameValuePair("token", token));						    
						    
						    
							httppost.addHeader("User-Agent",
									"Mozilla/5.0 (Windows NT 6.1; WOW64; rv:34.0) Gecko/20100101 Firefox/34.0");
							httppost.addHeader("Host","221.176.87.246:9090");		
		                    httppost.setHeader("Referer", url2);
		                    // The Cookie header is added only for a non-empty caller cookie.
		                    if(param.getCookie() != null && param.getCookie().length() > 0){
		                    	httppost.addHeader("Cookie", param.getCookie());
		                    }
		                    
		                    httppost.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
		                    resp = httpclient.execute(httppost);
						}
					}	     

			} catch (Exception ex) {
				ex.printStackTrace();
				Log.e(className, ex.getMessage(), ex);
				imgResult.setReCode("error-service");
				imgResult.setReMessage("海南国税发票验证服务异常！");
				imgResult.setErrMessage(ex.getMessage());
				return imgResult;
			}
			if (resp.getStatusLine().getStatusCode() != 200) {
				imgResult.setReCode("error-url");
				imgResult.setReMessage("海南地税发票验证地址异常！("
						+ resp.getStatusLine().getStatusCode() + ")");
				imgResult.setErrMessage(resp.getStatusLine().getStatusCode()
						+ "");
				return imgResult;
			}

			HttpEntity entity = resp.getEntity();

			if (entity != null) {
				String resultStr = EntityUtils.toString(entity);
				Log.d(className, "网站返回结果：" + resultStr);
				// Tabs, carriage returns and line feeds are stripped so the markers below match
				// across line breaks, and the extracted values are free of them too.
				resultStr = resultStr.replace("\t", "").replace("\r", "")
						.replace("\n", "");
				httppost.abort();
				if (resultStr
						.contains("您所查询的发票无相关记录")
						||resultStr
						.contains("您所查询的发票无相关记录")) {
					imgResult.setFpzt("非正常");
					imgResult.setReCode("error-no");
					imgResult
							.setReMessage("您所查询的发票信息与系统中不相符!");
					return imgResult;
				} else {
					// The kjfmc variable marks a found invoice; the other fields are read only in
					// this branch.
					if (resultStr.contains("var kjfmc = '")) {
						imgResult.setFpzt("正常");
						imgResult.setBz("操作成功");
						imgResult.setReCode("0");
						imgResult.setReMessage("成功");
						// The marker is 37 characters long, so index+38 also skips the quote that
						// opens the value. The value ends at the next single quote and has its
						// spaces removed; a missing closing quote makes substring throw, ending in
						// error-other1.
						int index=resultStr.indexOf("name=\"search_je\" type=\"hidden\" value=");
									
						if(index!=-1){
							String value=resultStr.substring(index+38);
							value=value.substring(0, value.indexOf("'")).replace(" ", "");
							imgResult.setKjje(value);
						}
						
						// Offsets 12, 13 and 12 equal the lengths of the markers var cxcs = ', var
						// kjfmc = ' and var cxxh = ', each of which ends with the opening quote.
						index=resultStr.indexOf("var cxcs = '");
						if(index!=-1){
							String value=resultStr.substring(index+12);
							value=value.substring(0, value.indexOf("'")).replace(" ", "");
							imgResult.setCxcs(value);
						}
						
						index=resultStr.indexOf("var kjfmc = '");
						if(index!=-1){
							String value=resultStr.substring(index+13);
							value=value.substring(0, value.indexOf("'")).replace(" ", "");
							imgResult.setKjdwmc(value);
						}
						
						// The cxxh value is stored as kjdwnsrsbh.
						index=resultStr.indexOf("var cxxh = '");
						if(index!=-1){
							String value=resultStr.substring(index+12);
							value=value.substring(0, value.indexOf("'")).replace(" ", "");
							imgResult.setKjdwnsrsbh(value);
						}
						return imgResult;
					} else {
						imgResult.setFpzt("非正常");
						if(resultStr.contains("var txt = '您所查询的发票无相关记录，疑似问题发票，欢迎举报。'")){
							imgResult.setReCode("error-no");
							imgResult.setReMessage("您所查询的发票无相关记录，疑似问题发票，欢迎举报。");
				        }else
						{
							imgResult.setReCode("error-codeerr");
							imgResult.setReMessage("验证码不正确");
						}
						return imgResult;
					}
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e(className, ex.getMessage(), ex);
			imgResult.setReCode("error-other1");
			imgResult.setReMessage("处理异常！"+ex.getMessage());
			imgResult.setErrMessage(ex.getMessage());
			return imgResult;
		}
		// Reached only when the final reply has no entity.
		imgResult.setReCode("error-other2");
		imgResult.setReMessage("处理失败!");
		return imgResult;
	}
	
	
	
	@Override
	public byte[] getVlidateCode(HttpClient httpclient) {
		byte[] validCode=null;
		
		try {
			
			Date date =new Date();
			
			// method=randomImage asks for the image, and the d parameter, set to the current epoch
			// milliseconds, gives each request a different URL.
			HttpGet httpGet = new HttpGet(validCodeUrl + "?method=randomImage&d="+date.getTime());
			
			HttpResponse resp = null;
			try {
				
				resp = httpclient.execute(httpGet);
			} catch (Exception ex) {
				ex.printStackTrace();
				Log.i(className,"请求"+validCodeUrl+"出错："+ex.getMessage(), ex);
				throw new RuntimeException("请求"+validCodeUrl+"出错："+ex.getMessage());
			}
			Log.i(className,"获取验证码："+resp.getStatusLine().getStatusCode());
			// Null is returned for a non-200 status or an empty entity; request and read failures
			// are rethrown as RuntimeException, unlike in invoiceCheck.
			if (resp.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = resp.getEntity();
				if (entity != null) {
					validCode = EntityUtils.toByteArray(entity);
					
					httpGet.abort();

				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.i(className,"获取验证码出错："+ex.getMessage(), ex);
			throw new RuntimeException("获取验证码出错："+ex.getMessage());
		}
		return validCode;
	}
}
