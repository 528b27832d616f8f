/*
 * Checks an invoice against a remote web form and downloads the captcha image that the form needs.
 * getVlidateCode fetches the image bytes. invoiceCheck takes the typed code from scan.getCode()
 * and the invoice code and number, sends them in one GET with the cookie from scan.getCookie(),
 * and scrapes the HTML reply for a success or error marker. The two calls share no fields; any
 * session state between them travels through the HttpClient passed to both and the cookie on the
 * scan record. Failures come back as reCode values on ImageCheckResult instead of being thrown.
 */
package com.vallevan.check.fpyz.hub.hbds;

import android.util.Log;

import com.vallevan.check.service.InvoiceCheckServer;
import com.vallevan.check.vo.ImageCheckResult;
import com.vallevan.check.vo.ScanRecordInfo;

import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

public class CheckHUBDSFPServiceImpl implements InvoiceCheckServer {
	/**
	 * getVlidateCode appends "?id=0." plus the current milliseconds, so every image request URL
	 * differs.
	 */
	public static String validCodeUrl = "http://221.232.128.57:8000/webroot/generate";
	public static String url = "http://221.232.128.57:8000/webroot/wlfp/FpcxAction.do";
	public static String className = CheckHUBDSFPServiceImpl.class.getName();

	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo scan, HttpClient httpclient) {
		ImageCheckResult result = new ImageCheckResult();
		try {
			HttpPost httpPost = new HttpPost(url);
			// The timeouts are written into the caller's client params, so they stay in force for
			// later requests on the same client.
			httpclient.getParams().setParameter("http.connection.timeout", 20000);
			httpclient.getParams().setParameter("http.socket.timeout", 20000);
			
			String validCode = "";
			// A null or empty code still sends the request, with an empty JMYZM value.
			if(scan.getCode()!=null && scan.getCode().length()>0){
				// 如果有
				validCode = scan.getCode();
			}
			Log.i(className, "网站验证码：" + validCode);
			// 发起Get请求，用查询码开始第一次请求
			HttpResponse response;
			// The query string is built by plain concatenation, and CXM is always sent empty.
			String getUrl = url+"?method=query2&JMYZM="+validCode+"&CXM=&FPDM="+scan.getPreInvoiceCode()+"&FPHM="+scan.getPreInvoceNum();
			// Only a transport failure here maps to error-service; later exceptions fall to the
			// outer catch as error-other1.
			try{
				HttpGet httpget = new HttpGet(getUrl);
				if(scan.getCookie()!=null && scan.getCookie().length()>0){
					httpget.addHeader("Cookie",scan.getCookie());
				}
				response = httpclient.execute(httpget);
			}catch(Exception e){
				e.printStackTrace();
				Log.e(className, e.getMessage(),e);
				result.setReCode("error-service");
				result.setReMessage("湖北省地税发票验证服务异常！");
				result.setErrMessage(e.getMessage());
				return result;
			}
			// A non-200 status gives error-url with the code, while a 200 with no entity falls
			// through to error-other2 at the end.
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity res = response.getEntity();
				if (res != null) {
					String responseText = EntityUtils.toString(res); // 如果服务器返回的是以utf-8编码的内容，这里需要使用new String(EntityUtils.toByteArray(res),"UTF-8")转换回文本
					Log.d(className, "网站返回结果：" + responseText);
					httpPost.abort();
					// Spaces are stripped along with tabs and line breaks, so the markers below
					// match however the page is formatted.
					responseText = responseText.replace("\t", "").replace("\r", "")
							.replace("\n", "").replace(" ", "");
					int index = responseText.indexOf("font-size:30");
					// The test is index > 0, not >= 0, so a marker at position 0 counts as not
					// found.
					if (index > 0) {
						// 正常票
						result.setFpzt("正常");
						result.setBz("操作成功");
						result.setReCode("0");
						result.setReMessage("成功");
						// 明细查询
						String strs = responseText.substring(index + 14);
						String fpmc = strs.substring(0, strs.indexOf("</div>"));
						result.setFpmc(fpmc);
						// Each later search runs on the already shortened strs, so the payer is
						// only found if it appears after the name, and after the amount when an
						// amount was found.
						index = strs.indexOf("ChangeMoneyToBig");
						if(index !=-1){
							strs = strs.substring(index + "ChangeMoneyToBig".length());
							// Starts at offset 1 to skip the opening parenthesis, e.g.
							// "ChangeMoneyToBig(123.45)" yields "123.45".
							String kjje = strs.substring(1,strs.indexOf(")"));
							result.setKjje(kjje);
						}
						index = strs.indexOf("用票人");
						if(index !=-1){
							// The extra +1 skips one character after the label before the name is
							// read up to the closing div.
							strs = strs.substring(index + "用票人".length() + 1);
							String kjdwmc = strs.substring(0,strs.indexOf("</div>"));
							result.setKjdwmc(kjdwmc);
						}
					} else {
						// With no success marker, the incorrect-code text selects error-codeerr
						// and echoes the sent code; any other page counts as not found.
						index = responseText.indexOf("验证码不正确");
						if (index >= 0) {
							// 验证码错误
							result.setFpzt("非正常");
							result.setReCode("error-codeerr");
							result.setReMessage("验证码不正确。");
							result.setErrMessage(validCode);
						} else {
							result.setFpzt("非正常");
							result.setReCode("error-no");
							result.setReMessage("没有查询到该发票信息。");
							result.setErrMessage("没有查询到该发票信息。");
						}
					}
					return result;
				}
			} else {
				result.setReCode("error-url");
				result.setReMessage("湖北省地税发票验证地址异常！("+response.getStatusLine().getStatusCode()+")");
				result.setErrMessage(response.getStatusLine().getStatusCode()+"");
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(className, e.getMessage(),e);
			result.setReCode("error-other1");
			result.setReMessage("处理异常！"+e.getMessage());
			result.setErrMessage(e.getMessage());
			return result;
		}
		// Reached only when the status is 200 but the response has no entity.
		result.setReCode("error-other2");
		result.setReMessage("处理失败!");
		return result;
	}

	@Override
	public byte[] getVlidateCode(HttpClient httpclient) {
		try {
			byte[] buff = null;
			Date date = new Date();
			HttpGet httpget = new HttpGet(validCodeUrl+"?id=0." + date.getTime());
			HttpResponse response;
			// A transport failure is rethrown here and then caught by the outer catch, so the
			// caller sees both message prefixes joined.
			try{
				response = httpclient.execute(httpget);
			}catch(Exception e){
				e.printStackTrace();
				Log.i(className, "请求"+validCodeUrl+"出错："+e.getMessage(),e);
				throw new RuntimeException("请求"+validCodeUrl+"出错："+e.getMessage());
			}
			Log.i(className, "获取验证码："+response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity res = response.getEntity();
				if (res != null) {
					buff = EntityUtils.toByteArray(res);
					httpget.abort();
				}
			}
			// Null when the status is not 200 or there is no entity, so callers must handle a null
			// image.
			return buff;
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(className, "获取验证码出错："+e.getMessage(),e);
			throw new RuntimeException("获取验证码出错："+e.getMessage());
		}
	}

}
