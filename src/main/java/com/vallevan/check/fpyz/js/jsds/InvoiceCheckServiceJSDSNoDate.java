/*
 * Checks an invoice against the Jiangsu local-tax web form without sending an issue date, and
 * fetches that form's captcha image. getVlidateCode downloads the captcha bytes. invoiceCheck then
 * posts the invoice code, number and amount with the captcha answer held in the record's code and,
 * when set, the record's cookie. invoiceCheck turns each outcome into an ImageCheckResult: reCode
 * "0" for a parsed page, and an error-* code for network, status, empty, captcha, mismatch and
 * unknown-type replies. parseResult reads the invoice state and a second labelled field out of the
 * returned HTML.
 */
package com.vallevan.check.fpyz.js.jsds;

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

/**
 * 江苏地税【不校验日期】
 */
public class InvoiceCheckServiceJSDSNoDate implements InvoiceCheckServer {

	//发票验证验证码地址
	public static String validCodeUrl="http://www.jsds.gov.cn/kpgl/yzcodeServlet";
	
	//发票查询地址
	public static String url="http://www.jsds.gov.cn/kpgl/rzxt/wss_wwall";
	public static String className=InvoiceCheckServiceJSDSNoDate.class.getName();
	
	
	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo record,
			HttpClient httpclient) {
		ImageCheckResult result=new ImageCheckResult();
		// Timeouts of 10000 ms (10 s) are set on the passed client itself, so they stay in force
		// for any later request made with it.
		httpclient.getParams().setParameter("http.connection.timeout", 10000);
		httpclient.getParams().setParameter("http.socket.timeout", 10000);
		try {
			HttpPost httpPost=new HttpPost(url);
			
			String validCode="";
			// A null or empty code is sent as an empty yzm field instead of failing.
			if(record.getCode()!=null && record.getCode().length()>0) validCode=record.getCode();
			Log.i(className, "网站验证码："+validCode);
			
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
	        nvps.add(new BasicNameValuePair("cxfs", "0"));
	        nvps.add(new BasicNameValuePair("fpdm", record.getPreInvoiceCode()));
	        nvps.add(new BasicNameValuePair("fphm", record.getPreInvoceNum()));
	        // The issue date is posted blank, so only code, number and amount identify the
	        // invoice.
	        nvps.add(new BasicNameValuePair("kprq", ""));
	        nvps.add(new BasicNameValuePair("jine", record.getPreMoneySum()));
	        nvps.add(new BasicNameValuePair("yzm", validCode));
	        httpPost.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
	        // Sending the record's cookie lets this post carry the session state of an earlier
	        // request made with that cookie, such as the captcha fetch.
	        if(record.getCookie()!=null && record.getCookie().length()>0) httpPost.addHeader("Cookie", record.getCookie());
	        
	        HttpResponse res = null;
	        try{
	        	res = httpclient.execute(httpPost);
	        }catch(Exception e){
	        	e.printStackTrace();
	        	Log.e(className, e.getMessage(), e);
	        	result.setReCode("error-service");result.setReMessage("江苏省地税发票验证服务异常！");
	        	result.setErrMessage(e.getMessage());
	        	return result;
	        }
	        
	        if (res.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
	        	HttpEntity myEntity = res.getEntity();
				if(null != myEntity){
					
					// Trimming makes a whitespace-only reply count as empty below.
					String body = EntityUtils.toString(myEntity).trim();
					Log.d(className, "网站返回结果："+body.length()+"->"+body);
					

					// The body has already been read in full, so aborting here only releases the
					// connection before the checks return.
					httpPost.abort();
	        		
					// An empty reply is reported as error-limited.
					if(body.length()==0){
						result.setReCode("error-limited");result.setReMessage("请求受限！");result.setErrMessage("请求受限！");
						return result;
					}
					
					//验证码错误
	        		if(body.indexOf("验证码错误")>-1){
	        			result.setReCode("error-codeerr");result.setReMessage("验证码错误");result.setErrMessage(validCode);return result;
	        		}
	        		
	        		//发票日期与金额
	        		if(body.indexOf("您输入的开票信息与数据库记录开票信息不一致")>-1){
	        			// The number, date and amount are joined with underscores.
	        			result.setReCode("error-hmrqjeerr");result.setReMessage("输入的开票信息与数据库记录开票信息不一致！");result.setErrMessage(record.getPreInvoceNum()+"_"+record.getPreInvoiceDate()+"_"+record.getPreMoneySum());return result;
	        		}
	        		// The marker checks run in order: captcha error, data mismatch, unknown
	        		// invoice type; only a page matching none of them is passed to parseResult.
	        		if(body.indexOf("不存在该发票种类，请至主管税务机关进一步核实发票真伪情况")>-1){
	        			result.setReCode("error-fpdmerr");result.setReMessage("不存在该发票种类，请至主管税务机关进一步核实发票真伪情况！");
	        			result.setErrMessage(record.getPreInvoiceCode());
	        			return result;
	        		}
	        		
	        		// parseResult builds a fresh result, so nothing set on the local one carries
	        		// over; an exception while parsing lands in the outer catch as error-other1.
	        		result=parseResult(body);return result;
					
					
				}
	        	
	        }else{
	        	// Any non-200 status gives error-url; e.g. 503 yields a message ending in (503)
	        	// and errMessage "503".
	        	result.setReCode("error-url");result.setReMessage("江苏省地税发票验证地址异常！("+res.getStatusLine().getStatusCode()+")");
	        	result.setErrMessage(res.getStatusLine().getStatusCode()+"");
	        	return result;
	        }
			
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(className, e.getMessage(), e);
			result.setReCode("error-other1");result.setReMessage("处理异常！"+e.getMessage());result.setErrMessage(e.getMessage());
        	return result;
		}
		
		// Reached only when a 200 response has no entity, since every other path returns earlier.
		result.setReCode("error-other2");result.setReMessage("处理失败!");
		
		
		return result;
	}

	@Override
	public byte[] getVlidateCode(HttpClient httpclient) {
		try {
			byte[] b = null;
			HttpGet httpGet = new HttpGet(validCodeUrl);
			Date date= new Date();
			httpGet.getParams().setParameter("t", date);
			HttpResponse res =null;
			try{
				res=httpclient.execute(httpGet);
			}catch(Exception e){
				e.printStackTrace();
				Log.i(className, "请求"+validCodeUrl+"出错："+e.getMessage(), e);
				// This exception is caught again by the outer handler, so callers get a
				// RuntimeException whose message carries both prefixes.
				throw new RuntimeException("请求"+validCodeUrl+"出错："+e.getMessage());
			}
			Log.i(className, "获取验证码："+res.getStatusLine().getStatusCode());
			if(res.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
				HttpEntity entity = res.getEntity();
				if(null != entity){
					//读取验证码图片字节
					b = EntityUtils.toByteArray(entity);
					httpGet.abort();
				}
			}
			// Null is returned when the status is not 200 or there is no entity, so callers must
			// handle a missing image.
			return b;

		} catch (Exception e) {
			e.printStackTrace();
			Log.i(className, "获取验证码出错："+e.getMessage(), e);
			throw new RuntimeException("获取验证码出错："+e.getMessage());
		}
	}
	

	/**
	 * 解析查验结果
	 */
	private ImageCheckResult parseResult(String source){
		ImageCheckResult result=new ImageCheckResult();
		// These defaults mark the result as a success; a field whose marker is absent keeps its
		// default, so a page holding neither marker still returns reCode 0.
		result.setFpzt("正常");result.setBz("操作成功");result.setReCode("0");result.setReMessage("成功");
		
		String rex="id=\"fpztmc_txt\"";
		int index=source.indexOf(rex);
		if(index>-1){
			// From the id attribute, skip past the next '>' and take the text up to the next '<';
			// e.g. id="fpztmc_txt" class="a">X</td> gives X.
			String temp=source.substring(rex.length()+index);
			rex=">";index=temp.indexOf(rex);
			temp=temp.substring(rex.length()+index);
			rex="<";index=temp.indexOf(rex);
			temp=temp.substring(0,index);
			result.setFpzt(temp);
		}
		
		rex="用票方名称";
		index=source.indexOf(rex);
		if(index>-1){
			// Six extra characters after the label are skipped before searching for the next '>';
			// the text between that '>' and the following '<' becomes kjdwmc.
			String temp=source.substring(rex.length()+index+6);
			rex=">";index=temp.indexOf(rex);
			temp=temp.substring(rex.length()+index);
			rex="<";index=temp.indexOf(rex);
			temp=temp.substring(0,index);
			result.setKjdwmc(temp);
		}
		return result;
	}
	
}
