/*
 * Checks a VAT invoice against the Tianjin tax bureau's online verification service by replaying
 * its browser form query and mapping the JSON reply onto an ImageCheckResult. getVlidateCode
 * fetches the captcha image. The code read from that image comes back in info.getCode() when
 * invoiceCheck runs on the same HttpClient. invoiceCheck loads a landing page, posts the invoice
 * fields and turns the outcome into a reCode: "0" on success, otherwise one of several "error-..."
 * codes. getJE is a standalone helper that pulls a money amount out of free text.
 */
package com.vallevan.check.fpyz.tj;

import android.util.Log;

import com.vallevan.check.service.InvoiceCheckServer;
import com.vallevan.check.vo.ImageCheckResult;
import com.vallevan.check.vo.ScanRecordInfo;

import java.math.BigDecimal;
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
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 类描述：天津国税发票验证
 * 
 * 增值税
 */
public class InvoiceCheckServerTJGS_ZZS implements InvoiceCheckServer {


	/**
	 * getVlidateCode appends a time-based query to this captcha image address, so no two fetch
	 * URLs are the same.
	 */
	public static String validCodeUrl = "http://fpxxbd.tjsat.gov.cn/fpxxbd/1437968825877.ht_jpeg";
	/**
	 * url receives the form post; url2 is fetched once before each post.
	 */
	public static String url = "http://fpxxbd.tjsat.gov.cn/fpxxbd/jdfp.query";
    public static String url2="http://202.99.102.23/index_Query.jsp";
	
