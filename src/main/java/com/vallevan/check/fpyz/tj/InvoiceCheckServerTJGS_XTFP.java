/*
 * Checks an invoice against a tax service that answers in JSON. invoiceCheck first sends a GET to
 * a secondary address and discards the body. It then posts the invoice code, invoice number,
 * seller tax number, amount, a fixed invoice type and the captcha text from info.getCode(), with
 * browser-style headers. The JSON "message" is mapped to a result code, and on success the seller
 * fields are read from the "options" array by name. getVlidateCode downloads the captcha image
 * with the same HttpClient.
 */
package com.vallevan.check.fpyz.tj;

import android.util.Log;

import com.vallevan.check.service.InvoiceCheckServer;
import com.vallevan.check.vo.ImageCheckResult;
import com.vallevan.check.vo.ScanRecordInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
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
 * 天津国税验证服务(协同发票)
 */
public class InvoiceCheckServerTJGS_XTFP implements InvoiceCheckServer {
	/**
	 * Fetched by getVlidateCode with a changing "ran" query parameter appended.
	 */
	public static String validCodeUrl ="http://fpxxbd.tjsat.gov.cn/fpxxbd/1437968825877.ht_jpeg";//验证码地址
	public static String url = "http://fpxxbd.tjsat.gov.cn/fpxxbd/jdfp.query";//验证地址
	/**
	 * Requested with a GET before every post in invoiceCheck; its body is discarded.
	 */
	public static String url2 ="http://202.99.102.23/index_Query.jsp";//临时验证地址
	public static String className = InvoiceCheckServerTJGS_XTFP.class.getName();

