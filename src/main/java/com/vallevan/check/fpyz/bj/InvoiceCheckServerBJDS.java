/*
 * Checks an invoice against the Beijing local tax bureau's web lookup and fills an
 * ImageCheckResult with status codes and messages. Callers first use getVlidateCode to fetch the
 * captcha image, then pass the entered code in invoice.getCode() to invoiceCheck on the same
 * HttpClient. invoiceCheck posts the invoice code, number, password and captcha to URL, scrapes
 * the issuer name, tax id and form token from hidden inputs, then posts these to url2 and scrapes
 * amount, date, item rows and invoice name from the HTML. Text-matching failures surface as
 * exceptions caught into an "error-other1" result.
 */
package com.vallevan.check.fpyz.bj;

import android.util.Log;

import com.vallevan.check.service.InvoiceCheckServer;
import com.vallevan.check.vo.ImageCheckResult;
import com.vallevan.check.vo.ScanRecordInfo;
import com.vallevan.layout.fpyz.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class InvoiceCheckServerBJDS implements InvoiceCheckServer {
	/**
	 * Public static and mutable, so any class can change where the captcha, first lookup and
	 * detail lookup go.
	 */
	public static String validCodeUrl = "http://zwcx.tax861.gov.cn/image.jsp";//验证码
	public static String URL = "http://zwcx.tax861.gov.cn/fpcxjg.jsp";
	public static String url2 = "http://zwcx.tax861.gov.cn/getFpmx.jsp";
	/**
	 * Used as the log tag in most Log calls here.
	 */
	public static String className = InvoiceCheckServerBJDS.class.getName();
	
	/**
	 * Each failure path returns early with a reCode from "error-service", "error-codeerr",
	 * "error-no" or "error-url". On success reCode stays "0", as set after the first response.
	 */
	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo invoice,
			HttpClient httpclient) {
		ImageCheckResult checkResult = new ImageCheckResult();

		try {
			HttpPost httpPost = new HttpPost(URL);
			// These timeouts are written into the caller's client params, so they also apply to
			// every later request made with that client.
			httpclient.getParams().setParameter("http.connection.timeout",
					new Integer(20000));
			httpclient.getParams().setParameter("http.socket.timeout",
					new Integer(20000));
			// A null or empty captcha is sent as an empty "rand" field rather than being left out.
			String validCode = "";
			if (invoice.getCode() != null && invoice.getCode().length() > 0) {
				validCode = invoice.getCode();
			}
			Log.i("className", "网站验证码："+validCode);

			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("fpdmnumber",
					invoice.getPreInvoiceCode()));
			nvps.add(new BasicNameValuePair("fphmnumber",
					invoice.getPreInvoceNum()));
			nvps.add(new BasicNameValuePair("fppassword", invoice
					.getAuthCode()));
			nvps.add(new BasicNameValuePair("rand", validCode));
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
			HttpResponse response;
			try {
				showRequestInfo(httpPost);
				response = httpclient.execute(httpPost);
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(className, e.getMessage(), e);
				checkResult.setReCode("error-service");
				checkResult.setReMessage("北京地税机关发票验证服务异常！");
				checkResult.setErrMessage(e.getMessage());
				return checkResult;
			}
			String htmlTOKEN = "";
			int index = 0;
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity myEntity = response.getEntity();
				if (myEntity != null) {
					String responseText = EntityUtils.toString(myEntity);
					Log.i(className, responseText);
					// These defaults are set before the text checks so that the early returns
					// below report the invoice as not normal.
					checkResult.setFpzt("非正常");
					checkResult.setReCode("error-no");
					httpPost.abort();
					
					// The page text for a wrong captcha makes this a captcha error, and the
					// entered code is echoed back in errMessage.
					index = responseText.indexOf("验证码填写错误");
					if (index>=0) {
						checkResult.setReCode("error-codeerr");
						checkResult.setReMessage("验证码不正确！");
						checkResult.setErrMessage(invoice.getCode());
						return checkResult;
					}
					index = responseText.indexOf("信息不符");
					if (index>0) {
						checkResult.setFpzt("非正常");
						checkResult.setReCode("error-no");
						checkResult.setReMessage("此发票与北京市地方税务局后台数据信息不符!");
						return checkResult;
					}
					// Success is assumed at this point; if the hidden fields needed for the second
					// request are missing, the else branch at the end of this block overwrites it.
					checkResult.setFpzt("正常");
					checkResult.setBz("操作成功");
					checkResult.setReCode("0");
					checkResult.setReMessage("成功");
					
					index = responseText.indexOf("<input type=\"hidden\" name=\"kjdw\" value=\"");
					if (index>0) {
						// 40 is the length of the searched marker, so the substring starts at the
						// value itself. For value="ABC">, the next line cuts at "\">" and leaves
						// ABC.
						String temp = responseText.substring(index+40);
						temp = temp.substring(0,temp.indexOf("\">"));
						checkResult.setKjdwmc(temp);
						System.out.println(temp);
					}
					index = responseText.indexOf("<input type=\"hidden\" name=\"nsrsh\"  value=\"");
					if (index>0) {
						// 42 is the length of this marker, which has two spaces before value.
						String temp = responseText.substring(index+42);
						temp = temp.substring(0,temp.indexOf("\">"));
						checkResult.setKjdwnsrsbh(temp);
						System.out.println(temp);
					}
					index = responseText.indexOf("<input type=\"hidden\" name=\"inspur.tax.html.TOKEN\" value=\"");
					if (index>0) {
						// 57 is the length of the token marker. The token is stored only in the
						// local htmlTOKEN and is posted back in the second request.
						String temp = responseText.substring(index+57);
						htmlTOKEN = temp.substring(0,temp.indexOf("\">"));
						System.out.println(htmlTOKEN);
					}
				}
				
				// The detail request needs a non-empty tax id, a non-null issuer name and a
				// non-empty token. If any is missing, including when the first response had no
				// body, the invoice is reported as not normal.
				if (checkResult.getKjdwnsrsbh()!=null&&checkResult.getKjdwnsrsbh().length()>0&&checkResult.getKjdwmc()!=null&&!htmlTOKEN.equals("")) {
					HttpPost httpPost1 = new HttpPost(url2);
					List<NameValuePair> nvps1 = new ArrayList<NameValuePair>();
					// The detail page takes invoice code and number joined into one fphm value.
					nvps1.add(new BasicNameValuePair("fphm",invoice.getPreInvoiceCode()+invoice.getPreInvoceNum()));
					nvps1.add(new BasicNameValuePair("fpmm", invoice.getAuthCode()));
					nvps1.add(new BasicNameValuePair("kjdw", checkResult.getKjdwmc()));
					nvps1.add(new BasicNameValuePair("nsrsh", checkResult.getKjdwnsrsbh()));
					nvps1.add(new BasicNameValuePair("inspur.tax.html.TOKEN", htmlTOKEN));
					httpPost1.setEntity(new UrlEncodedFormEntity(nvps1, HTTP.UTF_8));
					try {
						response = httpclient.execute(httpPost1);
					} catch (Exception e) {
						e.printStackTrace();
						Log.i(className, e.getMessage(), e);
						checkResult.setReCode("error-service");
						checkResult.setReMessage("北京地税发票验证服务异常！");
						checkResult.setErrMessage(e.getMessage());
						return checkResult;
					}
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						HttpEntity myEntity1 = response.getEntity();
						if (myEntity1 != null) {
							String responseText = EntityUtils.toString(myEntity1).trim();
							Log.i(className, "网站返回结果："+responseText.length()+"->"+responseText);
							httpPost1.abort();
							
							// The second page uses different wording for a wrong captcha, so it is
							// checked again here.
							index = responseText.indexOf("验证码输入不正确");
							if (index>=0) {
								checkResult.setReCode("error-codeerr");
								checkResult.setReMessage("验证码不正确！");
								checkResult.setErrMessage(invoice.getCode());
								return checkResult;
							}
							index = responseText.indexOf("票面金额");
							if (index>0) {
								String temp = responseText.substring(index);
								// Takes the text after the first ";\">" up to "</table>" and
								// strips closing tags and whitespace before StringUtils.getJE
								// derives the amount. A missing "</table>" gives index -1 and
								// throws, which lands in the outer catch.
								temp = temp.substring(temp.indexOf(";\">")+3,temp.indexOf("</table>"));
								temp = temp.replace("</td>","");
								temp = temp.replace("</tr>","");
								temp = temp.replace(" ","");
								temp = temp.replace("\r\n","");
								temp = temp.replace("\t","");
								String kjje = StringUtils.getJE(temp);
								checkResult.setKjje(kjje);
								Log.d(className, kjje);
								temp = responseText.substring(responseText.indexOf("发票名称")+20);
								temp = temp.substring(temp.indexOf("\">")+2,temp.indexOf("</td>"));
								temp = temp.replace(" ","");
								temp = temp.replace("\r","");
								temp = temp.replace("\n","");
								checkResult.setFpmc(temp);
								Log.d(className, temp);
							}
							//正常消息
							String bz = "";
							// Both the "票面金额" and "开具金额" blocks can run. When both match, this
							// block's amount and invoice name overwrite the earlier ones.
							index = responseText.indexOf("开具金额");
							if (index>0) {
								String temp = responseText.substring(index);
								temp = temp.substring(temp.indexOf("\">")+2,temp.indexOf("</table>"));
								String kjje = StringUtils.getJE(temp);
								checkResult.setKjje(kjje);
								Log.d(className, "kjje:"+kjje);
								index = responseText.indexOf("开具时间");
								temp = responseText.substring(index);
								temp = temp.substring(temp.indexOf(":black;")+40,temp.indexOf(":black;")+60);
								temp = temp.replace(" ","");
								temp = temp.replace("\r","");
								temp = temp.replace("\n","");
								// An empty result from getPreKprq leaves the date out of bz.
								String kjrq = StringUtils.getPreKprq(temp);
								Log.d(className, "kjrq:"+kjrq);
								if (!kjrq.equals("")) {
									bz += "开票日期："+kjrq+",";
								}
								index = responseText.indexOf("<table id=\"flex1\" style=\"display:none\">");
								temp = responseText.substring(index);
								// The substring starts at the "\">" closing the table tag; the
								// optional group in the first replaceFirst below removes it.
								temp = temp.substring(temp.indexOf("\">"),temp.indexOf("</table>"));
								temp = temp.replace(" ","");
								temp = temp.replace("\r","");
								temp = temp.replace("\n","");
								// Each pass rewrites one row in place, and the loop repeats while
								// any "<tr><td>" remains. The body always runs once. For example,
								// "<tr><td>A</td><td>2</td><td>5</td><td>10</td></tr>" becomes "
								// 项目：A  数量：2  单价：5  金额：10". Spaces are stripped before the loop,
								// so only the inserted labels keep spaces.
								do {
									temp =temp.replaceFirst("(\">)?<tr><td>","  项目：");
									temp =temp.replaceFirst("</td><td>","  数量：");
									temp =temp.replaceFirst("</td><td>","  单价：");
									temp =temp.replaceFirst("</td><td>","  金额：");
									temp =temp.replaceFirst("</td></tr>","");
								}
								while (temp.indexOf("<tr><td>")!=-1);
								bz += temp;
								temp = responseText.substring(responseText.indexOf("发票名称")+20);
								temp = temp.substring(temp.indexOf("\">")+2,temp.indexOf("</td>"));
								temp = temp.replace(" ","");
								temp = temp.replace("\r","");
								temp = temp.replace("\n","");
								checkResult.setFpmc(temp);
								Log.d(className, "fpmc:"+temp);
							}
							// reCode is not set here; it keeps the "0" assigned after the first
							// response.
							checkResult.setFpzt("正常");
							checkResult.setReMessage("成功");
							if (bz.equals("")) checkResult.setBz("操作成功");
							else checkResult.setBz(bz);
						}
						else {
							// Reached when the detail response is 200 but has no body, so the
							// reported status is 200.
							checkResult.setReCode("error-url");
							checkResult.setReMessage("北京地税发票验证地址异常！("+response.getStatusLine().getStatusCode()+")");
							checkResult.setErrMessage(response.getStatusLine().getStatusCode()+"");
						}
					}
					else {
						checkResult.setReCode("error-url");
						checkResult.setReMessage("北京地税发票验证地址异常！("+response.getStatusLine().getStatusCode()+")");
						checkResult.setErrMessage(response.getStatusLine().getStatusCode()+"");
					}
				}
				else {
					checkResult.setFpzt("非正常");
					checkResult.setReCode("error-no");
					checkResult.setReMessage("此发票未显示购票单位，请到主管税务机关进行发票真伪鉴定！");
					checkResult.setBz("此发票未显示购票单位，请到主管税务机关进行发票真伪鉴定！");
					checkResult.setErrMessage(response.getStatusLine().getStatusCode()+"");
				}
			}
			else {
				checkResult.setReCode("error-url");
				checkResult.setReMessage("北京地税发票验证地址异常！("+response.getStatusLine().getStatusCode()+")");
				checkResult.setErrMessage(response.getStatusLine().getStatusCode()+"");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(className, e.getMessage(), e);
			checkResult.setReCode("error-other1");
			checkResult.setReMessage("处理异常！"+e.getMessage());
			checkResult.setErrMessage(e.getMessage());
		}
		return checkResult;
	}

	/**
	 * Prints to standard output only the headers set on the request object at the time of the
	 * call. It is called just before execute.
	 */
	public static void showRequestInfo(HttpPost httpPost){
		Header[] headers = httpPost.getAllHeaders();
        System.out.println("Post Header ..............");
		
        for (int i = 0; i < headers.length; i++) {
            Header header = headers[i];
            System.out.println(header.getName()+"="+header.getValue());
        }

	}
	
	@Override
	public byte[] getVlidateCode(HttpClient httpclient) {
		byte[] buf = null;
		try {
			Date date = new Date();
			// The current time in milliseconds is appended as "ran=0.<millis>", so each call
			// requests a different URL.
			String codeUrl = validCodeUrl+"?ran=0."+date.getTime();
			HttpGet httpGet = new HttpGet(codeUrl);
			HttpResponse response;
			try {
				 response = httpclient.execute(httpGet);
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(className, "请求"+validCodeUrl+"出错："+e.getMessage(), e);
				// This exception is caught again by the outer catch below. The final message
				// therefore carries both prefixes, "获取验证码出错：请求…出错：…".
				throw new RuntimeException("请求"+validCodeUrl+"出错："+e.getMessage());
			}
			Log.i(className, "获取验证码："+response.getStatusLine().getStatusCode());
			if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
				HttpEntity myEntity = response.getEntity();
				if (myEntity != null) {
					buf = EntityUtils.toByteArray(myEntity);
					httpGet.abort();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(className, "获取验证码出错："+e.getMessage(), e);
			throw new RuntimeException("获取验证码出错："+e.getMessage());
		}
		return buf;
	}

	private String getJE(String temp) {
		String s = "";
		temp = temp.replace(" ","");
		for (int i=0;i<temp.length();i++) {
			String t = temp.substring(i,i+1);
			if (i>0&&t.equals(".")) {
				s += t;
			}
			else {
				try {
					Integer.parseInt(t);
					s += t;
				}
				catch (Exception ex) {
					if (i>0&&s.indexOf(".")<=0&&s.length()>1) {
						s += ".";
					}
				}
			}
		}
		try {
			Float.valueOf(s);
		}
		catch (Exception ex) {
			s = "";
		}
		if (s.indexOf(".")>0&&s.length()>=s.indexOf(".")+3) {
			s = s.substring(0,s.indexOf(".")+3);
		}
		return s;
	}

}
