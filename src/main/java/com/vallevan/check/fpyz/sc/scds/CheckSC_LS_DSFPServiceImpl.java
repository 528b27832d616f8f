/*
 * Checks an invoice on an ASP.NET web-forms site, with no captcha step. invoiceCheck first loads
 * the home page to copy its hidden __VIEWSTATE and __EVENTVALIDATION values. It then posts them
 * with the invoice code, number, password and search button value. The reply HTML is matched
 * against a fake-invoice phrase, a genuine-invoice phrase, or neither, and the outcome is mapped
 * to an ImageCheckResult.
 */
package com.vallevan.check.fpyz.sc.scds;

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
import org.apache.http.util.EntityUtils;

/**
 * 四川乐山地税发票查询服务类
 * 
 */
public class CheckSC_LS_DSFPServiceImpl implements InvoiceCheckServer {

	// 查询提交地址
	public static String url = "http://220.166.160.190:88/Default.aspx";
	// 首页地址，用于获取__VIEWSTATE等表单参数
	public static String url2 = "http://220.166.160.190:88/";
	public static String className = CheckSC_LS_DSFPServiceImpl.class.getName();

	/**
	 * 验证方法
	 */
	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo info, HttpClient httpclient) {
		ImageCheckResult result = new ImageCheckResult();
		try {
			HttpPost post = new HttpPost(url);
			httpclient.getParams().setParameter("http.connection.timeout", 20000);
			httpclient.getParams().setParameter("http.socket.timeout", 20000);

			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("edtInvCode", info.getPreInvoiceCode()));
			list.add(new BasicNameValuePair("edtNumCode", info.getPreInvoceNum()));
			list.add(new BasicNameValuePair("edtInvPass", info.getAuthCode()));
			// The button's name and value are included as a browser would send them on a click.
			list.add(new BasicNameValuePair("btnSearch", "查询"));

			HttpResponse response = null;
			try {
				//先获得_VIEWSTATE跟EVENTVALIDATION。
				HttpGet viewGet = new HttpGet(url2);
				response = httpclient.execute(viewGet);
				if (response.getStatusLine().getStatusCode() == 200) {
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						String responseText = EntityUtils.toString(entity);
						// Adding 24 skips id="__VIEWSTATE" plus the following value=" text, which
						// assumes value comes right after id; the value is then cut at the closing
						// quote of the self-closing tag.
						int start = responseText.indexOf("id=\"__VIEWSTATE\"");
						// A field that is not found is simply left out of the form instead of
						// failing the check.
						if (start != -1) {
							String viewState = responseText.substring(start+24);
							viewState = viewState.substring(0, viewState.indexOf("\" />"));
							list.add(new BasicNameValuePair("__VIEWSTATE",viewState));
						}
						start = responseText.indexOf("id=\"__EVENTVALIDATION\"");
						if (start != -1) {
							// Same cut with 30 characters, the length of id="__EVENTVALIDATION"
							// followed by value=".
							String eventValidation = responseText.substring(start+30);
							eventValidation=eventValidation.substring(0,eventValidation.indexOf("\" />"));
							list.add(new BasicNameValuePair("__EVENTVALIDATION",eventValidation));
						}
						post.setEntity(new UrlEncodedFormEntity(list, "utf-8"));
						// The post is sent only if the home page answered 200 with a body;
						// otherwise response still holds the home page reply, and the status check
						// below reports that reply's status.
						response = httpclient.execute(post);
						}
					}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(className, e.getMessage(), e);
				result.setReCode("error-service");
				result.setReMessage("四川乐山地税发票验证服务异常！");
				result.setErrMessage(e.getMessage());
				return result;
			}
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					String responseText = EntityUtils.toString(entity);
					Log.d(className, "网站返回结果：" + responseText);
					post.abort();
					// The fake-invoice phrase is tested first; either match sets reCode "0", since
					// the query itself succeeded.
					if(responseText.contains("您查询的发票是假票")){
						result.setFpzt("假票");
						result.setBz("您查询的发票是假票");
						result.setReCode("0");
						result.setReMessage("成功");
					}else if(responseText.contains("您查询的发票是真票")){
						result.setFpzt("正常");
						result.setBz("操作成功");
						result.setReCode("0");
						result.setReMessage("成功");
						}else{
					// Text matching neither phrase is reported as error-no.
					result.setFpzt("非正常");
					result.setReCode("error-no");
					result.setReMessage("您所查询的发票信息与系统中不相符!");
					post.abort();
					}
					return result;
				}
			} else {
				result.setReCode("error-url");
				result.setReMessage("四川乐山地税发票验证地址异常！(" + response.getStatusLine().getStatusCode() + ")");
				result.setErrMessage(response.getStatusLine().getStatusCode() + "");
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(className, e.getMessage(), e);
			result.setReCode("error-other1");
			result.setReMessage("处理异常！" + e.getMessage());
			result.setErrMessage(e.getMessage());
			return result;
		}
		// Reached when a 200 reply has no entity.
		result.setReCode("error-other2");
		result.setReMessage("处理失败!");
		return result;
	}

	/**
	 * 获取验证码
	 */
	@Override
	public byte[] getVlidateCode(HttpClient httpclient) {
		// invoiceCheck sends no captcha field, so there is no image to fetch and callers receive
		// null.
		return null;
	}

}
