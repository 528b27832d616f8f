/*
 * Checks an invoice against a tax bureau's web form with a single form post, then reads the
 * invoice name and issuing unit name out of the returned HTML page. invoiceCheck builds the post
 * and sorts the reply into error codes or a parsed result. parseResult narrows the page in two
 * cuts before it reads two table cells. getVlidateCode returns null, since this check sends no
 * captcha.
 */
package com.vallevan.check.fpyz.gd.gzds;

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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class Check44011ServiceImpl implements InvoiceCheckServer{
		public static String url = "http://www.gzds.gov.cn/webapp/invoice/searchInvoice.action";
		/**
		 * Tag for every Log call in this class.
		 */
		public static String className = Check44011ServiceImpl.class.getName();
		@Override
		public ImageCheckResult invoiceCheck(ScanRecordInfo scanRecord,HttpClient httpclient){
			ImageCheckResult result = new ImageCheckResult();
			
			// These timeouts are set on the caller's client params, so they outlive this call:
			// 20000 ms to connect and 20000 ms waiting for data.
			httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,20*1000 );  
			httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,20*1000 );  
			try{
				
				HttpPost httppost2 = new HttpPost(url);
				List <NameValuePair> param2 = new ArrayList <NameValuePair>();
				// The form carries ten invoice slots in order. Each slot is one invoice field
				// holding code and number joined, then two invoiceSplit fields holding them apart.
				// For example, code 1234 and number 5678 give invoice=12345678. Only the first
				// slot is filled; the other nine go out empty.
				param2.add(new BasicNameValuePair("invoice", scanRecord.getPreInvoiceCode()+scanRecord.getPreInvoceNum()));
				param2.add(new BasicNameValuePair("invoiceSplit", scanRecord.getPreInvoiceCode()));
				param2.add(new BasicNameValuePair("invoiceSplit", scanRecord.getPreInvoceNum()));
				param2.add(new BasicNameValuePair("invoice", ""));
				param2.add(new BasicNameValuePair("invoiceSplit", ""));
				param2.add(new BasicNameValuePair("invoiceSplit", ""));
				param2.add(new BasicNameValuePair("invoice", ""));
				param2.add(new BasicNameValuePair("invoiceSplit", ""));
				param2.add(new BasicNameValuePair("invoiceSplit", ""));
				param2.add(new BasicNameValuePair("invoice", ""));
				param2.add(new BasicNameValuePair("invoiceSplit", ""));
				param2.add(new BasicNameValuePair("invoiceSplit", ""));
				param2.add(new BasicNameValuePair("invoice", ""));
				param2.add(new BasicNameValuePair("invoiceSplit", ""));
				param2.add(new BasicNameValuePair("invoiceSplit", ""));
				param2.add(new BasicNameValuePair("invoice", ""));
				param2.add(new BasicNameValuePair("invoiceSplit", ""));
				param2.add(new BasicNameValuePair("invoiceSplit", ""));
				param2.add(new BasicNameValuePair("invoice", ""));
				param2.add(new BasicNameValuePair("invoiceSplit", ""));
				param2.add(new BasicNameValuePair("invoiceSplit", ""));
				param2.add(new BasicNameValuePair("invoice", ""));
				param2.add(new BasicNameValuePair("invoiceSplit", ""));
				param2.add(new BasicNameValuePair("invoiceSplit", ""));
				param2.add(new BasicNameValuePair("invoice", ""));
				param2.add(new BasicNameValuePair("invoiceSplit", ""));
				param2.add(new BasicNameValuePair("invoiceSplit", ""));
				param2.add(new BasicNameValuePair("invoice", ""));
				param2.add(new BasicNameValuePair("invoiceSplit", ""));
				param2.add(new BasicNameValuePair("invoiceSplit", ""));
				param2.add(new BasicNameValuePair("x", "39"));
				param2.add(new BasicNameValuePair("y", "17"));
				httppost2.setEntity(new UrlEncodedFormEntity(param2,"utf-8"));
				
				HttpResponse response;
				try{
					response = httpclient.execute(httppost2);
				}
				catch(Exception e){
					// A transport failure such as a timeout becomes error-service, not the outer
					// catch's error-other1.
					e.printStackTrace();
					Log.e(className, e.getMessage(),e);
					result.setReCode("error-service");
					result.setReMessage("广州市地税发票验证服务异常！");	
					result.setErrMessage(e.getMessage());
					return result;
				}
				// Any status other than 200 is reported as error-url, with the code in both
				// messages.
				if(response.getStatusLine().getStatusCode()!=200){
					result.setReCode("error-url");
					result.setReMessage("广州市地税发票验证地址异常！("+response.getStatusLine().getStatusCode()+")");
					result.setErrMessage(response.getStatusLine().getStatusCode()+"");
					return result;
				}
				HttpEntity entity = response.getEntity();
				if(entity!=null){
					String resultStr = EntityUtils.toString(entity).trim();
					Log.d(className, 	"网站返回结果："+resultStr.length()+"->"+resultStr);
					// The body is already read, so aborting only frees the connection.
					httppost2.abort();
					// An empty body after trim is treated as request throttling and reported as
					// error-limited.
					if(resultStr.length()==0){
						result.setReCode("error-limited");
						result.setReMessage("请求受限！");	
						result.setErrMessage("请求受限！");
						return result;
					}	
					else if(resultStr.indexOf("系统无法正确查询")>-1 || resultStr.indexOf("<td width=\"280\" align=\"center\" bgcolor=\"#FFECEC\" class=\"rebfont\">")>-1){
						//返回200但内容为错误信息
						result.setReCode("error-infoerr");
						// Either the no-result text or the rebfont error cell marks a 200 reply
						// that carries an error. The whole page then goes into errMessage.
						result.setReMessage("无发票数据信息！");	
						result.setErrMessage(resultStr);
						return result;
					}
					else{
						// Any other non-empty page is taken as a hit. A page that does not match
						// the expected markup throws inside parseResult and ends in the catch
						// below as error-other1.
						result = parseResult(resultStr);
						return result;
					}
				}
			}
			catch(Exception e){
				e.printStackTrace();
				Log.e(className, e.getMessage(),e);
				result.setReCode("error-other1");
				result.setReMessage("处理异常！"+e.getMessage());	
				result.setErrMessage(e.getMessage());
				return result;
			}
			// Reached only when the reply had no entity.
			result.setReCode("error-other2");
			result.setReMessage("处理失败!");
			
			return result;
		}
		/**
		 * 解析返回的HTML数据
		 */
		private ImageCheckResult parseResult(String data) {
			
			// Every match is on exact attribute text, spacing included (endTag has two spaces before
			// align), so any change to the page markup breaks the cut. If endTag is absent, endIndex
			// is -1, substring throws, and invoiceCheck reports error-other1.
			ImageCheckResult result = new ImageCheckResult();
			result.setFpzt("正常");
			result.setBz("操作成功");
			result.setReCode("0");
			String startTag = "<table width=\"740\" border=\"0\" align=\"center\" cellpadding=\"2\" cellspacing=\"1\" bgcolor=\"#3399CC\">";
			String endTag = "<table width=\"740\"  align=\"center\" cellpadding=\"2\" cellspacing=\"1\" bgcolor=\"#00BF3F\" border=\"1px\">";
			int startIndex = data.indexOf(startTag);
			int endIndex = data.indexOf(endTag);
			// The first cut keeps what lies between the result table's opening tag and the next
			// table.
			String str = data.substring(startIndex+startTag.length(), endIndex);
			System.out.println("=======广州市地税返回结果第一次截串结果开始=========");
			System.out.println(str);
			System.out.println("=======广州市地税返回结果第一次截串结果结束=========");
			
			startTag = "<tr>";
			endTag = "</tr>";
			// The second cut keeps only the first row of that section, so both fields below come
			// from one row.
			startIndex = str.indexOf(startTag);
			endIndex = str.indexOf(endTag);
			str = str.substring(startIndex+startTag.length(), endIndex);
			System.out.println("=======广州市地税返回结果第二次截串结果开始=========");
			System.out.println(str);
			System.out.println("=======广州市地税返回结果第二次截串结果结束=========");
			// The invoice name is the text of the first left-aligned cell, up to its </td>.
			startTag = "<td width=\"200\" align=\"left\" bgcolor=\"#F2F8FB\">";
			startIndex = str.indexOf(startTag);
			String value = str.substring(startIndex+startTag.length());
			value = value.substring(0, value.indexOf("</td>"));
			Log.d(className, "发票名称:"+value);
			result.setFpmc(value);
			// The issuing unit name is the bold text in the centered cell, up to </b></td>.
			startTag = "<td width=\"280\" align=\"center\" bgcolor=\"#F2F8FB\"><b>";
			startIndex = str.indexOf(startTag);
			value = str.substring(startIndex+startTag.length());
			value = value.substring(0, value.indexOf("</b></td>"));
			Log.d(className, "开具单位名称:"+value);
			result.setKjdwmc(value);
			return result;
		}

		@Override
		public byte[] getVlidateCode(HttpClient httpclient) {
			// This service needs no captcha, so this always returns null.
			return null;
		}

}
