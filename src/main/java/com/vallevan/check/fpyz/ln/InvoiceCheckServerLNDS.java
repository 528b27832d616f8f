/*
 * Checks one invoice against a remote query page. invoiceCheck posts the scanned invoice code and
 * number, plus the user-typed captcha, as a form. It sorts the HTML reply by status code and
 * marker text, and passes a normal page to parseResult, which cuts result-table cells out by
 * string offsets. getVlidateCode downloads the captcha image bytes through the caller's
 * HttpClient, and invoiceCheck posts through the HttpClient it is given, so the caller chooses
 * which client carries both requests. invoiceCheck reports every failure as a reCode/reMessage
 * pair, while getVlidateCode throws RuntimeException.
 */
package com.vallevan.check.fpyz.ln;

import android.util.Log;

import com.vallevan.check.service.InvoiceCheckServer;
import com.vallevan.check.vo.ImageCheckResult;
import com.vallevan.check.vo.ScanRecordInfo;

import java.util.ArrayList;
import java.util.Date;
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
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class InvoiceCheckServerLNDS implements InvoiceCheckServer {
	/**
	 * Only a prefix: getVlidateCode appends the current millisecond count and ".jpg", so each
	 * captcha request uses a new path.
	 */
	public static String validCodeUrl = "http://fpcx.lnsds.gov.cn/CheckNumImg/chkNum";
	public static String url = "http://fpcx.lnsds.gov.cn/FpzwcxServlet";
	public static String className = InvoiceCheckServerLNDS.class.getName();

	/**
	 * 返回值说明： reCode reMessage 0 成功 error-service 发票验证服务异常 error-limited 请求受限
	 * error-url 发票验证地址异常 error-other1 程序代码异常 error-infoerr 查询信息不一致
	 * error-codeerr 验证码错误
	 */
	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo record,HttpClient httpclient) {
		// One result object is returned on every path; early failures fill only reCode, reMessage
		// and errMessage.
		ImageCheckResult result = new ImageCheckResult();
		try {

			HttpPost httpPost = new HttpPost(url);

			// These timeouts are written into the shared client's parameters, so they stay in
			// force for later requests made with the same client.
			httpclient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
			httpclient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 20000);
			// A null or empty captcha becomes an empty string, so the toUpperCase call below never
			// meets null and checkNum is sent empty.
			String vlidateCode = "";
			if (record.getCode() != null && record.getCode().length()>0) {
				vlidateCode = record.getCode();
			}
			// 创建参数队列
			List<NameValuePair> formparams = new ArrayList<NameValuePair>();
			formparams.add(new BasicNameValuePair("fpdm1", record.getPreInvoiceCode()));
			formparams.add(new BasicNameValuePair("fphm1",record.getPreInvoceNum()));
			// Only the first code/number pair carries data; the other nine slots are always sent
			// as empty strings.
			formparams.add(new BasicNameValuePair("fpdm2", ""));
			formparams.add(new BasicNameValuePair("fphm2", ""));
			formparams.add(new BasicNameValuePair("fpdm3", ""));
			formparams.add(new BasicNameValuePair("fphm3", ""));
			formparams.add(new BasicNameValuePair("fpdm4", ""));
			formparams.add(new BasicNameValuePair("fphm4", ""));
			formparams.add(new BasicNameValuePair("fpdm5", ""));
			formparams.add(new BasicNameValuePair("fphm5", ""));
			formparams.add(new BasicNameValuePair("fpdm6", ""));
			formparams.add(new BasicNameValuePair("fphm6", ""));
			formparams.add(new BasicNameValuePair("fpdm7", ""));
			formparams.add(new BasicNameValuePair("fphm7", ""));
			formparams.add(new BasicNameValuePair("fpdm8", ""));
			formparams.add(new BasicNameValuePair("fphm8", ""));
			formparams.add(new BasicNameValuePair("fpdm9", ""));
			formparams.add(new BasicNameValuePair("fphm9", ""));
			formparams.add(new BasicNameValuePair("fpdm10", ""));
			formparams.add(new BasicNameValuePair("fphm10", ""));
			formparams.add(new BasicNameValuePair("TABLE_ACTION", "display"));
			formparams.add(new BasicNameValuePair("TABLE_NAME", "FP_ZWCX"));
			// Upper-cased before sending, so a typed "ab3d" goes out as "AB3D".
			formparams.add(new BasicNameValuePair("checkNum", vlidateCode
					.toUpperCase()));

			UrlEncodedFormEntity uefEntity = new UrlEncodedFormEntity(
					formparams, "UTF-8");
			httpPost.setEntity(uefEntity);

			// Execute and get the response.
			HttpResponse response = null;
			// The inner try keeps network failures (error-service) apart from failures while
			// reading or parsing the reply, which reach the outer catch as error-other1.
			try {

				showRequestInfo(httpPost);

				response = httpclient.execute(httpPost);
			} catch (Exception ex) {
				ex.printStackTrace();
				Log.i(className, ex.getMessage(), ex);
				result.setReCode("error-service");
				result.setReMessage("辽宁地税发票验证服务异常！");
				result.setErrMessage(ex.getMessage());
				return result;
			}
			// A non-200 status becomes error-url, with the code in both fields: a 503 gives a
			// message ending "(503)" and errMessage "503".
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				// With status 200 but no entity, none of the result codes are set.
				if (entity != null) {

					String resStr = EntityUtils.toString(entity);
					// An empty body is read as a rate limit rather than as a format error.
					if (resStr.length() == 0) {
						result.setReCode("error-limited");
						result.setReMessage("请求受限！");
						result.setErrMessage("请求受限！");
						return result;
					}
					// The wrong-captcha marker is tested before the mismatch marker, and
					// errMessage carries back the captcha that was sent.
					if (resStr.indexOf("您输入的验证码不正确") > -1) {
						result.setReCode("error-codeerr");
						result.setReMessage("您输入的验证码不正确");
						result.setErrMessage(vlidateCode);
						return result;

					}
					if (resStr
							.indexOf("您查询的发票信息与发票开具的实际信息不一致，请您核对录入信息是否正确") > -1) {
						result.setReCode("error-infoerr");
						result
								.setReMessage("您查询的发票信息与发票开具的实际信息不一致，请您核对录入信息是否正确！");
						result
								.setErrMessage("您查询的发票信息与发票开具的实际信息不一致，请您核对录入信息是否正确！");
						return result;
					}
					// parseResult builds a new object; its IllegalStateException or any index
					// exception from a changed page lands in the outer catch as error-other1.
					result = parseResult(resStr);
					result.setBz("操作成功");
					result.setReCode("0");
					result.setReMessage("成功");

				}

			} else {
				result.setReCode("error-url");
				result.setReMessage("辽宁地税发票验证地址异常！("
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

	/**
	 * Debug helper that prints only the request headers to stdout, never the form body.
	 */
	public static void showRequestInfo(HttpPost pm) {
		Header[] allHead = pm.getAllHeaders();
		System.out.println("Post Header ..............");

		for (int i = 0; i < allHead.length; i++) {
			Header header = allHead[i];
			System.out.println(header.getName() + "=" + header.getValue());
		}

	}

	/**
	 * 获取验证码
	 * 
	 * @param httpclient
	 * @return 验证码图片数据
	 */
	@Override
	public byte[] getVlidateCode(HttpClient httpclient) {
		try {
			byte[] vcOut = null;
			Date dNow = new Date();
			HttpResponse response = null;
			// With a millisecond count of 12345 the request path ends in "chkNum12345.jpg".
			HttpGet httpget = new HttpGet(validCodeUrl
					+ System.currentTimeMillis() + ".jpg");
			HttpEntity entity = null;
			// A network failure is rethrown here, caught again by the outer catch, and rethrown
			// with a second message prefix.
			try {
				// 得到请求响应信息
				response = httpclient.execute(httpget);
			} catch (Exception ex) {
				ex.printStackTrace();
				Log.i(className, "请求" + validCodeUrl + "出错："
						+ ex.getMessage(), ex);
				throw new RuntimeException("请求" + validCodeUrl + "出错："
						+ ex.getMessage());
			}
			Log.i(className, "获取验证码：" + response.getStatusLine().getStatusCode());
			// A non-200 status or a missing entity returns null instead of throwing.
			if (response.getStatusLine().getStatusCode() == 200) {

				entity = response.getEntity();
				if (entity != null) {
					vcOut = EntityUtils.toByteArray(entity);
					// abort is called only after the bytes have been fully read into vcOut.
					httpget.abort();
				}
			}
			return vcOut;
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.i(className, "获取验证码出错：" + ex.getMessage(), ex);

			throw new RuntimeException("获取验证码出错：" + ex.getMessage());
		}
	}

	/**
	 * Requires the full reply page and walks it as fixed text; any change in the page's markup or
	 * attribute order makes a cut miss.
	 */
	private ImageCheckResult parseResult(String str) {

		Log.i(className, "转换结果返回的字符串：" + str);
		ImageCheckResult res = new ImageCheckResult();
		String idxStr = "<table bordercolor=\"#0099FF\" border=\"1\" width=\"91%\" cellspacing=\"0\" cellpadding=\"0\" height=\"77\"  >";
		// The result table's opening tag is the only test of a valid answer; without it an
		// IllegalStateException is thrown.
		int idx1 = str.indexOf(idxStr);
		if (idx1 > -1) {
			// 查询有效
			str = str.substring(idx1);
			idxStr = "<font size=\"3\">";
			idx1 = str.indexOf(idxStr);
			// If the closing font tag is missing, idx1 is -1 and substring throws, which
			// invoiceCheck reports as error-other1.
			str = str.substring(0, idx1);

			idxStr = "</tr>";
			idx1 = str.indexOf(idxStr);
			// Drops everything up to and including the first row end, which skips the table's
			// header row.
			str = str.substring(idx1 + idxStr.length());
			// 规整一下
			str = str.replace("\r\n", "").replace("\t", "").replace(" ",
					"");
			str = str.replace("<tr>", "").replace("<fontsize=\"2\">",
					"").replace("</font>", "")
					.replace("</td><tdalign=\"center\">", "");

			System.out
					.println("================返回结果截串================");
			System.out.println(str);
			System.out
					.println("================返回结果截串================");

			// Cells are picked by position after the split: 2 issuer name, 3 invoice type, 4
			// amount, 6 status; cell 5 is not read.
			String[] arrStr = str.split("</td>");

			idxStr = "<tdalign=\"center\"width=\"197\">";
			idx1 = arrStr[2].indexOf(idxStr);
			str = arrStr[2].substring(idx1 + idxStr.length());
			res.setKjdwmc(str);

			idxStr = "<tdalign=\"center\"width=\"221\">";
			idx1 = arrStr[3].indexOf(idxStr);
			str = arrStr[3].substring(idx1 + idxStr.length());
			res.setFpmc(str);
			idxStr = "<tdalign=\"center\"width=\"67\">";
			idx1 = arrStr[4].indexOf(idxStr);
			str = arrStr[4].substring(idx1 + idxStr.length());
			res.setKjje(str);

			idxStr = "<tdalign=\"center\"width=\"72\"height=\"29\">";
			idx1 = arrStr[6].indexOf(idxStr);
			str = arrStr[6].substring(idx1 + idxStr.length());
			res.setFpzt(str);
			
		} else {
			throw new IllegalStateException("返回结果格式异常");
		}
		return res;
	}
}
