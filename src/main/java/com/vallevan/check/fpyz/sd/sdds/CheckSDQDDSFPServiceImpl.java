/*
 * Checks one invoice against a city tax site in two chained POSTs, reporting every outcome through
 * the returned ImageCheckResult. The first POST sends the invoice code, number, captcha text and a
 * fixed token field. If the page contains the phrase "此发票应为", the issuer name is cut from the text
 * that follows it. A second POST then sends the code, number, issue date and amount to read the
 * billed amount and the number of earlier queries. getVlidateCode fetches the captcha bytes, and
 * both methods rely on the timeouts and state of the HttpClient the caller passes in.
 */
package com.vallevan.check.fpyz.sd.sdds;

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
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class CheckSDQDDSFPServiceImpl implements InvoiceCheckServer {
	
	/**
	 * These URLs are public, static and not final, so all instances share them.
	 */
	public static String validCodeUrl = "http://etax.qdds.gov.cn/fpzw/image.jsp";
	public static String url = "http://etax.qdds.gov.cn/fpzw/fpsk.sk.qdfpzwjb.QdfpzwjbCmd.cmd?method=goFpcx";
	public static String url2 = "http://etax.qdds.gov.cn/fpzw/fpsk.sk.qdfpzwjb.QdfpzwjbCmd.cmd?method=checkSkfpYbs";
	
	public static String className = CheckSDQDDSFPServiceImpl.class.getName();

	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo scan,
			HttpClient httpclient) {
		ImageCheckResult result = new ImageCheckResult();
		// The request is declared outside the try so that it can be replaced by the second POST
		// and aborted in the not-found branch.
		HttpPost httpPost = null;
		try{
			httpPost = new HttpPost(url);
	        HttpResponse response = null;
	        
	        // The timeouts are stored in the caller's client params and remain set for every later
	        // request made with that client.
	        httpclient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 20000); //20秒超时
	        httpclient.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, 20000);
	        
			String validCode = "";
	        
			if(scan.getCode() != null && scan.getCode().length() > 0){
				validCode = scan.getCode();
			}
			
	        //建立请求参数
	        Log.i(className, "网站验证码：" + validCode);
	        List <NameValuePair> nvps = new ArrayList <NameValuePair>();
            nvps.add(new BasicNameValuePair("fpdm", scan.getPreInvoiceCode()));
            nvps.add(new BasicNameValuePair("fphm", scan.getPreInvoceNum()));
            // A null or empty code becomes an empty yzm value.
            nvps.add(new BasicNameValuePair("yzm", validCode));
            // The token field is always sent with the literal value "1".
            nvps.add(new BasicNameValuePair("org.loushang.web.taglib.util.token", "1"));

            httpPost.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
	        //发送http请求，生成HttpResponse对象
	        try{
	            //设置headers
	            httpPost.addHeader("Host", "etax.qdds.gov.cn");
	            httpPost.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:34.0) Gecko/20100101 Firefox/34.0");
	            httpPost.addHeader("Accept", "application/json, text/javascript, */*");
	            httpPost.addHeader("Accept-Language", "zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3");
	            httpPost.addHeader("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
	            httpPost.addHeader("Referer","http://etax.qdds.gov.cn/fpzw/fpsk.sk.qdfpzwjb.QdfpzwjbCmd.cmd?method=goFpcx");
	            if(scan.getCookie() != null && scan.getCookie().length() > 0){
	            	httpPost.addHeader("Cookie",scan.getCookie());
	            }
	            //执行Post，获取HttpResponse中的信息
	            response = httpclient.execute(httpPost);
	        }catch(Exception e){
	        	e.printStackTrace();
				Log.e(className, e.getMessage(), e);
				result.setReCode("error-service");
				result.setReMessage("青岛地税发票验证服务异常！");
				result.setErrMessage(e.getMessage());
				return result;
	        }
	        if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
	        }else{
	        	result.setReCode("error-url");
				result.setReMessage("青岛地税发票验证地址异常！("+response.getStatusLine().getStatusCode()+")");
				result.setErrMessage(String.valueOf(response.getStatusLine().getStatusCode()));
				return result;
	        }
	        
	        HttpEntity myEntity = response.getEntity();
            if(null != myEntity){
            	String responseText = EntityUtils.toString(myEntity);
            	// Tabs and line breaks are removed before the phrase search, so a phrase split
            	// across lines still matches.
            	responseText = responseText.replace("\t", "").replace("\n", "").replace("\r", "");
            	Log.d(className, "网站返回结果：" + responseText);
            	int index = responseText.indexOf("此发票应为");
	        	// The test is > 0, not >= 0, so a page that begins with the phrase is treated as
	        	// not found.
	        	if(index > 0){
	        		result.setFpzt("正常");
	            	result.setBz("操作成功");
	            	result.setReCode("0");
	            	result.setReMessage("成功");
	            	
	            	// The cut skips the five characters of "此发票应为" and stops at the first "在"
	            	// after it, so "此发票应为某公司在…" yields "某公司". If no "在" follows, substring throws
	            	// and the outer catch returns error-other1, while fpzt stays "正常".
	            	responseText = responseText.substring(index);
	            	responseText = responseText.substring(5, responseText.indexOf("在"));
	            	
	            	result.setKjdwmc(responseText);
	            	
	            	// The second POST needs the issue date and amount from scan, and its Referer
	            	// is the second URL rather than the first page.
	            	httpPost = new HttpPost(url2);
	            	//建立请求参数
	        		List <NameValuePair> nvps2 = new ArrayList <NameValuePair>();
		            nvps2.add(new BasicNameValuePair("fpdm", scan.getPreInvoiceCode()));
		            nvps2.add(new BasicNameValuePair("fphm", scan.getPreInvoceNum()));
		            nvps2.add(new BasicNameValuePair("kprq", scan.getPreInvoiceDate()));
		            nvps2.add(new BasicNameValuePair("kpje", scan.getPreMoneySum()));
		            httpPost.setEntity(new UrlEncodedFormEntity(nvps2, "utf-8"));
		            try{
			            //设置headers
			            httpPost.addHeader("Host", "etax.qdds.gov.cn");
			            httpPost.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:34.0) Gecko/20100101 Firefox/34.0");
			            httpPost.addHeader("Accept", "application/json, text/javascript, */*");
			            httpPost.addHeader("Accept-Language", "zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3");
			            httpPost.addHeader("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
			            httpPost.addHeader("Referer","http://etax.qdds.gov.cn/fpzw/fpsk.sk.qdfpzwjb.QdfpzwjbCmd.cmd?method=checkSkfpYbs");
			            if(scan.getCookie() != null && scan.getCookie().length() > 0){
			            	httpPost.addHeader("Cookie",scan.getCookie());
			            }
			            //执行Post，获取HttpResponse中的信息
			            response = httpclient.execute(httpPost);
		            }catch(Exception e){
			        	e.printStackTrace();
						Log.e(className, e.getMessage(), e);
						// If the second request fails, the method still returns the success result
						// with only the issuer name filled in.
						return result;
			        }
		            // A non-200 status or a missing entity also returns that partial success, with
		            // the amount and the query count unset.
		            if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
		    	        myEntity = response.getEntity();
			            if(null != myEntity){
			            	responseText = EntityUtils.toString(myEntity);
			            	Log.d(className, "===============================" + "\n" + "网站返回结果：" + responseText);
			            	// 从返回页面中解析合计金额和查询次数
			            	String temp;
			            	int index2 = responseText.indexOf("<input type=\"hidden\" name=\"kpje\"");
			            	if(index2 != -1){
			            		// Skips the whole hidden-input marker plus 8 more characters, then
			            		// keeps the text up to the next "\">"; if the marker is absent,
			            		// kjje stays unset.
			            		temp = responseText.substring(index2 + "<input type=\"hidden\" name=\"kpje\"".length() + 8);
			            		result.setKjje(temp.substring(0,temp.indexOf("\">")));
			            	}
			            	index2 = responseText.indexOf("该发票已查询过");
			            	if(index2 != -1){
			            		// The 7 skipped characters are exactly the phrase "该发票已查询过", so
			            		// "该发票已查询过3次" sets cxcs to "3". If no "次" follows, substring
			            		// throws and the outer catch handles it.
			            		temp = responseText.substring(index2 + 7);
			            		result.setCxcs(temp.substring(0,temp.indexOf("次")));
			            	}

			            	return result;
			            }
		            }
		            return result;
	        	}else{
					result.setFpzt("非正常");
					result.setReCode("error-no");
					result.setReMessage("您查询的发票号码不存在，请拨打当地地税局12366热线电话转人工服务进行咨询，或者直接到当地地税局咨询。");
					httpPost.abort();
					return result;
				}
            }
		}catch(Exception e){
        	e.printStackTrace();
			Log.e(className, e.getMessage(), e);
			result.setReCode("error-other1");
			result.setReMessage("处理异常！" + e.getMessage());
			result.setErrMessage(e.getMessage());
			return result;
        }
		// 处理结束
		result.setReCode("error-other2");
		result.setReMessage("处理失败!");
		return result;
	}

	@Override
	public byte[] getVlidateCode(HttpClient httpclient) {
		byte[] validCode = null;
		try{
			HttpResponse response = null;
			
			Date date = new Date();
			
			// Adds "?sid=0." followed by the current time in milliseconds, so repeated captcha
			// requests use different URLs.
			HttpGet httpGet = new HttpGet(validCodeUrl+"?sid=0."+date.getTime());
            //执行Get，获取HttpResponse中的信息
			try{
				// The RuntimeException thrown on failure is caught and wrapped again by the outer
				// catch, so callers see a message that nests both prefixes.
				response = httpclient.execute(httpGet);
			}catch(Exception e){
				e.printStackTrace();
				Log.i(className, "请求"+validCodeUrl+"出错："+e.getMessage(), e);
				throw new RuntimeException("请求"+validCodeUrl+"出错："+e.getMessage());
			}
			Log.i(className, "获取验证码："+response.getStatusLine().getStatusCode());
			
	        // A non-200 status or an empty entity returns null instead of throwing.
	        if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
	        	HttpEntity myEntity = response.getEntity();
	        	if(myEntity != null){
	        		validCode = EntityUtils.toByteArray(myEntity);
	        		
	        		httpGet.abort();
	        	}
	        }
		}catch(Exception e){
			e.printStackTrace();
			Log.i(className, "获取验证码出错："+e.getMessage(), e);
			throw new RuntimeException("获取验证码出错："+e.getMessage());
		}
		
		return validCode;
	}

}
