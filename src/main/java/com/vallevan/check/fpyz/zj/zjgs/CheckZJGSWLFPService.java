/*
 * Checks an online invoice by posting a form to a remote query page and scraping the HTML reply
 * into an ImageCheckResult. Only zjlsh, rq_wp and je_wp carry data, taken from the auth code,
 * invoice date and money sum; every other field is sent empty. Before posting, invoiceCheck sends
 * a GET to url2 and discards its body, then sends the POST through the same HttpClient. A reply
 * containing "无法查到相应的信息" maps to error-no. Any other reply goes to parseResult, which walks one
 * HTML block in a fixed order to read the invoice kind, amount, issuer name and status.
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

/**
 * 浙江国税网络发票验证
 */
public class CheckZJGSWLFPService implements InvoiceCheckServer {
	/**
	 * url is the POST target and url2 is fetched first; both are public, static and non-final, so
	 * a change affects every instance.
	 */
	public static String url="http://www.zjtax.gov.cn/fpcx/include2/fpcy_jg_lscx.jsp";
	public static String url2="http://www.zjtax.gov.cn/fpcx/include2/wlfpcybd_lscx.jsp";
	public static String className = CheckZJGSWLFPService.class.getName();
	
	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo sr, HttpClient httpclient) {
		ImageCheckResult rd = new ImageCheckResult();
		try {
			// These calls set the timeouts on the caller's client params, so they persist for
			// every later request made through that client.
			httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000); //连接时间20s
			httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000); //数据传输时间20s
			HttpPost httppost = new HttpPost(url);

			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("ywlx", "FPCX_WLFP"));
			nvps.add(new BasicNameValuePair("ywlxbf", "FPCX_WLFP"));
			nvps.add(new BasicNameValuePair("anbz", "wqr"));
			nvps.add(new BasicNameValuePair("cxbz", "lscx"));
			// Only zjlsh, rq_wp and je_wp carry scan data; the remaining fields are sent as empty
			// strings.
			nvps.add(new BasicNameValuePair("zjlsh", sr.getAuthCode()));
			nvps.add(new BasicNameValuePair("rq_wp", sr.getPreInvoiceDate()));
			nvps.add(new BasicNameValuePair("je_wp", sr.getPreMoneySum()));
			nvps.add(new BasicNameValuePair("zjlsh_dz", ""));
			nvps.add(new BasicNameValuePair("rq_dz", ""));
			nvps.add(new BasicNameValuePair("je_dz", ""));
			nvps.add(new BasicNameValuePair("fpdm", ""));
			nvps.add(new BasicNameValuePair("fphm", ""));
			nvps.add(new BasicNameValuePair("kjfsbh_qp", ""));
			nvps.add(new BasicNameValuePair("rq_qp", ""));
			nvps.add(new BasicNameValuePair("je_qp", ""));
			nvps.add(new BasicNameValuePair("fpdm_ky", ""));
			nvps.add(new BasicNameValuePair("fphm_ky", ""));
			nvps.add(new BasicNameValuePair("kprq_ky", ""));
			

			// The form is URL-encoded in UTF-8, so non-ASCII values are sent as UTF-8 percent
			// escapes.
			httppost.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));

			HttpResponse response = null;
			try {
				//预加载一个地址
				HttpGet httpget = new HttpGet(url2);
				// consumeContent reads the GET body to its end and releases the connection before
				// the POST runs on the same client. A null entity here throws
				// NullPointerException, which this catch reports as error-service.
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
					// With no charset argument, EntityUtils.toString uses the charset declared in
					// the Content-Type header, or ISO-8859-1 when none is declared.
					responseText = EntityUtils.toString(entity);
					// The not-found text sets fpzt "查验失败" and reCode error-no, then aborts the
					// POST before returning.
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
		// Reached only for a 200 response without an entity.
		rd.setReCode("error-other2");
		rd.setReMessage("处理失败!");
		return rd;
	}

	/**
	 * Each step cuts temp forward past its marker, so the fields must appear in this order:
	 * nsrsbh, kind, amount, nsrmc, status. An end marker that is missing gives -1 and substring
	 * throws; the catch then sets fpzt "查验失败" and reCode error-other1, and fields set before the
	 * failure are kept.
	 */
	private ImageCheckResult parseResult(String responseText) {
		Log.i(className, "返回的字符串：" + responseText);
		ImageCheckResult rd = new ImageCheckResult();
		rd.setFpzt("正常");
		rd.setBz("操作成功");
		rd.setReCode("0");
		
		try {
			String tempStr = "";
			String idx1Str = "<tbody style=\"display: block\">";
			String idx2Str = "<td class=\"black_12\" align=\"right\"><input name=\"lxbz\" id=\"lxbz\" value=\"\" type=\"hidden\">";
			int idx1 = responseText.indexOf(idx1Str);
			int idx2 = responseText.indexOf(idx2Str);
			// Limits all later searches to the text between the displayed tbody and the hidden
			// lxbz cell; if the second marker comes before the first, substring throws.
			String temp = responseText.substring(idx1 + idx1Str.length(), idx2);
			
			//纳税人登记号，只定位不保存
			idx1Str = "<input name=\"nsrsbh\" id=\"nsrsbh\" value=\"";
			idx1 = temp.indexOf(idx1Str);
			temp = temp.substring(idx1 + idx1Str.length());
			idx2Str = "\" type=\"hidden\">";
			idx2 = temp.indexOf(idx2Str);
			temp.substring(0, idx2);
			
			//发票种类
			idx1Str = "<td align=\"right\" class=\"black_12\" scope=\"row\"> 发票种类： </td>";
			idx1 = temp.indexOf(idx1Str);
			temp = temp.substring(idx1 + idx1Str.length());
			idx1Str = "<td width=\"40%\" class=\"black_12\" align=\"left\">";
			idx2Str = "</td>";
			// Both searches start right after the label, so the value cell must open before the
			// first "</td>"; e.g. `<td width="40%" class="black_12" align="left">X</td>` yields
			// "X".
			idx1 = temp.indexOf(idx1Str);
			idx2 = temp.indexOf(idx2Str);
			tempStr = temp.substring(idx1 + idx1Str.length(), idx2);
			System.out.println("发票种类:" + tempStr);
			rd.setFpmc(tempStr);
			
			//开票金额
			idx1Str = "<td class=\"black_12\" align=\"right\"> 发票金额： </td>";
			idx1 = temp.indexOf(idx1Str);
			// Same pattern as the kind: skip past the amount label, then take the left-aligned
			// cell's text, which becomes kjje.
			temp = temp.substring(idx1 + idx1Str.length());
			idx1Str = "<td class=\"black_12\" align=\"left\">";
			idx2Str = "</td>";
			idx1 = temp.indexOf(idx1Str);
			idx2 = temp.indexOf(idx2Str);
			tempStr = temp.substring(idx1 + idx1Str.length(), idx2);
			System.out.println("开具金额:" + tempStr);
			rd.setKjje(tempStr);
			
			//开票单位名称
			idx1Str = "<input name=\"nsrmc\" id=\"nsrmc\" value=\"";
			// The issuer name is the value attribute of the hidden nsrmc input, read up to the
			// closing `" type="hidden"></td>`.
			idx1 = temp.indexOf(idx1Str);
			temp = temp.substring(idx1 + idx1Str.length());
			idx2Str = "\" type=\"hidden\"></td>";
			idx2 = temp.indexOf(idx2Str);
			tempStr = temp.substring(0, idx2);
			System.out.println("开具单位名称:" + tempStr);
			rd.setKjdwmc(tempStr);
			
			//发票状态
			idx1Str = "发票状态";
			idx1 = temp.indexOf(idx1Str);
			temp = temp.substring(idx1);
			idx1Str = "black_12";
			idx2Str = "<input";
			idx1 = temp.indexOf(idx1Str);
			idx2 = temp.indexOf(idx2Str);
			// The + 2 skips the `">` that closes class="black_12", so `class="black_12"> 正常
			// <input` gives " 正常 ", which is reduced to "正常" on the next line.
			tempStr = temp.substring(idx1 + idx1Str.length() + 2, idx2);
			tempStr = tempStr.replace(" ", "").replace("\t","").replace("\r\n", "").replace("\n", ""); 
			System.out.println("发票状态:" + tempStr);
			// Replaces the initial "正常" with whatever status text the page shows.
			rd.setFpzt(tempStr);
						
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