	/**
	 * Outcomes: error-service for a failed post, error-codeerr, reCode "0" with "成功", error-no
	 * carrying the server message, error-url for a non-200 status, error-other1 for any other
	 * exception (bad JSON, missing keys), and error-other2 when a 200 response has no entity.
	 */
	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo info,
			HttpClient httpclient) {
		ImageCheckResult result = new ImageCheckResult();
		try {
			HttpPost httpPost = new HttpPost(url);
			//强制连接超时时间
			httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,20000);
			//强制获取数据超时时间
			httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,20000);
			//网站验证码的值
			String validCode ="";
			//临时请求一次该验证地址
			httpclient.execute(new HttpGet(url2)).getEntity().consumeContent();
			HttpResponse response;
			//读取本地code值
			if(info.getCode()!=null && info.getCode().length()>0){
				// A null or empty code leaves validCode as "", which is still posted.
				validCode = info.getCode();
			}
			Log.i("className", "网站验证码："+validCode);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("fpDm", info.getPreInvoiceCode()));
			nvps.add(new BasicNameValuePair("fpHm", info.getPreInvoceNum()));
			nvps.add(new BasicNameValuePair("vcode", validCode));
			nvps.add(new BasicNameValuePair("invoiceType", "TypeD"));//发票类型
			nvps.add(new BasicNameValuePair("nsrsbh", info.getPreEntTaxNum()));
			// Unlike the other check server, the amount string is sent exactly as stored.
			nvps.add(new BasicNameValuePair("kpje", info.getPreMoneySum()));//开票金额
			//请求发票验证信息
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
			try {
				// The headers are added before showRequestInfo, so all eleven appear in its
				// printout.
				httpPost.addHeader("Host", "fpxxbd.tjsat.gov.cn");
				httpPost.addHeader("X-Requested-With", "XMLHttpRequest");
				httpPost.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/43.0.2357.81 Safari/537.36");
				httpPost.addHeader("Accept", "application/json, text/javascript, */*; q=0.01");
				httpPost.addHeader("Accept-Language", "zh-CN,zh;q=0.8");
				httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				httpPost.addHeader("Referer", "http://fpxxbd.tjsat.gov.cn/fpxxbd/");
				httpPost.addHeader("Connection", "keep-alive");
				httpPost.addHeader("Cache-Control", "no-cache");
				httpPost.addHeader("Origin", "http://fpxxbd.tjsat.gov.cn");
				httpPost.addHeader("Accept-Encoding", "gzip, deflate");
				//请求验证结果
				showRequestInfo(httpPost);
				response = httpclient.execute(httpPost);
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(className, e.getMessage(), e);
				result.setReCode("error-service");
				result.setReMessage("天津国税机关发票验证服务异常！");
				result.setErrMessage(e.getMessage());
				return result;
			}
			if (response.getStatusLine().getStatusCode() == 200) {
				// 获得结果
				HttpEntity myEntity = response.getEntity();
				if (myEntity != null) {
					String responseText = EntityUtils.toString(myEntity);//获得字符串
					// A body that is not a JSON object or has no "message" key throws and ends in
					// error-other1.
					JSONObject json = new JSONObject(responseText);
					String msg = json.getString("message");
					//验证码错误
					if(msg.contains("请输入正确的验证码")){
						result.setReCode("error-codeerr");
						result.setReMessage("验证码不正确！");
						result.setErrMessage(validCode);
						return result;
					}else if(msg.contains("您所查询的发票信息与报税记录一致") || msg.contains("发票查询成功")){
						result.setCxcs(json.getString("queryCount"));
						//设置发票名称
						JSONArray arrays = json.getJSONArray("options");
						int len = arrays.length();
						for(int i=0;i<len;i++){
							// Each element must be a JSON object with a "name" key; for repeated
							// names the last entry wins, and names that never appear leave their
							// field unset.
							JSONObject obj = (JSONObject)arrays.get(i);
							//发票金额
							if("价税合计".equals(obj.getString("name"))){ 
								result.setKjje(obj.getString("inputValue"));
							}//开具单位名称
							else if("销货方名称".equals(obj.getString("name"))){ 
								result.setKjdwmc(obj.getString("inputValue"));
							}//开具单位纳税人识别号
							else if("销货方税号".equals(obj.getString("name"))){ 
								result.setKjdwnsrsbh(obj.getString("inputValue"));
							}
						}
						result.setBz("操作成功");
						result.setReCode("0");
						result.setReMessage("成功");
						return result;
					}else{
						// Every other message is treated as an abnormal invoice and passed to the
						// caller verbatim.
						result.setFpzt("非正常");
						result.setReCode("error-no");
						result.setReMessage(msg);
						return result;
					}
				}
			}else {
				result.setReCode("error-url");
				result.setReMessage("天津国税发票验证地址异常！("+response.getStatusLine().getStatusCode()+")");
				result.setErrMessage(response.getStatusLine().getStatusCode()+"");
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(className, e.getMessage());
			result.setReCode("error-other1");
			result.setReMessage("处理异常！"+e.getMessage());
			result.setErrMessage(e.getMessage());
			return result;
		}
		// Reached only when a 200 response carries no entity.
		result.setReCode("error-other2");
		result.setReMessage("处理失败!");
		return result;
	}
	/**
	 * Prints the request's header lines to standard output; the form body is not included.
	 */
	public static void showRequestInfo(HttpPost httpPost) {
		//显示Post Header  
		Header[] headers  =httpPost.getAllHeaders();  
		System.out.println("Post Header ..............");
		for(int i=0; i <headers.length; i++){  
			Header header = headers[i];  
			System.out.println(header.getName() + "=" + header.getValue());
		}
	}
	
	@Override
	public  byte[] getVlidateCode(HttpClient httpclient){
		try{
			byte[] validCode = null;
			Date date=new Date();
			// Appends "?ran=0." and the current millisecond count, so getTime() of 123456 gives
			// "?ran=0.123456" and each URL differs.
			String codeUrl = validCodeUrl +"?ran=0." + date.getTime();
			HttpGet httpGet = new HttpGet(codeUrl);
			HttpResponse response;
			try{
				response = httpclient.execute(httpGet);
			}catch (Exception e) {
				e.printStackTrace();
				Log.i(className, "请求" + validCodeUrl +  "出错：" + e.getMessage(),e);
				// This RuntimeException is wrapped again by the outer catch, so the caller's
				// message carries both prefixes.
				throw new RuntimeException("请求" + InvoiceCheckServerTJGS_XTFP.validCodeUrl +  "出错：" + e.getMessage());
			}
			Log.i(className, "获取验证码：" + response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() == 200) {
				// 获得结果
				HttpEntity myEntity = response.getEntity();
				if (myEntity != null) {
					validCode = EntityUtils.toByteArray(myEntity);
					// The abort comes after the body is fully copied, so the returned bytes are
					// complete.
					httpGet.abort();
				}
			}
			// null when the status isn't 200 or the entity is missing.
			return validCode;
		}catch (Exception e) {
			e.printStackTrace();
			Log.i(className, "获取验证码出错：" + e.getMessage(),e);
			throw new RuntimeException("获取验证码出错：" + e.getMessage());
		}
	}
	
	private String getJE(String temp){
		String result ="";
		String s = temp.replace(" ", "");
		for(int i=0;i<s.length();i++){
			String ch = s.substring(i,i+1);
			if(i>0 && ch.equals(".")){
				result+=ch;
			}else{
				try{
					Integer.parseInt(ch);
					result+= ch;
				}catch (Exception e) {
					if(i>0 && result.indexOf(".")<=0 && result.length()>1)
					result +=".";
				}
			}
		}
		try{
			Float.valueOf(result);
		}catch (Exception e) {
			result = "";
		}
		if(result.indexOf(".")>0 && result.length()>=result.indexOf(".")+3){
			result = result.substring(0,result.indexOf(".")+3);
		}
		return result;
	}
}
