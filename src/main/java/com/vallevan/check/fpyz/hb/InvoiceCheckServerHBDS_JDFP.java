/*
 * Verifies one invoice against a provincial tax query site that answers through DWR remote calls,
 * and downloads that site's captcha image. Both methods use the caller's HttpClient, and the
 * captcha text sent with the query comes from the record's code. invoiceCheck posts a DWR form
 * carrying one JSON parameter and copies quoted s0 fields from the reply into an ImageCheckResult.
 * Query failures become result codes, while getVlidateCode throws.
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

/**
 * 河北地税机关发票验证服务。
 */
public class InvoiceCheckServerHBDS_JDFP implements InvoiceCheckServer {
	public static String validCodeUrl = "http://219.148.59.61:7008/fpxx/ValidationServlet";
	/**
	 * Its script and method names must match c0-scriptName and c0-methodName in the posted form.
	 */
	public static String url = "http://219.148.59.61:7008/fpxx/dwr/call/plaincall/FpZwDwr.queryFpZwCxCxm.dwr";
	public static String url2 = "http://219.148.59.61:7008/fpxx/fpxxcx.jsp";
	
	//采用dwr技术
	public static String className = InvoiceCheckServerHBDS_JDFP.class.getName();
	/**
	 * Reports the outcome through reCode: error-service, error-url, error-codeerr, error-no,
	 * error-other1, or 0 for a valid invoice; a 200 reply with no entity returns the result with
	 * nothing set.
	 */
	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo record, HttpClient httpclient) {
		ImageCheckResult result = new ImageCheckResult();
		try{
			// 构造请求
			HttpPost request = new HttpPost(url);
			// 设置参数
			httpclient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 20000);
			// This and the connection timeout above are 20000 ms, i.e. 20 s; both are written into
			// the caller's client parameters, so its later requests keep them.
			httpclient.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, 20000);
			
			HttpPost request2 = new HttpPost(url2);
			// The query page is fetched first with the same client, so any cookies it sets go out
			// with the query below. Its response is only consumed, to free the connection.
			HttpEntity pageEntity = httpclient.execute(request2).getEntity();
			if (pageEntity != null) pageEntity.consumeContent();
			
			
			/*
			 * WEB验证码
			 */
			String validCode="";
			// A null or empty code sends yzm as an empty string rather than failing.
			if(record.getCode()!=null && record.getCode().length()>0)	validCode = record.getCode();
			Log.i("className", "网站验证码：" + validCode);
			//查询的参数
			Map queryParams = new HashMap();
			queryParams.put("fpdm", "");
			queryParams.put("fphm", record.getPreInvoceNum());
			queryParams.put("yzm", validCode);
			queryParams.put("dwmc", "");
			queryParams.put("fpcxm",record.getAuthCode());
			JSONObject paramJsonObject = new JSONObject(queryParams);
			List<NameValuePair> formparams = new ArrayList<NameValuePair>();
			formparams.add(new BasicNameValuePair("scriptSessionId", "977A15261A54A1ECC92E430753255CD2222"));
			formparams.add(new BasicNameValuePair("callCount", "1"));
			formparams.add(new BasicNameValuePair("page", "/fpxx/fpxxcx.jsp"));
			formparams.add(new BasicNameValuePair("c0-scriptName", "FpZwDwr"));
			formparams.add(new BasicNameValuePair("c0-methodName", "queryFpZwCxCxm"));
			formparams.add(new BasicNameValuePair("c0-id", "0"));
			formparams.add(new BasicNameValuePair("batchId", "1"));
			// The String: prefix gives DWR the parameter's type, so the whole JSON object goes as
			// one string, e.g. String:{"fphm":"12345678","yzm":"ab12",...}.
			formparams.add(new BasicNameValuePair("c0-param0", "String:" + paramJsonObject.toString()));
			// Encode
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, "UTF-8");
			request.setEntity(entity);

			
			HttpResponse response2 = null;
				try{
					showRequestInfo(request);
					// Only a failure of this send returns early with error-service; later
					// exceptions reach the outer catch.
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
							// Any reply containing 验证码 counts as a wrong captcha before any field
							// is read, and the code that was sent is echoed in errMessage.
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
							// Each value is the text from the end of its marker up to the next
							// double quote, so s0.je="120.50" yields 120.50.
							marker = "s0.zfbz=\"";
							int pos = responseText.indexOf(marker);
							// A missing marker leaves zfbz empty; a marker with no closing quote
							// makes substring throw, which ends as error-other1.
							if(pos>0)
							{
								rest = responseText.substring(pos + marker.length());
								value = rest.substring(0, rest.indexOf("\""));
								zfbz = value;
							}
							// Only N counts as normal; any other flag, including an empty one,
							// gives error-no with the flag as reMessage, e.g. Y gives reMessage Y.
							if(zfbz.equals("N"))
							{
								result.setFpzt("正常");
								result.setBz("操作成功");
								result.setReCode("0");
								// These three fields are optional: a missing marker leaves that
								// field unset and reCode stays 0.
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
					// The status code appears in both messages; a 404 reply gives errMessage 404.
					result.setReMessage("河北地税发票验证地址异常！("+response2.getStatusLine().getStatusCode()+")");
					result.setErrMessage(response2.getStatusLine().getStatusCode() +"");
				}
			
		}catch(Exception myException){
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
	 * Returns the captcha image bytes, or null when the status is not 200 or there is no entity;
	 * failures surface as a RuntimeException.
	 */
	@Override
	public byte[] getVlidateCode(HttpClient httpclient) 
	{
		try{
			byte[] bytData = null;
			Date myDate = new Date();
			
			// ran is 0. followed by the current time in milliseconds, so each URL differs; a time
			// of 1234567890123 gives ?ran=0.1234567890123.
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
				// The outer catch wraps this exception again, so callers see its message nested
				// inside the outer one.
				throw new RuntimeException("请求" + validCodeUrl + "出错：" + e.getMessage());
			}
			
			Log.i(className, "获取验证码："+response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				HttpEntity entity = response.getEntity();
				if (entity != null) 
				{
					bytData = EntityUtils.toByteArray(entity);
					// bytData already holds the whole body, so aborting here only releases the
					// connection.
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
