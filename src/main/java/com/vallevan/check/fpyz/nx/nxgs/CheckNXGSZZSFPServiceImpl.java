/*
 * Checks a value-added-tax invoice through the same tax bureau query form and captcha endpoint as
 * the general-invoice service. getVlidateCode fetches the captcha image over the caller's
 * HttpClient. invoiceCheck posts the invoice code, the number and the typed captcha, leaving the
 * amount and query code empty. invoiceCheck classifies the reply by error text before handing
 * other pages to parseResultStr. That parser reports success even when form1 is absent and fills
 * only the fields it finds.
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
 * 宁夏国税增值税发票验证服务
 * 注意查询条件中不需要填写密码
 * @ClassName: CheckNXGSZZSFPServiceImpl
 */
public class CheckNXGSZZSFPServiceImpl implements InvoiceCheckServer{
	
	/**
	 * Captcha image endpoint, shared with the general-invoice service.
	 */
	public static String validCodeUrl = "http://61.133.192.35:8006/RandomCode";
	
	/**
	 * Form endpoint that invoiceCheck posts to.
	 */
	public static String URL = "http://61.133.192.35:8006/fpcx/cxxx_searchFpxx.action";
	
	public static String className = CheckNXGSZZSFPServiceImpl.class.getName();

	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo scanRecordInfo,
			HttpClient httpclient) {
		ImageCheckResult checkResult = new ImageCheckResult();
		try {
			HttpPost httpPost = new HttpPost(URL);
			// Timeouts of 20 s for connecting and for reading are set on the caller's client, so
			// they persist for its later requests.
			httpclient.getParams().setParameter("http.connection.timeout", 20000); 
			httpclient.getParams().setParameter("http.socket.timeout", 20000); 
			
			String validCode = ""; //验证码
			// A missing or empty captcha is posted as an empty yzm value.
			if(scanRecordInfo.getCode()!=null && scanRecordInfo.getCode().length()>0){
				validCode = scanRecordInfo.getCode();
			}
			Log.i(className, "网站验证码："+validCode);
			
			List <NameValuePair> nvps = new ArrayList <NameValuePair>();
	        // Only fpdm, fphm and yzm carry data; fpzl, fpje and cxm are posted empty.
	        nvps.add(new BasicNameValuePair("fpzl", "")); //发票种类
	        nvps.add(new BasicNameValuePair("fpdm", scanRecordInfo.getPreInvoiceCode())); //发票代码
	        nvps.add(new BasicNameValuePair("fphm", scanRecordInfo.getPreInvoceNum())); //发票号码
	        nvps.add(new BasicNameValuePair("fpje", "")); //发票金额
	        nvps.add(new BasicNameValuePair("cxm", ""));  //查询码
	        nvps.add(new BasicNameValuePair("yzm", validCode)); //网站验证码
	        httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
	        
	        HttpResponse httpResponse;
	        try{
	        	httpPost.addHeader("Host", "61.133.192.35:8006");
	        	httpPost.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:34.0) Gecko/20100101 Firefox/34.0");
	        	httpPost.addHeader("Accept", "application/json, text/javascript, */*");
	        	httpPost.addHeader("Accept-Language", "zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3");
	        	httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
	        	httpPost.addHeader("Referer", "http://61.133.192.35:8006/fpcx/cxxx_searchFpxx.action");
				// A sending failure is logged at info level and returned as error-service.
				httpResponse = httpclient.execute(httpPost);
			}catch(Exception e){
				e.printStackTrace();
				Log.i(className, e.getMessage(), e);
				checkResult.setReCode("error-service");
				checkResult.setReMessage("宁夏国税发票验证服务异常！");
				checkResult.setErrMessage(e.getMessage());
				return checkResult;
			}
			// A non-200 status, or a 200 reply with no entity, falls through to error-url with the
			// status code.
			if(httpResponse.getStatusLine().getStatusCode() == 200){
				HttpEntity entity = httpResponse.getEntity();
				if(entity!=null){
					String resultHtml = EntityUtils.toString(entity);
					Log.i(className, "网站返回结果："+resultHtml);
					httpPost.abort();
					// These text checks must come first, because parseResultStr here reports
					// success for any page, so an error page reaching it would come back as 正常
					// with no fields.
					if(resultHtml.contains("验证码输入有误")||resultHtml.contains("验证码必须填写")){
						checkResult.setReCode("error-codeerr");
						checkResult.setReMessage("验证码不正确！");
						checkResult.setErrMessage(validCode);
					}else if(resultHtml.contains("此发票查询码不符")){
						checkResult.setFpzt("非正常");
						checkResult.setReCode("error-no");
						checkResult.setReMessage("此发票查询码不符,请核对发票内容再次查询或对此发票进行举报!");
					}else{
						checkResult = parseResultStr(resultHtml); //解析查询结果
					}
					
					return checkResult;
				}
			}
			
			// Example: a 500 reply gives a message ending in "(500)" and errMessage "500".
			checkResult.setReCode("error-url");
			checkResult.setReMessage("宁夏国税发票验证地址异常！("+httpResponse.getStatusLine().getStatusCode()+")");
			checkResult.setErrMessage(String.valueOf(httpResponse.getStatusLine().getStatusCode()));
			
		}catch(Exception e){
			// Covers failures after the response arrives, such as reading the body or a substring
			// throwing in parseResultStr, and reports them as error-other1.
			e.printStackTrace();
			Log.e(className, e.getMessage(), e);
			checkResult.setReCode("error-other1");
			checkResult.setReMessage("处理异常！"+e.getMessage());
			checkResult.setErrMessage(e.getMessage());
		}
		
		return checkResult;
	}
	
	private ImageCheckResult parseResultStr(String resultStr){
		ImageCheckResult icr = new ImageCheckResult();
		icr.setFpzt("正常"); //发票状态
		icr.setReCode("0");
		// Unlike the general-invoice parser, bz is also set to the success text.
		icr.setBz("操作成功");
		icr.setReMessage("操作成功");
		
		String idxStr = "id=\"form1\"";
		// A page without form1 skips all extraction and is still returned as a success; a form1
		// with no closing </form> makes the cut below throw, and the result ends as error-other1.
		if(resultStr.contains(idxStr)){
			String tempStr = resultStr.substring(resultStr.indexOf(idxStr)+idxStr.length());
			tempStr = tempStr.substring(0,tempStr.indexOf("</form>"));
			
			// Extraction example: from name="fpmc" value='ABC' the code skips to after value=' and
			// keeps text up to the next quote, giving ABC.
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
		}
		
		return icr;
	}

	@Override
	public byte[] getVlidateCode(HttpClient httpclient) {
		// Returned as null for a non-200 status or an empty entity.
		byte[] reByte = null;
		try{
			Date cdate = new Date();
			// The timestamp makes each captcha URL distinct; e.g. 1234 gives "?t=0.1234".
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
				Log.i(className, "请求"+validCodeUrl + "出错：" + e.getMessage(), e);
				// The outer catch rewraps this, so the final message starts with 获取验证码出错.
				throw new RuntimeException("请求"+validCodeUrl + "出错：" + e.getMessage());
			}
			
			Log.i(className , "获取验证码："+httpResponse.getStatusLine().getStatusCode());
			if(httpResponse.getStatusLine().getStatusCode() == 200){
				HttpEntity entity = httpResponse.getEntity();
				if(entity!=null){
					// The image bytes are returned as received, without decoding.
					reByte = EntityUtils.toByteArray(entity);
					httpGet.abort();
				}
			}
		
			return reByte ;
		}catch(Exception e){
			e.printStackTrace();
			Log.i(className, "获取验证码出错："+e.getMessage(), e);
			// The thrown RuntimeException keeps only the cause's message, not its stack.
			throw new RuntimeException("获取验证码出错："+e.getMessage());
		}
	}

}
