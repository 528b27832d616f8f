/*
 * Checks an invoice against the Nantong state-tax lookup page using only the invoice code and
 * number. invoiceCheck first requests the page with a GET and discards its body, then posts the
 * form on the same client and decodes the reply as GBK. A page saying the code was never sold
 * gives state 非正常 with reCode 0. A sold-to page gives success plus the company name and the tax
 * number in parentheses. Any other page, and any failure, maps to an error code, and
 * getVlidateCode returns null since no captcha is involved.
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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 南通国税【不校验日期】
 */
public class CheckNTGSFPServiceImpl implements InvoiceCheckServer {

	public static String url="http://www.ntgs.gov.cn/fpcx_z_2011.asp";//发票查询地址
	public static String className=CheckNTGSFPServiceImpl.class.getName();
	
	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo record, HttpClient httpclient) {
		ImageCheckResult result=new ImageCheckResult();
		try {
			// Timeouts of 30 s, longer than in the other checkers, are set on the client and
			// persist for its later requests.
			httpclient.getParams().setParameter("http.connection.timeout", 30000);
			httpclient.getParams().setParameter("http.socket.timeout", 30000);
			HttpPost httpPost=new HttpPost(url);
			
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
	        nvps.add(new BasicNameValuePair("f1", record.getPreInvoiceCode()));
	        nvps.add(new BasicNameValuePair("f2", record.getPreInvoceNum()));
	        // The fixed x and y values are sent with every query whatever the record holds.
	        nvps.add(new BasicNameValuePair("x", "42"));
	        nvps.add(new BasicNameValuePair("y", "19"));
	        //获得cookie
	        httpclient.execute(new HttpGet("http://www.ntgs.gov.cn/fpcx_z_2011.asp")).getEntity().consumeContent();
	        
	        httpPost.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
	        HttpResponse res=null;
	        try{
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
					// Decoded as GBK, then stripped of tabs and line breaks before any marker is
					// tested.
					String body = EntityUtils.toString(myEntity,"gbk");
					body=body.replace("	", "").replace("\r", "").replace("\n", "");
					Log.d(className, "网站返回结果："+body);
	        		
					if(body.contains("我局未发售过此代码")){
						//无此发票号码
	        			result.setFpzt("非正常");result.setReCode("0");result.setReMessage("查询无此票!");
	        			httpPost.abort();
	        			return result;
					}else if(body.contains("发售给企业")){
						//成功
	        			result.setFpzt("正常");result.setBz("操作成功");result.setReCode("0");result.setReMessage("成功");
	        			// Only the space removal is new here; the fixed offset below counts
	        			// characters in this space-free text.
	        			body=body.replace("	", "").replace("\r", "").replace("\n", "").replace(" ", "");
	            		int index = body.indexOf("发售给企业");
	            		if(index!=-1){
	            			// Skipping 14 characters from the marker start passes the
	            			// five-character marker and nine more; the name then runs to the first
	            			// '(', e.g. a remainder X(123) gives name X.
	            			body=body.substring(index+14);
	            			result.setKjdwmc(body.substring(0,body.indexOf("(")));
	            			
	            			index = body.indexOf("(");
	            			if(index!=-1){
	            				body=body.substring(index+1);
	            				// The tax number is the text between that '(' and the next ')',
	            				// e.g. 123 in the example above.
	            				result.setKjdwnsrsbh(body.substring(0,body.indexOf(")")));
	            				return result;
	            			}
	            		}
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
		
		// Reached for a 200 response with no entity, or with a page matching neither marker.
		result.setReCode("error-other2");result.setReMessage("处理失败!");
		return result;
	}

	@Override
	public byte[] getVlidateCode(HttpClient httpclient) {
		return null;
	}

}
