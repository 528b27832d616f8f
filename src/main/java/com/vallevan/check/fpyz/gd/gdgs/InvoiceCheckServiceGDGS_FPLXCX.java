/*
 * Checks an invoice's authenticity against a remote tax query service through the caller's
 * HttpClient and returns an ImageCheckResult whose reCode gives the outcome. getVlidateCode
 * fetches the captcha image as raw bytes. invoiceCheck sends the record's code as the captcha
 * answer, and sends its cookie on both posts when one is present. After the two posts, a reply
 * with <result>00</result> goes to parseResult, which cuts three fields out of the XML by plain
 * string search.
 */
package com.vallevan.check.fpyz.gd.gdgs;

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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

/**
 * 基于类型查询验证发票真伪处理类。
 *
 */
public class InvoiceCheckServiceGDGS_FPLXCX implements InvoiceCheckServer {

	
	/**
	 * Captcha image endpoint. getVlidateCode appends a random t query value, so each fetch asks
	 * for a distinct URL.
	 */
	public static String validCodeUrl = "http://app.gd-n-tax.gov.cn/etax/gdgs/jsp/index/common/query/image_jm.jsp";
	public static String url1 = "http://app.gd-n-tax.gov.cn/etax/gdgs/jsp/index/common/query/fplx.jsp";
	/**
	 * Both steps post to this one endpoint. The action parameter, cx for the first post and jgcx
	 * for the second, tells them apart.
	 */
	public static String url2 = "http://app.gd-n-tax.gov.cn/etax/gdgs/mh/query_y.do";
	public static String url3 = "http://app.gd-n-tax.gov.cn/etax/gdgs/mh/query_y.do";
	/**
	 * Tag for every Log call in this class.
	 */
	public static String className = InvoiceCheckServiceGDGS_FPLXCX.class.getName();
	/**
	 * 基于类型查询验证发票真伪
	 */
	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo scanRecord, HttpClient httpclient) {
		
		// Two posts run in order. The first sends code, number and captcha and gets back a tid;
		// the second asks for the verdict on that tid. A returnCode other than 0000 returns
		// error-no with the reply; a null entity returns this result with nothing set.
		ImageCheckResult result=new ImageCheckResult();
		// These timeouts are set on the caller's client params, so later requests through that
		// client keep them: 20*1000 = 20000 ms to connect, and 20000 ms waiting for data.
		httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,20*1000 );  
		httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,20*1000 );  
		try {
			
			List<NameValuePair> param2 = new ArrayList<NameValuePair>();
			HttpPost httpost2 = new HttpPost(url2);
			
			// Stays empty when the record has no code, so the yzm element is sent empty rather
			// than holding the text null.
			String validCode = "";
			if(scanRecord.getCode()!=null && scanRecord.getCode().length()>0){
				validCode = scanRecord.getCode();
			}
			
			Log.i(className, "网站验证码："+validCode);
					
			// Service id carried by both posts.
			String sid = "ETax.WS.QueryFplx.FplxCx";
			
			//1.提交查验发票请求参数
			String bizXml="<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>"
					+ "<taxML>"
					+ "<fpdm>"+scanRecord.getPreInvoiceCode()+"</fpdm>"
					+ "<fphm>"+scanRecord.getPreInvoceNum()+"</fphm>"
					+ "<yzm>"+validCode+"</yzm>"
					+ "</taxML>";
			
			//发送请求
		    param2.add(new BasicNameValuePair("sid", sid));
		    // The XML travels as one form field. UrlEncodedFormEntity percent-encodes it in UTF-8,
		    // so its angle brackets and quotes arrive intact.
		    param2.add(new BasicNameValuePair("bizXml", bizXml));
		    param2.add(new BasicNameValuePair("action", "cx"));
			httpost2.setEntity(new UrlEncodedFormEntity(param2, "utf-8"));
			
			HttpResponse response2;
			try {
				
				// The headers present the post as an XMLHttpRequest made from the query page
				// (Referer, Origin). Cookie is added only for a non-empty record cookie.
				httpost2.addHeader("Host","app.gd-n-tax.gov.cn");
				httpost2.addHeader("X-Requested-With","XMLHttpRequest");
				httpost2.addHeader("User-Agent","Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/43.0.2357.81 Safari/537.36");
				httpost2.addHeader("Accept","text/plain;charset=UTF-8");
				httpost2.addHeader("Accept-Language","zh-CN,zh;q=0.8");
				httpost2.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				httpost2.addHeader("Referer", "http://app.gd-n-tax.gov.cn/etax/gdgs/jsp/index/common/query/fplx.jsp");
				httpost2.addHeader("Connection", "keep-alive");
				httpost2.addHeader("Cache-Control", "no-cache");
				httpost2.addHeader("Origin","http://app.gd-n-tax.gov.cn");
				httpost2.addHeader("Accept-Encoding","gzip, deflate");
				if(scanRecord.getCookie()!=null && scanRecord.getCookie().length()>0){
					httpost2.addHeader("Cookie", scanRecord.getCookie());
				}
				
				response2 = httpclient.execute(httpost2);
			} catch (Exception e) {
				// A transport failure such as a timeout is reported here as error-service with the
				// exception message, instead of falling through to the outer catch's error-other1.
				e.printStackTrace();
				Log.e(className, e.getMessage(),e);
				result.setReCode("error-service");
				result.setReMessage("广东国税发票查验服务异常！");	
				result.setErrMessage(e.getMessage());
				return result;
			}
			// Any status other than 200 stops here with error-url. For example, a 502 gives
			// errMessage "502" and puts (502) at the end of reMessage.
			if(response2.getStatusLine().getStatusCode()!=200){
				result.setReCode("error-url");
				result.setReMessage("广东国税发票验证地址异常！("+response2.getStatusLine().getStatusCode()+")");
				result.setErrMessage(response2.getStatusLine().getStatusCode()+"");
				return result;
			}
			
			HttpEntity entity = response2.getEntity();
			
			if (entity != null) {
				
				String resultStr = EntityUtils.toString(entity).trim();
				System.out.println(resultStr);
				String tagStr = "";
				String searchStr = "";
				
				// Success is judged by this exact substring, so a returnCode element with extra
				// whitespace inside counts as a refusal.
				if(resultStr.contains("<returnCode>0000</returnCode>")){
					//取得流水号id
					tagStr = "<tid>";
					// If <tid> is absent, indexOf gives -1 and the cut starts at -1+5=4, the
					// reply's fifth character. If </tid> is then absent, substring(0,-1) throws
					// and the outer catch returns error-other1.
					searchStr = resultStr.substring(resultStr.indexOf(tagStr)+tagStr.length());
					tagStr = "</tid>";
					searchStr = searchStr.substring(0, searchStr.indexOf(tagStr));
					
					// 2.请求查询发票真伪结果
			
					List<NameValuePair> param3 = new ArrayList<NameValuePair>();
					// jgcx asks for the verdict of the query started above. The tid read from the
					// first reply ties the two together.
					param3.add(new BasicNameValuePair("action", "jgcx"));
					param3.add(new BasicNameValuePair("tid", searchStr));
					param3.add(new BasicNameValuePair("sid", sid));
					
					HttpPost httpost3 = new HttpPost(url3);
					httpost3.setEntity(new UrlEncodedFormEntity(param3, "utf-8"));
					
					HttpResponse response3;
					try {
						// This is the first post's header set without Origin and Accept-Encoding.
						// The cookie is again sent only if present.
						httpost3.addHeader("Host","app.gd-n-tax.gov.cn");
						httpost3.addHeader("X-Requested-With","XMLHttpRequest");
						httpost3.addHeader("User-Agent","Mozilla/5.0 (Windows NT 6.1; WOW64; Trident/7.0; rv:11.0) like Gecko");
						httpost3.addHeader("Accept","text/plain;charset=UTF-8");
						httpost3.addHeader("Accept-Language","zh-cn");
						httpost3.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
						httpost3.addHeader("Referer", "http://app.gd-n-tax.gov.cn/etax/gdgs/jsp/index/common/query/fplx.jsp");
						httpost3.addHeader("Connection", "keep-alive");
						httpost3.addHeader("Cache-Control", "no-cache");
						if(scanRecord.getCookie()!=null && scanRecord.getCookie().length()>0){
							httpost3.addHeader("Cookie", scanRecord.getCookie());
						}
						
						response3 = httpclient.execute(httpost3);
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(className, e.getMessage(),e);
						result.setReCode("error-service");
						result.setReMessage("广东国税发票查验服务异常！");	
						result.setErrMessage(e.getMessage());
						return result;
					}
					if(response3.getStatusLine().getStatusCode()!=200){
						result.setReCode("error-url");
						result.setReMessage("广东国税发票验证地址异常！("+response3.getStatusLine().getStatusCode()+")");
						result.setErrMessage(response3.getStatusLine().getStatusCode()+"");
						return result;
					}
					
					entity = response3.getEntity();
					if (entity != null) {
						
							resultStr = EntityUtils.toString(entity).trim();
							Log.d(className, "网站返回结果："+resultStr);
							
							// The body is already read into resultStr, so aborting only releases
							// the request's connection.
							httpost3.abort();
							
							// A genuine invoice makes parseResult build a fresh result. Any other
							// reply has its retMsg text copied to bz and is marked error-no. A
							// reply without </retMsg> throws into the outer catch.
							if (resultStr.contains("<result>00</result>")) {
								result=parseResult(resultStr);
							} 
							else{
								tagStr = "<retMsg>";
								searchStr = resultStr.substring(resultStr.indexOf(tagStr)+tagStr.length());
								tagStr = "</retMsg>";
								searchStr = searchStr.substring(0, searchStr.indexOf(tagStr));
								
								result.setBz(searchStr);

								result.setReCode("error-no");
								result.setReMessage("非正常");
							}
							
					}
				
					
				}else{
					// Step one refused the query: its reply goes into errMessage.
					result.setReCode("error-no");
					result.setReMessage("非正常");
					result.setErrMessage(resultStr);
				}
				
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(className, e.getMessage(),e);
			// Any other exception ends here as error-other1, with the message appended to
			// reMessage. This includes a failed substring on an unexpected reply and a failed
			// encoding.
			result.setReCode("error-other1");
			result.setReMessage("处理异常！"+e.getMessage());	
			result.setErrMessage(e.getMessage());
			return result;
		}
		
		// Reached with a parsed result, an error-no result, or an untouched result when a reply
		// had no entity.
		return result;
	}

	@Override
	public byte[] getVlidateCode(HttpClient httpclient){
		
		byte[] resultValue = null;
		try{
			// Math.random gives a fresh t value on each call, for example ?t=0.4821..., so no
			// cache can serve an old image.
			HttpGet httpget=new HttpGet(validCodeUrl+"?t="+Math.random()); 
			HttpResponse response;
			//从网站获取验证码图片
			try{
				response = httpclient.execute(httpget); 
			}
			catch(Exception e){
				e.printStackTrace();
				Log.e(className, "请求"+validCodeUrl+"出错："+e.getMessage(), e);
				// The outer catch also catches this RuntimeException and wraps it again under its
				// own prefix.
				throw new RuntimeException("请求"+validCodeUrl+"出错："+e.getMessage());
			}
			
			Log.d(className, "获取验证码："+response.getStatusLine().getStatusCode());
			// A non-200 status or a null entity leaves resultValue null, so the caller gets null
			// instead of an exception.
			if(response.getStatusLine().getStatusCode()==200){
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					resultValue = EntityUtils.toByteArray(entity);
					httpget.abort();
				}
				
			}
		}
		catch(Exception e){
			
			e.printStackTrace();
			Log.e(className, "获取验证码出错："+e.getMessage(),e);
			throw new RuntimeException("获取验证码出错："+e.getMessage());
		}
		
		return resultValue;
	}
	
	/**
	 * 解析XML数据
	 */
	private ImageCheckResult parseResult(String data) {

		// The success fields are set first. Each tag is then searched from the start of data, so
		// the first occurrence wins. A missing closing tag throws StringIndexOutOfBoundsException,
		// which invoiceCheck reports as error-other1.
		ImageCheckResult result = new ImageCheckResult();
		String searchStr;
		String tagStr;
		result.setFpzt("正常");
		result.setBz("操作成功");
		result.setReCode("0");
		//开票单位税号
		tagStr = "<nsrsbh>";
		searchStr = data.substring(data.indexOf(tagStr)+tagStr.length());
		tagStr = "</nsrsbh>";
		searchStr = searchStr.substring(0, searchStr.indexOf(tagStr));
		result.setKjdwnsrsbh(searchStr);
		
		//开票单位名称
		tagStr = "<nsrmc>";
		searchStr = data.substring(data.indexOf(tagStr)+tagStr.length());
		tagStr = "</nsrmc>";
		searchStr = searchStr.substring(0, searchStr.indexOf(tagStr));
		result.setKjdwmc(searchStr);
		
		//发票名称
		tagStr = "<fpzlmc>";
		searchStr = data.substring(data.indexOf(tagStr)+tagStr.length());
		tagStr = "</fpzlmc>";
		searchStr = searchStr.substring(0, searchStr.indexOf(tagStr));
		result.setFpmc(searchStr);
		
		return result;
	}
	
}
