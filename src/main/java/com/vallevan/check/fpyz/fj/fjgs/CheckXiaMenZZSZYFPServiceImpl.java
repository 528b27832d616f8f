/*
 * Checks a scanned invoice against a tax query site and maps the reply to an ImageCheckResult.
 * invoiceCheck first loads an index page with the record's cookie, then posts the invoice code,
 * number, taxpayer id, amount, date and captcha text as a form. getVlidateCode supplies the
 * captcha image bytes whose text the caller returns in the record's code; both methods work
 * through the same passed-in HttpClient. Replies are classified by substring tests in a fixed
 * order, and only a reply carrying the found-invoice phrase reaches parseResult, which cuts fields
 * out of the HTML table by position.
 */
package com.vallevan.check.fpyz.fj.fjgs;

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
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

/**
 * 厦门国税发票验证
 */
public class CheckXiaMenZZSZYFPServiceImpl implements InvoiceCheckServer {

	//正常验证码请求地址
	public static String validCodeUrl = "http://222.76.203.36:7002/fpcx/wlfp/fpzwcx/fpzwcx_index.do?method=getCheckcode";
	
	//正常发票查询地址
	public static String url ="http://222.76.203.36:7002/fpcx/jsp/fpzwcx/wlfp/fpzwcx/fpzwcx_index.do?method=querySkp";
	
