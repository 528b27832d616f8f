/*
 * Checks an invoice against a tax query servlet that takes a JSON parameter block inside a form
 * POST, and fetches that service's captcha image. As with the other checker, getVlidateCode and
 * invoiceCheck should share one HttpClient so the typed captcha belongs to the session the query
 * is sent in. invoiceCheck fills a QueryParams from the record, serializes it with Gson, and maps
 * the JSON reply's rtnCode onto an ImageCheckResult, turning every failure into a result code.
 */
package com.vallevan.check.fpyz.gz.gzds;

import android.util.Log;

import com.google.gson.Gson;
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
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CheckGZDSSGServiceImpl implements InvoiceCheckServer {

	//验证码图片地址
	public static String validCodeUrl = "http://222.85.130.151:6011/wlfpcy/wlfp/fpcy_gz/image.jsp?0.7572437409515241";
	//校验发票的地址
	public static String url = "http://222.85.130.151:6011/wlfpcy/WebServlet";
	/**
	 * Tag passed to every Log call in this class.
	 */
	public static String className = CheckGZDSSGServiceImpl.class.getName();

	/**
	 * Unlike the other checker, this request sends no Cookie header and no browser headers, and it
	 * loads no page first.
	 */
	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo record,
			HttpClient httpclient) {
		ImageCheckResult result = new ImageCheckResult();
		try {
			HttpPost httpPost = new HttpPost(url);
			httpclient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
			httpclient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 20000);
			
			String validCode = "";
			if (record.getCode() != null && record.getCode().length() > 0) {
				validCode = record.getCode();
			}
			Log.i(className, "网站验证码：" + validCode);

			// 设置参数
			QueryParams qp = new QueryParams();
			// A null record value is left out of the JSON, since a default Gson instance does not
			// serialize null fields.
			qp.setFp_dm(record.getPreInvoiceCode());
			qp.setFphm(record.getPreInvoceNum());
			qp.setKprq(record.getPreInvoiceDate());
			qp.setJe(record.getPreMoneySum());
			qp.setRand(validCode);
			Gson gs = new Gson();

			List<NameValuePair> nvps = new ArrayList<NameValuePair>();

			// service and serviceMethod are fixed; the invoice data travels only inside the JSON
			// string in parameters.
			nvps.add(new BasicNameValuePair("service", "S_WLFPCY"));
			nvps.add(new BasicNameValuePair("serviceMethod", "doService"));
			nvps.add(new BasicNameValuePair("parameters", gs.toJson(qp)));
			httpPost.setEntity(new UrlEncodedFormEntity(nvps,HTTP.UTF_8));


			HttpResponse response;
			// A failing POST is reported as "error-service", apart from parsing errors.
			try {
				response = httpclient.execute(httpPost);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(className, e.getMessage(), e);
				result.setReCode("error-service");
				result.setReMessage("贵州地税发票验证服务异常！");
				result.setErrMessage(e.getMessage());
				return result;
			}

			StatusLine status = response.getStatusLine();
			if (status.getStatusCode() != HttpStatus.SC_OK) {
				result.setReCode("error-url");
				result.setReMessage("贵州地税发票验证地址异常！("+ status.getStatusCode() + ")");
				result.setErrMessage(status.getStatusCode()+"");
				return result;
			}
			HttpEntity myEntity = response.getEntity();
			if (myEntity != null) {
				String responseText = EntityUtils.toString(myEntity);
				Log.d(className, "网站返回结果：" + responseText);
				// The body is already copied into responseText, so aborting only ends the request
				// while parsing goes on with the copy.
				httpPost.abort();
				// A reply that is not JSON, such as an HTML error page, makes this constructor
				// throw, and the outer catch reports error-other1.
				JSONObject js = new JSONObject(responseText);
				// rtnCode "2000" counts as a match; if kjxx lacks KPF_MC or KPF_SBH, getString
				// throws and the result becomes error-other1 instead of success.
				if(js.has("rtnCode")&&js.getString("rtnCode").equals("2000")){
					System.out.println(js.get("kjxx").toString());
					JSONObject kj = js.getJSONObject("kjxx");
					result.setKjdwmc(kj.getString("KPF_MC"));
					result.setKjdwnsrsbh(kj.getString("KPF_SBH"));
					result.setFpzt("正常");
					result.setBz("操作成功");

					result.setReCode("0");
					result.setReMessage("成功");
				}
				else if(js.has("rtnCode")&&js.getString("rtnCode").equals("2005")){
					result.setBz(js.getString("rtnMsg"));
					result.setReMessage(js.getString("rtnMsg"));
					result.setFpzt("非正常");
					result.setErrMessage(validCode);
					result.setReCode("error-codeerr");
				}
				else{
					result.setBz(js.getString("rtnMsg"));
					result.setReMessage(js.getString("rtnMsg"));
					result.setFpzt("非正常");
					result.setReCode("1");
				}
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(className, e.getMessage(), e);
			result.setReCode("error-other1");
			result.setReMessage("处理异常！" + e.getMessage());
			result.setErrMessage(e.getMessage());
			return result;
		}

		// Reached only when a 200 reply has no entity.
		result.setReCode("error-other2");
		result.setReMessage("处理失败!");
		return result;
	}

	/**
	 * Returns null when the status is not 200 or there is no entity, and rethrows any exception as
	 * a RuntimeException.
	 */
	@Override
	public byte[] getVlidateCode(HttpClient httpclient) {
		try {
			byte[] validCodeByte = null;
			Date d = new Date();
			// The current time in milliseconds is appended so each fetch has a distinct URL; at
			// 12345 ms the suffix would be ?t=0.12345.
			String url = validCodeUrl + "?t=0." + d.getTime();
			HttpGet httpGet = new HttpGet(url);
			HttpResponse response;
			try {
				httpGet.addHeader("Host", "61.133.192.35:8006");
				httpGet.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:34.0) Gecko/20100101 Firefox/34.0");
				httpGet.addHeader("Accept", "application/json, text/javascript, */*");
				httpGet.addHeader("Accept-Language", "zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3");
				httpGet.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				
				httpGet.addHeader("Referer", "http://61.133.192.35:8006/RandomCode");
				response = httpclient.execute(httpGet);
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(className, "请求" + validCodeUrl + "出错：" + e.getMessage(), e);
				
				// This exception is caught by the outer catch, which wraps it again with a second
				// message prefix.
				throw new RuntimeException("请求" + validCodeUrl + "出错："
						+ e.getMessage());
			}

			StatusLine status = response.getStatusLine();
			Log.i(className, "获取验证码：" + status.getStatusCode());
			if (status.getStatusCode() == 200) {
				HttpEntity myEntity = response.getEntity();
				if (myEntity != null) {
					validCodeByte = EntityUtils.toByteArray(myEntity);
					// The bytes are fully copied before abort, so the returned array is
					// unaffected.
					httpGet.abort();

					return validCodeByte;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(className, "获取验证码出错：" + e.getMessage(), e);
			throw new RuntimeException("获取验证码出错：" + e.getMessage());
		}
		return null;
	}

}
