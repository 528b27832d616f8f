/*
 * Verifies an invoice against a provincial local-tax web service and turns the JSON reply into an
 * ImageCheckResult. invoiceCheck packs the invoice code, number and password into one JSON
 * document, sends it as a single form field, and reads the invoice status and issuer details from
 * the reply. Transport failures, non-200 statuses and any exception while building or parsing each
 * map to their own reCode. getVlidateCode returns null, so this service fetches no code image, and
 * the code stored on the scan record is only logged. showRequestInfo prints the request headers to
 * standard output just before the request is sent.
 */
package com.vallevan.check.fpyz.hn;

import android.util.Log;

import com.google.gson.Gson;
import com.vallevan.check.service.InvoiceCheckServer;
import com.vallevan.check.vo.ImageCheckResult;
import com.vallevan.check.vo.ScanRecordInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 河南地税发票查验HNDS_wjede
 */
public class InvoiceCheckServerHNDS_wjede implements InvoiceCheckServer {
	/**
	 * getVlidateCode in this class does not request this address.
	 */
	public static String  validCodeUrl ="http://wsdt.ha-l-tax.gov.cn/image.validate?key=fpzwcx";//获取地税验证码
	public static String  URL = "http://wsdt.ha-l-tax.gov.cn/ajax.sword"; //河南地税发票查验URL
	public static String className=InvoiceCheckServerHNDS_wjede.class.getName();
	
