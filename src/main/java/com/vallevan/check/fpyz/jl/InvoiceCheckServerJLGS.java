/*
 * Checks an invoice against the Jilin state tax web service by driving its web pages through an
 * HttpClient the caller supplies. getVlidateCode downloads the verification image for a person to
 * read. invoiceCheck then opens the index page, posts the invoice code, the invoice number and the
 * typed verification code, and sorts the HTML reply into an ImageCheckResult. Both methods use
 * whatever client is passed in, so any session that client keeps links the image to the later
 * post. invoiceCheck reports failures through reCode values, while getVlidateCode throws
 * RuntimeException.
 */
package com.vallevan.check.fpyz.jl;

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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 国税发票验证服务。
 **/
public class InvoiceCheckServerJLGS implements InvoiceCheckServer {
	/**
	 * These endpoints are public, static and not final, so changing one redirects every instance;
	 * validCodeUrl serves the verification image, url receives the form post and window is fetched
	 * first to open the session.
	 */
	public static String validCodeUrl = "http://222.161.58.86:8601/FPLX/new/image.jsp";
	public static String url = "http://222.161.58.86:8601/FPLX/new/fpwscx_jg_new1.jsp";
	public static String window = "http://222.161.58.86:8601/FPLX/new/index.jsp";
	public static String iframe = "http://222.161.58.86:8601/FPLX/new/fplx_cx.jsp";

	/**
	 * Used as the Android log tag in every Log.i call below.
	 */
	public static String className = InvoiceCheckServerJLGS.class.getName();

	public InvoiceCheckServerJLGS() {
	}

