/*
 * Checks an invoice against a tax query site in two calls that must share one HttpClient.
 * getVlidateCode is called first and fetches the captcha image, so the session the client keeps
 * from that request goes along with the query. invoiceCheck then posts the invoice code, invoice
 * number, captcha text, taxpayer id and name as a form. It scrapes the issuing unit's taxpayer id
 * and name from the second table row of the returned HTML. Every outcome goes into an
 * ImageCheckResult, with reCode "0" for success and an "error-..." string otherwise.
 */
package com.vallevan.check.fpyz.sd.sdgs;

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
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

/**
 * 山东国税2013年10月后的发票验证
 *
 */
public class CheckSDGSAfter201310FPServiceImpl  implements InvoiceCheckServer {
	/**
	 * These endpoints are public static and not final, so any code can repoint every later
	 * request.
	 */
	public static String validCodeUrl = "http://218.57.142.38:6001/zhcx/showradomcode.jsp";
	public static String url = "http://218.57.142.38:6001/zhcx/FplxcxAction.do?type=query2";
	public static String className=CheckSDGSAfter201310FPServiceImpl.class.getName();
	/**
	 * 验证发票
	 * @param info 发票图像信息
	 * @param httpclient 与国税服务通信的httpClient,注意上一操作（请求验证码）的Session一直保持
	 * @return ImageCheckResult 发票验证结果信息
	 * @see 验证成功以：reCode="0",其它的为错误
	 */
	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo info,HttpClient httpclient)
	{
		// The one result object is returned on every path, and only the fields set along that path
		// are filled in.
		ImageCheckResult result = new ImageCheckResult();
		try
		{
			HttpPost httpPost = new HttpPost(url);
			// The timeouts are set on the shared client's params, not on this request, so the
			// 20000 ms limits stay in force for later calls on the same client.
			httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);// 连接超时
			httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);// 响应超时
			// A null or empty code is sent as an empty yzm2 field instead of being rejected here.
			String validCode = "";
			if(info.getCode()!=null && info.getCode().length()>0){
				validCode=info.getCode();
			}
			Log.i(className,"网站验证码：" + validCode);				
			List <NameValuePair> nvps = new ArrayList <NameValuePair>();
			nvps.add(new BasicNameValuePair("fpdm2",info.getPreInvoiceCode()));
			nvps.add(new BasicNameValuePair("fphm2", info.getPreInvoceNum()));
			nvps.add(new BasicNameValuePair("yzm2", validCode));
			nvps.add(new BasicNameValuePair("nsrsbh", info.getPreEntTaxNum()));
			nvps.add(new BasicNameValuePair("nsrmc", info.getPreEntName()));
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
	        HttpResponse response = null;
			 try {						
				httpPost.addHeader("Host", "218.57.142.38:6001"); 
 		        httpPost.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:34.0) Gecko/20100101 Firefox/34.0");
 		        httpPost.addHeader("Accept", "application/json, text/javascript, */*");
 		        httpPost.addHeader("Accept-Language", "zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3");
				httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				httpPost.addHeader("Referer", "http://218.57.142.38:6001/zhcx/FplxcxAction.do?type=query2");
				// The Cookie header is added only when info carries a non-empty one; otherwise the
				// session depends on whatever the client kept from the captcha request.
				if(info.getCookie()!=null && info.getCookie().length()>0){
					httpPost.addHeader("Cookie", info.getCookie());
				}
				response = httpclient.execute(httpPost);	
			 }catch(Exception e)
			 {
				 e.printStackTrace();
				 Log.e(className,e.getMessage(),e);
				 // Only failures while sending the request map to error-service; parsing failures
				 // further on reach the outer catch as error-other1.
				 result.setReCode("error-service");
				 result.setReMessage("山东省国税发票验证服务异常！");
				 result.setErrMessage(e.getMessage());
				 return result;
			 }
			// Any status other than 200 becomes error-url, with the numeric status as errMessage.
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{		
	            HttpEntity myEntity = response.getEntity();  
	            // A 200 response with no entity skips both branches and ends at error-other2
	            // below.
	            if (myEntity != null ) 
	            {  
	            	String responseText = EntityUtils.toString(myEntity);
	            	Log.d(className,"网站返回结果：" + responseText);	     
	            	// The captcha message is checked before the table is parsed, so a rejected
	            	// code is never reported as a missing invoice.
	            	if(responseText.contains("您输入的验证码不正确"))
		        	{
		        		result.setReCode("error-codeerr");
			    		result.setReMessage("验证码不正确！");
			    		result.setErrMessage(validCode);
						return result;
		        	}
	            	// This finds the second "<tr" by searching from two characters past the first
	            	// one. In "<tr><tr>" the first is at 0, and the search from 2 returns 4. With
	            	// one row tag or none it returns -1, so index>0 means at least two rows.
	            	int index = responseText.indexOf("<tr",responseText.indexOf("<tr")+2);
	            	if(index>0)
	            	{
	            		result.setFpzt("正常");
	    	    		result.setBz("操作成功");
	    	    		result.setReCode("0");
	    	    		result.setReMessage("成功");
			    		// This skips a fixed 100 characters past the second row start and strips
			    		// tabs. If fewer than 100 characters remain, substring throws and the
			    		// outer catch reports error-other1.
			    		String temp = responseText.substring(index+100).replace("	", "");			    		
			    		// The taxpayer id is the text up to the next "</td>", with line breaks
			    		// removed.
			    		String value = temp.substring(0, temp.indexOf("</td>")).replace("\n", "").replace("\r", ""); //开具单位纳税人识别号
			    		result.setKjdwnsrsbh(value);
			    		//得到开具单位。
			    		temp = temp.substring(temp.indexOf("<td>")+4);
			    		value = temp.substring(0,temp.indexOf("</td>")).replace("\n", "").replace("\r", ""); //开具单位名称			    	
			    		result.setKjdwmc(value);
			    		// Only a 10-character invoice code sets fpmc; other lengths leave it
			    		// unset.
			    		if(info.getPreInvoiceCode().length()==10)
			    		{
			    			result.setFpmc("山东国税增值税发票");
			    		}
			    		return result;		            		
	            	}
	            	else
	            	{	            		
	    	    		result.setFpzt("非正常");
	    	    		result.setReCode("error-no");
	    	    		result.setReMessage("您查询的发票号码不存在。");	    	    		
	    	    		// Aborting releases the connection, because the entity has already been
	    	    		// read as text.
	    	    		httpPost.abort();
	    	    		return result;
	            	}
	            }  
			}
			else
			{
				result.setReCode("error-url");
				result.setReMessage("山东省国税发票验证地址异常！(" + response.getStatusLine().getStatusCode() + ")");
				result.setErrMessage(response.getStatusLine().getStatusCode() + "");
				return result;
			}				
		}catch(Exception e)
		{
			e.printStackTrace();
			Log.e(className,e.getMessage(),e);
			// Any other exception, including substring errors while scraping, ends as error-other1
			// with the exception message.
			result.setReCode("error-other1");
			result.setReMessage("处理异常！" + e.getMessage());
			result.setErrMessage(e.getMessage());
			return result;
		}
		result.setReCode("error-other2");
		result.setReMessage("处理失败!");
		return result;
	}	

 
	
	/**
	 * 获取验证码
	 * @param httpclient 与国税服务通信的httpClient
	 * @return 验证码图片数据
	 */
	@Override
	public byte[] getVlidateCode(HttpClient httpclient)
	{
		// This returns null, not an empty array, when the status is not 200 or there is no entity.
		byte[] validCode = null;
		try
		{
			Date date=new Date();
			// Appending the current time in milliseconds after "0." makes each URL distinct. For
			// example, time 1000 gives "?sid=0.1000".
			HttpGet httpGet = new HttpGet(validCodeUrl + "?sid=0." + date.getTime());
			HttpResponse response = null;
			try
			{	
				response = httpclient.execute(httpGet);
			}catch(Exception e)
			{
				e.printStackTrace();
				Log.i(className,"请求" + validCodeUrl + "出错：" + e.getMessage(),e);
				// The outer catch below catches this RuntimeException too and wraps it again, so
				// the caller's message carries both prefixes.
				throw new RuntimeException("请求" + validCodeUrl + "出错：" + e.getMessage());
			}
		    Log.i(className,"获取验证码：" + response.getStatusLine().getStatusCode());
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				 HttpEntity myEntity = response.getEntity();  
		         if (myEntity != null ) 
		         {  		        
		        	 validCode=EntityUtils.toByteArray(myEntity);  
		        	 // The body is fully read into bytes before the abort, so aborting only frees
		        	 // the connection.
		        	 httpGet.abort();
		         }
			}
		} 
		catch(Exception e)
		{
			e.printStackTrace();
			Log.i(className,"获取验证码出错：" + e.getMessage(),e);
			throw new RuntimeException("获取验证码出错：" + e.getMessage());
		}
		return validCode;
	}	
}
