/*
 * Verifies an invoice against a provincial national-tax web service that asks for a picture code.
 * getVlidateCode downloads the code image through the given client. invoiceCheck then posts the
 * invoice code, invoice number, taxpayer number and the code the user entered, taken from the scan
 * record. A reply that rejects the code returns error-codeerr. Any other reply that parses as JSON
 * yields reCode "0", and fpzt records whether the invoice is 正常 or 非正常. Request, status and parse
 * failures map to separate reCodes. In contrast, getVlidateCode reports its failures by throwing
 * RuntimeException.
 */
package com.vallevan.check.fpyz.hn;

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
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 河南国税发票查验
 */
public class InvoiceCheckServerHNGS implements InvoiceCheckServer{
	public static String URL = "http://bsfwt.12366.ha.cn/bsfwt/sscx/getFpzwcxNew.do"; //河南国税发票查验URL
	/**
	 * getVlidateCode adds a "t" query parameter to this address before each request.
	 */
	public static String validCodeUrl ="http://bsfwt.12366.ha.cn/bsfwt/sscx/showPictureCode.do";
	public static String className=InvoiceCheckServerHNGS.class.getName();
	
	/**
	 * 河南国税发票查验
	 * @param scanRecordInfo
	 * @param httpclient
	 * @return
	 */
	public ImageCheckResult invoiceCheck(ScanRecordInfo scanRecordInfo,HttpClient httpclient) {
		// Every exit path of invoiceCheck returns this object, filled in as far as processing got.
		ImageCheckResult result=new ImageCheckResult();
		try{
			HttpPost httpPost = new HttpPost(URL);
			//设置20秒的超时时间
			httpclient.getParams().setParameter("http.connection.timeout", 20000); //设置请求超时20秒
			httpclient.getParams().setParameter("http.socket.timeout", 20000);//设置传输超时20秒
			// An absent or empty code is sent as an empty rcode, which the service is expected to
			// reject as an invalid code.
			String validCode="";
			if(scanRecordInfo.getCode()!=null&&scanRecordInfo.getCode().length()>0){
				validCode=scanRecordInfo.getCode();
			}
			Log.i("className","网站验证码："+validCode);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			// NSRSBH is taken from the record's pre-entered enterprise tax number.
			nvps.add(new BasicNameValuePair("FPDM",scanRecordInfo.getPreInvoiceCode()));
			nvps.add(new BasicNameValuePair("FPHM",scanRecordInfo.getPreInvoceNum()));
			nvps.add(new BasicNameValuePair("NSRSBH",scanRecordInfo.getPreEntTaxNum()));
			nvps.add(new BasicNameValuePair("rcode", validCode));
			nvps.add(new BasicNameValuePair("ACTION", "getFpzw"));
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			HttpResponse response =null;
			// A failure here returns error-service and is kept apart from the outer catch's
			// error-other1.
			try{
				httpPost.addHeader("Host","bsfwt.12366.ha.cn");
				httpPost.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:34.0) Gecko/20100101 Firefox/34.0");
				httpPost.addHeader("Accept", "application/json, text/javascript, */*");
				httpPost.addHeader("Accept-Language","zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3");
				httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				httpPost.addHeader("Referer", "http://bsfwt.12366.ha.cn/bsfwt/wsbsfwt/sscx/fpzwcx/fpzwcx.html");
				CheckUtils.showRequestInfo(httpPost);
				response= httpclient.execute(httpPost);
			}catch(Exception ex){
				ex.printStackTrace();
				Log.i(className,ex.getMessage(),ex);
				result.setReCode("error-service");
				result.setReMessage("河南国税机关发票验证服务异常！");
				result.setErrMessage(ex.getMessage());
				return result;
			}
			// A non-200 status stops the check, e.g. 404 gives reCode error-url and errMessage
			// "404".
			if(response.getStatusLine().getStatusCode()!=200){
				result.setReCode("error-url");
				result.setReMessage("河南国税机关发票验证地址异常！("+response.getStatusLine().getStatusCode()+")");
				result.setErrMessage(response.getStatusLine().getStatusCode()+"");
				return result;
			}
			HttpEntity myEntity = response.getEntity();
            if (myEntity != null) {
                String myQueryResult=EntityUtils .toString(myEntity);
                Log.i(className,myQueryResult);
                // This plain-text check runs before the JSON parse, so a rejected code gives
                // error-codeerr instead of a parse exception.
                if(myQueryResult.contains("验证码无效")){
                	result.setReCode("error-codeerr");
                	result.setReMessage("验证码无效!");
                	result.setErrMessage("验证码无效!");
                	return result;
                }else{
                	JSONObject message=new JSONObject(myQueryResult);
                	// A missing "code" key throws and is reported as error-other1.
                	String code=message.getString("code");
                	if(code.equals("0")){
                		Log.i(className, message.getString("msg"));
                		if(message.has("data")){
                			JSONObject datajs=message.getJSONObject("data");
                			JSONArray rtnArray=datajs.getJSONArray("rtn");
                			// bz is first set to msg and is replaced below when rtn is empty.
                			result.setBz(message.getString("msg"));
                			Log.i(className,rtnArray.toString());
                			// An empty rtn array means the service found no matching invoice.
                			if(rtnArray.length()==0){
                				result.setFpzt("非正常");
                				result.setBz("查询不到该发票信息!");
                			}else{
                				// Each entry overwrites the same fields, so with two entries the
                				// second entry's issuer name, type and tax number are kept.
                				for (int i = 0; i < rtnArray.length(); i++) {
                					JSONObject rtnObj=rtnArray.getJSONObject(i);
                					//设置开具单位名称
                					result.setKjdwmc(rtnObj.getString("NSRMC"));
                					result.setFpzt("正常");
                					result.setFpmc(rtnObj.getString("FPZL_MC"));
                					result.setKjdwzt(rtnObj.getString("NSRZT_MC"));
                					//设置开具单位税号
                					result.setKjdwnsrsbh(rtnObj.getString("NSRSBH"));
                					Log.i(className,"开票单位："+rtnObj.getString("NSRMC"));
                					Log.i(className,"开票单位状态："+rtnObj.getString("NSRZT_MC"));
                					Log.i(className,"发票名称："+rtnObj.getString("FPZL_MC"));
								}
                			}
                		}else{
                			// bz combines code and message, e.g. "0:查询成功", when no data is
                			// returned.
                			result.setFpzt("非正常");
                			result.setBz(message.getString("code")+":"+message.getString("msg"));
                		}
                	}else{
                		//非正常
                		result.setFpzt("非正常");
                	}
                	// Set for every reply that parsed, including non-zero codes and 非正常 invoices,
                	// so callers must check fpzt.
                	result.setReCode("0");
                	result.setReMessage("成功");
                }
                return result;
            }
		}catch(Exception e){
			e.printStackTrace();
			Log.i(className,e.getMessage());
			result.setReCode("error-other1");
			result.setReMessage("处理异常！"+e.getMessage());
			result.setErrMessage(e.getMessage());
			return result;
		}
		// Reached only when a 200 response has no entity.
		result.setReCode("error-other2");
		result.setReMessage("处理失败!");
		return result;
	}
	/**
	 * 获取河南国税发票查验的验证码图片
	 * @param httpclient
	 * @return
	 */
	public byte[] getVlidateCode(HttpClient httpclient) {
		try{
			byte[] resultAry=null;
		    Date ts=new Date();
		    // The current time is appended after "0.", e.g. 1700000000000 gives
		    // "?t=0.1700000000000", so each request URL is distinct.
		    String url=validCodeUrl+"?t=0."+ts.getTime();
		    HttpGet httpGet = new HttpGet(url);
			HttpResponse response = null;
			try{
				httpGet.addHeader("Host","bsfwt.12366.ha.cn");
				httpGet.addHeader("User-Agent","Mozilla/5.0 (Windows NT 6.1; WOW64; rv:34.0) Gecko/20100101 Firefox/34.0");
				httpGet.addHeader("Accept", "application/json, text/javascript, */*");
				httpGet.addHeader("Accept-Language", "zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3");
				httpGet.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				httpGet.addHeader("Referer","http://bsfwt.12366.ha.cn/bsfwt/wsbsfwt/sscx/fpzwcx/fpzwcx.html");
				response= httpclient.execute(httpGet);
			}catch(Exception ex){
				ex.printStackTrace();
				Log.i(className,"请求"+validCodeUrl+"出错："+ex.getMessage(),ex);
				// This exception is caught by the outer catch and wrapped again, so callers see
				// "获取验证码出错：请求…出错：…".
				throw new RuntimeException("请求"+validCodeUrl+"出错："+ex.getMessage());
			}
			Log.i(className,"获取验证码："+response.getStatusLine().getStatusCode());

			if(response.getStatusLine().getStatusCode()==200){
				HttpEntity myEntity=response.getEntity();
				if(myEntity!=null){
					resultAry=EntityUtils.toByteArray(myEntity);
					// The request is aborted only after the whole body has been copied into
					// resultAry, so the returned bytes are complete.
					httpGet.abort();
				}
			}
			// Null when the status is not 200 or the response has no entity.
			return resultAry;
		}catch(Exception e){
			e.printStackTrace();
			Log.i(className,"获取验证码出错："+e.getMessage(),e);
			throw new RuntimeException("获取验证码出错："+e.getMessage());
		}
	}
}
