/*
 * Checks an invoice against a tax-service web form and sorts the HTML page it returns into a
 * result code. getVlidateCode downloads the captcha image bytes. invoiceCheck posts the invoice
 * code, invoice number, seller tax number and amount, plus whatever text info.getCode() holds as
 * the captcha, so both calls should use the same HttpClient. invoiceCheck looks for fixed Chinese
 * phrases in the page. On success it hands the whole page to parseResult, which cuts the seller
 * fields out of a results table by position.
 */
package com.vallevan.check.fpyz.shx;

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

/**
 * 山西国税发票验证server
 */
public class InvoiceCheckServerSHXGS_JDPTFP implements InvoiceCheckServer {
	/**
	 * Fetched by getVlidateCode with a changing "ran" query parameter appended.
	 */
	public static String validCodeUrl = "http://202.99.207.241:7005/fpcx/servlet/GenerateImageServlet";//验证码地址
	public static String url = "http://202.99.207.241:7005/fpcx/fpzwQuerySubmit.do";//验证地址
	/**
	 * Log tag for most log calls here; the captcha log line uses the literal text "className"
	 * instead.
	 */
	public static String className = InvoiceCheckServerSHXGS_JDPTFP.class.getName();

	/**
	 * Outcomes: reCode "0" comes only from parseResult; a failed send gives error-service, then
	 * error-codeerr, error-no, error-limited, error-url for a non-200 status and error-other1 for
	 * any other exception; a 200 page with a null entity or no known phrase returns a result with
	 * no reCode set.
	 */
	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo info, HttpClient httpclient) {
		ImageCheckResult result = new ImageCheckResult();
		try {
			// The timeouts are written into the shared client's params, so they stay in force for
			// later requests made with the same client; both are 20000 ms.
			HttpPost httpPost = new HttpPost(url);
			//强制连接超时时间
			httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,20000);
			//强制获取数据超时时间
			httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,20000);
			//网站验证码
			String validCode ="";
			//读取本地code值
			if(info.getCode()!=null && info.getCode().length()>0){
				// A null or empty code leaves validCode as "", which is still posted.
				validCode = info.getCode();
			}
			Log.i("className", "网站验证码："+validCode);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("fpdm", info.getPreInvoiceCode()));
			nvps.add(new BasicNameValuePair("fphm", info.getPreInvoceNum()));
			nvps.add(new BasicNameValuePair("code", validCode));
			nvps.add(new BasicNameValuePair("fplx", "1"));//发票类型，固定为1
			nvps.add(new BasicNameValuePair("xfsbh", info.getPreEntTaxNum()));
			// The amount is passed through Double, so "100" is sent as "100.0" and "1.50" as
			// "1.5"; a null or non-numeric amount throws and ends in error-other1.
			nvps.add(new BasicNameValuePair("kpje", Double.parseDouble(info.getPreMoneySum())+""));//开票金额
			//请求发票验证信息
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
			HttpResponse response;
			try {
				//请求验证结果
				showRequestInfo(httpPost);
				// Only a failure of the send itself maps to error-service; showRequestInfo prints
				// just the banner here because no headers were added.
				response = httpclient.execute(httpPost);
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(className, e.getMessage(), e);
				result.setReCode("error-service");
				result.setReMessage("山西国税机关发票验证服务异常！");
				result.setErrMessage(e.getMessage());
				return result;
			}
			if (response.getStatusLine().getStatusCode() == 200) {
				// 获得结果
				HttpEntity myEntity = response.getEntity();
				if (myEntity != null) {
					String responseText = EntityUtils.toString(myEntity);//获得字符串
					int resultIdx = responseText.indexOf("div id=\"resultDiv");
					// The captcha check only sees up to 300 characters from the resultDiv marker:
					// a marker at 1000 in a 5000-character page gives characters 1000 to 1299, and
					// without the marker strtemp is "" so the captcha branch can't match.
					String strtemp = resultIdx < 0 ? "" : responseText.substring(resultIdx, Math.min(resultIdx + 300, responseText.length()));
					// The success phrase is searched in the whole page and takes precedence over
					// the captcha check.
					if (responseText.indexOf("此发票信息真实") > -1) {//发票信息返回成功
						result = parseResult(responseText);//字符串转发票信息
						return result;
					}else if(strtemp.indexOf("验证码输入不正确")>=0){
						result.setReCode("error-codeerr");
						result.setReMessage("验证码不正确！");
						// errMessage carries the captcha text the server rejected.
						result.setErrMessage(validCode);

						return result;
					}else{
						int index = responseText.indexOf("此发票为假票或非法开具发票，请向当地主管税务机关进一步核实发票真伪！");//未查到此发票或发票状态不正常
						//或发票代码或发票号码不正确
						if(index>-1){
							result.setFpzt("查验失败");
							result.setReCode("error-no");
							result.setReMessage("发票数据信息不正确!");
							return result;
						}else if(responseText.indexOf("系统繁忙")>-1){
							result.setReCode("error-limited");
							result.setReMessage("系统繁忙,请稍后再试!！");
							return result;
							
						}
					}
				}
			}else {
				result.setReCode("error-url");
				result.setReMessage("山西国税发票验证地址异常！("+response.getStatusLine().getStatusCode()+")");
				result.setErrMessage(response.getStatusLine().getStatusCode()+"");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(className, e.getMessage());
			// Also catches failures outside the send, such as the amount parse or reading the
			// entity.
			result.setReCode("error-other1");
			result.setReMessage("处理异常！"+e.getMessage());
			result.setErrMessage(e.getMessage());
		}
		return result;
	}
	
	/**
	 * Prints the request's header lines to standard output; the form body is not part of
	 * getAllHeaders.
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
		// "?ran=0.123456" and every request URL differs.
		String codeUrl = validCodeUrl +"?ran=0." + date.getTime();
		HttpGet httpGet = new HttpGet(codeUrl);
		HttpResponse response;
		try{
			// A send failure is rethrown here and wrapped again by the outer catch, so the
			// caller's message carries both prefixes.
			response = httpclient.execute(httpGet);
		}catch (Exception e) {
			e.printStackTrace();
			Log.i(className, "请求" + validCodeUrl +  "出错：" + e.getMessage(),e);
			throw new RuntimeException("请求" + InvoiceCheckServerSHXGS_JDPTFP.validCodeUrl +  "出错：" + e.getMessage());
		}
		Log.i(className, "获取验证码：" + response.getStatusLine().getStatusCode());
		// A non-200 status or a null entity returns null instead of throwing.
		if (response.getStatusLine().getStatusCode() == 200) {
			// 获得结果
			HttpEntity myEntity = response.getEntity();
			if (myEntity != null) {
				validCode = EntityUtils.toByteArray(myEntity);
				// The abort comes after the body is fully copied into the array, so the returned
				// bytes are complete.
				httpGet.abort();
			}
		}
			
		return validCode;
		}catch (Exception e) {
			e.printStackTrace();
			Log.i(className, "获取验证码出错：" + e.getMessage(),e);
			throw new RuntimeException("获取验证码出错：" + e.getMessage());
		}
	}
	/**
	 * reCode "0" and a normal fpzt are set before any parsing, so if parsing throws the result
	 * still reports success, with bz holding the exception message and the seller fields unset.
	 */
	private   ImageCheckResult parseResult(String responseText){
		Log.i(className, "转换结果返回的字符串：" + responseText);
		ImageCheckResult result = new ImageCheckResult();
		
		result.setFpzt("正常");
		result.setBz("操作成功");
		result.setReCode("0");
		try{
			String idxStr = "table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" class=\"tabl2\">";
			int idx1 = responseText.indexOf(idxStr);
			int idx2 = responseText.indexOf("<td width=\"20%\" style=\"background:#eee;\">&nbsp;</td><td width=\"30%\" style=\"text-align:left;\">&nbsp;</td>");
			// Takes the text between the end of the results-table tag and the first empty filler
			// row; a missing end marker gives -1 and substring throws, which is caught below.
			String temp = responseText.substring(idx1 + idxStr.length(),idx2);
			System.out.println("====返回结果截串=======");
			System.out.println(temp);
			System.out.println("====返回结果截串=======");
			temp= temp.replace("<tr>", "");
			temp= temp.replace("</tr>", "");
			temp= temp.replace("<br />", "");
			temp= temp.replace("</th>", "");
			temp= temp.replace("</td>", "");
			temp= temp.replace("\r\n", "");
			temp= temp.replace("\t", "");
			// All spaces are removed here, so the spaceless form of the cell tag, at the end of
			// this chain, is the one that still matches.
			temp= temp.replace(" ", "");
			temp= temp.replace("<td width=\"20%\" style=\"background:#eee;\">", "");
			temp= temp.replace("<tdwidth=\"20%\"style=\"background:#eee;\">", "");
			System.out.println("====返回结果截串后再替换=======");
			System.out.println(temp);
			System.out.println("====返回结果截串后再替换=======");
			 // Splitting on &nbsp; leaves chunks of label, spaceless value-cell tag and value;
			 // fewer than seven chunks throws ArrayIndexOutOfBoundsException into the catch below.
			 String[] tempArry =  temp.split("&nbsp;");
			 for(int i=0 ;i<tempArry.length;i++){
				 System.out.println(i+":"+tempArry[i]);
			 }
			 //开具金额
			 temp = tempArry[6].substring("发票金额<tdwidth=\"30%\"style=\"text-align:left;\">".length());
			 System.out.println("开具金额:" + temp);
			 result.setKjje(temp);
			 //开具单位名称
			 temp = tempArry[5].substring("销货方名称<tdwidth=\"30%\"style=\"text-align:left;\">".length());
			 System.out.println("开具单位名称:" + temp);
			 result.setKjdwmc(temp);
			 //开具单位纳税人识别号
			 temp = tempArry[4].substring("销货方识别号<tdwidth=\"30%\"style=\"text-align:left;\">".length());
			 System.out.println("开具单位税号编号:" + temp);
			 result.setKjdwnsrsbh( temp);
			 
			 System.out.println("发票状态:正常");
			result.setFpzt("正常");
			return result;
		}catch (Exception e) {
			e.printStackTrace();
			Log.i(className, e.getMessage(),e);
			result.setBz(e.getMessage());
		}
		return result;
	}
}
