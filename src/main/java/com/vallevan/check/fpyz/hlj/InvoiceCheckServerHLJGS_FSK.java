/*
 * Verifies a Heilongjiang tax invoice by posting its code and number inside a one-row XML table to
 * a query servlet and classifying the reply. getVlidateCode stores the current time in the static
 * field now and uses it in the captcha URL; invoiceCheck then sends that same value as snow, with
 * the typed code as se. If no captcha has been fetched yet, snow is sent as the string "null".
 * Replies are treated as rate-limited when empty, as a wrong code, as no such invoice, or are
 * passed to parseResult, which splits the cell list and reads two fields by position. Because now
 * is static, every instance shares it, and a later captcha fetch replaces the value the next check
 * sends.
 */
package com.vallevan.check.fpyz.hlj;

import android.util.Log;

import com.vallevan.check.service.InvoiceCheckServer;
import com.vallevan.check.vo.ImageCheckResult;
import com.vallevan.check.vo.ScanRecordInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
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
 * 黑龙江国税发票验证类
 */
public class InvoiceCheckServerHLJGS_FSK implements InvoiceCheckServer {
	public static String validCodeUrl = "http://221.212.153.203/fpcx/YbImage.do";
	public static String url = "http://221.212.153.203/fpcx/fpServletPlcx.do";
	public static String className = InvoiceCheckServerHLJGS_FSK.class.getName();
	/**
	 * Stays null until the first getVlidateCode call; concatenating it then gives "null".
	 */
	public static Long now = null; 
	

	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo record, HttpClient httpclient) {
		ImageCheckResult result = new ImageCheckResult();
		try {
			HttpPost httpPost = new HttpPost(url);
			httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
			httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);
			String validCode = "";
			if(record.getCode()!=null &&record.getCode().length()>0){
				validCode = record.getCode();
			}
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("xhbl", "1"));
			// Only the second and third cells carry data, the invoice code and number; the first
			// cell is the row number and the last four are empty.
			nvps.add(new BasicNameValuePair("tabledata", "<?xml version=\"1.0\"?><rows><row id='1'><cell>1</cell><cell>" + record.getPreInvoiceCode() + "</cell><cell>" + record.getPreInvoceNum() + "</cell><cell></cell><cell></cell><cell></cell><cell></cell></row></rows>"));		
			nvps.add(new BasicNameValuePair("snow",now+""));
			nvps.add(new BasicNameValuePair("se",validCode));
			httpPost.setEntity(new UrlEncodedFormEntity(nvps,HTTP.UTF_8));
			HttpResponse response;
			try {
				response = httpclient.execute(httpPost);
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(className, e.getMessage(), e);
				result.setReCode("error-service");
				result.setReMessage("黑龙江国税发票验证服务异常！");
				result.setErrMessage(e.getMessage());
				return result;
			}

			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity myEntity = response.getEntity();
				if (myEntity != null) {
					String responseText = EntityUtils.toString(myEntity);
					// An empty body is treated as a rate limit and does not return early, so the
					// result is returned at the end without fpzt set.
					if (responseText.length() == 0) {
						result.setReCode("error-limited");
						result.setReMessage("请求受限！");
						result.setErrMessage("请求受限！");
					} else if (responseText.indexOf("验证码填写错误") >= 0) {
						result.setReCode("error-codeerr");
						result.setReMessage("验证码不正确！");
						result.setErrMessage(validCode);
						return result;
					} else {
						int index = responseText.indexOf("无此发票信息");
						// The test is index > 0, so the phrase at position 0 falls through to
						// parsing.
						if (index > 0) {
							result.setFpzt("无此发票信息");
							result.setReCode("error-no");
							result.setReMessage("发票数据信息不正确!");
							return result;
						}
						// reCode "0" and the success message are set after parsing, unless
						// parseResult caught an exception.
						result = parseResult(responseText);
						if ("0".equals(result.getReCode())) {
							result.setBz("操作成功");
							result.setReCode("0");
							result.setReMessage("成功");
						}

					}
				}
			} else {
				// Any non-200 status yields error-url, with the status code in both the message
				// and errMessage.
				result.setReCode("error-url");
				result.setReMessage("黑龙江国税发票验证地址异常！(" + response.getStatusLine().getStatusCode() + ")");
				result.setErrMessage(response.getStatusLine().getStatusCode() + "");

			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(className, e.getMessage(), e);
			result.setReCode("error-other1");
			result.setReMessage("处理异常！" + e.getMessage());
			result.setErrMessage(e.getMessage());
		}
		return result;
	}
	
	/**
	 * Prints to stdout the headers set on the request object at the time of the call.
	 */
	public static void showRequestInfo(HttpPost httpPost){
		
		Header[] headers = httpPost.getAllHeaders();
		System.out.println("Post Header ..............");
		for(int i=0;i<headers.length;i++){
			Header h=headers[i];
			 System.out.println(h.getName()+"="+h.getValue());
		}
		
	}

	/**
	 * 获取黑龙江国税验证码
	 * 
	 * @param httpclient
	 * @return
	 */
	@Override
	public byte[] getVlidateCode(HttpClient httpclient) {
		try {
			byte[] validCode = null;
	        // This value goes into the captcha URL here and is read back by invoiceCheck as snow,
	        // so the two must come from the same fetch.
	        now = System.currentTimeMillis();
			HttpGet httpGet = new HttpGet(validCodeUrl+"?now="+now);

			HttpResponse response;
			try {
				// Browser-style headers are set before execute; failures here or in execute are
				// rethrown and then wrapped again by the outer catch, giving a doubled message
				// prefix.
				httpGet.setHeader("Referer", "http://222.161.58.86:8601/FPLX/new/fplx_cx.jsp");
				httpGet.setHeader("Accept", "application/x-ms-application, image/jpeg, application/xaml+xml, image/gif, image/pjpeg, application/x-ms-xbap, */*");
				httpGet.setHeader("Accept-Language", "zh-CN"); 
				httpGet.setHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; WOW64; Trident/7.0; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; Media Center PC 6.0; .NET4.0C; .NET4.0E; InfoPath.3");
				httpGet.setHeader("Content-Type", "application/x-www-form-urlencoded");
				httpGet.setHeader("Host", "222.161.58.86:8601");
				httpGet.setHeader("Accept-Encoding", "gzip, deflate");
				httpGet.setHeader("Connection", "Keep-Alive");
				httpGet.setHeader("Cache-Control", "no-cache");
				response = httpclient.execute(httpGet);
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(className, "请求" + validCodeUrl + "出错：" + e.getMessage(), e);
				throw new RuntimeException("请求" + validCodeUrl + "出错：" + e.getMessage() );
			}
			Log.i(className, "获取验证码：" + response.getStatusLine().getStatusCode());
			// A non-200 status or a missing entity returns null rather than throwing.
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity myEntity = response.getEntity();
				if (myEntity != null) {
					validCode = EntityUtils.toByteArray(myEntity);
					// abort runs only after the body is fully in the array, so the returned image
					// bytes are complete.
					httpGet.abort();
				}
			}
			return validCode;

		} catch (Exception e) {
			e.printStackTrace();
			Log.i(className, "获取验证码出错：" + e.getMessage(), e);
			throw new RuntimeException("获取验证码出错：" + e.getMessage() );
		}

	}

	
	/**
	 * 截参数
	 * 
	 * @param responseText
	 * @return
	 */
	private ImageCheckResult parseResult(String responseText) {
		Log.i(className, "转换结果返回的字符串：" + responseText);

		// Preset to success; invoiceCheck checks for reCode "0" to decide whether to add its
		// success message.
		ImageCheckResult result = new ImageCheckResult();
		result.setFpzt("正常");
		result.setBz("操作成功");
		result.setReCode("0");

		try {
			// Cuts from the first "<cell>" to the last "</cell>" and splits on "</cell><cell>", so
			// element 0 keeps a leading "<cell>". Without any cell, indexOf gives -1 and substring
			// throws; the catch reports error-other1 with the message in bz.
			int idx1 = responseText.indexOf("<cell>");
			int idx2 = responseText.lastIndexOf("</cell>");
			String temp = responseText.substring(idx1, idx2).replace("\r\n", "").replace("\n", "");
			// For example, "<cell>1</cell><cell>A</cell><cell>B</cell><cell>C</cell><cell>D"
			// splits into "<cell>1", "A", "B", "C", "D", so index 3 is "C"; fewer than five pieces
			// throws into the catch.
			String strTemp[] = temp.split("</cell><cell>");
			for (int i = 0; i < strTemp.length; i++) {
				System.out.println(i + ":" + strTemp[i]);
			}
			
			result.setKjdwmc(strTemp[3]);// 3 开票单位名称
			System.out.println("strTemp[3]="+strTemp[3]);
			result.setFpmc(strTemp[4]);// 4 发票名称
			System.out.println("strTemp[4]="+strTemp[4]);
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			// Unlike invoiceCheck, this catch does not set errMessage; the exception text goes
			// into bz and reMessage.
			result.setBz(e.getMessage());
			result.setFpzt("非正常");
			result.setReCode("error-other1");
			result.setReMessage("处理异常！" + e.getMessage());
		}

		return result;
	}
	
	
	/**
	 * 将GBK编码汉字转化为url %XX %XX 的格式编码
	 * 
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	private String getEntName(String name) throws UnsupportedEncodingException {
		StringBuffer sb = new StringBuffer();
		byte[] bytes = name.getBytes("gbk");
		for (byte b : bytes) {
			if (b < 0) {
				// toHexString of a negative byte is eight digits from sign extension, so only the
				// last two are kept.
				sb.append("%").append(Integer.toHexString(b).substring(6).toUpperCase());
			} else {
				sb.append("%").append(Integer.toHexString(b).toUpperCase());
			}
		}
		return sb.toString();
	}
	

}
