/*
 * Checks one invoice against a tax office's web query and reports every outcome through reCode,
 * reMessage and related fields of the returned ImageCheckResult rather than by throwing.
 * invoiceCheck posts the invoice code, number, an optional password and the captcha text taken
 * from scan, and classifies the plain-text reply. Only the reply "XS" leads to a second GET of a
 * detail page, whose HTML is cut apart to fill the issuer's taxpayer number, issuer name and
 * invoice name. getVlidateCode separately downloads the captcha bytes. The two methods share only
 * the static URLs and whatever state the caller's HttpClient carries, and invoiceCheck sends the
 * cookie held in scan on both of its requests.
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

public class CheckSDDSFPServiceImpl implements InvoiceCheckServer {
	
	/**
	 * These URLs are public, static and not final, so every instance uses the same values and any
	 * code can change them between calls.
	 */
	public static String validCodeUrl = "http://sscx.sdds.gov.cn/sscx/VerifyCodeServlet?code=1&var=zkcx";
	public static String url = "http://sscx.sdds.gov.cn/sscx/BillServlet.do";
	public static String url2 = "http://sscx.sdds.gov.cn/sscx/web/opr_billinfoRS1.jsp";
	
	public static String className = CheckSDDSFPServiceImpl.class.getName();

	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo scan,
			HttpClient httpclient) {
		ImageCheckResult result = new ImageCheckResult();
		try{	
			HttpPost httpPost = new HttpPost(url);
	        HttpResponse response = null;
	        
	        // The 20000 ms limits are written into the shared client's params, so they stay in
	        // force for later requests made with that client, including the second GET below and
	        // getVlidateCode.
	        httpclient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 20000); //20秒超时
	        httpclient.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, 20000);
	        
			String validCode = "";
	        
			// A null or empty code is sent as an empty vrifycode field rather than omitted.
			if(scan.getCode() != null && scan.getCode().length() > 0){
				validCode = scan.getCode();
			}
		
	        //建立请求参数
			Log.i(className, "网站验证码：" + validCode);
	        List <NameValuePair> nvps = new ArrayList <NameValuePair>();
            nvps.add(new BasicNameValuePair("fp_dm", scan.getPreInvoiceCode()));
            nvps.add(new BasicNameValuePair("fp_hm", scan.getPreInvoceNum()));
            // Looks only at the ninth character (index 8): a code such as "123456780123" adds
            // fp_mm, while "123456781123" does not. A code shorter than nine characters throws
            // here, and the outer catch returns error-other1.
            if("0".equals(scan.getPreInvoiceCode().subSequence(8, 9))) {
            	// 发票代码第9位为0时提交发票密码
            	nvps.add(new BasicNameValuePair("fp_mm", scan.getAuthCode()));
            }
            nvps.add(new BasicNameValuePair("vrifycode", validCode));
            nvps.add(new BasicNameValuePair("type", "showXS"));

            httpPost.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
	        //发送http请求，生成HttpResponse对象
	        try{
	            //设置headers
	            httpPost.addHeader("Host", "sscx.sdds.gov.cn");
	            httpPost.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:34.0) Gecko/20100101 Firefox/34.0");
	            httpPost.addHeader("Accept", "application/json, text/javascript, */*");
	            httpPost.addHeader("Accept-Language", "zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3");
	            httpPost.addHeader("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
	            httpPost.addHeader("Referer","http://sscx.sdds.gov.cn/sscx/BillServlet.do");
	            // The Cookie header is added only for a non-empty cookie, so a request without one
	            // goes out with no session cookie from scan.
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
	        // Any status other than 200 stops here; for example, 503 gives a reMessage ending in
	        // "(503)" and an errMessage of "503".
	        if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
	        }else{
	        	result.setReCode("error-url");
				result.setReMessage("青岛地税发票验证地址异常！("+response.getStatusLine().getStatusCode()+")");
				result.setErrMessage(String.valueOf(response.getStatusLine().getStatusCode()));
				return result;
	        }
	        
	        HttpEntity myEntity = response.getEntity();
            // With no entity, none of the branches below run and control falls through to
            // error-other2 at the end.
            if(null != myEntity){
            	String responseText = EntityUtils.toString(myEntity);
            	Log.d(className, "网站返回结果：" + responseText);
            	// This test comes first and matches "codeerror" anywhere in the body, so it takes
            	// precedence over the exact-match replies below; errMessage carries the captcha
            	// text that was sent.
            	if(responseText.contains("codeerror")){
                	//验证码不正确
            		result.setReCode("error-codeerr");
            		result.setReMessage("验证码不正确！");
            		result.setErrMessage(validCode);
                	return result;
                }
            	// This test and the next two compare the whole body exactly, so a reply with extra
            	// whitespace around "null", "error" or "XS" falls to the final else branch.
            	if("null".equals(responseText)){
            		result.setFpzt("非正常");
            		result.setReCode("error-no");
            		result.setReMessage("您查询的发票号码不存在");
            		httpPost.abort();
            		return result;
            	}
            	if("error".equals(responseText)){
            		//此发票信息与系统记录数据不一致
            		result.setFpzt("非正常");
            		result.setReCode("error-no");
            		result.setReMessage("该发票信息与系统记录数据不一致!");
            		httpPost.abort();
            		return result;
            	}
            	// "XS" is the only reply that continues to the detail page; the GET reuses the
            	// same client, and so its timeouts, and resends the cookie from scan.
            	if("XS".equals(responseText)){
	        		try{
	        			HttpGet get = new HttpGet(url2);
	        			//设置headers
	        			if(scan.getCookie() != null && scan.getCookie().length() > 0){
	        				get.addHeader("Cookie",scan.getCookie());
	                    }
	        			response = httpclient.execute(get);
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
        	        // If the detail response has no entity, the result is returned without any
        	        // status fields having been set.
        	        myEntity = response.getEntity();
        	        if(myEntity != null) {
        	        	responseText = EntityUtils.toString(myEntity);
	                	Log.d(className, "===============================" + "\n" + "网站返回结果：" + responseText);
	                	// The success fields are set before parsing, so if a cut below throws, the
	                	// outer catch replaces reCode and reMessage with error-other1, but fpzt
	                	// and bz stay at their success values.
	                	result.setFpzt("正常");
	                	result.setBz("操作成功");
	                	result.setReCode("0");
	                	result.setReMessage("成功");
	                	
	                	// Tabs and line breaks are removed first, so the fixed offsets below are
	                	// counted over the page with no whitespace characters of those kinds.
	                	responseText = responseText.replace("\t", "").replace("\r", "").replace("\n", "");
	                	int index = responseText.indexOf("纳税人识别号");
	                	
	                	// Each field is found the same way: find its label, jump a fixed number of
	                	// characters past the label's start (131, 127 or 128), and keep the text
	                	// up to the next "</td>". For example, a label at index 500 makes this
	                	// value start at 631. If no "</td>" follows, substring(0, -1) throws and
	                	// the outer catch handles it.
	                	String nsrsbh = responseText.substring(index + 131);
	                	nsrsbh = nsrsbh.substring(0, nsrsbh.indexOf("</td>"));
	                	result.setKjdwnsrsbh(nsrsbh);
	                	
	                	index = responseText.indexOf("开具单位");
	                	String nsrmc = responseText.substring(index + 127);
	                	nsrmc = nsrmc.substring(0, nsrmc.indexOf("</td>"));
	                	result.setKjdwmc(nsrmc);
	                	
	                	index = responseText.indexOf("发票名称");
	                	String fpmc = responseText.substring(index + 128);
	                	fpmc = fpmc.substring(0, fpmc.indexOf("</td>"));
	                	result.setFpmc(fpmc);
	                	
	                	return result;
	        	    }
        	        return result;
				}else{
					// Any other body, including an empty one, is reported as an invoice that does
					// not exist.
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
			
			// Appends the current time in milliseconds after "0.", for example "&random=0.12345",
			// so each captcha request URL differs from the previous one.
			HttpGet httpGet = new HttpGet(validCodeUrl + "&random=0." + date.getTime());
            //执行Get，获取HttpResponse中的信息
			try{
				// A failure here is rethrown as a RuntimeException, which the outer catch below
				// wraps again, so the final message nests both prefixes. The original exception is
				// logged but not attached as a cause.
				response = httpclient.execute(httpGet);
			}catch(Exception e){
				e.printStackTrace();
				Log.i(className, "请求"+validCodeUrl+"出错："+e.getMessage(), e);
				throw new RuntimeException("请求"+validCodeUrl+"出错："+e.getMessage());
			}
			Log.i(className, "获取验证码："+response.getStatusLine().getStatusCode());
			
	        // A non-200 status or a missing entity leaves validCode null, and that null is
	        // returned without any exception.
	        if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
	        	HttpEntity myEntity = response.getEntity();
	        	if(myEntity != null){
	        		validCode = EntityUtils.toByteArray(myEntity);
	        		
	        		// The request is aborted only after toByteArray has consumed the whole body.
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
