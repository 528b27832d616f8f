/*
 * Checks an invoice against a tax web service and turns the HTML reply into an ImageCheckResult.
 * getVlidateCode fetches the verification image as bytes through the caller's HttpClient.
 * invoiceCheck then opens the query page and posts the invoice code, number and amount, plus
 * fpInfo's code as the checkCode parameter, all in the query string. It sorts the reply by marker
 * text into error codes or a parsed success. parseResult takes each field as the text between the
 * tag after a label and the next '<'.
 */
package com.vallevan.check.fpyz.fj.fjds;

import android.util.Log;

import com.vallevan.check.service.InvoiceCheckServer;
import com.vallevan.check.vo.ImageCheckResult;
import com.vallevan.check.vo.ScanRecordInfo;
import com.vallevan.layout.fpyz.StringUtils;

import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class CheckXiaMenDSWLFPServiceImpl implements InvoiceCheckServer {

	/**
	 * getVlidateCode appends the current time to this URL, so each fetch has a distinct address.
	 */
	public static String validCodeUrl = "https://www.xm-l-tax.gov.cn/common/checkcode2.do?checkCodeName=fpyzCheckCode";
	/**
	 * invoiceCheck appends fpdm, fphm, je and checkCode to this base by plain string
	 * concatenation.
	 */
	public static String url = "https://www.xm-l-tax.gov.cn/dwfw/fp_kjqkcx.do?b_query=true&allowrepeat=Y&selectFpType=1&checkCodeName=fpyzCheckCode";
	/**
	 * Used as the log tag for every Log call in this class.
	 */
	public static String className = CheckXiaMenDSWLFPServiceImpl.class.getName();

	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo fpInfo, HttpClient httpclient) {
		ImageCheckResult icr = new ImageCheckResult();
		
		// 设置连接超时
		httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
		// 设置读取超时
		httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);
		try {
			// The query page is requested before the check is posted. Its response is only
			// consumed, to free the connection.
			HttpGet hgStart = new HttpGet("https://www.xm-l-tax.gov.cn/dwfw/fpyz/fp_yz_01.do");
			HttpEntity pageEntity = httpclient.execute(hgStart).getEntity();
			if (pageEntity != null) pageEntity.consumeContent();
			
			// A null or empty code becomes an empty string, so the URL ends in checkCode= rather
			// than checkCode=null.
			String code = "";
			if (fpInfo.getCode() != null && fpInfo.getCode().length() > 0) {
				code = fpInfo.getCode();
			}
			// 增加网址验证码的打印输出
			Log.i(className, "网站验证码：" + code);
			String mUrl = url + "&fpdm=" + fpInfo.getPreInvoiceCode() + "&fphm=" + fpInfo.getPreInvoceNum() + "&je=" + fpInfo.getPreMoneySum() + "&checkCode=" + code;
			HttpPost httpost = new HttpPost(mUrl);
			HttpResponse hrFp = null;
			try {
				httpost.addHeader("Host", "www.xm-l-tax.gov.cn");
				httpost.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:34.0) Gecko/20100101 Firefox/34.0");
				httpost.addHeader("Accept", "application/json, text/javascript, */*");
				httpost.addHeader("Accept-Language", "zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3");
				httpost.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				httpost.addHeader("Referer", "https://www.xm-l-tax.gov.cn/dwfw/fp_kjqkcx.do?b_query=true&allowrepeat=Y&selectFpType=1&checkCodeName=fpyzCheckCode");
				// The Cookie header is added only when fpInfo carries a non-empty cookie string.
				if (fpInfo.getCookie() != null && fpInfo.getCookie().length() > 0) {
					httpost.addHeader("Cookie", fpInfo.getCookie());
				}
				
				hrFp = httpclient.execute(httpost);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(className, e.getMessage(), e);
				icr.setReCode("error-service");
				icr.setReMessage("厦门地税发票验证服务异常！");
				icr.setErrMessage(e.getMessage());
				return icr;
			}
			// hrFp is non-null here because the inner catch returns whenever execute fails. Any
			// status other than 200 is returned with the bare status number as errMessage.
			if (hrFp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				icr.setReCode("error-url");
				icr.setReMessage("厦门地税发票验证地址异常！(" + hrFp.getStatusLine().getStatusCode() + ")");
				icr.setErrMessage(hrFp.getStatusLine().getStatusCode() + "");
				return icr;
			}
			// 获取响应实体
			HttpEntity entityFp = hrFp.getEntity();
			if (entityFp != null) {
				String strResult = EntityUtils.toString(entityFp);
				strResult = strResult.trim();
				Log.d(className, "网站返回结果：" + strResult.length() + "->" + strResult);
				// The rejection marker is tested before the issuer label, so a bad code is
				// reported as error-codeerr rather than as no invoice found.
				if (strResult.indexOf("附加码输入错误") >= 0) {
					icr.setReCode("error-codeerr");
					icr.setReMessage("验证码不正确！");
					icr.setErrMessage(code);
					httpost.abort();
					return icr;
				}
				// A page without the issuer's name found no invoice.
				if (strResult.indexOf("开票方名称") < 0) {
					icr.setReCode("error-infoerr");
					icr.setReMessage("未查询到相符发票信息！");
					icr.setErrMessage("未查询到相符发票信息");
					return icr;
				}
				// Any other page counts as success; parseResult sets reCode 0.
				icr = parseResult(strResult);
				return icr;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(className, e.getMessage(), e);
			icr.setReCode("error-other1");
			icr.setReMessage("处理异常！" + e.getMessage());
			icr.setErrMessage(e.getMessage());
			return icr;
		}
		// Reached only when a 200 response carries no entity.
		icr.setReCode("error-other2");
		icr.setReMessage("处理失败!");
		return icr;
	}

	@Override
	public byte[] getVlidateCode(HttpClient httpclient) {
		try {
			HttpGet hg = null;
			byte[] bb = null;
			Date now = new Date();
			hg = new HttpGet(validCodeUrl + "&a=" + now.getTime());
			HttpResponse hr = null;
			try {
				hr = httpclient.execute(hg);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(className, "请求" + validCodeUrl + "出错：" + e.getMessage(), e);
				// The outer catch below catches this exception and throws a new one with its own
				// prefix, so callers see the message wrapped twice.
				throw new RuntimeException("请求" + validCodeUrl + "出错：" + e.getMessage());
			}
			Log.i(className, "获取验证码：" + hr.getStatusLine().getStatusCode());
			// A non-200 status or a missing entity makes the method return null instead of
			// throwing.
			if (hr.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = hr.getEntity();
				if (entity != null) {
					bb = EntityUtils.toByteArray(entity);
					hg.abort();
				}
			}
			return bb;
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(className, "获取验证码出错：" + e.getMessage(), e);
			throw new RuntimeException("获取验证码出错：" + e.getMessage());
		}
	}

	/**
	 * 解析响应结果
	 */
	private ImageCheckResult parseResult(String strTempResult) {
		// Success fields are set before any parsing, so the result reports success even if a label
		// is missing and its field stays unset.
		ImageCheckResult icr = new ImageCheckResult();
		icr.setFpzt("正常");
		icr.setBz("操作成功");
		icr.setReCode("0");
		icr.setReMessage("成功");
		
		String objStr = "开票方名称";
		String strResult = strTempResult;
		// Example: for …开票方名称</td><td>ABC</td>, the cut starts after the label and moves past the
		// next '>'. It then keeps everything up to the next '<', which gives ABC.
		int iObjIndex = strResult.indexOf(objStr);
		if (iObjIndex > -1) {
			strResult = strResult.substring(iObjIndex + objStr.length());
			objStr = ">";
			iObjIndex = strResult.indexOf(objStr);
			strResult = strResult.substring(iObjIndex + objStr.length());
			objStr = "<";
			iObjIndex = strResult.indexOf(objStr);
			// If no '<' follows, substring receives -1 and throws, and invoiceCheck's outer catch
			// then reports error-other1.
			strResult = strResult.substring(0, iObjIndex);
			icr.setKjdwmc(StringUtils.replaceCRLF(strResult));
		}

		objStr = "开票方纳税人代码";
		strResult = strTempResult;
		iObjIndex = strResult.indexOf(objStr);
		if (iObjIndex > -1) {
			strResult = strResult.substring(iObjIndex + objStr.length());
			objStr = ">";
			iObjIndex = strResult.indexOf(objStr);
			strResult = strResult.substring(iObjIndex + objStr.length());
			objStr = "<";
			iObjIndex = strResult.indexOf(objStr);
			strResult = strResult.substring(0, iObjIndex);
			icr.setKjdwnsrsbh(StringUtils.replaceCRLF(strResult));
		}

		// The invoice title comes from the element carrying this class attribute, using the same
		// cut as the two labels above.
		objStr = "class=\"invoiceTitle\"";
		strResult = strTempResult;
		iObjIndex = strResult.indexOf(objStr);
		if (iObjIndex > -1) {
			strResult = strResult.substring(iObjIndex + objStr.length());
			objStr = ">";
			iObjIndex = strResult.indexOf(objStr);
			strResult = strResult.substring(iObjIndex + objStr.length());
			objStr = "<";
			iObjIndex = strResult.indexOf(objStr);
			strResult = strResult.substring(0, iObjIndex);
			icr.setFpmc(StringUtils.replaceCRLF(strResult));
		}

		return icr;
	}
}
