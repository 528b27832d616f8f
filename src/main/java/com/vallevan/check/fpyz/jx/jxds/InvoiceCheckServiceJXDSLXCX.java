/*
 * Checks one invoice against a remote tax-office service in two steps: getVlidateCode downloads a
 * captcha image as bytes, then invoiceCheck posts the invoice code, invoice number and the captcha
 * text held in info. The caller must fetch the captcha first, pass the same HttpClient to both
 * calls, and put the typed answer into info's code. invoiceCheck reads a JSON reply that can mean
 * one of three things: a captcha complaint, length "0" for an invoice not in normal state, or a
 * results string of HTML that parseResult slices into issuer name and status. invoiceCheck reports
 * failures through reCode values on the returned result instead of throwing them.
 */
package com.vallevan.check.fpyz.jx.jxds;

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
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 江西地税发票查验接口
 */
public class InvoiceCheckServiceJXDSLXCX implements InvoiceCheckServer {

	//发票查验URL
	public static String url = "http://www.jxds.gov.cn/wssw/jsp/sscx/sscx_service.jsp"; 
	//获取验证码URL
	public static String validCodeUrl="http://www.jxds.gov.cn/wssw/jsp/includes/login_code.jsp";
	
	/**
	 * Used as the tag for every log line in this class.
	 */
	public static String className=InvoiceCheckServiceJXDSLXCX.class.getName();
	
