/*
 * Checks an invoice against the Jilin local tax query service with a single GET request. The
 * request carries the invoice code, number, money sum and the payer name percent-encoded as GBK.
 * The reply is flattened and scanned for fixed markers to fill Kjdwnsrsbh, Kjdwmc, Cxcs and Kjje.
 * No captcha is used, so getVlidateCode returns null.
 */
package com.vallevan.check.fpyz.jl;

import android.util.Log;

import com.vallevan.check.service.InvoiceCheckServer;
import com.vallevan.check.vo.ImageCheckResult;
import com.vallevan.check.vo.ScanRecordInfo;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

public class InvoiceCheckServerJLDS implements InvoiceCheckServer {
	public static String url = "http://202.111.165.221/fpzwcx/fpqueryservlet";

	public static String className = InvoiceCheckServerJLDS.class.getName();

	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo dscanRec, HttpClient httpclient) {
		ImageCheckResult result = new ImageCheckResult();
		try {
			httpclient.getParams().setParameter("http.connection.timeout", 20000);// 设置连接超时时间
			httpclient.getParams().setParameter("http.socket.timeout", 20000);// 设置读取数据超时时间
			///////// 验证码有关问题 /////////////////
			if (dscanRec.getCode() != null && dscanRec.getCode().length() > 0) {
				dscanRec.getCode();
			}
			// Only the payer name goes through getEntName; the other three record values are
			// placed in the query string as they are.
			String realUrl = url + "?FP_DCODE=" + dscanRec.getPreInvoiceCode()
					+ "&FP_CODE=" + dscanRec.getPreInvoceNum()
					+ "&FP_PASSWORD=" + dscanRec.getPreMoneySum()
					+ "&FP_PAYER_NAME=" + getEntName(dscanRec.getPreEntName());
			HttpResponse response;
			try {
				response = httpclient.execute(new HttpGet(realUrl));
			} catch (Exception e1) {
				e1.printStackTrace();
				Log.i(className, e1.getMessage(), e1);
				result.setReCode("error-service");
				result.setReMessage("吉林地税发票验证服务异常！");
				result.setErrMessage(e1.getMessage());
				return result;
			}

			// A non-200 status gives code error-url with the status number in both messages. A 200
			// with no body returns a result with nothing set.
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity myEntity = response.getEntity();
				if (myEntity != null) {
					String responseText = EntityUtils.toString(myEntity);
					// Only a reply containing the fixed not-found text counts as a miss. Every
					// other 200 body is a success, even if none of the markers below are present.
					if (responseText.contains("系统查无此票")) {
						result.setFpzt("非正常");
						result.setReCode("error-no");
						result.setReMessage("您查询的发票号码不存在");
					} else {
						result.setFpzt("正常");
						result.setBz("操作成功");
						result.setReCode("0");
						result.setReMessage("成功");
						// 去掉制表符和换行符，便于按固定偏移截取
						responseText = responseText.replace("\t", "").replace("\r", "").replace("\n", "");
						// A missing marker leaves its field unset. A marker whose end text is
						// missing makes substring throw, and the whole check then ends as
						// error-other1.
						int index = responseText.indexOf("纳税人识别号");
						if ( index != -1) {
							int end = responseText.substring(index + 94).indexOf("</td>");
							result.setKjdwnsrsbh((responseText.substring(index + 94)).substring(0, end));
						}
						index = responseText.indexOf("id=\"Layer23\"");
						if ( index != -1) {
							// The id="Layer23" marker is 12 characters long, so adding 13 skips it
							// plus one more character before Kjdwmc starts.
							int end = responseText.substring(index + 13).indexOf("</div>");
							result.setKjdwmc((responseText.substring(index + 13))
									.substring(0, end));
						}
						index = responseText.indexOf("您查询的发票在外网中第");
						if ( index != -1) {
							// This marker is 11 characters long, so index + 11 starts right after
							// it, and Cxcs runs up to the next 次.
							int end = responseText.substring(index + 11).indexOf("次");
							result.setCxcs((responseText.substring(index + 11))
									.substring(0, end));
						}
						index = responseText.indexOf("toChineseCash");
						if ( index != -1) {
							// toChineseCash is 13 characters long, so adding 15 also skips the
							// next two characters, and Kjje runs up to the following single quote.
							int end = responseText.substring(index +15).indexOf("'");
							System.out.println("==="+(responseText.substring(index +15))
									.substring(0, end));
							result.setKjje((responseText.substring(index + 15))
									.substring(0, end));
						}
					}
				}
			} else {
				result.setReCode("error-url");
				result.setReMessage("吉林地税发票验证地址异常！("
						+ response.getStatusLine().getStatusCode() + ")");
				result.setErrMessage(response.getStatusLine().getStatusCode()
						+ "");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(className, e.getMessage());
			result.setReCode("error-other1");
			result.setReMessage("处理异常！" + e.getMessage());
			result.setErrMessage(e.getMessage());

		}
		return result;
	}

	/**
	 * Prints each header of the given POST to standard output as name=value, one per line.
	 */
	public static void showRequestInfo(HttpPost post) {
		Header[] headers = post.getAllHeaders();
		System.out.println("Post Header ..............");
		for (int i = 0; i < headers.length; i++) {

			Header header = headers[i];
			System.out.println(header.getName() + "=" + header.getValue());
		}

	}

	// 获取验证码，用于网站不需要输入验证码的时候
	@Override
	public byte[] getVlidateCode(HttpClient httpclient) {

		return null;
	}
	// 按GBK编码对名称做百分号编码
	private  String getEntName(String entName) throws UnsupportedEncodingException {
		StringBuffer str1 = new StringBuffer();
		byte[] bytes = entName.getBytes("gbk");
        for(byte b:bytes){
        	if(b<0){
        		str1.append("%").append(Integer.toHexString(b).substring(6).toUpperCase());
        	}else{
        		str1.append("%").append(Integer.toHexString(b).toUpperCase());
        	}
        }
        return str1.toString();
		
	}

}