	/**
	 * Every path returns a result instead of throwing: error-service when the post itself fails,
	 * error-url on a non-200 status, error-codeerr or error-no for the two recognised rejection
	 * pages, error-other1 for any other exception, and "0" for success.
	 */
	public ImageCheckResult invoiceCheck(ScanRecordInfo sri,
			HttpClient httpclient) {

		ImageCheckResult checkResult = new ImageCheckResult();
		HttpResponse response = null;
		try {
			HttpPost httpPost=new HttpPost(url);
			// Both timeouts are written into the shared client's parameters, so they stay in force
			// for later requests on that client, including getVlidateCode.
			httpclient.getParams().setParameter("http.connection.timeout",
					20 * 1000);
			httpclient.getParams()
					.setParameter("http.socket.timeout", 20 * 1000);

			// A null or empty code is not rejected; it is posted as an empty input1 field.
			String validCode = "";
			if (sri.getCode() != null && sri.getCode().length() > 0) {
				validCode =sri.getCode();
			}

			HttpGet httpGetWindow = new HttpGet(window);
			httpGetWindow.setHeader("Referer", window);
			httpGetWindow.setHeader("Host", "222.161.58.86:8601");
			httpGetWindow.setHeader("Accept-Language", "zh-CN");
			httpGetWindow
					.setHeader(
							"User-Agent",
							"Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; WOW64; Trident/7.0; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; Media Center PC 6.0; .NET4.0C; .NET4.0E; InfoPath.3");
			
			// 先访问首页建立会话
			httpclient.execute(httpGetWindow);
			
			// The form fields are URL-encoded as UTF-8 below; sri supplies the invoice code and
			// the invoice number.
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("fp_dm", sri.getPreInvoiceCode()));
			nvps.add(new BasicNameValuePair("fp_hm", sri.getPreInvoceNum()));
			nvps.add(new BasicNameValuePair("input1", validCode));
			nvps.add(new BasicNameValuePair("000", "432100"));
			

			httpPost.setHeader("Referer","http://222.161.58.86:8601/FPLX/new/fplx_cx.jsp");
			httpPost.setHeader("Accept","application/x-ms-application, image/jpeg, application/xaml+xml, image/gif, image/pjpeg, application/x-ms-xbap, */*");
			httpPost.setHeader("Accept-Language","zh-CN");
			httpPost.setHeader("User-Agent","Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; WOW64; Trident/7.0; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; Media Center PC 6.0; .NET4.0C; .NET4.0E; InfoPath.3");
			httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
			httpPost.setHeader("Host", "222.161.58.86:8601");
			
			httpPost.setEntity(new UrlEncodedFormEntity(nvps,"UTF-8"));

			// Only a failure of the post itself lands here, which keeps error-service separate
			// from later parsing failures reported as error-other1.
			try {
				showRequestInfo(httpPost);
				response = httpclient.execute(httpPost);

			} catch (Exception e) {
				e.printStackTrace();
				Log.i(className, e.getMessage(), e);
				checkResult.setReCode("error-service");
				checkResult.setReMessage("吉林国税发票验证服务异常！");
				checkResult.setErrMessage(e.getMessage());
				return checkResult;
			}

			// For a status such as 500 the message ends in "(500)" and errMessage holds "500".
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity myEntity = response.getEntity();
				// A 200 reply with no entity sets no reCode at all and falls through to return an
				// empty result.
				if (myEntity != null) {
					String responseText = EntityUtils.toString(myEntity);
					// The wrong-code phrase is checked before the no-such-invoice phrase, and any
					// page that contains neither is counted as a valid invoice.
					if(responseText.contains("您输入的验证码不正确")){
						checkResult.setReCode("error-codeerr");
						checkResult.setReMessage("验证码不正确！");
						checkResult.setErrMessage(validCode);
					}else if(responseText.contains("无该发票相关信息")){
						checkResult.setFpzt("非正常");
						checkResult.setReCode("error-no");
						checkResult.setReMessage("您查询的发票号码不存在");
					} else {
						checkResult.setFpzt("正常");
						checkResult.setBz("操作成功");
						checkResult.setReCode("0");
						checkResult.setReMessage("成功");
						// Tabs and line breaks are removed so the fixed-length windows below cover
						// the label, its markup and the value as one run of text.
						responseText=responseText.replace("\t", "").replace("\r", "").replace("\n", "");
						String startStr="纳税人识别号：";
						int index=responseText.indexOf(startStr);
						if(index==-1){
						}else{
							// The code takes the 94 characters that start at the label, deletes
							// known tag fragments and keeps whatever follows the label, so
							// "纳税人识别号：</span></td><td ...>123</td></tr>" ends up as "123". If
							// fewer than 94 characters follow, substring throws and the outer
							// catch returns error-other1.
							String temp=responseText.substring(index,index+94);
							temp=temp.replace("<td width=\"289\" align=\"left\" bgcolor=\"#FFFCF0\">","").replace("</span>","").replace("tr","").replace("td","").replace("</>","").replace("<","");
							index=temp.indexOf(startStr);
							checkResult.setKjdwnsrsbh(temp.substring(startStr.length()+index,temp.length()));
						}
						startStr="纳税人名称：";
						index=responseText.indexOf(startStr);
						if(index==-1){
						}else{
							// This uses the same window technique as the taxpayer number, with an
							// 82-character window and one more fragment, "> h", removed.
							String temp=responseText.substring(index,index+82);
							temp=temp.replace("<td align=\"left\" bgcolor=\"#FFFCF0\">","").replace("</span>","").replace("tr","").replace("td","").replace("</>","").replace("<","").replace("> h","");
							index=temp.indexOf(startStr);
							checkResult.setKjdwmc(temp.substring(startStr.length()+index,temp.length()));
						}
					}
				}
			} else {
				checkResult.setReCode("error-url");
				checkResult.setReMessage("吉林国税发票验证地址异常！("
						+ response.getStatusLine().getStatusCode() + ")");
				checkResult.setErrMessage(response.getStatusLine()
						.getStatusCode() + "");
				return checkResult;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(className, e.getMessage());
			checkResult.setReCode("error-other1");
			checkResult.setReMessage("处理异常！" + e.getMessage());
			checkResult.setErrMessage(e.getMessage());
			return checkResult;
		}

