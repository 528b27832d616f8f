/*
 * Checks one invoice against a remote web form by posting the invoice's code, number, issuer tax
 * number, date and amount, then reads the result out of the returned HTML. invoiceCheck sets
 * 20-second timeouts on the caller's client, sends a GET to a second page and discards its body,
 * posts the form, and sorts failures into the reCode values error-service, error-url, error-no,
 * error-other1 and error-other2. Only a page containing the returnCode 00 marker reaches
 * parseResult, which walks the HTML by fixed markers to fill in the issuer tax number, invoice
 * kind, amount, issuer name and status. getVlidateCode always returns null.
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
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class InvoiceCheckServiceZJGS_NO_WLFP   implements InvoiceCheckServer {
	public static String url = "http://www.zjtax.gov.cn/fpcx/include2/fpcy_jg_lscx.jsp";
	/**
	 * Used as the log tag by both methods.
	 */
	public static String className = InvoiceCheckServiceZJGS_NO_WLFP.class.getName();

	@SuppressWarnings("deprecation")
	@Override
	public byte[] getVlidateCode(HttpClient httpClient) {
		// Returns null for every client, so callers must not expect an image from this source.
		return null;
	}

	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo record,HttpClient httpclient) {
		// Returned as is on every failure path; the success path replaces it with the object built
		// by parseResult.
		ImageCheckResult checkResult=new ImageCheckResult();
		try {
			// Changes the caller's client for all later requests, not just this one: 20000 ms,
			// that is 20 s, to connect, and 20 s of socket silence before a read fails.
			httpclient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
			httpclient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 20000);
			HttpPost httpost = new HttpPost(url);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();

			// Fixed form fields sent with every request; empty strings still go out as empty
			// parameters, for example "zjlsh=" in the body.
			nvps.add(new BasicNameValuePair("ywlx", "FPCX_FWSKFP"));
			nvps.add(new BasicNameValuePair("ywlxbf", "FPCX_FWSKFP"));
			nvps.add(new BasicNameValuePair("anbz", "wqr"));
			nvps.add(new BasicNameValuePair("cxbz", "lscx"));
			nvps.add(new BasicNameValuePair("zjlsh", ""));
			nvps.add(new BasicNameValuePair("rq_wp", ""));
			nvps.add(new BasicNameValuePair("je_wp", ""));
			nvps.add(new BasicNameValuePair("zjlsh_dz", ""));
			nvps.add(new BasicNameValuePair("rq_dz", ""));
			nvps.add(new BasicNameValuePair("je_dz", ""));
			
			// The only fields taken from the record: code, number, issuer tax number, date and
			// amount, passed as the getters return them and URL-encoded as UTF-8 at the next step.
			nvps.add(new BasicNameValuePair("fpdm", record.getPreInvoiceCode()));
			nvps.add(new BasicNameValuePair("fphm", record.getPreInvoceNum()));
			nvps.add(new BasicNameValuePair("kjfsbh_qp", record.getPreEntTaxNum()));
			nvps.add(new BasicNameValuePair("rq_qp", record.getPreInvoiceDate()));
			nvps.add(new BasicNameValuePair("je_qp", record.getPreMoneySum()));
			nvps.add(new BasicNameValuePair("fpdm_ky", ""));
			nvps.add(new BasicNameValuePair("fphm_ky", ""));
			nvps.add(new BasicNameValuePair("kprq_ky", ""));
			httpost.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
			HttpResponse response = null;
			try {
				// The GET runs before the POST on the same client, and consumeContent drains its
				// body so that its connection is released for the POST; a failure in either
				// request returns error-service with the exception message.
				HttpGet getmethodfp = new HttpGet(
						"http://www.zjtax.gov.cn/fpcx/include2/wlfpcybd_lscx.jsp");
				httpclient.execute(getmethodfp).getEntity().consumeContent();
				
				response = httpclient.execute(httpost);

			} catch (Exception e) {
				e.printStackTrace();
				Log.e(className, e.getMessage(), e);
				checkResult.setReCode("error-service");
				checkResult.setReMessage("浙江国税发票验证服务异常！");
				checkResult.setErrMessage(e.getMessage());
				return checkResult;
			}
			Log.d(className, "response.getStatusLine().getStatusCode()："
					+ response.getStatusLine().getStatusCode());
			// Any status other than 200, such as 404 or 500, returns error-url, with the code in
			// both the message and errMessage.
			if (response.getStatusLine().getStatusCode() != 200) {
				checkResult.setReCode("error-url");
				checkResult.setReMessage("浙江国税发票验证地址异常！("
						+ response.getStatusLine().getStatusCode() + ")");
				checkResult.setErrMessage(response.getStatusLine()
						.getStatusCode() + "");
				return checkResult;
			}
			HttpEntity res = response.getEntity();
			// A response without an entity skips this block and ends in error-other2 below.
			if (res != null) {
				String responseText;
				{
					responseText = EntityUtils.toString(res);
					Log.d(className, "网站返回结果：" + responseText);
					// The body is already held in responseText, so aborting only releases the
					// connection.
					httpost.abort();

					// Success is decided by this exact attribute text; another return code, or
					// different quoting or spacing, counts as not found and gives error-no with
					// status 非正常.
					int idx0 = responseText
							.indexOf("id=\"returnCode\" value=\"00\"");
					if (idx0 < 0) {
						checkResult.setFpzt("非正常");
						checkResult.setReCode("error-no");
						checkResult.setReMessage("无法检索到你查验的发票，你可以向当地税务机关进行进一步的查验和确认，进行案件举报。");
					} else {
					    checkResult = parseResult(responseText);
					}
				}
				return checkResult;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(className, e.getMessage(), e);
			checkResult.setReCode("error-other1");
			checkResult.setReMessage("处理异常！"+e.getMessage());
			checkResult.setErrMessage(e.getMessage());
			return checkResult;
		}
		checkResult.setReCode("error-other2");
		checkResult.setReMessage("处理失败!");
		return checkResult;
	}
	/**
	 * Builds a fresh result that starts as a success (status 正常, reCode 0) and narrows temp step
	 * by step, so each search runs only on the text left after the previous label and the fields
	 * must appear in the page in this order. If a marker is missing, indexOf returns -1; when the
	 * following substring throws, the catch block below handles the failure.
	 */
	private ImageCheckResult parseResult(String responseText) {
		Log.i(className, "返回的字符串："+responseText);
		ImageCheckResult checkResult=new ImageCheckResult();
		checkResult.setFpzt("正常");
		checkResult.setBz("操作成功");
		checkResult.setReCode("0");
		String temp;
		String tempStr;
		String idxStr;
		String idxStr2;
		int idx1;
		int idx2;
		try{
			idxStr="<form method=\"post\" name=\"form1\" action=\"fpcy_jg_lscx.jsp\">";
			idxStr2="</table>";
			idx1 = responseText.indexOf(idxStr);
			idx2 = responseText.indexOf(idxStr2);
			// Keeps only the text between the form1 opening tag and the first closing table tag;
			// every later search runs inside this slice.
			temp = responseText.substring(idx1 +idxStr.length(), idx2);
			
			idxStr="<input name=\"nsrsbh\" id=\"nsrsbh\" value=\"";
			idx1 = temp.indexOf(idxStr);
			temp = temp.substring(idx1 +idxStr.length());
			
			idxStr="\" type=\"hidden\">";
			idx1 = temp.indexOf(idxStr);
			// temp is not advanced past the tax number here, so the next label search starts at
			// the tax number value.
			tempStr = temp.substring(0, idx1);
			System.out.println("开具单位税号编号:"+tempStr);
			checkResult.setKjdwnsrsbh(tempStr);
			
			idxStr="<td align=\"right\" class=\"black_12\" scope=\"row\"> 发票种类： </td>";
			idx1 = temp.indexOf(idxStr);
			temp = temp.substring(idx1 + idxStr.length());
			
			idxStr="<td width=\"40%\" class=\"black_12\" align=\"left\">";
			idxStr2="</td>";
			idx1 = temp.indexOf(idxStr);
			idx2 = temp.indexOf(idxStr2);
			// idx2 is the first closing td in temp, which must come after the value cell's opening
			// tag or substring throws.
			tempStr = temp.substring(idx1+ idxStr.length(), idx2);
			System.out.println("发票种类:"+tempStr);
			checkResult.setFpmc(tempStr);
			
			idxStr="<td class=\"black_12\" align=\"right\"> 发票金额： </td>";
			idx1 = temp.indexOf(idxStr);
			temp = temp.substring(idx1 + idxStr.length());
			
			idxStr = "<td class=\"black_12\" align=\"left\">";
			idxStr2 = "</td>";
			idx1 = temp.indexOf(idxStr);
			idx2 = temp.indexOf(idxStr2);
			tempStr = temp.substring(idx1 + idxStr.length(), idx2);
			System.out.println("开具金额:"+tempStr);
			checkResult.setKjje(tempStr);
			
			// Searched in the text after the amount label, so the name input must follow the
			// amount in the page; temp then starts just after the value's opening quote.
			idxStr = "<input name=\"nsrmc\" id=\"nsrmc\" value=\"";
			idx1 = temp.indexOf(idxStr);
			temp = temp.substring(idx1+idxStr.length());
			idxStr2 = "\" type=\"hidden\"></td>";
			idx2 = temp.indexOf(idxStr2);
			tempStr = temp.substring(0, idx2);
			System.out.println("开具单位名称:"+tempStr);
			checkResult.setKjdwmc(tempStr);
			
			idxStr = " <td class=\"black_12\" align=\"right\"> 发票状态： </td>";
			idx1 = temp.indexOf(idxStr);
			temp = temp.substring(idx1 + idxStr.length());
			
			idxStr = " <td align=\"left\" class=\"black_12\">";
			// The status cell must end with a hidden fpzt input whose value is N; a page with any
			// other value makes indexOf return -1 and the substring throw.
			idxStr2 = "<input name=\"fpzt\" id=\"fpzt\" value=\"N\" type=\"hidden\"></td>";
			idx1 = temp.indexOf(idxStr);
			idx2 = temp.indexOf(idxStr2);
			tempStr = temp.substring(idx1 + idxStr.length(), idx2);
			// Removes spaces, tabs, CRLF pairs and bare LF, so " 正常\r\n\t" becomes "正常"; a lone CR
			// would remain.
			tempStr = tempStr.replace(" ", "");
			tempStr = tempStr.replace("\t", "");
			tempStr = tempStr.replace("\r\n", "");
			tempStr = tempStr.replace("\n", "");
			
			System.out.println("发票状态:"+tempStr);
			checkResult.setFpzt(tempStr);
		
		}catch(Exception e){
			e.printStackTrace();
			Log.e(className , e.getMessage(), e);
			// Overrides the starting success values; fields set before the failure, such as the
			// tax number, stay in the result.
			checkResult.setFpzt("非正常");
			checkResult.setReCode("error-other1");
			checkResult.setReMessage("处理异常！" + e.getMessage());
			checkResult.setBz(e.getMessage());
		}
		
		return checkResult;
	}
}
