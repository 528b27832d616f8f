/*
 * Checks an invoice against a tax web service in two POSTs, and fetches the captcha image that the
 * user reads for it. invoiceCheck first posts the invoice code, number and captcha as a bizXml
 * form field with action cx. If the reply says 0000, it takes the tid from that reply and posts it
 * with action jgcx and the same sid to get the result, which parseResult turns into an
 * ImageCheckResult. Both methods use the HttpClient passed in, and a cookie from the
 * ScanRecordInfo is sent with step one when present. Failures are reported through reCode values
 * rather than thrown from invoiceCheck.
 */
package com.vallevan.check.fpyz.gd.gzgs;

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
 * 广东省广州市国家税务局
 */
public class GZGSCheck44011ServiceImpl implements InvoiceCheckServer {

	/**
	 * The URLs and className are public, static and non-final, so a change anywhere affects every
	 * instance. url2 and url3 hold the same address: step one posts to url2 and step two to url3.
	 */
	public static String validCodeUrl = "http://app.gd-n-tax.gov.cn/etax/gdgs/jsp/index/common/query/image_jm.jsp";
	public static String url1 = "http://app.gd-n-tax.gov.cn/etax/gdgs/jsp/index/common/query/fplx.jsp";
	public static String url2 = "http://app.gd-n-tax.gov.cn/etax/gdgs/mh/query_y.do";
	public static String url3 = "http://app.gd-n-tax.gov.cn/etax/gdgs/mh/query_y.do";
	/**
	 * className is the tag for every Log call in this class.
	 */
	public static String className = GZGSCheck44011ServiceImpl.class.getName();
	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo xxInfo,HttpClient httpclient) {
		ImageCheckResult result = new ImageCheckResult();
		// These set 20-second connect and read timeouts on the client's shared parameters, so they
		// stay in force for any later request made with the same client.
		httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
		httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);
		try {
			List <NameValuePair> nvps = new ArrayList <NameValuePair>();
			HttpPost httpPost = new HttpPost(url2);
			String code = "";
			// A null or empty captcha leaves code as "", so an empty yzm element is sent.
			if(xxInfo.getCode()!=null&&xxInfo.getCode().length()>0){
				code = xxInfo.getCode();
			}
			Log.i(className, "网站验证码："+code);
			//第一步：验证发票
			String sid = "ETax.WS.QueryFplx.FplxCx";
			nvps.add(new BasicNameValuePair("sid", sid));
			nvps.add(new BasicNameValuePair("bizXml", "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?><taxML>"
					+ "<fpdm>"+xxInfo.getPreInvoiceCode()+"</fpdm>"
					+ "<fphm>"+xxInfo.getPreInvoceNum()+"</fphm>"
					+ "<yzm>"+code+"</yzm>"
							+ "</taxML>"));
			nvps.add(new BasicNameValuePair("action", "cx"));
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
			
			HttpResponse  response = null;
			try {
				httpPost.addHeader("Host", "app.gd-n-tax.gov.cn");
				httpPost.addHeader("X-Requested-With", "XMLHttpRequest");
				httpPost.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/43.0.2357.81 Safari/537.36");
				httpPost.addHeader("Accept", "text/plain;charset=UTF-8");
				httpPost.addHeader("Accept-Language", "zh-CN,zh;q=0.8");
				httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				httpPost.addHeader("Referer", "http://app.gd-n-tax.gov.cn/etax/gdgs/jsp/index/common/query/fplx.jsp");
				httpPost.addHeader("Connection", "keep-alive");
				httpPost.addHeader("Cache-Control", "no-cache");
				httpPost.addHeader("Origin", "http://app.gd-n-tax.gov.cn");
				httpPost.addHeader("Accept-Encoding", "gzip, deflate");
				if(xxInfo.getCookie()!=null&&xxInfo.getCookie().length()>0){
					httpPost.addHeader("Cookie", xxInfo.getCookie());
				}
				// Any failure to send returns error-service at once, so response is non-null
				// below.
				response =  httpclient.execute(httpPost);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(className,e.getMessage(),e);
				result.setReCode("error-service");
				result.setReMessage("广东国税发票查验服务异常！");
				result.setErrMessage(e.getMessage());
				return result;
			}
			if(response.getStatusLine().getStatusCode()==200){
			HttpEntity myEntity = response.getEntity(); 
			// With a 200 status but no entity, nothing is set and the empty result is returned at
			// the end of the method.
			if(myEntity != null){
				String responseText = EntityUtils.toString(myEntity).trim();
				System.out.println(responseText);
				// Only a reply containing returnCode 0000 goes on to step two.
				String key = "<returnCode>0000</returnCode>";
				if(responseText.contains(key)){
					key = "<tid>";
					int idx = responseText.indexOf(key);
					// The tid is the text between the first <tid> and the next </tid>: for
					// "...<tid>abc</tid>..." temp ends as "abc". If </tid> is absent, substring
					// gets -1 and throws, and the outer catch reports error-other1.
					String temp = responseText.substring(idx+key.length());
					key = "</tid>";
					temp = temp.substring(0,temp.indexOf(key));
					
					//第二步：查询结果
					nvps = new ArrayList <NameValuePair>();
					nvps.add(new BasicNameValuePair("action", "jgcx"));
					nvps.add(new BasicNameValuePair("tid", temp));
					nvps.add(new BasicNameValuePair("sid", sid));
					
					// Unlike step one, no Cookie header is added to this request.
					httpPost = new HttpPost(url3);
					httpPost.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
					try {
						httpPost.addHeader("Host", "app.gd-n-tax.gov.cn");
						httpPost.addHeader("X-Requested-With", "XMLHttpRequest");
						httpPost.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; Trident/7.0; rv:11.0) like Gecko");
						httpPost.addHeader("Accept", "text/plain;charset=UTF-8");
						httpPost.addHeader("Accept-Language", "zh-cn");
						httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
						httpPost.addHeader("Referer", "http://app.gd-n-tax.gov.cn/etax/gdgs/jsp/index/common/query/fplx.jsp");
						httpPost.addHeader("Connection", "keep-alive");
						httpPost.addHeader("Cache-Control", "no-cache");
						response =  httpclient.execute(httpPost);
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(className,e.getMessage(),e);
						result.setReCode("error-service");
						result.setReMessage("广东国税发票查验服务异常！");
						result.setErrMessage(e.getMessage());
						return result;
					}
					if(response.getStatusLine().getStatusCode()==200){
					HttpEntity myEntity_ = response.getEntity(); 
					if(myEntity_ != null){
						responseText = EntityUtils.toString(myEntity_).trim();
						Log.d(className,"网站返回结果："+responseText);
						// The body is already read into responseText, so aborting only releases the
						// connection.
						httpPost.abort();
						// A <result>00</result> reply replaces result with a new object from
						// parseResult, so nothing set on the old object carries over.
						if(responseText.contains("<result>00</result>")){
							result = parseResult(responseText);
						}else{
							// Any other reply puts the text between <retMsg> and </retMsg> into
							// bz, with reCode error-no.
							key = "<retMsg>";
							idx = responseText.indexOf(key);
							temp = responseText.substring(idx+key.length());
							key = "</retMsg>";
							temp = temp.substring(0,temp.indexOf(key));
							result.setBz(temp);
							result.setReCode("error-no");
							result.setReMessage("非正常");
						}
					}
					}else{
						// A non-200 status in step two returns error-url with the status code as
						// errMessage, the same way step one does.
						result.setReCode("error-url");
						result.setReMessage("广东国税发票验证地址异常！("+response.getStatusLine().getStatusCode()+")");
						result.setErrMessage(response.getStatusLine().getStatusCode()+"");
						return result;
					}
				}else{
					// Step one refused the query: its reply goes into errMessage.
					result.setReCode("error-no");
					result.setReMessage("非正常");
					result.setErrMessage(responseText);
				}
			}
			}else{
				result.setReCode("error-url");
				result.setReMessage("广东国税发票验证地址异常！("+response.getStatusLine().getStatusCode()+")");
				result.setErrMessage(response.getStatusLine().getStatusCode()+"");
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(className,e.getMessage(),e);
			// Anything thrown and not caught above, such as a substring error while cutting out
			// tags, ends here as error-other1.
			result.setReCode("error-other1");
			result.setReMessage("处理异常！"+e.getMessage());
			result.setErrMessage(e.getMessage());
			return result;
		}
		return result;
	}
	@Override
	public byte[] getVlidateCode(HttpClient httpclient) {
		try {
			byte[] bytes = null;
			// Appending a random t value gives each captcha request a distinct URL.
			HttpGet httpGet = new HttpGet(validCodeUrl+"?t="+Math.random());
			HttpResponse response = null;
			try {
				response =  httpclient.execute(httpGet);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(className,"请求"+validCodeUrl+"出错："+e.getMessage(),e);
				throw new RuntimeException("请求"+validCodeUrl+"出错："+e.getMessage());
			}
			Log.d(className,"获取验证码："+response.getStatusLine().getStatusCode());
			// A non-200 status or a missing entity returns null rather than throwing. Send and
			// read errors are rethrown as RuntimeException carrying only the message.
			if(response.getStatusLine().getStatusCode()==200){
			HttpEntity myEntity = response.getEntity(); 
			if(myEntity != null){
				bytes = EntityUtils.toByteArray(myEntity);
				// The bytes are already read, so aborting only releases the connection.
				httpGet.abort();
			}
			}
			return bytes;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(className,"获取验证码出错："+e.getMessage(),e);
			throw new RuntimeException("获取验证码出错："+e.getMessage());
		}
	}
	/**
	 * Builds a fresh success result with fpzt, bz and reCode 0, then copies the text of the first
	 * nsrsbh, nsrmc and fpzlmc elements into kjdwnsrsbh, kjdwmc and fpmc. reMessage is left unset.
	 * A missing closing tag makes substring throw, and invoiceCheck turns that into error-other1.
	 */
	private ImageCheckResult parseResult(String htmlStr){
		ImageCheckResult result = new ImageCheckResult();
		result.setFpzt("正常");
		result.setBz("操作成功");
		result.setReCode("0");
		String key = "<nsrsbh>";
		String temp = htmlStr.substring(htmlStr.indexOf(key)+key.length());
		key = "</nsrsbh>";
		temp = temp.substring(0,temp.indexOf(key));
		result.setKjdwnsrsbh(temp);
		
		key = "<nsrmc>";
		temp = htmlStr.substring(htmlStr.indexOf(key)+key.length());
		key = "</nsrmc>";
		temp = temp.substring(0,temp.indexOf(key));
		result.setKjdwmc(temp);

		key = "<fpzlmc>";
		temp = htmlStr.substring(htmlStr.indexOf(key)+key.length());
		key = "</fpzlmc>";
		temp = temp.substring(0,temp.indexOf(key));
		result.setFpmc(temp);

		return result;
	}
}