		return checkResult;
	}

	/**
	 * Prints every header of the prepared post to standard output, one name=value per line, before
	 * it is sent.
	 */
	public static void showRequestInfo(HttpPost post) {
		Header[] heads = post.getAllHeaders();
		System.out.println("Post Header ..............");
		for (int i = 0; i < heads.length; i++) {
			Header h = heads[i];
			System.out.println(h.getName() + "=" + h.getValue());
		}
	}

	/* 获取发票中心验证码图片 */
	public byte[] getVlidateCode(HttpClient httpclient) {
		// The method returns the image bytes, or null when the status is not 200 or there is no
		// entity. An exception from execute is wrapped, and the outer catch wraps it again, so the
		// caller sees both message prefixes.
		try {
			byte[] vCode = null;
			HttpGet httpget = new HttpGet(validCodeUrl);
			HttpResponse response = null;
			try {
				
				httpget.setHeader("Referer", "http://222.161.58.86:8601/FPLX/new/fplx_cx.jsp");
				httpget.setHeader("Accept","application/x-ms-application, image/jpeg, application/xaml+xml, image/gif, image/pjpeg, application/x-ms-xbap, */*");
				httpget.setHeader("Accept-Language","zh-CN");
				httpget.setHeader("User-Agent","Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; WOW64; Trident/7.0; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; Media Center PC 6.0; .NET4.0C; .NET4.0E; InfoPath.3");
				httpget.setHeader("Content-Type", "application/x-www-form-urlencoded");
				httpget.setHeader("Host", "222.161.58.86:8601");
				httpget.setHeader("Accept-Encoding","gzip, deflate");
				httpget.setHeader("Connection","Keep-Alive");
				httpget.setHeader("Cache-Control","no-cache");

				response = httpclient.execute(httpget);
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(className, "请求" + validCodeUrl + "出错：" + e.getMessage(), e);
				throw new RuntimeException("请求" + validCodeUrl + "出错："
						+ e.getMessage());
			}
			Log.i(className, "获取验证码：" + response.getStatusLine().getStatusCode());

			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity myEntity = response.getEntity();
				if (myEntity != null) {
					vCode = EntityUtils.toByteArray(myEntity);
					// The body has already been read into vCode, so aborting the request only ends
					// the exchange.
					httpget.abort();
				}
			}
			return vCode;
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(className, "获取验证码出错：" + e.getMessage(), e);
			throw new RuntimeException("获取验证码出错：" + e.getMessage());
		}
	}

	@SuppressWarnings("unused")
	private ImageCheckResult parseResult(String str) {
		Log.i(className, "转换结果返回的字符串：" + str);
		
		ImageCheckResult result = new ImageCheckResult();
		// 查询结果区域开始
		String idxStr = "<table bordercolor=\"#0099FF\" border=\"1\" width=\"91%\" cellspacing=\"0\" cellpadding=\"0\" height=\"77\"  >";
		int i = str.indexOf(idxStr);
		// 获取表格行
		if (i > -1) {
			// 查询结果区域
			str = str.substring(i);
			idxStr = "<font size=\"3\">";
			i = str.indexOf(idxStr);
			// If the size-3 font marker is missing, i is -1, so substring throws.
			str = str.substring(0, i);
			idxStr = "</tr>";
			i = str.indexOf(idxStr);
			// 真正开始
			str = str.substring(i + idxStr.length());
			str = str.replace("\r\n", "");// 去回车换行
			str = str.replace("\t", "");// 去制表符
			str = str.replace(" ", "");// 去空格
			str = str.replace("<tr>", "");
			str = str.replace("<fontsize=\"2\">", "");
			str = str.replace("</font>", "");
			str = str.replace("</td><tdalign=\"center\">", "");
			
			System.out.println("================返回结果截串================");
			System.out.println(str);
			System.out.println("================返回结果截串================");

			String[] arrStr = str.split("</td>");
			// 第二个：名称
			idxStr = "<tdalign=\"center\"width=\"197\">";
			i = arrStr[2].indexOf(idxStr);
			str = arrStr[2].substring(i + idxStr.length());
			result.setKjdwmc(str);
			// 第三个：发票名称
			idxStr = "<tdalign=\"center\"width=\"221\">";
			i = arrStr[3].indexOf(idxStr);
			str = arrStr[3].substring(i + idxStr.length());
			result.setFpmc(str);
			// 第四个：开具金额
			idxStr = "<tdalign=\"center\"width=\"67\">";
			i = arrStr[4].indexOf(idxStr);
			str = arrStr[4].substring(i + idxStr.length());
			result.setKjje(str);
			// 第六个：发票状态
			idxStr = "<tdalign=\"center\"width=\"72\"height=\"29\">";
			i = arrStr[6].indexOf(idxStr);
			str = arrStr[6].substring(i + idxStr.length());
			result.setFpzt(str);
		}

		return result;
	}

}
