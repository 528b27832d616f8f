/*
 * Checks one invoice by sending its code and number in the query string of an HTTP GET to a remote
 * query page, then turning the HTML reply into an ImageCheckResult. invoiceCheck sets 20-second
 * connect and read timeouts on the caller's HttpClient, so they stay on that client for later
 * requests. It maps transport failures, non-200 statuses, a "无结果" reply and other exceptions to
 * distinct reCode values. Any other reply goes to parseResult, which scrapes fields by locating
 * fixed HTML fragments.
 */
package com.vallevan.check.fpyz.zj.zjgs;

import android.util.Log;

import com.vallevan.check.service.InvoiceCheckServer;
import com.vallevan.check.vo.ImageCheckResult;
import com.vallevan.check.vo.ScanRecordInfo;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class CheckNBGSService implements InvoiceCheckServer {
	public static String className = CheckNBGSService.class.getName();
	public String url = "https://web1.nb-n-tax.gov.cn/etax/jsp/wsbs/cx/fpcx/fpcxxz_lx.jsp";

	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo sr, HttpClient httpclient) {
		ImageCheckResult rd = new ImageCheckResult();
		try {
			// These calls change the params of the client passed in rather than of this request,
			// so every later request made through that client uses the same timeouts.
			httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000); //连接时间20s
			httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000); //数据传输时间20s
			
			StringBuilder buf = new StringBuilder();
			buf.append(url);
			// The code from getPreInvoiceCode becomes fpdm and the number from getPreInvoceNum
			// becomes fphm, appended exactly as the getters return them.
			buf.append("?fpdm=").append(sr.getPreInvoiceCode());
			buf.append("&fphm=").append(sr.getPreInvoceNum());
			
			HttpResponse response = null;
			HttpGet httpget;
			try {
				httpget = new HttpGet(buf.toString());
				response = httpclient.execute(httpget);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(className, e.getMessage(), e);
				rd.setReCode("error-service");
				rd.setReMessage("宁波国税发票验证服务异常！");
				rd.setErrMessage(e.getMessage());
				return rd;
			}
			
			int httpcode = response.getStatusLine().getStatusCode();
			// A non-200 status ends the check as error-url, with the numeric code put both into
			// the message and into errMessage.
			if(httpcode != HttpStatus.SC_OK){
				rd.setReCode("error-url");
				rd.setReMessage("宁波国税发票验证地址异常！(" + response.getStatusLine().getStatusCode() + ")");
				rd.setErrMessage(""+response.getStatusLine().getStatusCode());
				return rd;
			}else{
				HttpEntity entity = response.getEntity();
				String responseText = "";
				// A null entity skips this block and falls through to the error-other2 result at
				// the end of the method.
				if (entity != null) {
					responseText = EntityUtils.toString(entity, "utf-8");
					Log.e(className, "网站返回结果：" + responseText);
					if(responseText.contains("无结果")){
						rd.setFpzt("非正常");
						rd.setReCode("error-no");
						rd.setReMessage("您查询的发票号码不存在");
						return rd;
					}else{
						rd = parseResult(responseText);
						return rd;
					}
				}
		     }
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(className, e.getMessage(), e);
			rd.setReCode("error-other1");
			rd.setReMessage("处理异常！" + e.getMessage());
			rd.setErrMessage(e.getMessage());
			return rd;
		} 
		// Reached only when the status is 200 but the response carries no entity.
		rd.setReCode("error-other2");
		rd.setReMessage("处理失败!");
		return rd;
	}

	/**
	 * Starts from success values (fpzt "正常", reCode "0") and fills up to three fields; a marker
	 * that is not found leaves its field unset, and an exception keeps reCode "0" but puts the
	 * message into bz.
	 */
	private ImageCheckResult parseResult(String responseText) {
		ImageCheckResult rd = new ImageCheckResult();
		rd.setFpzt("正常");
		rd.setBz("操作成功");
		rd.setReCode("0");
		
		try {
			
			String idxStr = "<td width=\"15%\" align=\"center\">";
			String startStr = idxStr;
			String endStr = "<";
			String tempStr;
			// The text of the first 15%-wide centered cell, up to the next '<', becomes
			// kjdwnsrsbh; e.g. `<td width="15%" align="center">ABC</td>` yields "ABC".
			int startIndex = responseText.indexOf(idxStr);
			if(startIndex >= 0){
				tempStr = responseText.substring(startIndex + startStr.length());
				startIndex = tempStr.indexOf(endStr);
				tempStr = tempStr.substring(0, startIndex);
				rd.setKjdwnsrsbh(tempStr);
			}
			
			// kjdwmc is located relative to the first value: after "ABC</td>" the code skips to
			// the next '>' and takes text up to '<', so "ABC</td><td>Name</td>" yields "Name".
			if(rd.getKjdwnsrsbh() != null && rd.getKjdwnsrsbh().length() > 0){
				idxStr = rd.getKjdwnsrsbh() + "</td>";
				startStr = idxStr;
				startIndex = responseText.indexOf(idxStr);
				if(startIndex >= 0){
					tempStr = responseText.substring(startIndex + startStr.length());
					startStr = ">";
					startIndex = tempStr.indexOf(startStr);
					tempStr = tempStr.substring(startIndex + startStr.length());
					endStr = "<";
					startIndex = tempStr.indexOf(endStr);
					tempStr = tempStr.substring(0, startIndex);
					rd.setKjdwmc(tempStr);
				}
			}
			
			//查找发票名称
			idxStr = "<td width=\"20%\" align=\"center\">";
			startStr = idxStr;
			endStr = "<";
			// fpmc is the text of the second 20%-wide centered cell, because the search for the
			// same marker is repeated on the text that follows the first match.
			startIndex = responseText.indexOf(idxStr);
			if(startIndex >= 0){
				tempStr = responseText.substring(startIndex + startStr.length());
				
				idxStr = "<td width=\"20%\" align=\"center\">";
				startStr = idxStr;
				startIndex = tempStr.indexOf(idxStr);
				tempStr = tempStr.substring(startIndex + startStr.length());
				
				startIndex = tempStr.indexOf(endStr);
				tempStr = tempStr.substring(0, startIndex);
				rd.setFpmc(tempStr);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(className, e.getMessage(), e);
			rd.setBz(e.getMessage());
		}
		return rd;
	}

	@Override
	public byte[] getVlidateCode(HttpClient httpclient) {
		return null;
	}

}
