/*
 * Verifies an invoice through a second form endpoint on the same tax site and fetches the same
 * verification image. getVlidateCode downloads the image bytes. invoiceCheck posts the invoice
 * code, number, typed code and a fixed cxmm of "0", then maps the JSON status and msg reply onto
 * an ImageCheckResult. invoiceCheck reports every outcome, including exceptions, through reCode,
 * while getVlidateCode throws RuntimeException. Both methods work on the caller's HttpClient and
 * keep no state beyond the static fields.
 */
package com.vallevan.check.fpyz.cq.cqds;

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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CheckDEFPServiceImpl implements InvoiceCheckServer {

	/**
	 * These are static and not final, so other code can repoint them; validCodeUrl is the image
	 * source and url the form target.
	 */
	public static String validCodeUrl = "http://www.cq-l-tax.gov.cn/fpcx/image.jsp"; 
	public static String url = "http://www.cq-l-tax.gov.cn/fpcx//defpcxyw.do";
	public  static String className = CheckDEFPServiceImpl.class.getName();
	/**
	 * The reCode values match the other check: "0", "error-no", "error-codeerr", "error-service",
	 * "error-url", "error-other1" and "error-other2".
	 */
	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo vo,final HttpClient httpclient){
		ImageCheckResult result = new ImageCheckResult();
		try {
			HttpPost post = new HttpPost(url);
			// Both timeouts are 20000 ms (20 s) and stay set on the caller's client for its later
			// requests.
			httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
			httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);
			String yzm = "";
			// A null or empty code becomes an empty string, so the toUpperCase below is safe and
			// sjm is sent empty.
			if(vo.getCode() != null && vo.getCode().length()>0){
				yzm = vo.getCode();
			}
			Log.i(className,"网站验证码："+yzm);
			List <NameValuePair> nvps = new ArrayList <NameValuePair>();
			nvps.add(new BasicNameValuePair("fpdm", vo.getPreInvoiceCode()));
			nvps.add(new BasicNameValuePair("fphm", vo.getPreInvoceNum()));
			nvps.add(new BasicNameValuePair("sjm", yzm.toUpperCase()));
			// cxmm is always "0"; this form sends no payer name or amount.
			nvps.add(new BasicNameValuePair("cxmm", "0"));
			post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
			
			post.addHeader("Host", "www.cq-l-tax.gov.cn");
			post.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:34.0) Gecko/20100101 Firefox/34.0");
			post.addHeader("Accept", "application/json, text/javascript, */*");
			post.addHeader("Accept-Language", "zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3");
			post.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			HttpResponse response = null;
			try{
				// Only execute is guarded here, so a send failure maps to error-service, not
				// error-other1.
				response = httpclient.execute(post);
				
			}catch(Exception e){
				e.printStackTrace();
				Log.e(className,e.getMessage(),e);
				result.setReCode("error-service");
				result.setReMessage("重庆地税发票验证服务异常！");
				result.setErrMessage(e.getMessage());
				return result;
			}
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				HttpEntity entity = response.getEntity(); 
				if (entity != null) {
					String resultHtml = EntityUtils.toString(entity);
					
	                // The body is parsed before it is logged, so a body that is not JSON goes to
	                // the outer catch as error-other1 without being logged here.
	                JSONObject obj = new JSONObject(resultHtml); 
	                String status = obj.getString("status");
					String msg = obj.getString("msg");
					Log.d(className,"网站返回结果：" + resultHtml);
					// The wrong-code text is checked first, so it wins over any status value.
					if(msg.contains("随机码输入有误")){
						result.setReCode("error-codeerr");
						result.setReMessage("验证码不正确！");
						result.setErrMessage(yzm);
						return result;
					}
					if("1".equals(status)){
						// Status "1" still fails if the whole body holds a mismatch phrase or a
						// not-found phrase at any index above 0.
						int b = resultHtml.indexOf("不符");
						if (b == -1) {
							b = resultHtml.indexOf("没有找到对应发票");
						}
						if (b > 0) {
							result.setFpzt("非正常");
							result.setReCode("error-no");
							result.setReMessage(msg);
							post.abort();
							return result;
						}
						result.setFpzt("正常");
						result.setBz("操作成功"); 
						result.setReCode("0");
						// The message is fixed success text, not the server's msg.
						result.setReMessage("成功");
						int startPos = -1;
						int endPos = -1;
						// The payer unit follows a colour marker: startPos+8 skips the marker's
						// six characters and the two after it, and the text runs to the next
						// closing font tag with spaces removed.
						startPos = msg.indexOf("ff0000");
						if(startPos != -1){
							// With no closing tag, endPos is -1 and substring throws, ending the
							// call as error-other1.
							endPos = msg.substring(startPos+8).indexOf("</font");
							String temp = msg.substring(startPos+8);
							result.setKjdwmc(temp.substring(0,endPos).replace(" ", ""));
						}
						// The label is four characters, so +5 also skips the one character after
						// it.
						startPos = msg.indexOf("发票类型");
						if(startPos != -1){
							endPos = msg.substring(startPos+5).indexOf("<br>");
							String temp = msg.substring(startPos+5);
							result.setFpmc(temp.substring(0,endPos).replace(" ", ""));
						}
						return result;
					}else{
						result.setReCode("error-url");
						result.setReMessage("重庆地税发票验证地址异常！("+response.getStatusLine().getStatusCode()+")");
						result.setErrMessage(response.getStatusLine().getStatusCode()+"");
						return result;
					}
				}
			}else{
				result.setReCode("error-url");
				result.setReMessage("重庆地税发票验证地址异常！("+response.getStatusLine().getStatusCode()+")");
				result.setErrMessage(response.getStatusLine().getStatusCode()+"");
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(className,e.getMessage(),e);
			result.setReCode("error-other1");
			result.setReMessage("处理异常！"+e.getMessage());
			result.setErrMessage(e.getMessage());
			return result;
		}
		// Reached only when the reply is 200 with no entity.
		result.setReCode("error-other2");
		result.setReMessage("处理失败!");
		return result;
	}
	
	/**
	 * The query is "0." plus the current epoch milliseconds, so each call requests a distinct URL;
	 * the method returns the bytes on 200 with an entity and null otherwise.
	 */
	@Override
	public byte[] getVlidateCode(final HttpClient httpclient)
	{
		try{
			byte[] validateCode = null;
			Date nowTime = new Date();
			String urlStr = validCodeUrl+"?sid=0."+nowTime.getTime();
			final HttpGet get = new HttpGet(urlStr);
			HttpResponse response = null;
			try{
				response = httpclient.execute(get);
			}catch(Exception e){
				e.printStackTrace();
				Log.i(className,"请求"+validCodeUrl+"出错："+e.getMessage(),e);
				throw new RuntimeException("请求"+validCodeUrl+"出错："+e.getMessage());
			}
			Log.i(className,"获取验证码："+response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				HttpEntity entity = response.getEntity(); 
				if (entity != null) {
					validateCode = EntityUtils.toByteArray(entity);
					// The body is already read into the array when the request is aborted.
					get.abort();
				}
			}
			return validateCode;
		}catch(Exception e){
			e.printStackTrace();
			Log.i(className,"获取验证码出错："+e.getMessage(),e);
			throw new RuntimeException("获取验证码出错："+e.getMessage());
		}
	}

}
