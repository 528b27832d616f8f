/*
 * Checks a network invoice against a remote query page with no captcha. invoiceCheck posts the
 * record's auth code, invoice date and amount as a form. Before that, it sends one bodyless post
 * to a second page on the same host and discards the reply, then sorts the main HTML answer by
 * status and marker text. A normal page goes to parseResult, which moves forward through the HTML
 * with successive indexOf/substring cuts to collect the tax number, invoice type, amount, issuer
 * name and status. invoiceCheck returns every failure as a reCode/reMessage pair, and
 * getVlidateCode always returns null.
 */
package com.vallevan.check.fpyz.ln;

import android.util.Log;

import com.vallevan.check.service.InvoiceCheckServer;
import com.vallevan.check.vo.ImageCheckResult;
import com.vallevan.check.vo.ScanRecordInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class InvoiceCheckServerLNGS_DLWLFP implements InvoiceCheckServer {
	public static String url = "http://59.46.214.46:7002/fpcx/include2/fpcy_jg_lscx_wpcx.jsp";
	public static String className = InvoiceCheckServerLNGS_DLWLFP.class.getName();

	/**
	 * 返回值说明： reCode reMessage 0 成功 error-service 发票验证服务异常 error-limited 请求受限
	 * error-url 发票验证地址异常 error-other1 程序代码异常 error-infoErr 查询信息不一致
	 */
	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo record,HttpClient httpclient) {
		ImageCheckResult result = new ImageCheckResult();
		try {
			
			HttpPost httpPost = new HttpPost(url);
			// The timeouts stay set on the caller's client for every later request it makes.
			httpclient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
			httpclient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 20000);
			String vlidateCode = "";
			if (record.getCode() != null && record.getCode().length()>0) {
				vlidateCode = record.getCode();
			}
			// 创建参数队列
			List<NameValuePair> formparams = new ArrayList<NameValuePair>();
			// The first four pairs are constants sent unchanged on every call; only the last three
			// vary per record.
			formparams.add(new BasicNameValuePair("ywlx", "FPCX_WLFP"));
			formparams.add(new BasicNameValuePair("ywlxbf", "FPCX_WLFP"));
			formparams.add(new BasicNameValuePair("anbz", "wqr"));
			formparams.add(new BasicNameValuePair("cxbz", "lscx"));
			formparams.add(new BasicNameValuePair("zjlsh", record.getAuthCode()));
			formparams.add(new BasicNameValuePair("rq_wp", record.getPreInvoiceDate()));
			formparams.add(new BasicNameValuePair("je_wp",record.getPreMoneySum()));
			UrlEncodedFormEntity uefEntity = new UrlEncodedFormEntity(
					formparams, "UTF-8");
			httpPost.setEntity(uefEntity);

			// Execute and get the response.
			HttpResponse response = null;
			try {

				showRequestInfo(httpPost);
				// This preliminary post has no form body, and its reply is consumed and thrown
				// away before the main post. Any exception here, including a reply with no entity,
				// is reported as error-service.
				HttpPost httpPost1 = new HttpPost("http://59.46.214.46:7002/fpcx/include2/wlfpcybd_lscx_wpcx.jsp");
				httpclient.execute(httpPost1).getEntity().consumeContent();
				response = httpclient.execute(httpPost);
			} catch (Exception ex) {
				ex.printStackTrace();
				Log.i(className, ex.getMessage(), ex);
				result.setReCode("error-service");
				result.setReMessage("大连国税发票验证服务异常！");
				result.setErrMessage(ex.getMessage());
				return result;
			}
			// A non-200 status gives error-url with the code in both fields; a 200 with no entity
			// leaves the result codes unset.
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {

					String resStr = EntityUtils.toString(entity);
					// An empty body is treated as a rate limit.
					if (resStr.length() == 0) {
						result.setReCode("error-limited");
						result.setReMessage("请求受限！");
						result.setErrMessage("请求受限！");
						return result;
					}
					// Both phrases must appear. errMessage is the server's own text, from the
					// first phrase up to the next closing cell tag; if no such tag follows,
					// substring throws and the outer catch reports error-other1.
					if (resStr.indexOf("你录入的发票内容（网络发票号")>-1 && resStr.indexOf("无法查到相应的信息，请确认录入信息是否准确")>-1){
						result.setReCode("error-infoErr");
						result.setReMessage("数据错误");	
						String temp = resStr.substring(resStr.indexOf("你录入的发票内容（网络发票号"));
						temp = temp.substring(0,temp.indexOf("</td>"));
						System.out.println("错误信息："+temp);
						result.setErrMessage(temp);	
						return result;
					}
					// The site's "异常44:" marker also maps to error-limited, with a different
					// message.
					if (resStr.indexOf("异常44:")>-1) {
						result.setReCode("error-limited");
						result.setReMessage("网站异常！");						
						result.setErrMessage("网站异常！");
						return result;
					}
					
					// parseResult throws when the form marker is missing, and invoiceCheck turns
					// that into error-other1.
					result = parseResult(resStr);
					result.setBz("操作成功");
					result.setReCode("0");
					result.setReMessage("成功");

				}

			} else {
				result.setReCode("error-url");
				result.setReMessage("大连国税发票验证地址异常！("
						+ response.getStatusLine().getStatusCode() + ")");
				result.setErrMessage(String.valueOf(response.getStatusLine()
						.getStatusCode()));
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

	public static void showRequestInfo(HttpPost pm) {
		Header[] allHead = pm.getAllHeaders();
		System.out.println("Post Header ..............");

		for (int i = 0; i < allHead.length; i++) {
			Header header = allHead[i];
			System.out.println(header.getName() + "=" + header.getValue());
		}

	}
	


	/**
	 * 此查询不需要验证码，始终返回 null
	 */
	@Override
	public byte[] getVlidateCode(HttpClient httpclient) {
		
		return null;
	}

	/**
	 * fpzt, bz and reCode are preset; a successful parse overwrites fpzt, and invoiceCheck sets bz
	 * and reCode again anyway.
	 */
	private ImageCheckResult parseResult(String responseText) {

		Log.i(className, "转换结果返回的字符串：" + responseText);
		ImageCheckResult res = new ImageCheckResult();
		res.setFpzt("正常");
		res.setBz("操作成功");
		res.setReCode("0");
				
		String idxStr = "<form method=\"post\" name=\"form1\" action=\"fpcy_jg_lscx_wpcx.jsp\">";
		int idx1 = responseText.indexOf(idxStr);
		if (idx1 > -1) {
			// 查询有效
			String idxStr2 = "</table>";
			// idx2 is the first "</table>" in the whole page, not the first after the form; if one
			// comes earlier, substring throws.
			int idx2 = responseText.indexOf(idxStr2);
			String temp = responseText.substring(idx1 + idxStr.length(),idx2);
			System.out.println("===================返回结果第一次截串==================");
			System.out.println(temp);
			System.out.println("===================返回结果第一次截串==================");
			////第二次截串
			idxStr = "<input name=\"nsrsbh\" id=\"nsrsbh\" value=\"";
			// From here each cut shortens temp, so every search starts after the previous marker,
			// and the fields must appear in this order on the page.
			idx1 = temp.indexOf(idxStr);
			temp = temp.substring(idx1 + idxStr.length());
			System.out.println("===================返回结果第二次截串==================");
			System.out.println(temp);
			System.out.println("===================返回结果第二次截串==================");
			////第三次截串，开具单位税号编号
			idxStr = "\" type=\"hidden\">";
			idx1 = temp.indexOf(idxStr);		
			// The tax number is read without moving temp forward, so the invoice-type search still
			// starts just after the nsrsbh value.
			String tempStr = temp.substring(0, idx1);
			System.out.println("开具单位税号编号:"+tempStr);
			res.setKjdwnsrsbh(tempStr);
			//第四次截串，发票种类
			idxStr = "<td align=\"right\" class=\"black_12\" scope=\"row\"> 发票种类： </td>";
			idx1 = temp.indexOf(idxStr);
			temp = temp.substring(idx1+idxStr.length());			
			//第五次截串，发票种类
			idxStr = "<td width=\"69%\" class=\"black_12\" align=\"left\">";
			idxStr2 = "</td>";
			idx1= temp.indexOf(idxStr);
			// Because temp now begins right after the type label, the first "</td>" is the one
			// closing the value cell.
			idx2 = temp.indexOf(idxStr2);
			tempStr = temp.substring(idx1+idxStr.length(), idx2);
			System.out.println("发票种类:"+tempStr);
			res.setFpmc(tempStr);
			//第六次截串，发票金额
			idxStr = "<td class=\"black_12\" align=\"right\"> 发票金额： </td>";
			idx1 = temp.indexOf(idxStr);
			temp = temp.substring(idx1+idxStr.length());
			idxStr = "<td class=\"black_12\" align=\"left\">";
			idxStr2 = "</td>";
			idx1= temp.indexOf(idxStr);
			// As with the invoice type, the first "</td>" after the amount label closes the amount
			// cell.
			idx2 = temp.indexOf(idxStr2);
			tempStr = temp.substring(idx1+idxStr.length(), idx2);
			System.out.println("开具金额:"+tempStr);
			res.setKjje(tempStr);
			//第七次截串，开具单位名称
			idxStr = "<input name=\"nsrmc\" id=\"nsrmc\" value=\"";
			// The issuer name is searched after the amount cell, so this hidden input must come
			// later in the page than the amount.
			idx1 = temp.indexOf(idxStr);
			temp = temp.substring(idx1+idxStr.length());
			idxStr2 = "\" type=\"hidden\"></td>";
			idx2 = temp.indexOf(idxStr2);
			tempStr = temp.substring(0, idx2);
			System.out.println("开具单位名称:"+tempStr);
			res.setKjdwmc(tempStr);
			//第八次截串，发票状态
			idxStr = " <td class=\"black_12\" align=\"right\"> 发票状态： </td>";
			idx1 = temp.indexOf(idxStr);
			temp = temp.substring(idx1+idxStr.length());
			idxStr = " <td align=\"left\" class=\"black_12\">";
			idxStr2 = "<input name=\"fpzt\" id=\"fpzt\" value=\"";
			idx1 = temp.indexOf(idxStr);
			idx2 = temp.indexOf(idxStr2);
			tempStr = temp.substring(idx1+idxStr.length(), idx2);
			// All whitespace is removed from the status cell: a value of " 正常 \r\n\t" becomes
			// "正常".
			tempStr = tempStr.replace(" ","").replace("\t", "").replace("\r\n", "").replace("\n", "");
			System.out.println("发票状态:"+tempStr);
			res.setFpzt(tempStr);
			
		} else {
			throw new IllegalStateException("返回结果格式异常");
		}
		return res;
	}
}
