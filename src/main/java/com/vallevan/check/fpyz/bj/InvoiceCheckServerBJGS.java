/*
 * Checks an invoice against a tax-office web service over HTTP, using two calls that must run in
 * order. getVlidateCode fetches the index page, where getParams scrapes an ip value and a
 * lastSession token into instance fields, then downloads the captcha image for that session.
 * invoiceCheck then sends the user's captcha answer, the invoice fields and those stored values as
 * a GET query, and maps the HTTP outcome to a result code. A successful XML reply goes through
 * parseResult, which reads N elements keyed by their first attribute and uses getNumber to pull
 * out the query count digits.
 */
package com.vallevan.check.fpyz.bj;

import android.util.Log;

import com.vallevan.check.service.InvoiceCheckServer;
import com.vallevan.check.vo.ImageCheckResult;
import com.vallevan.check.vo.ScanRecordInfo;

import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InvoiceCheckServerBJGS implements InvoiceCheckServer{
	//获取ip等参数。
	public static String ipUrl="http://www.bjtax.gov.cn/ptfp/fpindex.jsp";
	//验证码URL
	public static String validCodeUrl="http://www.bjtax.gov.cn/ptfp/getVFImage";
	//查询URL
	public static String url="http://www.bjtax.gov.cn/ptfp/turna.jsp";
	
	public static String className=InvoiceCheckServerBJGS.class.getName();

	/**
	 * Written only by getParams and read by invoiceCheck; until getVlidateCode has run they are
	 * null and the query sends empty ip and lastSession values. A later getVlidateCode call
	 * overwrites them, so the captcha being answered must come from the most recent call.
	 */
	private String ip_server;
	private String lastsession;
	/**
	 * Returns reCode "0" after a parsed reply, or error-timeout (any exception from execute),
	 * error-url (status other than 200), error-limited (empty body), error-codeerr (captcha
	 * rejected), error-other1 (any later exception, parse failures included) or error-other2.
	 */
	public ImageCheckResult invoiceCheck(ScanRecordInfo scanRecord,
			HttpClient httpclient) {
		ImageCheckResult imageCheckResult=new ImageCheckResult();
		try{
			HttpPost httpPost=new HttpPost(this.url);
			//设置httpclient最大超时时间
			httpclient.getParams().setParameter("http.connection.timeout",60*1000);
			httpclient.getParams().setParameter("http.socket.timeout", 60*1000);
			
			String validCode="";
			
			// A null or empty code sends an empty valiNum.
			if(scanRecord.getCode() !=null
					&& scanRecord.getCode().length()>0){//验证码必须大于0位才使用
				validCode=scanRecord.getCode();
			}
			Log.i("className", "网站验证码："+validCode);
			
			// Values are appended as given; fpmm is left out when there is no auth code, while
			// sfzh is always sent empty.
			StringBuffer requestBuffer=new StringBuffer();
			requestBuffer.append(url);
			requestBuffer.append("?valiNum="+validCode);
			requestBuffer.append("&fpdm="+scanRecord.getPreInvoiceCode());
			requestBuffer.append("&fphm="+scanRecord.getPreInvoceNum());
			
			if(scanRecord.getAuthCode()!=null && scanRecord.getAuthCode().length()>0){
				requestBuffer.append("&fpmm="+scanRecord.getAuthCode());
			}
			
			requestBuffer.append("&sfzh=");
			// ip and lastSession repeat what getParams read from the index page for the session
			// the captcha was fetched under.
			requestBuffer.append("&ip="+(ip_server==null?"":ip_server));
			requestBuffer.append("&kpri="+(scanRecord.getPreInvoiceDate()==null?"":scanRecord.getPreInvoiceDate()));
			requestBuffer.append("&nsr="+(scanRecord.getPreEntTaxNum()==null?"":scanRecord.getPreEntTaxNum()));
			requestBuffer.append("&isFrist=1");
			requestBuffer.append("&lastSession="+(lastsession==null?"":lastsession));
			
			HttpGet httpGet=new HttpGet(requestBuffer.toString());
			System.out.println(requestBuffer.toString());
			HttpResponse httpResponse;
			
			try {
				httpGet.addHeader("Host","www.bjtax.gov.cn");
				httpGet.addHeader("User-Agent","Mozilla/5.0 (Windows NT 6.1; WOW64; rv:34.0) Gecko/20100101 Firefox/34.0");
				httpGet.addHeader("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
				httpGet.addHeader("Accept-Language","zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3");
				httpGet.addHeader("Referer","http://www.bjtax.gov.cn/ptfp/fpindex.jsp");		
				httpGet.addHeader("Connection", "keep-alive");
				
				showRequestInfo(httpPost);
				
				httpResponse=httpclient.execute(httpGet);
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(InvoiceCheckServerBJGS.className,e.getMessage(),e);
				imageCheckResult.setReCode("error-timeout");
				imageCheckResult.setReMessage("北京国税发票验证请求超时！");
				imageCheckResult.setErrMessage(e.getMessage());
				return imageCheckResult;
			}
			
			if(httpResponse.getStatusLine().getStatusCode()==200){
				//将反馈的结果转为字符串
				HttpEntity httpEntity=httpResponse.getEntity();
				if(httpEntity!=null){
					String result=EntityUtils.toString(httpEntity);
					Log.i(InvoiceCheckServerBJGS.className, result);
					// Preset so the early returns below report an abnormal status; a successful
					// parse replaces the whole object, so these presets do not reach that result.
					imageCheckResult.setFpzt("非正常");
					imageCheckResult.setReCode("error-no");
					if(result.length()==0){//为空长度就是访问量太大了
						imageCheckResult.setReCode("error-limited");
						imageCheckResult.setReMessage("请求受限！");
						imageCheckResult.setErrMessage("请求受限！");
						return imageCheckResult;
					}
					
					// A wrong captcha shows as YZM value 2, matched as a raw substring before any
					// parsing; the submitted code is returned as errMessage.
					if(result.indexOf("<N D='YZM'>2</N>")>=0){
						imageCheckResult.setReCode("error-codeerr");
						imageCheckResult.setReMessage("验证码不正确！");
						imageCheckResult.setErrMessage(scanRecord.getCode());
						
						return imageCheckResult;
					}
					imageCheckResult=parseResult(result);
					imageCheckResult.setReCode("0");
					imageCheckResult.setReMessage("成功");
					return imageCheckResult;
				}
			}else{
				// Any non-200 status is returned with the numeric code as errMessage.
				imageCheckResult.setReCode("error-url");
				imageCheckResult.setReMessage("河南国税机关发票验证地址异常！"+"("+httpResponse.getStatusLine().getStatusCode()+")");
				imageCheckResult.setErrMessage(httpResponse.getStatusLine().getStatusCode()+"");
				return imageCheckResult;
			}
			
		}catch(Exception e){
			e.printStackTrace();
			Log.i(InvoiceCheckServerBJGS.className, e.getMessage(), e);
			imageCheckResult.setReCode("error-other1");
			imageCheckResult.setReMessage("处理异常！"+e.getMessage());
			imageCheckResult.setErrMessage(e.getMessage());
			return imageCheckResult;
		}
		// Reached only when a 200 response has no entity.
		imageCheckResult.setReCode("error-other2");
		imageCheckResult.setReMessage("处理失败!");
		return imageCheckResult;
	}
	
	/**
	 * Prints each header of the given request to standard output as name=value.
	 */
	public static void showRequestInfo(HttpPost httpPost){
		Header[] headers=httpPost.getAllHeaders();
		System.out.println("Post Header ..............");
		for(int i=0;i<headers.length;i++){
			Header header=headers[i];
			System.out.println(header.getName()+"="+header.getValue());
		}
	}
	/**
	 * 获取验证码图片，先从首页获取ip和lastSession参数
	 */
	public byte[] getVlidateCode(HttpClient httpclient){
		try{
			byte[] rbyte=null;
			Date d=new Date();
			// Fetching the index page first stores ip and lastSession in the fields invoiceCheck
			// reads, and the same lastSession is sent as sessionId for the image.
			Map<String,String> iplast=getParams(httpclient,this.ipUrl, null);
			// sessionrandom is "0." followed by the current time in milliseconds, so it changes on
			// each call.
			String uri=validCodeUrl+"?sessionrandom=0."+new Date().getTime()+"&sessionId="+(iplast.get("lastSession")==null?"":iplast.get("lastSession"));
			HttpGet get=new HttpGet(uri);
			System.out.println(uri);
			
			HttpResponse response;
			try {
				response = httpclient.execute(get);
			}catch (Exception e) {
				e.printStackTrace();
				Log.i(InvoiceCheckServerBJGS.className, "请求"+validCodeUrl+"出错："+e.getMessage(),e);
				// Rethrown unchecked; the outer catch wraps it again, so callers see one
				// RuntimeException carrying the nested message.
				throw new RuntimeException("请求"+validCodeUrl+"出错："+e.getMessage());
			}
			
			Log.i(InvoiceCheckServerBJGS.className, "获取验证码："+response.getStatusLine().getStatusCode());
			if(response.getStatusLine().getStatusCode()==200){
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					rbyte=EntityUtils.toByteArray(entity);
					get.abort();
				}
			}
			// Null when the status is not 200 or there is no body.
			return rbyte;
		}catch(Exception e){
			e.printStackTrace();
			Log.i(InvoiceCheckServerBJGS.className, "获取验证码出错："+e.getMessage(),e);
			throw new RuntimeException("获取验证码出错："+e.getMessage());
		}
	}
	
	/**
	 * The cookie is sent only when non-empty, and getVlidateCode passes null. Whatever results,
	 * including the fallback ip and an empty lastSession when a marker is missing or the status is
	 * not 200, is written to both fields and returned in the map.
	 */
	private Map<String,String> getParams(HttpClient httpclient,String ipUrl,String cookie){
		String ip="10.1.100.9";
		String lastSession="";
		Map<String,String> rmap=new HashMap<String, String>();
		try{
			HttpGet get=new HttpGet(ipUrl);
			HttpResponse response;
			try {
				if(cookie!=null && cookie.length()>0){
				get.addHeader("Cookie",cookie);
				}
				response = httpclient.execute(get);
			}catch (Exception e) {
				e.printStackTrace();
				Log.i(InvoiceCheckServerBJGS.className, "请求"+validCodeUrl+"出错："+e.getMessage(),e);
				throw new RuntimeException("请求"+ipUrl+"出错："+e.getMessage());
			}
			
			if(response.getStatusLine().getStatusCode()==200){
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					String value=EntityUtils.toString(entity).trim();
					
					String marker="<input type=\"hidden\" name='ip' value=";
					if(value.contains(marker)){
						String temp=value.substring(value.indexOf(marker)+marker.length());
						
						ip=temp.substring(0,temp.indexOf(">"));
						
						// The body is already held in value, so aborting here does not affect the
						// lastSession parse that follows.
						get.abort();
					}
					
					
					 marker="document.form1.lastSession.value='";
					if(value.contains(marker)){
						// Takes text up to the first ';' minus one character: for value='abc';
						// temp starts abc'; with ';' at index 4, giving abc. With no ';' the end
						// index is -2 and substring throws.
						String temp=value.substring(value.indexOf(marker)+marker.length());
						//去掉结尾的引号和分号
						lastSession=temp.substring(0,temp.indexOf(";")-1);
					}
				}
			}
			this.ip_server=ip;
			this.lastsession=lastSession;
			rmap.put("ip", ip);
			rmap.put("lastSession", lastSession);
			System.out.println(ip);
			System.out.println(lastSession);
			return rmap;
		}catch(Exception e){
			e.printStackTrace();
			Log.i(InvoiceCheckServerBJGS.className, "获取验证码出错："+e.getMessage(),e);
			throw new RuntimeException("获取验证码出错："+e.getMessage());
		}
	}
	
	private ImageCheckResult parseResult(String xml) {
		ImageCheckResult imageCheckResult=new ImageCheckResult();
		try {
			//实例化一个document builder的工厂
			DocumentBuilderFactory builderFactory=DocumentBuilderFactory.newInstance();
			//禁止DOCTYPE，防止外部实体注入
			try {
				builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				//解析器不支持该特性时忽略
			}
			builderFactory.setExpandEntityReferences(false);
			//使用document builder的工厂建立一个Document builder
			DocumentBuilder builder=builderFactory.newDocumentBuilder();
			//创建并返回新的Documetn对象
			Document doc=builder.parse(new ByteArrayInputStream(xml.getBytes("utf-8")));
			//获得元素N
			NodeList nl=doc.getElementsByTagName("N");
			
			// Keys other than nsr1, DWMC and CXJG are only printed; a key that appears again
			// overwrites the earlier value.
			for(int i=0;i<nl.getLength();i++){
				Node node=nl.item(i);
				NamedNodeMap nmp=node.getAttributes();
				// The first attribute's value is the field key, e.g. YZM in <N D='YZM'>. An N
				// element with no attributes throws here, and invoiceCheck reports the error.
				Node arrNode=nmp.item(0);
				String temp=arrNode.getNodeValue();
				String value=node.getTextContent();
				System.out.println(arrNode.getNodeValue()+"="+node.getTextContent());
				if(temp != null && temp.equals("nsr1")){
					imageCheckResult.setKjdwnsrsbh(value);
				}else if(temp != null && temp.equals("DWMC")){
					imageCheckResult.setKjdwmc(value);
				}else if(temp != null && temp.equals("CXJG")){
					temp=node.getTextContent();
					// tz真 is three characters, so +4 also skips the character after it: for text
					// tz真:12次 the index is 0, Bz becomes 12次 and getNumber gives cxcs 12.
					if(temp.indexOf("tz真")!=-1){
						imageCheckResult.setFpzt("正常");
						imageCheckResult.setBz(temp.substring(temp.indexOf("tz真")+4));
						String str=temp.substring(temp.indexOf("tz真")+4);
						
						imageCheckResult.setCxcs(getNumber(str));
					}else{
						imageCheckResult.setFpzt("非正常");
					}
					// Runs after the status is set. The specific fj假 texts are tested before the
					// bare fj假 and replace Bz with fixed messages; when tz真 is present and none
					// match, the Bz set above is kept, otherwise the raw text becomes Bz.
					if(temp.indexOf("fj假(注:该发票已流失)")!=-1){
						imageCheckResult.setBz("该发票已流失。请及时与税务机关联系，感谢您的支持。");
					}else if(temp.indexOf("fj假(注:该发票已缴销)")!=-1){
						imageCheckResult.setBz("该发票已缴销。请及时与税务机关联系，感谢您的支持。");	
					}else if(temp.indexOf("发票已作废")!=-1){
						imageCheckResult.setBz("该发票已作废。请及时与税务机关联系，感谢您的支持。");	
					}else if(temp.indexOf("fj假")!=-1){
						imageCheckResult.setBz("无此票信息。请及时与税务机关联系，感谢您的支持。");
					}else if(temp.indexOf("tz真")==-1){
						imageCheckResult.setBz(temp);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			// Any parse or lookup failure becomes unchecked, which invoiceCheck reports as
			// error-other1.
			throw new RuntimeException(e);
		}
		return imageCheckResult;
	}

	/**
	 * Keeps, in order, each single character Integer.parseInt accepts, so a1b2 gives 12 and input
	 * without digits gives an empty string; a lone sign fails to parse and is dropped, while
	 * non-ASCII Unicode digits parse and are kept as written.
	 */
	private String getNumber(String temp) {
		String result="";
		for(int i=0;i<temp.length();i++){
			String ch=temp.substring(i,i+1);
			try{
			Integer.parseInt(ch);
			result +=ch;
			}catch(Exception e){
				//非数字字符跳过
			}
		}
		return result;
	}
}
