/*
 * Queries a provincial tax site over DWR to verify one invoice by its number and the record's auth
 * code, and fetches the site's captcha image. Both methods share the caller's HttpClient, which
 * also loads the query page before the DWR post. The quoted s0 fields in the reply script fill an
 * ImageCheckResult. Query errors come back as result codes, and captcha errors as thrown
 * exceptions.
 */
package com.vallevan.check.fpyz.hb;

import android.util.Log;

import com.vallevan.check.service.InvoiceCheckServer;
import com.vallevan.check.vo.ImageCheckResult;
import com.vallevan.check.vo.ScanRecordInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class InvoiceCheckServerHBDS_WLFP implements InvoiceCheckServer {
	public static String validCodeUrl = "http://121.28.0.35:7008/fpxx/ValidationServlet";
	/**
	 * DWR plain-call endpoint for queryFpZwCxFwm, the method named in the posted form.
	 */
	public static String url = "http://121.28.0.35:7008/fpxx/dwr/call/plaincall/FpZwDwr.queryFpZwCxFwm.dwr";
	public static String url2 = "http://121.28.0.35:7008/fpxx/fpxxcx.jsp";
	//采用dwr技术
	public static String className = InvoiceCheckServerHBDS_WLFP.class.getName();
	/**
	 * reCode values: 0 for a valid invoice, error-no for any other flag, error-codeerr for a
	 * rejected captcha, error-url for non-200, error-service for a send failure, error-other1 for
	 * anything else thrown; a 200 with no entity leaves the result empty.
	 */
	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo record, HttpClient httpclient) {
		ImageCheckResult result = new ImageCheckResult();
		try{
			// 构造请求
			HttpPost request = new HttpPost(url);
			// 设置参数
			httpclient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 20000);
			// Both timeouts are 20 s and are set on the caller's client itself, so they persist
			// for its later requests.
			httpclient.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, 20000);

			HttpPost request2 = new HttpPost(url2);
			// The query page is loaded first with the same client, so any cookies it sets
			// accompany the query. Its response is only consumed, to free the connection.
			HttpEntity pageEntity = httpclient.execute(request2).getEntity();
			if (pageEntity != null) pageEntity.consumeContent();
			
			
			/*
			 * WEB验证码
			 */
			String validCode="";
			// A null or empty code leaves yzm empty instead of failing.
			if(record.getCode()!=null && record.getCode().length()>0)	validCode = record.getCode();
			Log.i("className", "网站验证码：" + validCode);
			//查询的参数
			Map queryParams = new HashMap();
			queryParams.put("fpdm", "");
			// The invoice number goes under fphm_fwm_mxcx and the auth code under fpfwm; fpdm and
			// dwmc stay empty.
			queryParams.put("fphm_fwm_mxcx", record.getPreInvoceNum());
			queryParams.put("yzm", validCode);
			queryParams.put("dwmc", "");
			queryParams.put("fpfwm",record.getAuthCode());
			JSONObject paramJsonObject = new JSONObject(queryParams);
			List<NameValuePair> formparams = new ArrayList<NameValuePair>();
			formparams.add(new BasicNameValuePair("page", "/fpxx/fpxxcx.jsp"));
			formparams.add(new BasicNameValuePair("callCount", "1"));
			formparams.add(new BasicNameValuePair("c0-scriptName", "FpZwDwr"));
			formparams.add(new BasicNameValuePair("c0-methodName", "queryFpZwCxFwm"));
			formparams.add(new BasicNameValuePair("c0-id", "0"));
			formparams.add(new BasicNameValuePair("batchId", "1"));
			formparams.add(new BasicNameValuePair("scriptSessionId", "977A15261A54A1ECC92E430753255CD2222"));
			// DWR reads the String: prefix as the type, so the whole JSON map, e.g.
			// {"fpfwm":"...","yzm":"ab12",...}, is one string parameter.
			formparams.add(new BasicNameValuePair("c0-param0", "String:" + paramJsonObject.toString()));
			// Encode
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, "UTF-8");
			request.setEntity(entity);

			
			HttpResponse response2 = null;
				try{
					showRequestInfo(request);
					// A failure here returns error-service at once; failures after it fall to the
					// outer catch.
					response2 = httpclient.execute(request);
			    }catch(Exception myException){
			    	myException.printStackTrace();
			    	Log.i(className, myException.getMessage(), myException);
			    	result.setReCode("error-service");
					result.setReMessage("河北地税机关发票验证服务异常！");
					result.setErrMessage(myException.getMessage());
					return result;
			    }
				
				if (response2.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				{
					HttpEntity entity2 = response2.getEntity();
					if (entity2 != null) 
					{
						String responseText = EntityUtils.toString(entity2);
						//返回结果解析，验证码错误和验证成功返回的结果不同
						if(responseText.contains("验证码"))
						{
							// The captcha check runs before any field is parsed, and the rejected
							// code is returned in errMessage.
							result.setReCode("error-codeerr");
							result.setReMessage("验证码不正确！");
							result.setErrMessage(record.getCode());
						}
						else
						{
							String rest;
							String value;
							String marker;
							String zfbz = "";
							// Values are read as in s0.zfbz="N": the text from after the marker to
							// the next double quote.
							marker = "s0.zfbz=\"";
							int pos = responseText.indexOf(marker);
							// With no marker, zfbz stays empty; with no closing quote, substring
							// throws and the outer catch reports error-other1.
							if(pos>0)
							{
								rest = responseText.substring(pos + marker.length());
								value = rest.substring(0, rest.indexOf("\""));
								zfbz = value;
							}
							// Only N is normal; otherwise fpzt is 非正常 and reMessage carries the
							// raw flag, which is empty when the marker was absent.
							if(zfbz.equals("N"))
							{
								result.setFpzt("正常");
								result.setBz("操作成功");
								result.setReCode("0");
								// These three fields are optional; a missing marker leaves that
								// field unset while reCode stays 0.
								marker = "s0.fpmc=\"";
								pos = responseText.indexOf(marker);
								if(pos>0)
								{
									rest = responseText.substring(pos + marker.length());
									value = rest.substring(0, rest.indexOf("\""));
									result.setFpmc(value);
								}
								marker = "s0.dwmc=\"";
								pos = responseText.indexOf(marker);
								if(pos>0)
								{
									rest = responseText.substring(pos + marker.length());
									value = rest.substring(0, rest.indexOf("\""));
									result.setKjdwmc(value);
								}
								marker = "s0.je=\"";
								pos = responseText.indexOf(marker);
								if(pos>0)
								{
									rest = responseText.substring(pos + marker.length());
									value = rest.substring(0, rest.indexOf("\""));
									result.setKjje(value);
								}
							}
							else
							{
								result.setFpzt("非正常");
								result.setReCode("error-no");
								result.setReMessage(zfbz);
							}
						}
					}
					
				}
				else
				{
					result.setReCode("error-url");
					// A 500 reply, for instance, ends with errMessage 500 and the same code in the
					// message's parentheses.
					result.setReMessage("河北地税发票验证地址异常！("+response2.getStatusLine().getStatusCode()+")");
					result.setErrMessage(response2.getStatusLine().getStatusCode() +"");
				}
			
		}catch(Exception myException){
			// Catches failures in the page fetch, encoding, reading and parsing, and puts the
			// exception text in both messages.
			myException.printStackTrace();
			Log.i(className, myException.getMessage());
			result.setReCode("error-other1");
			result.setReMessage("处理异常！" + myException.getMessage());
			result.setErrMessage(myException.getMessage());
		}
		
		return result;
	}

	public static void showRequestInfo(HttpPost request)
	{
		Header[] allheaders;
		
		allheaders = request.getAllHeaders();
		System.out.println("Post Header ..............");
		for(int i = 0;i<allheaders.length;i++){
			Header objHeader = allheaders[i];
			System.out.println(objHeader.getName() + "=" + objHeader.getValue());
		}
	}
	
	/**
	 * Gives the captcha bytes, or null for a non-200 status or a missing entity, and throws a
	 * RuntimeException on any failure.
	 */
	@Override
	public byte[] getVlidateCode(HttpClient httpclient) 
	{
		try{
			byte[] bytData = null;
			Date myDate = new Date();
			
			// The millisecond time after 0. makes each URL unique; 1234567890123 gives
			// ?ran=0.1234567890123.
			String url = validCodeUrl + "?ran=0." + myDate.getTime();
			// 构造请求
			HttpGet httpget = new HttpGet(url);
			HttpResponse response = null;
			try{
				response = httpclient.execute(httpget);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				Log.i(className, "请求" + validCodeUrl + "出错：" + e.getMessage(), e);
				// The outer catch wraps this again, so the final message nests this one.
				throw new RuntimeException("请求" + validCodeUrl + "出错：" + e.getMessage());
			}
			
			Log.i(className, "获取验证码："+response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				HttpEntity entity = response.getEntity();
				if (entity != null) 
				{
					bytData = EntityUtils.toByteArray(entity);
					// The bytes are already read, so abort only frees the connection.
					httpget.abort();
				}
			}
			return bytData;
		}catch(Exception myException){
			myException.printStackTrace();
			Log.i(className, "获取验证码出错：" + myException.getMessage(), myException);
			throw new RuntimeException("获取验证码出错：" + myException.getMessage());
		}
	}
}
