/*
 * Checks an invoice by posting its code, number and date in the fpdm_ky, fphm_ky and kprq_ky form
 * fields, with ywlx set to FPCX_CZC, to the same endpoint CheckZJGSWLFPService uses. Before the
 * POST it sends the same preparatory GET and discards the body. Status handling and the not-found
 * text match that class. parseResult reads the spfnsrmc hidden input as kjdwmc and the cell after
 * the "领购发票方税号" label as kjdwnsrsbh.
 */
package com.vallevan.check.fpyz.zj.zjgs;

import android.util.Log;

import com.vallevan.check.service.InvoiceCheckServer;
import com.vallevan.check.vo.ImageCheckResult;
import com.vallevan.check.vo.ScanRecordInfo;

import java.util.ArrayList;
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

public class InvoiceCheckServiceZJGS_KYFP implements InvoiceCheckServer {
	/**
	 * POST target; the preparatory GET below uses a literal address instead of a field.
	 */
	public static String url="http://www.zjtax.gov.cn/fpcx/include2/fpcy_jg_lscx.jsp";
	public static String className = InvoiceCheckServiceZJGS_KYFP.class.getName();

	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo sr, HttpClient httpclient) {
		ImageCheckResult rd = new ImageCheckResult();
		try {
			// The timeouts go onto the caller's client params and stay there for later requests
			// through it.
			httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000); //连接时间20s
			httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000); //数据传输时间20s
			HttpPost httppost = new HttpPost(url);

			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("ywlx", "FPCX_CZC"));
			nvps.add(new BasicNameValuePair("ywlxbf", "FPCX_CZC"));
			nvps.add(new BasicNameValuePair("anbz", "wqr"));
			nvps.add(new BasicNameValuePair("cxbz", "lscx"));
			nvps.add(new BasicNameValuePair("zjlsh", ""));
			nvps.add(new BasicNameValuePair("rq_wp", ""));
			nvps.add(new BasicNameValuePair("je_wp", ""));
			nvps.add(new BasicNameValuePair("zjlsh_dz", ""));
			nvps.add(new BasicNameValuePair("rq_dz", ""));
			nvps.add(new BasicNameValuePair("je_dz", ""));
			nvps.add(new BasicNameValuePair("fpdm", ""));
			nvps.add(new BasicNameValuePair("fphm", ""));
			nvps.add(new BasicNameValuePair("kjfsbh_qp", ""));
			nvps.add(new BasicNameValuePair("rq_qp", ""));
			nvps.add(new BasicNameValuePair("je_qp", ""));
			// Only the three _ky fields carry scan data; the others are sent empty.
			nvps.add(new BasicNameValuePair("fpdm_ky", sr.getPreInvoiceCode()));
			nvps.add(new BasicNameValuePair("fphm_ky", sr.getPreInvoceNum()));
			// The characters 年, 月 and 日 are removed from the date, so a value written with them is
			// sent as digits only; a null date throws NullPointerException, which ends as
			// error-other1.
			nvps.add(new BasicNameValuePair("kprq_ky", sr.getPreInvoiceDate().replace("年", "").replace("月", "").replace("日", "")));
			

			httppost.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));

			HttpResponse response = null;
			try {
				//预加载一个地址
				HttpGet httpget = new HttpGet("http://www.zjtax.gov.cn/fpcx/include2/wlfpcybd_lscx.jsp");
				// A null GET entity throws here and is reported as error-service; otherwise the
				// body is fully read and the connection released before the POST.
				httpclient.execute(httpget).getEntity().consumeContent();
				//再post提交数据
				response = httpclient.execute(httppost);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(className, e.getMessage(), e);
				rd.setReCode("error-service");
				rd.setReMessage("浙江国税发票验证服务异常！");
				rd.setErrMessage(e.getMessage());
				return rd;
			}
			int httpcode = response.getStatusLine().getStatusCode();
			Log.d(className, "response.getStatusLine().getStatusCode()：" + httpcode); 
			if(httpcode != HttpStatus.SC_OK){
				rd.setReCode("error-url");
				rd.setReMessage("浙江国税发票验证地址异常！(" + response.getStatusLine().getStatusCode() + ")");
				rd.setErrMessage(""+response.getStatusLine().getStatusCode());
				return rd;
			}else{
				HttpEntity entity = response.getEntity();
				String responseText = "";
				if (entity != null) {
					responseText = EntityUtils.toString(entity);
					Log.d(className, "网站返回结果：" + responseText);
					// The not-found text sets fpzt "查验失败" and error-no, and aborts the POST.
					if(responseText.indexOf("无法查到相应的信息") > -1){
						rd.setFpzt("查验失败");
						rd.setReCode("error-no");
						rd.setReMessage("发票数据信息不正确!");
						httppost.abort();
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
		// Reached only when a 200 response has no entity.
		rd.setReCode("error-other2");
		rd.setReMessage("处理失败!");
		return rd;
	}

	/**
	 * The two fields are searched independently from the full reply, so their order in the page
	 * does not matter. A missing end marker makes substring throw; the catch then sets "查验失败" and
	 * error-other1, keeping any field already set.
	 */
	private ImageCheckResult parseResult(String responseText) {
		Log.i(className, "返回的字符串：" + responseText);
		ImageCheckResult rd = new ImageCheckResult();
		rd.setFpzt("正常");
		rd.setBz("操作成功");
		rd.setReCode("0");
		
		try {
			String tempStr = "";
			String idx1Str = "";
			String idx2Str = "";
			int idx1 = 0;
			int idx2 = 0;
			
			//开票单位名称
			idx1Str = "<input name=\"spfnsrmc\" id=\"spfnsrmc\" value=\"";
			idx1 = responseText.indexOf(idx1Str);
			tempStr = responseText.substring(idx1 + idx1Str.length());
			// The end marker includes the exact run of spaces before "</td>", so any whitespace
			// change in the page gives -1 and substring(0, -1) throws.
			idx2Str = "\" type=\"hidden\">                        </td>";
			idx2 = tempStr.indexOf(idx2Str);
			tempStr = tempStr.substring(0, idx2);
			System.out.println("开具单位名称:" + tempStr);
			rd.setKjdwmc(tempStr);
			
			//领购发票方税号
			idx1Str = "<td class=\"black_12\" align=\"right\"> 领购发票方税号： </td>";
			// After the label cell, the first left-aligned black_12 cell is read up to "</td>" and
			// stored as kjdwnsrsbh.
			idx1 = responseText.indexOf(idx1Str);
			tempStr = responseText.substring(idx1 + idx1Str.length());
			idx1Str = "<td align=\"left\" class=\"black_12\">";
			idx1 = tempStr.indexOf(idx1Str);
			tempStr = tempStr.substring(idx1 + idx1Str.length());
			idx2Str = "</td>";
			idx2 = tempStr.indexOf(idx2Str);
			tempStr = tempStr.substring(0, idx2);
			System.out.println("领购发票方税号:" + tempStr);
			rd.setKjdwnsrsbh(tempStr);
						
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(className, e.getMessage(), e);
			rd.setFpzt("查验失败");
			rd.setReCode("error-other1");
			rd.setReMessage("处理异常！" + e.getMessage());
			rd.setBz(e.getMessage());
		}
		return rd;
	}

	@Override
	public byte[] getVlidateCode(HttpClient httpclient) {
		return null;
	}
}
