/*
 * Checks an invoice against the Jiangsu state-tax lookup form using the record's invoice code,
 * invoice number and enterprise tax number, with no date and no captcha. invoiceCheck posts the
 * form with browser-like headers, then classifies the HTML by three text markers tested in order:
 * a not-correct notice, a sold-to notice that yields success and the kjdwmc name, and an
 * error-tips block whose text becomes the message. Network failures, non-200 statuses and
 * exceptions map to error-service, error-url and error-other1; a page matching no marker gives
 * error-other2.
 */
package com.vallevan.check.fpyz.js.jsgs;

import android.util.Log;

import com.vallevan.check.service.InvoiceCheckServer;
import com.vallevan.check.vo.ImageCheckResult;
import com.vallevan.check.vo.ScanRecordInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 江苏国税【不校验日期】
 * http://218.4.190.21:7001/tax/
 */
public class CheckJSGSFPServiceImpl implements InvoiceCheckServer {

	public static String url="http://218.4.190.21:7001/tax/fpzwcx.do";//发票查询地址
	public static String className=CheckJSGSFPServiceImpl.class.getName();
	
	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo record, HttpClient httpclient) {
		ImageCheckResult result=new ImageCheckResult();
		try {
			// Timeouts of 10 s are set on the shared client, not on this request alone.
			httpclient.getParams().setParameter("http.connection.timeout", 10000);
			httpclient.getParams().setParameter("http.socket.timeout", 10000);
			HttpPost httpPost=new HttpPost(url);
			
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
	        nvps.add(new BasicNameValuePair("zgh", record.getPreInvoiceCode()));
	        nvps.add(new BasicNameValuePair("fphm", record.getPreInvoceNum()));
	        nvps.add(new BasicNameValuePair("xhfnsrsbh", record.getPreEntTaxNum()));
	        
	        httpPost.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
	        
	        HttpResponse res=null;
	        try{
	        	// These headers make the post look like one sent by a desktop browser from the
	        	// form's own page.
	        	httpPost.addHeader("Host", "218.4.190.21:7001");
	        	httpPost.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:34.0) Gecko/20100101 Firefox/34.0");
	        	httpPost.addHeader("Referer", "http://218.4.190.21:7001/tax/");
	        	res = httpclient.execute(httpPost);
	        }catch(Exception e){
	        	e.printStackTrace();
	        	Log.e(className, e.getMessage(), e);
	        	result.setReCode("error-service");result.setReMessage("江苏国税发票验证服务异常！");
	        	result.setErrMessage(e.getMessage());
	        	return result;
	        }
	        
	        if (res.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
	        	
	        	HttpEntity myEntity = res.getEntity();
				if(null != myEntity){
					String body = EntityUtils.toString(myEntity);
					Log.d(className, "网站返回结果："+body);
					
					// Because the not-correct notice is tested first, a page holding both it and a
					// sold-to notice is reported as not found.
					if(body.contains("您录入的发票信息不正确")){
						//无此发票号码
	        			result.setFpzt("非正常");result.setReCode("error-no");result.setReMessage("查询无此票!");
	        			httpPost.abort();
	        			return result;
					}else if(body.contains("发售给")){
						//成功
	        			result.setFpzt("正常");result.setBz("操作成功");result.setReCode("0");
	    				result.setReMessage("成功");
	    				// Tabs and line breaks are removed so the name cut below contains no
	    				// layout whitespace.
	    				body=body.replace("	", "").replace("\r", "").replace("\n", "");

	            		//获取销售方名称
	            		int index = body.indexOf("发售给");
	            		if(index!=-1){
	            			// Adding 3 skips the three-character marker; the name is everything up
	            			// to the following confirmation phrase, e.g. 发售给X企业的发票一致 gives X.
	            			body = body.substring(index+3);
	            			String mz = body.substring(0,body.indexOf("企业的发票一致"));
	            			result.setKjdwmc(mz);
	            		}
	            		return result;						
					}else if(body.contains("error-tips")){
						body=body.replace("	", "").replace("\r", "").replace("\n", "");
						int index = body.indexOf("error-tips");
	            		result.setFpzt("非正常");result.setReCode("error-no");
	            		// The message is taken from 35 characters past the start of error-tips up
	            		// to the next </div>.
	            		String mz = body.substring(index+35);
	            		System.out.println(mz);
            			System.out.println(mz.substring(0,mz.indexOf("</div>")));
            			result.setReMessage(mz.substring(0,mz.indexOf("</div>")));
            			
            			httpPost.abort();
	        			return result;	
					}
				}
				
			}else{
	        	result.setReCode("error-url");result.setReMessage("江苏国税发票验证地址异常！("+res.getStatusLine().getStatusCode()+")");
	        	result.setErrMessage(res.getStatusLine().getStatusCode()+"");
	        	return result;
	        }
        	
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(className, e.getMessage(), e);
			result.setReCode("error-other1");result.setReMessage("处理异常！"+e.getMessage());result.setErrMessage(e.getMessage());
        	return result;
		}
		
		// Reached for a 200 response with no entity, or with a page matching none of the three
		// markers.
		result.setReCode("error-other2");result.setReMessage("处理失败!");
		return result;
	}

	@Override
	public byte[] getVlidateCode(HttpClient httpclient) {
		// This service uses no captcha, so there is no image to return.
		return null;
	}

}
