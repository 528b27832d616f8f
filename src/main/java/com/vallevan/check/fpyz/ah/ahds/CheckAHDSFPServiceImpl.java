/*
 * Checks an invoice against a local tax web service chosen by region. invoiceCheck takes
 * characters 1 to 4 of the invoice code as a key into urlMap and posts the code, number and amount
 * as a UTF-8 form to the mapped endpoint. It then scans the returned HTML for a fixed phrase
 * saying the invoice number exists. Transport, HTTP and parsing failures are all reported in the
 * returned ImageCheckResult rather than thrown, with reCode "0" on success and an "error-" code
 * otherwise.
 */
package com.vallevan.check.fpyz.ah.ahds;

import android.util.Log;

import com.vallevan.check.service.InvoiceCheckServer;
import com.vallevan.check.vo.ImageCheckResult;
import com.vallevan.check.vo.ScanRecordInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 安徽地税发票验证实现
 * 
 *
 */
public class CheckAHDSFPServiceImpl implements InvoiceCheckServer {

	/**
	 * Maps four-character region keys to query endpoints. It is filled once by the static block
	 * and read by invoiceCheck; an absent key makes the check return "unsupported" without sending
	 * any request.
	 */
	public static Map<String, String> urlMap = new HashMap<String, String>();
	
	static {
		urlMap.put("3401", "http://220.178.51.130/sl12366v6_fpcx/nsfw3w_svr");
		urlMap.put("3402", "http://220.180.216.230:8088/fpcx/nsfw3w_svr");
		urlMap.put("3403", "http://60.170.27.26:8088/nsfw3w/nsfw3w_svr");
		urlMap.put("3406", "http://61.190.184.67:8088/nsfw3w/nsfw3w_svr");
		urlMap.put("3407", "http://218.23.39.138:8088/nsfw3w/nsfw3w_svr");
		urlMap.put("3408", "http://218.22.128.165:8088/nsfw3w/nsfw3w_svr");
		urlMap.put("3410", "http://218.23.149.100:8088/nsfw3w/nsfw3w_svr");
		urlMap.put("3411", "http://218.23.235.4:8088/nsfw3w/nsfw3w_svr");
		urlMap.put("3413", "http://218.22.242.45:8088/nsfw3w/nsfw3w_svr");
		urlMap.put("3414", "http://218.23.49.242:8088/nsfw3w/nsfw3w_svr");
		urlMap.put("3415", "http://112.26.80.145:8088/nsfw3w/nsfw3w_svr");
		urlMap.put("3416", "http://218.23.173.179:8088/fpcx/nsfw3w_svr");
		urlMap.put("3417", "http://211.141.253.114:8088/nsfw3w/nsfw3w_svr");
		urlMap.put("3418", "http://218.22.201.218:8088/nsfw3w/nsfw3w_svr");
	}
	
	public static String className = CheckAHDSFPServiceImpl.class.getName();
	public static String url = "http://61.191.30.107/sl12366v6_fpcx/nsfw3w_svr";
	
	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo info,
			final HttpClient httpclient) {
		ImageCheckResult result = new ImageCheckResult();
		try {
			// Both timeouts are written into the caller's client parameters, so they stay in
			// effect for later requests made with the same client.
			httpclient.getParams().setParameter("http.connection.timeout", 60000);
			httpclient.getParams().setParameter("http.socket.timeout", 60000);
			String validCode = "";
			// validCode is only logged; it is not added to the posted form.
			if(info.getCode()!= null && info.getCode().length() > 0) {
				validCode = info.getCode();
			}
			Log.i(className, "网站验证码："+ validCode);
			// The key is the characters at index 1 to 4. For example, a code whose second to fifth
			// characters are 3401 gives "3401". A code shorter than five characters throws here
			// and ends in the error-other1 branch.
			String area = info.getPreInvoiceCode().substring(1, 5);//地区码
			if(urlMap.get(area) == null ) {
				result.setFpzt("非正常");
				result.setReCode("error-service");
				result.setReMessage("暂不支持该种发票的验证！");
				result.setErrMessage("暂不支持该种发票的验证！");
				return result;
			}
			String addr = urlMap.get(area);
			HttpPost httpPost = new HttpPost(addr);

			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("content0", info.getPreInvoiceCode()));
			nvps.add(new BasicNameValuePair("content1", info.getPreInvoceNum()));
			nvps.add(new BasicNameValuePair("content2", info.getPreMoneySum()));
			nvps.add(new BasicNameValuePair("type", "1"));
			nvps.add(new BasicNameValuePair("info", "1"));
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
			HttpResponse response;
			//执行提交
			try{
				response = httpclient.execute(httpPost);
			}catch (Exception e) {
				e.printStackTrace();
				Log.e(className, e.getMessage(), e);
				result.setReCode("error-service");
				result.setReMessage("安徽省局地税发票验证服务异常！");
				result.setErrMessage(e.getMessage());
				return result;
			}
			if(response.getStatusLine().getStatusCode() == 200) { 
				HttpEntity myEntity = response.getEntity();
				if(null != myEntity) {
					String responseText = EntityUtils.toString(myEntity);
		    		Log.d(className, "网站返回结果："+ responseText);
		    		
		    		// Because the test is begin > 0, a match at index 0 is treated the same as no
		    		// match.
		    		int begin = responseText.indexOf("您查询的发票号码存在");
		    		if(begin > 0) {
		    			result.setFpzt("正常");
						result.setBz("操作成功");
						result.setReCode("0");
						result.setReMessage("成功");
						String resultSection = responseText.substring(begin);
						// Offset 18 skips the ten-character marker phrase and the next eight
						// characters. The issuer name runs from there to the first closing td tag;
						// if no such tag follows, substring throws and the result becomes
						// error-other1.
						result.setKjdwmc(resultSection.substring(18,resultSection.indexOf("</td>")));
		    		} else {
		    			result.setFpzt("非正常");
						result.setReCode("error-no");
						result.setReMessage("您查询的发票号码不存在，请拨打当地地税局12366热线电话转人工服务进行咨询，或者直接到当地地税局咨询。");
						httpPost.abort();
		    		}
		    		return result;
				}
			} else {
				result.setReCode("error-url");
				result.setReMessage("安徽省局地税发票验证地址异常！("+response.getStatusLine().getStatusCode()+")");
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
	public byte[] getVlidateCode(HttpClient httpclient) {
		return null;
	}

}
