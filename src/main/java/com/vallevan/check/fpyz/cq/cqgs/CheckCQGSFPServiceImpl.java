/*
 * Checks a printed tax invoice against a remote verification page by posting its code, number,
 * payer name and a user-typed verification code, then reading the HTML that comes back.
 * getVlidateCode returns the verification image as raw bytes, and the code typed for it arrives
 * later through record.getCode(). Both methods use the HttpClient the caller passes in.
 * invoiceCheck does not throw: it reports the outcome through ImageCheckResult codes, "0" on a
 * match and otherwise error-codeerr, error-no, error-url, error-service or error-other1.
 */
package com.vallevan.check.fpyz.cq.cqgs;

import android.util.Log;

import com.vallevan.check.service.InvoiceCheckServer;
import com.vallevan.check.vo.ImageCheckResult;
import com.vallevan.check.vo.ScanRecordInfo;

import java.util.ArrayList;
import java.util.Date;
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
import org.apache.http.util.EntityUtils;

public class CheckCQGSFPServiceImpl implements InvoiceCheckServer {

	/**
	 * Image endpoint for the verification code; getVlidateCode appends a timestamp query to it so
	 * that each request URL differs.
	 */
	public static String validCodeUrl = "http://218.70.65.72:3002/fpcx/image.jsp";
	// 国税发票查验地址
	public static String url = "http://218.70.65.72:3002/fpcx/aa";
	/**
	 * Tag used for every Log call in this class.
	 */
	public static String className = CheckCQGSFPServiceImpl.class.getName();

	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo record,
			HttpClient httpclient) {
		ImageCheckResult result = new ImageCheckResult();
		try {
			HttpPost httpPost = new HttpPost(url);

			// Timeouts are in milliseconds (20000 = 20 s) and are set on the caller's client
			// parameters, so they also apply to later requests made through that client.
			httpclient.getParams().setParameter("http.connection.timeout",
					20000);
			httpclient.getParams().setParameter("http.socket.timeout", 20000);

			// An absent or empty code is sent as an empty string rather than null, and it is
			// upper-cased when added to the form.
			String validCode = "";
			if (record.getCode() != null && record.getCode().length() > 0) {
				validCode = record.getCode();
			}
			Log.i(className, "网站验证码：" + validCode);

			List<NameValuePair> nvps = new ArrayList<NameValuePair>(); // 生成请求参数
			// isdk is always "2"; the three record values are sent exactly as the getters return
			// them, with no checks.
			nvps.add(new BasicNameValuePair("isdk", "2"));
			nvps.add(new BasicNameValuePair("fpdm1", record.getPreInvoiceCode()));
			nvps.add(new BasicNameValuePair("fphm1", record.getPreInvoceNum()));
			nvps.add(new BasicNameValuePair("nsrmc1", record.getPreEntName()));
			nvps.add(new BasicNameValuePair("sjm1", validCode.toUpperCase()));

			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			HttpResponse response;
			// Only a failure of execute is reported as error-service; a failure while building the
			// entity reaches the outer catch as error-other1.
			try {
				httpPost.addHeader("Host", "218.70.65.72:3002");
				httpPost.addHeader("User-Agent",
						"Mozilla/5.0 (Windows NT 6.1; WOW64; rv:34.0) Gecko/20100101 Firefox/34.0");
				httpPost.addHeader("Accept",
						"application/json, text/javascript, */*");
				httpPost.addHeader("Accept-Language",
						"zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3");
				httpPost.addHeader("Content-Type",
						"application/x-www-form-urlencoded; charset=UTF-8");
				httpPost.addHeader("Referer", "http://218.70.65.72:3002/fpcx/aa");
				response = httpclient.execute(httpPost);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(className, e.getMessage(), e);
				result.setReCode("error-service");
				result.setReMessage("重庆国税发票验证服务异常！");
				result.setErrMessage(e.getMessage());
				return result;
			}
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity myEntity = response.getEntity();
				if (myEntity != null) {
					String responseText = EntityUtils.toString(myEntity);

					Log.d(className, "网站返回结果：" + responseText);
					int index = 0;
					// The wrong-code text is tested first, so a page showing it is reported as
					// error-codeerr even if it also lacks the payer-name label tested next.
					if ((index = responseText.indexOf("验证码错误")) >= 0) {
						result.setReCode("error-codeerr");
						result.setReMessage("验证码不正确！");
						result.setErrMessage(validCode);
						httpPost.abort();
						return result;
					}
					// A page without the seller's name (e.g. no such invoice) confirms nothing.
					if ((index = responseText.indexOf("开票方名称不符")) > 0 || responseText.indexOf("纳税人名称") == -1) {
						result.setFpzt("非正常");
						result.setReCode("error-no");
						result.setReMessage("此发票与重庆市国家税务局后台数据信息不符!");
						httpPost.abort();
						return result;
					} else {
						// Each field is taken by skipping a fixed count past the start of its
						// label (26, 28 and 27 characters) and cutting at the next </td>; if no
						// </td> follows, substring throws and the outer catch returns
						// error-other1.
						if ((index = responseText.indexOf("发票名称")) != -1) {
							String temp = responseText.substring(index + 26);
							temp = temp.substring(0, temp.indexOf("</td>"));
							result.setFpmc(temp);
						}
						if ((index = responseText.indexOf("纳税人识别号")) != -1) {
							String temp = responseText.substring(index + 28);
							temp = temp.substring(0, temp.indexOf("</td>"));
							result.setKjdwnsrsbh(temp);
						}
						if ((index = responseText.indexOf("纳税人名称")) != -1) {
							String temp = responseText.substring(index + 27);
							temp = temp.substring(0, temp.indexOf("</td>"));
							result.setKjdwmc(temp);
						}
					}
					// Reaching here means the page had the payer-name label and no mismatch text;
					// the fixed invoice name set last replaces any fpmc value parsed above.
					result.setFpzt("正常");
					result.setBz("操作成功");
					result.setReCode("0");
					result.setReMessage("成功");
					result.setFpmc("重庆市国家税务局通用机打发票");
				}
			} else {
				// Any non-200 status, for example 404, becomes error-url, with the number put both
				// in the message and in errMessage.
				result.setReCode("error-url");
				result.setReMessage("重庆国税发票验证地址异常！("
						+ response.getStatusLine().getStatusCode() + ")");
				result.setErrMessage(response.getStatusLine().getStatusCode()
						+ "");
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e(className, ex.getMessage(), ex);
			result.setReCode("error-other1");
			result.setReMessage("处理异常！" + ex.getMessage());
			result.setErrMessage(ex.getMessage());
			return result;
		}
		return result;
	}

	/**
	 * Returns the image body as bytes, or null when the status is not 200 or there is no entity;
	 * every failure, including the request itself, is thrown as a RuntimeException rather than
	 * returned.
	 */
	@Override
	public byte[] getVlidateCode(HttpClient httpclient) {
		try {
			byte[] validCode = null;
			// 取得验证码图片
			Date dt = new Date();
			// For example, a time of 12345 ms gives image.jsp?sid=0.12345.
			String imgurl = validCodeUrl + "?sid=0." + dt.getTime();
			HttpGet httpget = new HttpGet(imgurl);
			HttpResponse response;
			try {
				response = httpclient.execute(httpget);
			} catch (Exception e) {
				e.printStackTrace();
				// This RuntimeException is caught by the outer catch and wrapped once more, so the
				// final message carries both prefixes.
				Log.i(className, "请求" + validCodeUrl + "出错：" + e.getMessage(), e);
				throw new RuntimeException("请求" + validCodeUrl + "出错："
						+ e.getMessage());
			}
			Log.i(className, "获取验证码：" + response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity myEntity = response.getEntity();
				if (myEntity != null) {
					validCode = EntityUtils.toByteArray(myEntity);
					// The body has already been read into the array, so abort only drops the
					// connection and loses no data.
					httpget.abort();
				}
			}
			return validCode;
		}

		catch (Exception ex) {
			ex.printStackTrace();
			Log.i(className, "获取验证码出错：" + ex.getMessage(), ex);
			throw new RuntimeException("获取验证码出错：" + ex.getMessage());
		}
	}

}
