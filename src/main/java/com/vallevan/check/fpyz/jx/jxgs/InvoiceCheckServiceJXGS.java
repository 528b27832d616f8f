/*
 * Checks one invoice against a remote tax-office service that needs no captcha. invoiceCheck posts
 * a form whose first slot holds the seller's taxpayer number, the invoice code and the invoice
 * number, while slots 2 to 10 are sent empty. It then reads the HTML reply: a reply saying
 * 该发票信息不存在 returns error-no, and any other reply goes to parseResult, which cuts the first result
 * row into cells and copies the issuer's taxpayer number, issuer name, status and remark into a
 * fresh result. invoiceCheck returns failures as result codes rather than throwing them.
 * getVlidateCode always returns null.
 */
package com.vallevan.check.fpyz.jx.jxgs;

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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

/**
 * 江西国税发票查验接口
 */
public class InvoiceCheckServiceJXGS implements InvoiceCheckServer {

	//发票查验URL
	public static String url = "http://www.jx-n-tax.gov.cn/wssw/Controller"; 

	/**
	 * Used as the tag for every log line in this class.
	 */
	public static String className=InvoiceCheckServiceJXGS.class.getName();
	
	/* (non-Javadoc)
	 * @see com.vallevan.check.service.InvoiceCheckServer#invoiceCheck(com.vallevan.check.vo.ScanRecordInfo, org.apache.http.client.HttpClient)
	 */
	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo info, HttpClient httpclient) {		
		// Carries only the failure codes; a parsed reply is returned as a separate object.
		ImageCheckResult result = new ImageCheckResult();		
		try {			
			// The 20-second connect and read timeouts are set on the caller's client and stay on
			// it for later requests.
			httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
			httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);
			//================ 发送http请求 ======================
            HttpPost httppost = new HttpPost(url);
			
			
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("SID", "ptfpzwcx.zwcx.request"));
			nvps.add(new BasicNameValuePair("nsrsbh1", info.getPreEntTaxNum()));//待验证纳税单位纳税人识别号1
			nvps.add(new BasicNameValuePair("fpdm1", info.getPreInvoiceCode()));//待验证发票代码1
			nvps.add(new BasicNameValuePair("fphm1", info.getPreInvoceNum()));//待验证发票号码1
			
			// The form always carries all ten triplets, and only triplet 1 holds real values.
			nvps.add(new BasicNameValuePair("nsrsbh2", ""));//待验证纳税单位纳税人识别号2
			nvps.add(new BasicNameValuePair("fpdm2", ""));//待验证发票代码2
			nvps.add(new BasicNameValuePair("fphm2", ""));//待验证发票号码2
			
			nvps.add(new BasicNameValuePair("nsrsbh3", ""));//待验证纳税单位纳税人识别号3
			nvps.add(new BasicNameValuePair("fpdm3", ""));//待验证发票代码3
			nvps.add(new BasicNameValuePair("fphm3", ""));//待验证发票号码3
			
			nvps.add(new BasicNameValuePair("nsrsbh4", ""));//待验证纳税单位纳税人识别号4
			nvps.add(new BasicNameValuePair("fpdm4", ""));//待验证发票代码4
			nvps.add(new BasicNameValuePair("fphm4", ""));//待验证发票号码4
			
			nvps.add(new BasicNameValuePair("nsrsbh5", ""));//待验证纳税单位纳税人识别号5
			nvps.add(new BasicNameValuePair("fpdm5", ""));//待验证发票代码5
			nvps.add(new BasicNameValuePair("fphm5", ""));//待验证发票号码5
			
			nvps.add(new BasicNameValuePair("nsrsbh6", ""));//待验证纳税单位纳税人识别号6
			nvps.add(new BasicNameValuePair("fpdm6", ""));//待验证发票代码6
			nvps.add(new BasicNameValuePair("fphm6", ""));//待验证发票号码6
			
			nvps.add(new BasicNameValuePair("nsrsbh7", ""));//待验证纳税单位纳税人识别号7
			nvps.add(new BasicNameValuePair("fpdm7", ""));//待验证发票代码7
			nvps.add(new BasicNameValuePair("fphm7", ""));//待验证发票号码7
			
			nvps.add(new BasicNameValuePair("nsrsbh8", ""));//待验证纳税单位纳税人识别号8
			nvps.add(new BasicNameValuePair("fpdm8", ""));//待验证发票代码8
			nvps.add(new BasicNameValuePair("fphm8", ""));//待验证发票号码8
			
			nvps.add(new BasicNameValuePair("nsrsbh9", ""));//待验证纳税单位纳税人识别号9
			nvps.add(new BasicNameValuePair("fpdm9", ""));//待验证发票代码9
			nvps.add(new BasicNameValuePair("fphm9", ""));//待验证发票号码9
			
			nvps.add(new BasicNameValuePair("nsrsbh10", ""));//待验证纳税单位纳税人识别号10
			nvps.add(new BasicNameValuePair("fpdm10", ""));//待验证发票代码10
			nvps.add(new BasicNameValuePair("fphm10", ""));//待验证发票号码10
			
			
			httppost.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
			
			HttpResponse response = null;
			// Network errors become error-service rather than falling through to the outer catch.
			try{
				response = httpclient.execute(httppost);
			}catch(Exception e){
				
				e.printStackTrace();
				Log.e(className, e.getMessage(), e);
				result.setReCode("error-service");
				result.setReMessage("江西国税发票验证服务异常！");
				result.setErrMessage(e.getMessage());
				return result;	
			}
			Log.d(className, "response.getStatusLine().getStatusCode()："+response.getStatusLine().getStatusCode());
			// Any status other than 200 returns error-url carrying the numeric status.
			if(response.getStatusLine().getStatusCode()!=200){
				result.setReCode("error-url");
				result.setReMessage("江西国税发票验证地址异常！("+response.getStatusLine().getStatusCode()+")");
				result.setErrMessage(response.getStatusLine().getStatusCode()+"");
				return result;
			}
			
			HttpEntity entity = response.getEntity();
			if (entity != null) {		  
				// The body is not trimmed here, because parseResult strips whitespace itself.
				String responseText=EntityUtils.toString(entity);
				Log.d(className, "网站返回结果："+responseText);
				
				// This text check runs before any parsing, so a not-found page never reaches
				// parseResult.
				if(responseText.indexOf("该发票信息不存在")!=-1){//发票信息不存在	
					Log.d(className, "该发票信息不存在!");
					result.setFpzt("该发票信息不存在!");
					result.setReCode("error-no");
					result.setReMessage("发票数据信息不正确!");
					httppost.abort();
					return result;	
				}				
				// On this path reMessage stays unset, because parseResult fills only the status,
				// remark, code and issuer fields.
				result=this.parseResult(responseText);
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
	 * @param responseText
	 * @return
	 */
	private ImageCheckResult parseResult(String responseText){
		Log.i(className, "返回的字符串："+responseText);
		ImageCheckResult checkResult = new ImageCheckResult();
		
		// These defaults mark success. If the cell marker is missing, parseResult throws instead,
		// which invoiceCheck reports as error-other1.
		checkResult.setFpzt("正常");
		checkResult.setBz("操作成功");
		checkResult.setReCode("0");
		// Anchors on the first centred cell that begins with &nbsp;, and the row runs from there
		// to the first </tr>.
		int idx1= responseText.indexOf("<td align=\"center\">&nbsp;");
		if(idx1!=-1){
			responseText=responseText.substring(idx1);
			
			idx1= responseText.indexOf("</tr>");
			responseText=responseText.substring(0, idx1);
			responseText=responseText.replace("&nbsp;", "");
			responseText=responseText.replace("\r\n", "");
			responseText=responseText.replace("\t", "");
			// Removing every space also removes the one inside each tag, which is why the prefixes
			// below read <tdalign=...>. It also joins any words inside the cell values.
			responseText=responseText.replace(" ", "");
			
			System.out.println("=======截串=======");
			System.out.println(responseText);
			System.out.println("=======截串=======");
			// Example:
			// "<tdalign="center"></td><tdalign="center">123</td><tdalign="left">Name</td>" splits
			// into arr[0] "<tdalign="center">", arr[1] "<tdalign="center">123" and arr[2]
			// "<tdalign="left">Name".
			String[] arr=responseText.split("</td>");
			for (int i = 0; i < arr.length; i++) {
				System.out.println("arr["+i+"]:"+arr[i]);
			}
			
			//按列取值：1-开具单位税号，2-开具单位名称，6-状态，8-备注
			int len = "<tdalign=\"center\">".length();
			String temp=arr[1].substring(len);
			// temp is never null here, so only an empty cell matters, and it keeps the default,
			// for example 正常 for the status.
			if(!(temp==null||"".equals(temp))){
				Log.d(className, "开具单位税号编号:"+temp);
				checkResult.setKjdwnsrsbh(temp);
			}
			len = "<tdalign=\"left\">".length();
			temp=arr[2].substring(len);
			if(!(temp==null||"".equals(temp))){
				Log.d(className, "开具单位主体:"+temp);
				checkResult.setKjdwmc(temp);
			}			
			len = "<tdalign=\"center\">".length();
			temp=arr[6].substring(len);
			if(!(temp==null||"".equals(temp))){
				Log.d(className, "状态:"+temp);
				checkResult.setFpzt(temp);
			}
			len = "<tdalign=\"left\">".length();
			temp=arr[8].substring(len);
			if(!(temp==null||"".equals(temp))){
				Log.d(className, "备注:"+temp);
				checkResult.setBz(temp);
			}
		}else{
			throw new IllegalStateException("返回结果格式异常");
		}	
		
		return checkResult;
	}
	
	/* (non-Javadoc)
	 * @see com.vallevan.check.service.InvoiceCheckServer#getVlidateCode(org.apache.http.client.HttpClient)
	 */
	@Override
	public byte[] getVlidateCode(HttpClient httpclient) {
		// No captcha is used by this service, so the result is always null.
		return null;
	}

}
