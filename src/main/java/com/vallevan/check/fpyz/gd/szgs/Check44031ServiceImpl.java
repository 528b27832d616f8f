/*
 * Checks an invoice with a single form POST, and fetches the captcha image whose text is sent with
 * it. invoiceCheck posts the seller tax number, invoice code, invoice number and captcha, then
 * sorts the reply into one of four cases: an empty body, a captcha error, a page with both prompt
 * markers, or anything else. Anything else goes to parseResult, which reads it from one of two
 * page layouts. Every outcome is returned as an ImageCheckResult with a reCode, and exceptions
 * from sending, reading or parsing are caught and mapped to error codes. Both methods use the
 * HttpClient passed in.
 */
package com.vallevan.check.fpyz.gd.szgs;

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
 * 广东深圳市国家税务局
 */
public class Check44031ServiceImpl implements InvoiceCheckServer {

	/**
	 * validCodeUrl, url and className are public, static and non-final, so a change anywhere
	 * affects every instance. className is the tag for all Log calls.
	 */
	public static String validCodeUrl = "http://etax.szgs.gov.cn/Captcha.jpg"; 
	public static String url = "http://etax.szgs.gov.cn/ptfp/fpzwcx/FpzwcxOne.do";
	public static String className = Check44031ServiceImpl.class.getName();
	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo xxInfo,HttpClient httpclient) {
		ImageCheckResult result = new ImageCheckResult();
		HttpPost httpPost = new HttpPost(url);
		// These 20-second connect and read timeouts are written into the client's shared
		// parameters and stay set for later requests on that client.
		httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
		httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);
		try {
			String code = "";
			// A null or empty captcha is sent as an empty checkCode.
			if(xxInfo.getCode()!=null&&xxInfo.getCode().length()>0){
				code = xxInfo.getCode();
			}
			Log.i(className, "网站验证码："+code);
			List <NameValuePair> nvps = new ArrayList <NameValuePair>();
			// The method field names the server action, and gdChange is always sent as 1.
			nvps.add(new BasicNameValuePair("method", "checkFpisComputer"));
			nvps.add(new BasicNameValuePair("ptfpView.xhfsbh", xxInfo.getPreEntTaxNum()));
			nvps.add(new BasicNameValuePair("ptfpView.fpdm", xxInfo.getPreInvoiceCode()));
			nvps.add(new BasicNameValuePair("ptfpView.fphm", xxInfo.getPreInvoceNum()));
			nvps.add(new BasicNameValuePair("ptfpView.gdChange", "1"));
			nvps.add(new BasicNameValuePair("ptfpView.checkCode", code));
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
			HttpResponse  response = null;
			try {
				// A send failure returns error-service at once, so response is non-null
				// afterwards.
				response =  httpclient.execute(httpPost);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(className,e.getMessage(),e);
				result.setReCode("error-service");
				result.setReMessage("深圳市国税发票验证服务异常！");
				result.setErrMessage(e.getMessage());
				return result;
			}
			if(response.getStatusLine().getStatusCode()==200){
			HttpEntity myEntity = response.getEntity(); 
			if(myEntity != null){
				String responseText = EntityUtils.toString(myEntity).trim();
				Log.d(className,"网站返回结果："+responseText.length()+"->"+responseText);
				httpPost.abort();
				// A body that is empty after trimming is reported as a limited request,
				// error-limited.
				if(responseText.length()==0){
					result.setReCode("error-limited");
					result.setReMessage("请求受限！");
					result.setErrMessage("请求受限！");
					return result;
				}else if(responseText.indexOf("您输入的效验码有误")>-1){
					result.setReCode("error-codeerr");
					result.setReMessage("验证码不正确！");
					result.setErrMessage("验证码不正确");
					return result;
				}else if(responseText.indexOf("【提示信息】")>-1&&responseText.indexOf("【信息代码】")>-1){
					// The message is the text after the blue-font prompt label up to the next
					// </font>, and it fills both reMessage and errMessage under error-infoerr.
					String temp = responseText.substring(responseText.indexOf("<font color=#0000FF>【提示信息】：")+"<font color=#0000FF>【提示信息】：".length());
					temp = temp.substring(0,temp.indexOf("</font>"));
					Log.d(className,"返回的错误信息："+temp);
					result.setReCode("error-infoerr");
					result.setReMessage(temp);
					result.setErrMessage(temp);
					return result;
				}
				// Any other page is parsed; one in neither known layout throws and ends as
				// error-other1. reCode and reMessage are set here, whatever parseResult filled in.
				result = parseResult(responseText);				
				result.setReCode("0");
				result.setReMessage("成功");			
				return result;
			}
			}else{
				// A non-200 status returns error-url with the status code as errMessage.
				result.setReCode("error-url");
				result.setReMessage("深圳市国税发票验证地址异常！("+response.getStatusLine().getStatusCode()+")");
				result.setErrMessage(response.getStatusLine().getStatusCode()+"");
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(className,e.getMessage(),e);
			result.setReCode("error-other1");
			result.setReMessage("处理异常！"+e.getMessage());
			result.setErrMessage(e.getMessage());
			return result;
		}
		// Reached only after a 200 reply that has no entity.
		result.setReCode("error-other2");
		result.setReMessage("处理失败!");
		return result;
	}
	@Override
	public byte[] getVlidateCode(HttpClient httpclient) {
		try {
			byte[] bytes = null;
			// A random query string gives each captcha request a distinct URL.
			HttpGet httpGet = new HttpGet(validCodeUrl+"?"+Math.random());
			HttpResponse response = null;
			try {
				response =  httpclient.execute(httpGet);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(className,"请求"+validCodeUrl+"出错："+e.getMessage(),e);
				throw new RuntimeException("请求"+validCodeUrl+"出错："+e.getMessage());
			}
			Log.d(className,"获取验证码："+response.getStatusLine().getStatusCode());
			// A non-200 status or a missing entity returns null. Send and read errors are rethrown
			// as RuntimeException carrying only the message.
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
	 * Two page layouts are recognised: hidden form inputs, or a result table. If neither is found,
	 * it throws.
	 */
	private ImageCheckResult parseResult(String htmlStr){
		int idx1;
		String tempStr,idxStr;
		ImageCheckResult result = new ImageCheckResult();
		result.setFpzt("正常");
		result.setBz("操作成功");
		// Both layouts start from these success values and differ only in the fields they extract.
		// reMessage is left for invoiceCheck to set.
		result.setReCode("0");
		//根据返回结果，选择解析方式
		// 第一种类型
		idxStr = "<input type=\"hidden\" name=\"ptfpView.xhfsbh\" value=\"";
		idx1 = htmlStr.indexOf(idxStr);
		// Only the presence of the xhfsbh input selects layout one, and the kpje, xhfmc and fpmc
		// inputs are then read the same way without their own check. Each value runs from after
		// value=" to the next "> so an input written as value="123"> yields 123.
		if(idx1>-1){
			tempStr = htmlStr.substring(idx1+idxStr.length());
			idxStr = "\">";
			idx1 = tempStr.indexOf(idxStr);
			tempStr = tempStr.substring(0, idx1);
			System.out.println("纳税人编号："+tempStr);
			result.setKjdwnsrsbh(tempStr);
			
			idxStr = "<input type=\"hidden\" name=\"ptfpView.kpje\" value=\"";
			idx1 = htmlStr.indexOf(idxStr);
			tempStr = htmlStr.substring(idx1+idxStr.length());
			idxStr = "\">";
			idx1 = tempStr.indexOf(idxStr);
			tempStr = tempStr.substring(0, idx1);
			System.out.println("开具金额："+tempStr);
			result.setKjje(tempStr);
			
			idxStr = "<input type=\"hidden\" name=\"ptfpView.xhfmc\" value=\"";
			idx1 = htmlStr.indexOf(idxStr);
			tempStr = htmlStr.substring(idx1+idxStr.length());
			idxStr = "\">";
			idx1 = tempStr.indexOf(idxStr);
			tempStr = tempStr.substring(0, idx1);
			System.out.println("开具单位名称："+tempStr);
			result.setKjdwmc(tempStr);
			
			idxStr = "<input type=\"hidden\" name=\"ptfpView.fpmc\" value=\"";
			idx1 = htmlStr.indexOf(idxStr);
			tempStr = htmlStr.substring(idx1+idxStr.length());
			idxStr = "\">";
			idx1 = tempStr.indexOf(idxStr);
			tempStr = tempStr.substring(0, idx1);
			System.out.println("发票名称："+tempStr);
			result.setFpmc(tempStr);
			
			
			return result;
		}else{
			// 第二种类型
			idxStr = "<table bordercolor=\"#999999\" bordercolordark=\"#FFFFFF\" class=tb_searchbar_internet width=\"95%\" border=\"1\"";
			// Layout two starts at this table marker and keeps only the content between the next
			// <TBODY> and </TBODY>.
			idx1 = htmlStr.indexOf(idxStr);
			if(idx1>-1){
				tempStr = htmlStr.substring(idx1);
				idxStr = "<TBODY>";
				idx1 = tempStr.indexOf(idxStr);
				tempStr = tempStr.substring(idx1+idxStr.length());
				idxStr = "</TBODY>";
				idx1 = tempStr.indexOf(idxStr);
				// The TD tags are removed before spaces are stripped, because the tags themselves
				// contain spaces. For example, <TR><TD height='15' width='18%'
				// align='left'>A</TD><TD height='15' align='left'>B&nbsp;</TD></TR> becomes
				// A</TD>B&nbsp;</TD></TR>. Values also lose all their spaces, tabs and line
				// breaks.
				tempStr = tempStr.substring(0, idx1)
						.replace("<TR>", "")
						.replace("<TD height='15' align='left'>", "")
						.replace("<TD height='15' width='18%' align='left'>", "")
						.replace("\r\n", "")
						.replace(" ", "")
						.replace("\t", "")
						.replace("\n", "")
						;
				System.out.println("=======增值税发票查询返回结果截串2=========");
				System.out.println(tempStr);
				System.out.println("=======增值税发票查询返回结果截串2=========");
				// Each row ends with "&nbsp;</TD></TR>", and a row's value follows its first
				// </TD>. Rows 0, 1 and 6 hold the tax number, unit name and amount. With fewer
				// than seven rows an index exception occurs, reported by invoiceCheck as
				// error-other1.
				String[] arrStr = tempStr.split("&nbsp;</TD></TR>");
				for(int i=0;i<arrStr.length;i++){
					System.out.println(i+":"+arrStr[i]);
				}
				idxStr = "</TD>";
				idx1 = arrStr[0].indexOf(idxStr);
				tempStr = arrStr[0].substring(idx1+idxStr.length());
				System.out.println("纳税人编号："+tempStr);
				result.setKjdwnsrsbh(tempStr);
				
				idx1 = arrStr[1].indexOf(idxStr);
				tempStr = arrStr[1].substring(idx1+idxStr.length());
				System.out.println("开具单位名称："+tempStr);
				result.setKjdwmc(tempStr);
				
				idx1 = arrStr[6].indexOf(idxStr);
				tempStr = arrStr[6].substring(idx1+idxStr.length());
				System.out.println("开具金额："+tempStr);
				result.setKjje(tempStr);
				return result;
			}
		}
		throw new RuntimeException("无法识别的返回结果");
	}

}
