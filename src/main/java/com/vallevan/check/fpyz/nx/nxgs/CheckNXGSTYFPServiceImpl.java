/*
 * Checks a general machine-printed invoice against a tax bureau's web query form. getVlidateCode
 * downloads the captcha image over the caller's HttpClient. invoiceCheck then reads the typed
 * answer from the scan record's code and posts it on that client, together with the invoice code,
 * number and query code. invoiceCheck sorts the reply page by known error texts and hands any
 * other page to parseResultStr, which pulls the invoice fields out of the form1 section. Every
 * outcome comes back as an ImageCheckResult whose reCode tells success ("0") from each failure
 * kind.
 */
package com.vallevan.check.fpyz.nx.nxgs;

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
import org.apache.http.util.EntityUtils;

/**
 * 宁夏国税通用机打发票验证服务，参考宁夏回族自治区国家税务局网站：http://61.133.192.35:8006/fpcx/cxxx_searchFpxx.action
 * 注意查询条件中不需要填写密码
 * @ClassName: CheckNXGSTYFPServiceImpl
 */
public class CheckNXGSTYFPServiceImpl implements InvoiceCheckServer{
	
	/**
	 * Captcha image endpoint; getVlidateCode appends a timestamp query so each request uses a
	 * distinct URL.
	 */
	public static String validCodeUrl = "http://61.133.192.35:8006/RandomCode";
	
	/**
	 * Form endpoint that invoiceCheck posts to; the Referer header sent with the post repeats it.
	 */
	public static String url = "http://61.133.192.35:8006/fpcx/cxxx_searchFpxx.action";
	