	/* (non-Javadoc)
	 * @see com.vallevan.check.service.InvoiceCheckServer#invoiceCheck(com.vallevan.check.vo.ScanRecordInfo, org.apache.http.client.HttpClient)
	 */
	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo info, HttpClient httpclient) {		
		// Filled in only on failure paths; on success it is replaced by the object parseResult
		// builds.
		ImageCheckResult result = new ImageCheckResult();
		
		// Both 20-second timeouts are set on the caller's client object, so they stay in force for
		// any later request made with it.
		httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
		httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);
		
		try {

			//================ 发送http请求 ======================
            HttpPost httppost = new HttpPost(url);
			
			// When no captcha was entered, an empty login_code is sent rather than a null value.
			String validCode="";
			if(info.getCode()!=null&&info.getCode().length()>0){
				validCode = info.getCode();	
			}
			Log.i(className, "网站验证码："+validCode);
			
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("action", "queryFplx"));
			nvps.add(new BasicNameValuePair("fpdm", info.getPreInvoiceCode()));
			nvps.add(new BasicNameValuePair("fphm", info.getPreInvoceNum()));
			nvps.add(new BasicNameValuePair("login_code", validCode));		
			httppost.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
			
			HttpResponse response = null;
			// Network failures are caught here so they report error-service rather than the
			// generic error-other1 from the outer catch.
			try{
				response = httpclient.execute(httppost);
			}catch(Exception e){				
				e.printStackTrace();
				Log.e(className, e.getMessage(), e);
				result.setReCode("error-service");
				result.setReMessage("江西地税发票验证服务异常！");
				result.setErrMessage(e.getMessage());
				return result;	
			}		
			
			// Any status other than 200, such as 302 or 500, returns error-url with the numeric
			// code in both reMessage and errMessage.
			if(response.getStatusLine().getStatusCode()!=200){
				result.setReCode("error-url");
				result.setReMessage("江西地税发票验证地址异常！("+response.getStatusLine().getStatusCode()+")");
				result.setErrMessage(response.getStatusLine().getStatusCode()+"");
				return result;
			}

			HttpEntity entity = response.getEntity();
			if (entity != null) {		  
				
				 
				// The body is read in full before abort releases the request. Trimming keeps
				// surrounding whitespace away from the JSON parser.
				String responseText=EntityUtils.toString(entity).trim();
				httppost.abort();
				Log.d(className, "网站返回结果："+responseText);
				
				JSONObject jsonObject = new JSONObject(responseText);
				// This is a plain substring test on the raw reply, so any reply mentioning 验证码 is
				// treated as a captcha error.
				if(responseText.contains("验证码")){//验证码错误
					result.setReCode("验证码有误");
					result.setBz("非正常");
					result.setReMessage("验证码有误");
					return result;	
				}				
				String length = jsonObject.getString("length");
				String msg=jsonObject.getString("msg");
				
				// length is compared as text, and msg becomes both the remark and the message.
				if(length.equals("0")){//发票状态非正常	
					result.setFpzt("非正常");
					result.setReCode("error-no");
					result.setBz(msg);
					result.setReMessage(msg);
				}else{
					// results holds an HTML fragment, and the object parseResult returns replaces
					// the one built above.
					String results=jsonObject.getString("results");
					result=this.parseResult(results);				
				}				
				return result;
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(className, e.getMessage(), e);
			result.setReCode("error-other1");
			result.setReMessage("处理异常！"+e.getMessage());
			result.setErrMessage(e.getMessage());
			return result;	
		} 
		
		
		
		// Reached only when the 200 response carries no entity.
		result.setReCode("error-other2");
		result.setReMessage("处理失败!");	
		return result;	
	}


	/**
	 * 解析资源比对结果
	 * @param str
	 * @return
	 */
	private ImageCheckResult parseResult(String str){
		
		// Starts from success defaults and then fills in the two cell values.
		ImageCheckResult result = new ImageCheckResult();
		
		
		String temp="";
		result.setBz("操作成功");
		result.setReCode("0");
		result.setReMessage("成功");
		
		//从返回的结果字符串截取
		String idxStr ="<tr id=\"tr\" >";
		//获取此字符串在整个字符串中的位置
		int idx1 = str.indexOf(idxStr);				
		Log.e(className, "返回结果："+str);
		temp=str.substring(idx1 + idxStr.length());
		Log.e(className, "返回结果截串后："+temp);
		
		//从截取后的字符串再次截取
		idxStr ="<td align=\"center\">";
		//获取此字符串在截取后字符串中的位置
		idx1 = temp.indexOf(idxStr);
		
		Log.e(className, "返回结果："+str);
		temp=temp.substring(idx1 + idxStr.length());
		Log.e(className, "返回结果截串后："+temp);
		
		
		// Example: if the row after both cuts reads A&nbsp;</td><td align="center">B&nbsp;</td><td
		// align="center">C&nbsp;</td><td align="center">D&nbsp;</td></tr>, the split gives A, B, C
		// and "D&nbsp;</td></tr>", so kjdwmc becomes B and fpzt becomes D.
		String[] arr=temp.split("&nbsp;</td><td align=\"center\">");
		for (int i = 0; i < arr.length; i++) {
			System.out.println("arr["+i+"]:"+arr[i]);
		}
		
		//把开具单位信息放到result
		result.setKjdwmc(arr[1]);
		// The last cell still carries the row's closing tail, which is removed here.
		result.setFpzt(arr[3].replace("&nbsp;</td></tr>", ""));  
		
		return result;
	}

	
	
	/* (non-Javadoc)
	 * @see com.vallevan.check.service.InvoiceCheckServer#getVlidateCode(org.apache.http.client.HttpClient)
	 */
	@Override
	public byte[] getVlidateCode(HttpClient httpclient) {
		try {
			
			// -------------------------------------------------
			byte[] data = null;
			HttpResponse response = null;
			HttpEntity entity = null;
			
			
			// The current time in milliseconds is appended, so every captcha request has a
			// distinct URL.
			Date d = new Date();
			HttpGet get = new HttpGet(validCodeUrl + "?d=" + d.getTime());
			
			try {
				response = httpclient.execute(get);
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(className, "请求" + validCodeUrl + "出错：" + e.getMessage(), e);
				throw new RuntimeException("请求" + validCodeUrl + "出错：" + e.getMessage());
			}
			Log.i(className, "获取验证码："+response.getStatusLine().getStatusCode());
			// A non-200 status or an empty entity yields null instead of an exception.
			if (response.getStatusLine().getStatusCode() == 200) {
				entity = response.getEntity();
				if (entity != null) {
					data = EntityUtils.toByteArray(entity);			
					get.abort();
				}
			}
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(className, "获取验证码出错：" + e.getMessage(), e);
			throw new RuntimeException("获取验证码出错：" + e.getMessage());
		}
	}

}
