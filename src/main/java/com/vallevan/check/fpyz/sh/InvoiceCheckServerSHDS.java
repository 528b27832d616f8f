/*
 * Checks an invoice against a tax query site in two calls on one HttpClient. getVlidateCode must
 * come first and fetches the captcha image. invoiceCheck then opens a page with a GET, waits ten
 * seconds, and posts the invoice code, invoice number, taxpayer id and lowercased captcha. It then
 * scans the HTML for success, failure and captcha-error text. On success, the sentence that begins
 * with "该发票" becomes the message, and the text after "购票方为" becomes the issuing unit name.
 * showRequestInfo prints request headers, and getEntName percent-encodes a string's GBK bytes.
 */
package com.vallevan.check.fpyz.sh;

import android.util.Log;

import com.vallevan.check.service.InvoiceCheckServer;
import com.vallevan.check.vo.ImageCheckResult;
import com.vallevan.check.vo.ScanRecordInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * 上海地税发票查询
 *
 */
public class InvoiceCheckServerSHDS  implements InvoiceCheckServer {
	/**
	 * These endpoints are public static and not final, so they can be changed for every later
	 * call.
	 */
	public static String validCodeUrl = "http://www.tax.sh.gov.cn/servlet/GetshowimgSmall";
	public static String url = "http://www.tax.sh.gov.cn/wsbs/wsbs27/WSBSfpcxCtrl-fpcxYzfpisZx.pfv";
	public static String url2 = "http://www.tax.sh.gov.cn/wsbs/WSBSptFpCx_loginsNewl.jsp";
	public static String className=InvoiceCheckServerSHDS.class.getName();
	/**
	 * 验证发票
	 * @param info 发票图像信息
	 * @param httpclient 与地税服务通信的httpClient,注意上一操作（请求验证码）的Session一直保持
	 * @return ImageCheckResult 发票验证结果信息
	 * @see 验证成功以：reCode="0",其它的为错误
	 */
	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo info,HttpClient httpclient)
	{
		ImageCheckResult result = new ImageCheckResult();
		try
		{
			// The timeouts go on the shared client's params, so they also apply to later requests
			// on that client.
			httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);// 连接超时
			httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);// 响应超时
			HttpPost httpPost = new HttpPost(url);			
			String validCode = "";
			if(info.getCode()!=null && info.getCode().length()>0){
				validCode=info.getCode();
			}
			// This GET runs before the POST and its response is never examined. If it throws, the
			// outer catch reports error-other1 rather than error-service.
			HttpGet httpGet =new HttpGet(url2);
			httpclient.execute(httpGet);
			List <NameValuePair> nvps = new ArrayList <NameValuePair>();			
			nvps.add(new BasicNameValuePair("invoiceNo",info.getPreInvoiceCode()));
			nvps.add(new BasicNameValuePair("fphm", info.getPreInvoceNum()));
			nvps.add(new BasicNameValuePair("revenueRegisterId", info.getPreEntTaxNum()));
			// The captcha is sent in lowercase; an empty code stays empty.
			nvps.add(new BasicNameValuePair("yzm", validCode.toLowerCase()));
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));    	           
			 HttpResponse response = null;
			 try {
				 // This blocks the calling thread for 10 seconds on every check. An interrupt
				 // lands in the catch below as error-service.
				 Thread.sleep(10000);//等10秒
				response = httpclient.execute(httpPost);				
			 }catch(Exception e)
			 {
				 e.printStackTrace();
				 Log.i(className,e.getMessage(),e);
				 result.setReCode("error-service");
				 result.setReMessage("上海地税发票验证服务异常！");
				 result.setErrMessage(e.getMessage());
				 return result;
			 }
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{		
	            HttpEntity myEntity = response.getEntity();  
	            if (myEntity != null)
	            {  
	            	String responseText = EntityUtils.toString(myEntity);
	            	// A captcha error sets its codes but does not return here; it falls through to
	            	// the single return at the end.
	            	if(responseText.indexOf("验证码错误")>=0)
	            	{
	            		result.setReCode("error-codeerr");
	            		result.setReMessage("验证码不正确！");
	            		result.setErrMessage(validCode);	    		
	            	}
	            	else
	            	{
	            		// Success is judged only by this marker text. Its position is then reused
	            		// for the "该发票" search.
	            		int index = responseText.indexOf("查询成功");
	            		if(index>0)
	            		{
	            			result.setFpzt("正常");
	    	    			result.setBz("操作成功");
	    	    			result.setReCode("0");
	    	    			result.setReMessage("成功");
	            			// If "该发票" is absent, success is still returned with the default
	            			// message and an empty kjdwmc.
	            			index = responseText.indexOf("该发票");
	            			if(index>0)
	            			{
		            			String temp = responseText.substring(index);
			    	    		// The message runs from "该发票" to the first "</strong>". If that
			    	    		// tag is missing, substring throws and the catch replaces reCode
			    	    		// "0" with error-other1.
			    	    		temp = temp.substring(0, temp.indexOf("</strong>"));
			    	    		result.setReMessage(temp.replace("<br>", ""));
			    	    		result.setBz(temp.replace("<br>", ""));
			    	    		//开具单位
			    	    		temp = temp.substring(temp.indexOf("购票方为") + 4).replace("。", "");		    	    		
			    	    		result.setKjdwmc(temp);
	            			}		    	    		
	    	    			return result;	
	            		}
	            		else
	            		{
	            			// Both failure branches use the same message. "查询失败" in the page
	            			// chooses reCode "1"; any other page chooses error-no.
	            			if(responseText.contains("查询失败"))
	            			{
	            				result.setFpzt("非正常");
		            			result.setBz("操作失败");
		            			result.setReCode("1");
		            			result.setReMessage("该发票不是纳税人" + info.getPreEntTaxNum() + "购买的。");
			    	    		return result;
	            			}
	            			else
	            			{
	            				result.setFpzt("非正常");
		            			result.setReCode("error-no");
		            			result.setReMessage("该发票不是纳税人" + info.getPreEntTaxNum() + "购买的。");
			    	    		return result;
	            			}
	            			
	            		}
	            	}
	            }  
			}
			else
			{
				// A non-200 status sets error-url and reaches the final return.
				result.setReCode("error-url");
				result.setReMessage("上海地税发票验证地址异常！(" + response.getStatusLine().getStatusCode() + ")");
				result.setErrMessage(response.getStatusLine().getStatusCode() + "");		
			} 			
		}catch(Exception e)
		{
			e.printStackTrace();
			// Unlike the inner catch, this log call passes no throwable, so no stack trace goes to
			// the Android log.
			Log.i(className,e.getMessage());
			result.setReCode("error-other1");
			result.setReMessage("处理异常！" + e.getMessage());
			result.setErrMessage(e.getMessage());	    		
		}
		// This shared exit covers the captcha error, a non-200 status and caught exceptions. A 200
		// response with no entity also ends here, with reCode never set.
		return result;		
	}
	public static void showRequestInfo(HttpPost httpPost)
	{		
		// Prints a banner, then one "name=value" line per header, to standard output.
		Header[] raw_headers = httpPost.getAllHeaders();
		System.out.println("Post Header ..............") ; 
		for (int i=0; i<raw_headers.length; ++i){
		  Header header = raw_headers[i];
		  System.out.println( header.getName() + "=" + header.getValue()) ;
		}
	}
	 
	
	
	
	/**
	 * 获取验证码
	 * @param httpclient 与地税服务通信的httpClient
	 * @return 验证码图片数据
	 */
	@Override
	public byte[] getVlidateCode(HttpClient httpclient)
	{
		// This returns null when the status is not 200 or the entity is missing; failures are
		// rethrown as RuntimeException.
		byte[] validCode = null;
		try
		{
			Date date=new Date();
			// The current time in milliseconds goes after "0.", so each request URL differs from
			// the last.
			HttpGet httpGet = new HttpGet(validCodeUrl + "?s=0." + date.getTime());
			HttpResponse response = null;
			try
			{					
				// setHeader replaces any header of the same name, so these values override any
				// earlier defaults for this request.
				httpGet.setHeader("Referer", "http://222.161.58.86:8601/FPLX/new/fplx_cx.jsp");
    			httpGet.setHeader("Accept", "application/x-ms-application, image/jpeg, application/xaml+xml, image/gif, image/pjpeg, application/x-ms-xbap, */*");
    			httpGet.setHeader("Accept-Language", "zh-CN");
    			httpGet.setHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; WOW64; Trident/7.0; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; Media Center PC 6.0; .NET4.0C; .NET4.0E; InfoPath.3");
    			httpGet.setHeader("Content-Type", "application/x-www-form-urlencoded");
    			httpGet.setHeader("Host", "222.161.58.86:8601");
    			httpGet.setHeader("Accept-Encoding", "gzip, deflate");
    			httpGet.setHeader("Connection", "Keep-Alive");
    			httpGet.setHeader("Cache-Control", "no-cache");
    			
				response = httpclient.execute(httpGet);
			}catch(Exception e)
			{
				e.printStackTrace();
				Log.i(className,"请求" + validCodeUrl + "出错：" + e.getMessage(),e);
				// The outer catch wraps this exception again, so both message prefixes reach the
				// caller.
				throw new RuntimeException("请求" + validCodeUrl + "出错：" + e.getMessage());
			}
			Log.i(className,"获取验证码：" + response.getStatusLine().getStatusCode());			
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				 HttpEntity myEntity = response.getEntity();  
		         if (myEntity != null ) 
		         {  		        
		        	 validCode=EntityUtils.toByteArray(myEntity);  
		        	 // Aborting after the body has been read into bytes only releases the
		        	 // connection.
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

	private String getEntName(String t) throws UnsupportedEncodingException {  
		StringBuffer result = new StringBuffer();  
        // Every GBK byte becomes "%" plus hex, ASCII included. A negative byte such as 0xD6
        // sign-extends to "ffffffd6", and substring(6) keeps "d6", giving "%D6". The letter 'A'
        // gives "%41".
        byte[] strb = t.getBytes("gbk");
        for(byte b :  strb){  
            if(b < 0){  
                result.append("%").append(Integer.toHexString(b).substring(6).toUpperCase());  
            }else{  
                result.append("%").append(Integer.toHexString(b).toUpperCase());  
            }  
        }  
        return result.toString();  
    }
}