	/**
	 * Tag used for every Log call in this class.
	 */
	public static String className = CheckNXGSTYFPServiceImpl.class.getName();
	
	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo scanRecordInfo,
			HttpClient httpclient) {
		ImageCheckResult checkResult = new ImageCheckResult();
		try {
			HttpPost httpPost = new HttpPost(url);
			// Timeouts of 20000 ms for connecting and for socket reads are set on the passed
			// client itself, so they also apply to its later requests.
			httpclient.getParams().setParameter("http.connection.timeout", 20000); 
			httpclient.getParams().setParameter("http.socket.timeout", 20000); 
			
			// An absent or empty captcha is posted as an empty yzm; if the site replies 验证码必须填写,
			// the result is error-codeerr.
			String validCode = ""; //验证码
			if(scanRecordInfo.getCode()!=null && scanRecordInfo.getCode().length()>0){
				validCode = scanRecordInfo.getCode();
			}
			Log.i(className, "网站验证码："+validCode);
			
			List <NameValuePair> nvps = new ArrayList <NameValuePair>();
	        // All six names are posted in this order as the form body; cxm carries the query code,
	        // whose mismatch is detected by the reply text checked below.
	        nvps.add(new BasicNameValuePair("fpzl", ""));//发票种类
	        nvps.add(new BasicNameValuePair("fpje", scanRecordInfo.getPreInvoiceCode()));//发票代码
	        nvps.add(new BasicNameValuePair("fpdm", scanRecordInfo.getPreInvoiceCode()));//发票代码
	        nvps.add(new BasicNameValuePair("fphm", scanRecordInfo.getPreInvoceNum()));//发票号码
	        nvps.add(new BasicNameValuePair("cxm", scanRecordInfo.getAuthCode()));//查询码
	        nvps.add(new BasicNameValuePair("yzm", validCode));//网站验证码
	        
	        // UTF-8 here matches the charset declared in the Content-Type header set below.
	        httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
	        
	        HttpResponse httpResponse;
	        try{
	        	httpPost.addHeader("Host", "61.133.192.35:8006");
	        	httpPost.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:34.0) Gecko/20100101 Firefox/34.0");
	        	httpPost.addHeader("Accept", "application/json, text/javascript, */*");
	        	httpPost.addHeader("Accept-Language", "zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3");
	        	httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
	        	httpPost.addHeader("Referer", "http://61.133.192.35:8006/fpcx/cxxx_searchFpxx.action");
				// Any failure while sending is caught here, so a network fault returns
				// error-service instead of reaching the outer catch's error-other1.
				httpResponse = httpclient.execute(httpPost);
			}catch(Exception e){
				e.printStackTrace();
				Log.e(className, e.getMessage(), e);
				checkResult.setReCode("error-service");
				checkResult.setReMessage("宁夏国税发票验证服务异常！");
				checkResult.setErrMessage(e.getMessage());
				return checkResult;
			}
			// The body is read only for status 200 with an entity; any other status, or a 200 with
			// no entity, falls through to error-url.
			if(httpResponse.getStatusLine().getStatusCode() == 200){
				HttpEntity entity = httpResponse.getEntity();
				if(entity!=null){
					String resultHtml = EntityUtils.toString(entity);
					Log.d(className, "网站返回结果："+resultHtml); // 可根据此返回确认验证
					// abort runs after the body has been fully read into resultHtml, so nothing
					// still needed is lost.
					httpPost.abort();
					// These text checks must run before parsing, because parseResultStr throws on
					// a page without form1, so an error page sent to it would end as error-other1.
					if(resultHtml.contains("验证码输入有误")||resultHtml.contains("验证码必须填写")){
						// errMessage carries the captcha that was sent, so the caller can show
						// what was typed.
						checkResult.setReCode("error-codeerr");
						checkResult.setReMessage("验证码不正确！");
						checkResult.setErrMessage(validCode);
					}else if(resultHtml.contains("此发票查询码不符")){
						// A query-code mismatch marks the invoice 非正常 with code error-no instead
						// of parsing the page.
						checkResult.setFpzt("非正常");
						checkResult.setReCode("error-no");
						checkResult.setReMessage("此发票查询码不符,请核对发票内容再次查询或对此发票进行举报!");
					}
					else{
						checkResult = parseResultStr(resultHtml);
					}
					
					return checkResult;
				}
			}
			// Example: a 404 reply gives a message ending in "(404)" and errMessage "404".
			checkResult.setReCode("error-url");
			checkResult.setReMessage("宁夏国税发票验证地址异常！("+httpResponse.getStatusLine().getStatusCode()+")");
			checkResult.setErrMessage(String.valueOf(httpResponse.getStatusLine().getStatusCode()));
			
		}catch(Exception e){
			// Catches failures after the request, such as reading the body or parseResultStr
			// throwing, and reports them as error-other1 with the exception message.
			e.printStackTrace();
			Log.e(className, e.getMessage(), e);
			checkResult.setReCode("error-other1");
			checkResult.setReMessage("处理异常！"+e.getMessage());
			checkResult.setErrMessage(e.getMessage());
		}
		
		return checkResult;
	}
	
	/**
	 * Returns status 正常 and code 0; fields are filled only when found inside form1. A page
	 * without form1 throws, as does a form1 with no closing </form>, and invokeCheck returns
	 * error-other1.
	 */
	private ImageCheckResult parseResultStr(String resultStr){
		// The result starts as a success; the parse below only adds fields and never changes the
		// status.
		ImageCheckResult icr = new ImageCheckResult();
		icr.setFpzt("正常"); //发票状态
		icr.setReCode("0");
		icr.setReMessage("操作成功");
		
		String idxStr = "id=\"form1\"";
		if(resultStr.contains(idxStr)){
			// tempStr keeps only the text between the form1 marker and the next </form>, so field
			// names outside that form are never matched.
			String tempStr = resultStr.substring(resultStr.indexOf(idxStr)+idxStr.length());
			tempStr = tempStr.substring(0,tempStr.indexOf("</form>"));
			
			// Each field is read the same way: skip past name="x", then past the next value=',
			// then take the text up to the following single quote; e.g. name="fpmc" value='ABC'
			// yields ABC.
			idxStr = "name=\"fpmc\"";//发票名称
			if(tempStr.contains(idxStr)){
				String value = tempStr.substring(tempStr.indexOf(idxStr)+idxStr.length());
				value = value.substring(value.indexOf("value='")+"value='".length());
				value = value.substring(0,value.indexOf("'"));
				
				icr.setFpmc(value);
			}
			
			idxStr = "name=\"shdwsbh\"";//开具单位纳税人识别号
			if(tempStr.contains(idxStr)){
				String value = tempStr.substring(tempStr.indexOf(idxStr)+idxStr.length());
				value = value.substring(value.indexOf("value='")+"value='".length());
				value = value.substring(0,value.indexOf("'"));
				
				icr.setKjdwnsrsbh(value);
			}
			
			idxStr = "name=\"shdwmc\"";//开具单位名称
			if(tempStr.contains(idxStr)){
				String value = tempStr.substring(tempStr.indexOf(idxStr)+idxStr.length());
				value = value.substring(value.indexOf("value='")+"value='".length());
				value = value.substring(0,value.indexOf("'"));
				
				icr.setKjdwmc(value);
			}
		}else{
			throw new IllegalStateException("返回结果格式异常");
		}
		
		return icr;
	}

	@Override
	public byte[] getVlidateCode(HttpClient httpclient) {
		// Stays null when the status is not 200 or there is no entity, so the caller gets null
		// rather than an exception in those cases.
		byte[] reByte = null;
		try{
			Date cdate = new Date();
			// Example: a time of 1234 ms gives the query "?t=0.1234".
			String codeUrl = validCodeUrl + "?t=0." + cdate.getTime();
					
			HttpGet httpGet = new HttpGet(codeUrl);
			HttpResponse httpResponse;
			try {
				httpGet.addHeader("Host", "61.133.192.35:8006");
	        	httpGet.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:34.0) Gecko/20100101 Firefox/34.0");
	        	httpGet.addHeader("Accept", "application/json, text/javascript, */*");
	        	httpGet.addHeader("Accept-Language", "zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3");
	        	httpGet.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
	        	httpGet.addHeader("Referer", "http://61.133.192.35:8006/RandomCode");
				httpResponse = httpclient.execute(httpGet);
				
			}catch(Exception e){
				e.printStackTrace();
				Log.i(className , "请求"+validCodeUrl + "出错：" + e.getMessage(), e);
				// The outer catch wraps this again, so the caller sees a message starting 获取验证码出错
				// that contains this one.
				throw new RuntimeException("请求"+validCodeUrl + "出错：" + e.getMessage());
			}
			
			Log.i(className , "获取验证码："+httpResponse.getStatusLine().getStatusCode());
			if(httpResponse.getStatusLine().getStatusCode() == 200){
				HttpEntity entity = httpResponse.getEntity();
				if(entity!=null){
					// The raw image bytes are returned undecoded.
					reByte = EntityUtils.toByteArray(entity);
					httpGet.abort();
				}
			}
		
			return reByte ;
		}catch(Exception e){
			e.printStackTrace();
			Log.i(className , "获取验证码出错："+e.getMessage(), e);
			// Every failure leaves as an unchecked RuntimeException carrying only the cause's
			// message, not the cause itself.
			throw new RuntimeException("获取验证码出错："+e.getMessage());
		}
	}

}
