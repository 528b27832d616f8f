/*
 * Checks an invoice against a national tax query page. invoiceCheck picks an endpoint from
 * characters 1 to 4 of the invoice code, posts the code and number as a UTF-8 form, and parses the
 * HTML by finding fixed markers and cutting text at fixed offsets up to the next closing td tag.
 * For the eight region keys in the if chain, the form is sent as type "current" with the amount;
 * any other key goes to a default endpoint as type "other". Each call writes its choice into the
 * static url field and the isCurrentType flag. All outcomes, failures included, come back in an
 * ImageCheckResult.
 */
package com.vallevan.check.fpyz.ah.ahgs;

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
import org.apache.http.util.EntityUtils;

/**
 * 安徽国税发票验证实现
 * 
 *
 */
public class CheckAHGSFPServiceImpl implements InvoiceCheckServer {

	public static String url = "http://61.190.68.66:7001/wlfpcx/cxjb.do?method=showCxJb";
	public static String className = CheckAHGSFPServiceImpl.class.getName();
	/**
	 * Set by every call before it is read. True selects the "current" form with the amount; false
	 * selects the "other" form.
	 */
	boolean isCurrentType = false;

	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo info,
			final HttpClient httpclient) {
		ImageCheckResult result = new ImageCheckResult();
		try {
			
			
			// substring(1, 5) is evaluated in each test, so a code shorter than five characters
			// throws on the first test and ends in error-other1.
			if("3406".equals(info.getPreInvoiceCode().substring(1, 5))){
				url = "http://ah.56fp.cn:7001/hbppOutLine/cxjb.do?method=showCxJb";
				isCurrentType = true;
			}
			else if("3404".equals(info.getPreInvoiceCode().substring(1, 5))){
				url = "http://61.190.68.66:7001/HuaiNGSOutLine/cxjb.do?method=showCxJb";
				isCurrentType = true;
			}
			else if("3413".equals(info.getPreInvoiceCode().substring(1, 5))){
				url = "http://ah.56fp.cn:7001/szppOutLine/cxjb.do?method=showCxJb";
				isCurrentType = true;
			}
			
			else if("3416".equals(info.getPreInvoiceCode().substring(1, 5))){
				url = "http://ah.56fp.cn:7001/bzppOutLine/cxjb.do?method=showCxJb";
				isCurrentType = true;
			}
			
			else if("3407".equals(info.getPreInvoiceCode().substring(1, 5))){
				url = "http://ah.56fp.cn:7001/tlppOutLine/cxjb.do?method=showCxJb";
				isCurrentType = true;
			}
			else if("3417".equals(info.getPreInvoiceCode().substring(1, 5))){
				url = "http://ah.56fp.cn:7001/czppOutLine/cxjb.do?method=showCxJb";
				isCurrentType = true;
			}
			else if("3415".equals(info.getPreInvoiceCode().substring(1, 5))){
				url = "http://ah.56fp.cn:7001/lappOutLine/cxjb.do?method=showCxJb";
				isCurrentType = true;
			}
			else if("3405".equals(info.getPreInvoiceCode().substring(1, 5))){
				url = "http://ah.56fp.cn:7001/maswp/cxjb.do?method=showCxJb";
				isCurrentType = true;
			}
			
			
			else{
				// Every key not matched above resets both url and the flag, so a previous call's
				// region choice never carries over.
				isCurrentType = false;
				url = "http://61.190.68.66:7001/wlfpcx/cxjb.do?method=showCxJb";
			}
			
			final HttpPost httpPost = new HttpPost(url);
			
			// Timeouts of 20 seconds are written into the caller's client parameters and stay in
			// effect for its later requests.
			httpclient.getParams().setParameter("http.connection.timeout", 20000);
			httpclient.getParams().setParameter("http.socket.timeout", 20000);
			
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("fpdm", info.getPreInvoiceCode()));
			nvps.add(new BasicNameValuePair("fphm", info.getPreInvoceNum()));
			//以上地区需额外提交开具金额
			if(isCurrentType){
				nvps.add(new BasicNameValuePair("fpzl","current"));
				nvps.add(new BasicNameValuePair("kjje", info.getPreMoneySum()));
			}
			else{
				nvps.add(new BasicNameValuePair("fpzl","other"));
			}
			// cityNum is sent as "other" for every region.
			nvps.add(new BasicNameValuePair("cityNum","other"));
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
			//执行提交
			HttpResponse response;
			try {
				response = httpclient.execute(httpPost);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(className, e.getMessage(), e);
				result.setReCode("error-service");
				result.setReMessage("安徽国税发票验证服务异常！");
				result.setErrMessage(e.getMessage());
				return result;
			}
			if(response.getStatusLine().getStatusCode() == 200) { 
				HttpEntity myEntity = response.getEntity();
				if(null != myEntity) {
					String responseText = EntityUtils.toString(myEntity);
		    		Log.d(className, "网站返回结果："+ responseText);
		    		// The "no such invoice" marker is checked first. As with the other markers, a
		    		// match at index 0 counts as not found.
		    		int begin = responseText.indexOf("无此发票");
		    		if(begin > 0) {
		    			result.setFpzt("非正常");
						result.setReCode("error-no");
						result.setReMessage("无法查询到该发票。");
						httpPost.abort();
		    		}else {
		    			// Tabs, carriage returns and newlines are stripped first, so the fixed
		    			// offsets below are counted on the text without them.
		    			responseText = responseText.replace("\t", "");
		    			responseText = responseText.replace("\r", "");
		    			responseText = responseText.replace("\n", "");
		    			begin = responseText.indexOf("main_font05");
		    			if(begin > 0) {
		    				// The success fields are set as soon as this marker is found, even if
		    				// the later fields cannot be parsed. Each nested step runs only when
		    				// its marker follows the previous one.
		    				result.setFpzt("正常");
							result.setBz("操作成功");
							result.setReCode("0");
							result.setReMessage("成功");
							String resultSection = responseText.substring(begin);
							begin = resultSection.indexOf("left");
							if(begin > 0) {
								// Offset 24 skips the four letters of "left" plus the next 20
								// characters to reach the taxpayer number. A missing closing td
								// tag throws and leads to error-other1.
								String temp = resultSection.substring(begin+24);
								result.setKjdwnsrsbh(temp.substring(0,temp.indexOf("</td>")));

								begin = temp.indexOf("left");
								if(begin > 0) {
									temp = temp.substring(begin+24);
									result.setKjdwmc(temp.substring(0,temp.indexOf("</td>")));
									begin = temp.indexOf("right");
									if(begin > 0) {
										// Offset 45 skips "right" and the following 40 characters,
										// landing on the start of the amount text.
										temp = temp.substring(begin+45);
										result.setKjje(temp.substring(0,temp.indexOf("</td>")));
										begin = temp.indexOf("main_font05");
										if(begin > 0) {
											// Offset 13 skips the eleven-character marker and two
											// more characters. The status text found there
											// replaces the fpzt value set above.
											temp = temp.substring(begin+13);
											result.setFpzt(temp.substring(0,temp.indexOf("</td>")));
										}
									}
								}
							}
		    			}else {
		    				result.setFpzt("非正常");
							result.setReCode("error-no");
							result.setReMessage("无法查询到该发票。");
							httpPost.abort();
		    			}
		    		}
		    		return result;
				}
			} else {
				result.setReCode("error-url");
				result.setReMessage("安徽国税发票验证地址异常！("+response.getStatusLine().getStatusCode()+")");
				result.setErrMessage(response.getStatusLine().getStatusCode()+"");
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
		// Reached only when the status is 200 but the response has no entity.
		result.setReCode("error-other2");
		result.setReMessage("处理失败!");
		return result;
	}

	@Override
	public byte[] getVlidateCode(final HttpClient httpclient) {
		return null;
	}
}