	/**
	 * 河南地税发票查验HNDS_wjede
	 * @param scanRecordInfo
	 * @param httpclient
	 * @return
	 */
	public ImageCheckResult invoiceCheck(ScanRecordInfo scanRecordInfo,HttpClient httpclient){
		// Every exit path returns this object, filled in as far as processing got.
		ImageCheckResult result=new ImageCheckResult();
		try{
			HttpPost httpPost = new HttpPost(URL);
			//设置20秒的超时时间
			httpclient.getParams().setParameter("http.connection.timeout", 20000); //设置请求超时20秒
			httpclient.getParams().setParameter("http.socket.timeout", 20000);//设置传输超时20秒
			// Falls back to "" when the record's code is null or empty; here it is only logged and
			// never sent.
			String validCode="";
			if(scanRecordInfo.getCode()!=null&&scanRecordInfo.getCode().length()>0){
				validCode=scanRecordInfo.getCode();
			}
			Log.i("className","网站验证码："+validCode);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			Map<String,Object> postData=new HashMap<String,Object>();
			postData.put("tid", "");
			// Appends the current time in milliseconds, e.g. "...queryFpxx?sDate=1700000000000",
			// so the ctrl value differs on every call.
			postData.put("ctrl", "WwSscxFpzwcxCtrl_queryFpxx?sDate="+(new Date().getTime()));
			postData.put("page", "");
			postData.put("bindParam", true);
			// Each field is a map with name, value and sword "attr". The three entries carry the
			// record's pre-invoice code, invoice number and auth code, in that order.
			Map<String,Object> tempMap=new HashMap<String,Object>();
			tempMap.put("name", "fpdm");
			tempMap.put("value", scanRecordInfo.getPreInvoiceCode());
			tempMap.put("sword", "attr");
			List<Map<String,Object>> data=new ArrayList<Map<String,Object>>();
			data.add(tempMap);
			Map<String,Object> tempMap2=new HashMap<String,Object>();
			tempMap2.put("name", "fphm");
			tempMap2.put("value", scanRecordInfo.getPreInvoceNum());
			tempMap2.put("sword", "attr");
			data.add(tempMap2);
			Map<String,Object> tempMap3=new HashMap<String,Object>();
			tempMap3.put("name", "mm");
			tempMap3.put("value", scanRecordInfo.getAuthCode());
			tempMap3.put("sword", "attr");
			data.add(tempMap3);
			postData.put("data", data);
			// Gson serialises the whole postData map into one form field named "postData", which
			// is then URL-encoded as UTF-8.
			nvps.add(new BasicNameValuePair("postData",new Gson().toJson(postData)));
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			HttpResponse response =null;
			// The inner try keeps connection failures (error-service) apart from later failures,
			// which the outer catch reports as error-other1.
			try{
				httpPost.addHeader("Host","wsdt.ha-l-tax.gov.cn");
				httpPost.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:34.0) Gecko/20100101 Firefox/34.0");
				httpPost.addHeader("Accept", "text/javascript, text/html, application/xml, text/xml, */*");
				httpPost.addHeader("Accept-Language","zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3");
				httpPost.addHeader("X-Requested-With", "XMLHttpRequest");
				httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
				httpPost.addHeader("Referer", "http://wsdt.ha-l-tax.gov.cn/sword?ctrl=WwSscxFpzwcxCtrl_init");
				showRequestInfo(httpPost);
				response= httpclient.execute(httpPost);
			}catch(Exception ex){
				ex.printStackTrace();
				Log.i(className,ex.getMessage(),ex);
				result.setReCode("error-service");
				result.setReMessage("地税机关发票验证服务异常！");
				result.setErrMessage(ex.getMessage());
				return result;
			}
			// A non-200 status ends the check, e.g. 502 gives reCode error-url and errMessage
			// "502".
			if(response.getStatusLine().getStatusCode()!=200){
				result.setReCode("error-url");
				result.setReMessage("河南国税机关发票验证地址异常！("+response.getStatusLine().getStatusCode()+")");
				result.setErrMessage(response.getStatusLine().getStatusCode()+"");
				return result;
			}
			HttpEntity myEntity = response.getEntity();
            if (myEntity != null) {
                String myQueryResult=EntityUtils .toString(myEntity);
                Log.i(className,myQueryResult);
                // These defaults stand unless the reply contains an "fpxx" entry whose data is not
                // null.
                result.setFpzt("非正常");
                result.setReCode("error-no");
                JSONObject message=new JSONObject(myQueryResult);
                // A null or missing "data" array skips the loop, because the loop condition checks
                // dataList for null. Otherwise the first entry named "fpxx" is used.
                JSONArray dataList=message.isNull("data")?null:message.getJSONArray("data");
                JSONObject fpxxJo=null;
                for (int i = 0; null!=dataList&&i < dataList.length(); i++) {
                	JSONObject dataObj=dataList.getJSONObject(i);
                	if(dataObj.getString("name").equals("fpxx")){
                		fpxxJo=dataObj;
                		break;
                	}
                }
                if (null!=fpxxJo&&!fpxxJo.isNull("data")) {
                	JSONObject fpxxObj=fpxxJo.getJSONObject("data");
                	result.setFpzt(fpxxObj.getJSONObject("fpzt").getString("value"));
                	// reCode becomes "0" only when the reported status is exactly 正常.
                	if(result.getFpzt().equals("正常")){
                		result.setReCode("0");
                		// The value is split as "name(taxId)", e.g. "ABC公司(410100123)" gives name
                		// "ABC公司" and tax id "410100123". Without "(" or ")", indexOf returns -1,
                		// substring throws, and the result ends as error-other1.
                		String tmpkjdwsxx=fpxxObj.getJSONObject("nsrxx").getString("value");
	                	String kjdwmc=tmpkjdwsxx.substring(0, tmpkjdwsxx.indexOf("("));
	                	String kjdwnsrsbh=tmpkjdwsxx.substring(tmpkjdwsxx.indexOf("(")+1, tmpkjdwsxx.indexOf(")"));
	                	//设置开具单位名称
	                	result.setKjdwmc(kjdwmc);
	                	//设置开具单位税号
	                	result.setKjdwnsrsbh(kjdwnsrsbh);
	                	result.setFpmc(fpxxObj.getJSONObject("fpzlmc").getString("value"));
	                	// The default "0元" is replaced when "zjje" is present, e.g. "120.00"
	                	// becomes "120.00元".
	                	result.setZjje("0元");
	                	if(fpxxObj.has("zjje")){
	                		//设置总计金额
		                	result.setZjje(fpxxObj.getJSONObject("zjje").getString("value")+"元");
	                	}
                	}
                	// hzxx is copied into bz and reMessage whatever the status, so non-正常 invoices
                	// carry the service's explanation.
                	result.setBz(fpxxObj.getJSONObject("hzxx").getString("value"));
                	result.setReMessage(fpxxObj.getJSONObject("hzxx").getString("value"));
                }
                return result;
            }
		}catch(Exception e){
			e.printStackTrace();
			Log.i(className,e.getMessage());
			result.setReCode("error-other1");
			result.setReMessage("处理异常！"+e.getMessage());
			result.setErrMessage(e.getMessage());
			return result;
		}
		// Reached only when the 200 response has no entity.
		result.setReCode("error-other2");
		result.setReMessage("处理失败!");
		return result;
	}
	/**
	 * Prints each header as name=value, one per line, to standard output rather than the Android
	 * log.
	 */
	public static void showRequestInfo(HttpPost httpPost){
		Header headers[] = httpPost.getAllHeaders();
		System.out.println("Post Header ..............");
		for (int i = 0; i < headers.length; i++) {
			Header header = headers[i];
			System.out.println(header.getName() + "=" + header.getValue());
		}
	}
	
	/**
	 * 不获取验证码，始终返回null
	 * @param httpclient
	 * @return
	 */
	public byte[] getVlidateCode(HttpClient httpclient) {
		// Returns null, so callers get no image to show for this service.
		return null;
	}
}