	public static String className=InvoiceCheckServerTJGS_ZZS.class.getName();
	
	
	/**
	 * Exceptions from the network, the JSON parsing or the amount arithmetic are caught and
	 * returned as an error code, so callers only need to read rs.getReCode().
	 */
	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo info, HttpClient httpclient) {
		
		ImageCheckResult rs = new ImageCheckResult();
		HttpResponse response = null;
		try {

			HttpPost httpost = new HttpPost(url);

			// Both timeouts are 20000 ms and are set on the caller's client, so they also apply to
			// any later request made with it.
			httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
			httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);
			
			
	         HttpGet httpUrl;
			   			   
			//首次调用请先访问网页
			 httpUrl= new HttpGet(url2);
             // The landing page is loaded before the query, and its body is consumed so the
             // connection is released for the post that follows.
             response = httpclient.execute(httpUrl);
             response.getEntity().consumeContent();
             // A null or empty code is sent as an empty vcode field.
             String code="";
             if(info.getCode()!=null && info.getCode().length()>0 ){
            	 code=info.getCode();
             }
            Log.i("className", "网站验证码："+code);
             
             
 			//调用时传递的参数
 			List <NameValuePair> nvps = new ArrayList <NameValuePair>();
 			
 			nvps.add(new BasicNameValuePair("fpDm", info.getPreInvoiceCode() ));//发票代码
 			nvps.add(new BasicNameValuePair("fpHm", info.getPreInvoceNum() ));//发票号码
 			nvps.add(new BasicNameValuePair("vcode", code));//验证码
 			// This class sends "TypeF" and an empty buyer tax number (gfNsrsbh); the
 			// ordinary-invoice variant sends "TypeE" and leaves the buyer field out.
 			nvps.add(new BasicNameValuePair("invoiceType", "TypeF"));//发票类型
 			nvps.add(new BasicNameValuePair("kpRq", info.getPreInvoiceDate() ));//开票日期
 			nvps.add(new BasicNameValuePair("gfNsrsbh", "" ));//购方纳税人识别号
 			nvps.add(new BasicNameValuePair("nsrsbh", info.getPreEntTaxNum() ));//销方纳税人识别号
 			nvps.add(new BasicNameValuePair("nsrmc", info.getPreEntName() ));//纳税人名称
 			nvps.add(new BasicNameValuePair("je", info.getPreMoneySum() ));//金额
 			nvps.add(new BasicNameValuePair("se", info.getPreTax() ));//税额
 			// Both strings must parse as decimals, or the outer catch returns "error-other1".
 			// The sum keeps their decimals: "100.00" + "17.00" is sent as "117.00".
 			nvps.add(new BasicNameValuePair("kpje", new BigDecimal(info.getPreMoneySum()).add(new BigDecimal(info.getPreTax()))+""));//开票金额
 			// The form body is encoded as UTF-8, to match the charset declared in the Content-Type
 			// header.
 			httpost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
	            
	            // Only a failure while sending is reported as "error-service"; failures after this
	            // block fall through to the outer catch as "error-other1".
	            try{
	         
	             httpost.addHeader("Host", "fpxxbd.tjsat.gov.cn");		
	             httpost.addHeader("X-Requested-With", "XMLHttpRequest");
	             httpost.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/43.0.2357.81 Safari/537.36");
	             httpost.addHeader("Accept", "application/json, text/javascript, */*; q=0.01");  
	             httpost.addHeader("Accept-Language", "zh-CN,zh;q=0.8");
	             httpost.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
	             httpost.addHeader("Referer", "http://fpxxbd.tjsat.gov.cn/fpxxbd/");
	             httpost.addHeader("Connection", "keep-alive");
	             httpost.addHeader("Cache-Control", "no-cache");
	             httpost.addHeader("Origin",  "http://fpxxbd.tjsat.gov.cn");
	             httpost.addHeader("Accept-Encoding", "gzip, deflate");
	             
	             
	             
			    // The headers are dumped to standard output before sending.
			    showRequestInfo(httpost);
			    response = httpclient.execute(httpost);
			  
	            }catch(Exception ee){
	            	ee.printStackTrace();
	            	Log.i(className, ee.getMessage(),ee);
	            	rs.setReCode("error-service");
	            	rs.setReMessage("天津国税机关发票验证服务异常！");
	            	rs.setErrMessage(ee.getMessage());
	            	return rs;
	            }

            // Any status other than 200 returns "error-url", with the code shown in both messages;
            // for example, 404 gives a reMessage ending in "(404)" and an errMessage of "404".
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){//错误
               rs.setReCode("error-url");
       		   rs.setReMessage("天津国税发票验证地址异常！("+response.getStatusLine().getStatusCode()+")");
       		   rs.setErrMessage(response.getStatusLine().getStatusCode() +"");
    		   return rs;
	            
	        }else{
	        	HttpEntity myEntity=response.getEntity();
    			if(myEntity!=null){
    			   String content=EntityUtils.toString(myEntity);
    			    
    			   // The body must be a JSON object with a "message" key; otherwise JSONException
    			   // reaches the outer catch.
    			   JSONObject json=new JSONObject(content);
    			   String message=json.getString("message");
    			   // The captcha-rejection phrase is checked first. errMessage carries the code
    			   // that was sent, so the caller can show what was rejected.
    			   if(message.contains("请输入正确的验证码")){
    				    rs.setReCode("error-codeerr");
    		    		rs.setReMessage("验证码不正确！");
    		    		rs.setErrMessage(code);
  
            		    return rs;
    			   }else if(message.contains("您所查询的发票信息与报税记录一致") || message.contains("发票查询成功")){
    				   rs.setCxcs(json.getString("queryCount"));
    				   
    				   JSONArray arrays= json.getJSONArray("options");
    				   int count=arrays.length();
    				   for(int i=0;i<count;i++){
    					   // A non-object entry in options throws ClassCastException and ends as
    					   // "error-other1".
    					   JSONObject j=(JSONObject)arrays.get(i);
    					   if("价税合计".equals(j.getString("name"))){
    	    				   rs.setKjje(j.getString("inputValue"));
    	    			   }else if("销货方名称".equals(j.getString("name"))){
    	    				   rs.setKjdwmc(j.getString("inputValue"));
    	    			   }else if("销货方税号".equals(j.getString("name"))){
    	    				   rs.setKjdwnsrsbh(j.getString("inputValue"));
    	    			   }
    				   }
    			
    	    		   rs.setBz("操作成功");
    		    	   rs.setReCode("0");
    		    	   rs.setReMessage("成功");
    		    	   
    		    	   return rs;
    			   }else{
    				   // Any other reply marks the invoice status abnormal and passes the server's
    				   // message through unchanged as reMessage.
    				   rs.setFpzt("非正常");	
    				   rs.setReCode("error-no");
    				   rs.setReMessage(message);
  
            		   return rs;
    			   }
    			  
    			}else{
    				// No result is returned here; execution falls to the final return with
    				// "error-other2" and no errMessage.
    				rs.setReCode("error-other2");
        			rs.setReMessage("处理失败!");
  
    			}
	        }
            
            

		} catch (Exception e) {
			e.printStackTrace();
			Log.i(className, e.getMessage(), e);
			rs.setReCode("error-other1");
			rs.setReMessage("处理异常！" + e.getMessage());
			rs.setErrMessage(e.getMessage());
		}  
		  
		// This line is reached only after a null entity or the outer catch.
		return rs;
		
	}

	
	public static void showRequestInfo(HttpPost request){
		Header[] headers = null;
		headers = request.getAllHeaders();
		System.out.println("Post Header ..............");
		for (int i = 0; i < headers.length; i++) {
			Header hp = headers[i];
			System.out.println(hp.getName() + "=" + hp.getValue());
		}
	}
	/**
	 * 首先调用此方法获取验证码图片；
	 * */
	@Override
	public byte[] getVlidateCode(HttpClient httpclient) {
		// Returns the image bytes, or null when the status is not 200 or the response has no
		// entity. A failure while sending is wrapped twice, so the thrown message carries both
		// prefixes, and neither wrapper keeps the original exception as its cause.
		try {
			byte[] validCode = null;
			Date d=new Date();
			
            // For example, getTime() of 12345 gives "?ran=0.12345".
            String codeUrl=validCodeUrl + "?ran=0."+d.getTime();
			
			HttpGet httpGet = new HttpGet(codeUrl);
			HttpResponse response = null;
			try {
				response = httpclient.execute(httpGet);
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(className, "请求" + validCodeUrl + "出错：" + e.getMessage(),e);
				throw new RuntimeException("请求" + validCodeUrl + "出错："
						+ e.getMessage());
			}
			Log.i(className, "获取验证码：" + response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					validCode = EntityUtils.toByteArray(entity);
					// The body has already been read fully, so abort only releases the connection.
					httpGet.abort();
				}
			}
			return validCode;
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(className, "获取验证码出错：" + e.getMessage(),e);
			throw new RuntimeException("获取验证码出错：" + e.getMessage());
		}
	}

    /**
     * Builds an amount from text: spaces are dropped, digits are kept, '.' is kept after the first
     * character, and another character can act once as the decimal point. For example, "¥ 123,45"
     * becomes "123.45" and "12.345" becomes "12.34".
     */
    private String getJE(String temp){
		
		temp=temp.replace(" ","");
		
		String result="";
		for(int i=0;i<temp.length();i++){
			String m=temp.substring(i, i+1);
			if(i>0 && m.equals(".")){
				result+=m;
				continue;
			}
			
			try{
				Integer.parseInt(m);
				result+=m;
			}catch(Exception e){
				// The separator is added only once at least two digits are collected and no '.'
				// has been seen yet; "5,30" therefore gives "530", while "53,0" gives "53.0".
				if(i>0 && result.indexOf('.')<=0 && result.length()>1){
					result+=".";
				}
				
			}
		}
		
		// A result that Float cannot parse, such as "1.2.3", becomes empty.
		try{
			Float.valueOf(result);
		}catch(Exception ee){
			result="";
		}
		
		// Only fractions with two or more digits are cut to two; "7.5" is left unchanged.
		if(result.indexOf('.')>0 && result.length()>=result.indexOf('.')+3){//有分
			result=result.substring(0,result.indexOf('.')+3);
		}
		
		return result;
		
	}
	
}