	/**
	 * Tag used for every Android log call in this class.
	 */
	public static String className = CheckXiaMenZZSZYFPServiceImpl.class.getName();
	
	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo recordInfo,
			HttpClient httpclient) {
		
		ImageCheckResult imageCheckResult = new ImageCheckResult();
		// Both timeouts are 20000 ms and are set on the shared client's params, so they stay in
		// effect for any later request made with that client.
		httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
		httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);
		try{
			HttpPost httppost = new HttpPost(url);
			
			//初始化cookie
			HttpGet httpget = new HttpGet("http://222.76.203.36:7002/fpcx/jsp/fpzwcx/index.jsp?type=skp");
			// The Cookie header is added only when the record carries a non-empty cookie string;
			// otherwise the request relies on whatever the client already holds.
			if(recordInfo.getCookie()!=null && recordInfo.getCookie().length()>0){
				httpget.addHeader("Cookie",recordInfo.getCookie());
			}
			// This GET runs before the POST so that the session holds the cookie set by the index
			// page. Its response is only consumed, to free the connection.
			HttpEntity pageEntity = httpclient.execute(httpget).getEntity();
			if (pageEntity != null) pageEntity.consumeContent();
			
			// A null or empty code is sent as an empty string rather than null.
			String validCode = "";
			if(recordInfo.getCode()!=null && recordInfo.getCode().length()>0){
				validCode = recordInfo.getCode();
			}
			Log.i(className,"网站验证码："+validCode);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("khmc", ""));
			nvps.add(new BasicNameValuePair("fpdm", recordInfo.getPreInvoiceCode()));
			nvps.add(new BasicNameValuePair("fphm", recordInfo.getPreInvoceNum()));
			nvps.add(new BasicNameValuePair("nsrbm", recordInfo.getPreEntTaxNum()));
			// The yuan sign is stripped so only the number is posted, e.g. "¥123.45" becomes
			// "123.45"; a null money sum throws here and ends up as error-other1 through the outer
			// catch.
			nvps.add(new BasicNameValuePair("je", recordInfo.getPreMoneySum().replace("¥","")));
			nvps.add(new BasicNameValuePair("kprq", recordInfo.getPreInvoiceDate()));
			nvps.add(new BasicNameValuePair("checkcode_skp", validCode)); //验证码
			
			httppost.setEntity(new UrlEncodedFormEntity(nvps,"utf-8"));
			
			HttpResponse response;
			try{
				httppost.addHeader("Host","222.76.203.36:7002");
				httppost.addHeader("User-Agent","Mozilla/5.0 (Windows NT 6.1; WOW64; rv:34.0) Gecko/20100101 Firefox/34.0");
				httppost.addHeader("Accept","application/json, text/javascript, */*");
				httppost.addHeader("Accept-Language","zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3");
				httppost.addHeader("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
				httppost.addHeader("Referer","http://222.76.203.36:7002/fpcx/jsp/fpzwcx/wlfp/fpzwcx/fpzwcx_index.do?method=querySkp");
				if(recordInfo.getCookie()!=null && recordInfo.getCookie().length()>0){
					httppost.addHeader("Cookie",recordInfo.getCookie());
				}
				// A failure of this POST is reported as error-service, kept apart from
				// error-other1, which covers failures anywhere else in the outer try.
				response = httpclient.execute(httppost);
			}catch(Exception e){
				e.printStackTrace();
				Log.e(className,e.getMessage(),e);
				imageCheckResult.setReCode("error-service");
				imageCheckResult.setReMessage("厦门国税发票验证服务异常！");
				imageCheckResult.setErrMessage(e.getMessage());
				return imageCheckResult;
			}
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					// toString reads the whole body; trimming makes a whitespace-only reply count
					// as empty in the next check.
					String result = EntityUtils.toString(entity).trim();
					Log.d(className,"网站返回结果："+result.length()+"->"+result);
					// The body is already fully read at this point, so aborting only releases the
					// request's connection.
					httppost.abort();
					// An empty reply is taken to mean the site is limiting requests.
					if(result.length()==0){
						imageCheckResult.setReCode("error-limited");
						imageCheckResult.setReMessage("请求受限！");
						imageCheckResult.setErrMessage("请求受限！");
						return imageCheckResult;
					}
					// The fixed URL-encoded marker is tested before the two plain phrases; on a
					// match the code that was sent is returned in errMessage, so the caller can
					// see which code was rejected.
					if(result.indexOf("%E9%AA%8C%E8%AF%81%E7%A0%81%E5%B7%B2%E8%BF%87%E6%9C%9F%EF%BC%81")>-1){
						imageCheckResult.setReCode("error-codeerr");
						imageCheckResult.setReMessage("验证码过期！");
						imageCheckResult.setErrMessage(validCode);
						return imageCheckResult;
					}
					// A 200 reply that matches none of the three markers falls through all of
					// these tests to error-other2.
					if(result.indexOf("未查询到相符发票信息")>-1){
						imageCheckResult.setReCode("error-infoerr");
						imageCheckResult.setReMessage("未查询到相符发票信息！");
						imageCheckResult.setErrMessage("未查询到相符发票信息");
						return imageCheckResult;
					}
					if(result.indexOf("有查询到相符发票信息")>-1){
						imageCheckResult = parseResult(result);
						return imageCheckResult;
					}
				}
			}else{
				imageCheckResult.setReCode("error-url");
				imageCheckResult.setReMessage("厦门国税发票验证地址异常！("+response.getStatusLine().getStatusCode()+")");
				imageCheckResult.setErrMessage(response.getStatusLine().getStatusCode()+"");
				return imageCheckResult;
			}
			
		}catch(Exception e){
			e.printStackTrace();
			Log.e(className,e.getMessage(),e);
			imageCheckResult.setReCode("error-other1");
			imageCheckResult.setReMessage("处理异常！"+e.getMessage());
			imageCheckResult.setErrMessage(e.getMessage());
			return imageCheckResult;
		}
		
		// Reached only when the status is 200 but the entity is null or no marker matched.
		imageCheckResult.setReCode("error-other2");
		imageCheckResult.setReMessage("处理失败!");
		return imageCheckResult;
	}

	@Override
	public byte[] getVlidateCode(HttpClient httpclient) {
		try{
			byte[] return_code = null;
			// The current time in milliseconds is appended as parameter a, so each request URL
			// differs and an earlier captcha image is not served from a cache.
			String u = validCodeUrl+"&a="+new Date().getTime();
			HttpGet httpget = new HttpGet(u);
			HttpResponse response = null;
			try{
				response = httpclient.execute(httpget);
			}catch(Exception e){
				e.printStackTrace();
				Log.i(className,"请求"+validCodeUrl+"出错："+e.getMessage(),e);
				// This RuntimeException is caught again by the outer catch and rethrown, so its
				// message ends up with both prefixes.
				throw new RuntimeException("请求"+validCodeUrl+"出错："+e.getMessage());
			}
			
			Log.i(className,"获取验证码："+response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					return_code = EntityUtils.toByteArray(entity);
					httpget.abort();
				}
			}
			// Null when the status is not 200 or there is no entity, so callers must handle a null
			// image.
			return return_code;
		}catch(Exception e){
			e.printStackTrace();
			Log.i(className,"获取验证码出错："+e.getMessage(),e);
			throw new RuntimeException("获取验证码出错："+e.getMessage());
		}
	}
	
	/**
	 * 解析返回结果
	 */
	private ImageCheckResult parseResult(String html){
		
		// The success fields are preset, so if the table marker is missing the result still
		// reports success, with bz left as "操作成功".
		ImageCheckResult imageCheckResult = new ImageCheckResult();
		imageCheckResult.setFpzt("正常");
		imageCheckResult.setBz("操作成功");
		imageCheckResult.setReCode("0");
		imageCheckResult.setReMessage("成功");
		
		String idxStr = "<table width=\"100%\" border=\"0\" cellspacing=\"2\" cellpadding=\"0\">";
		
		int idx1 = html.indexOf(idxStr);
		
		if(idx1>-1){
			
			String tempStr = html.substring(idx1+idxStr.length());
			System.out.println("================返回结果截串================");
			System.out.println(tempStr);
			System.out.println("================返回结果截串================");
			
			// The text up to the first row end is dropped, skipping the header row, and the rest
			// is cut at the table end.
			idxStr = "</tr>";
			idx1 = tempStr.indexOf(idxStr);
			tempStr = tempStr.substring(idx1+idxStr.length());
			idxStr = "</table>";
			idx1 = tempStr.indexOf(idxStr);
			tempStr = tempStr.substring(0,idx1);
			
			// Cell tags, red asterisk spans, line breaks, tabs and every space are removed, so
			// rows end up joined by "</tr><tr>" with nothing between them; spaces inside values
			// are lost as well.
			tempStr = tempStr.replace("<td class=\"td01\" style=\"height: 24px;\">","")
					.replace("<span class=\"txt12red\">*</span>","")
					.replace("<td class=\"td01\">","").replace("</td>","")
					.replace("\r\n","").replace("\t","").replace(" ","");
			
			System.out.println("================返回结果截串================");
			System.out.println(tempStr);
			System.out.println("================返回结果截串================");
			
			// Row positions are fixed: arr[2] is read as the taxpayer id row and arr[3] as the
			// amount row. With fewer than four rows the indexing throws, which invoiceCheck
			// reports as error-other1.
			String[] arr = tempStr.split("</tr><tr>");
			for(int i=0;i<arr.length;i++){
				System.out.println("arr["+i+"]:"+arr[i]);
			}
			
			// Because all spaces were removed, the span tag now reads "<spanclass=", so that form
			// is what gets stripped; the whole flattened text is stored in bz.
			tempStr = tempStr.replace("<tr>","").replace("</tr>","")
					.replace("<spanclass=\"txt12red\">","")
					.replace("</span>","");
			
			Log.d(className,"返回结果拼串:"+tempStr);
			imageCheckResult.setBz(tempStr);

			// The value is whatever follows the label, which is cut off by its character length;
			// this assumes the row starts with exactly that label.
			tempStr = arr[2].substring("开票方纳税人识别号：".length());
			Log.d(className,"开票方纳税人识别号:"+tempStr);
			imageCheckResult.setKjdwnsrsbh(tempStr);
			
			tempStr = arr[3].substring("开票金额(不含税)：".length());
			Log.d(className,"开票金额(不含税):"+tempStr);
			imageCheckResult.setKjje(tempStr);
			
		}
		
		return imageCheckResult;
	}

}
