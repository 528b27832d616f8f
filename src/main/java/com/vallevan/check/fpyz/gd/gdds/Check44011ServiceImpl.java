/*
 * Checks one invoice against a tax query service and maps the XML-like reply to an
 * ImageCheckResult. invoiceCheck posts the invoice code, number and amount in the first of ten
 * slot groups, together with a fixed sid value and the captcha text taken from the record's code.
 * getVlidateCode works in two steps: it loads a page, takes the image address from its first src=
 * attribute, and then downloads that image's bytes through the same client. An empty reply is
 * reported as limited and a no-record status as error-infoerr. Any other reply is handed to
 * parseResult, which reads each field as the text between the first start tag and the first end
 * tag of its name.
 */
package com.vallevan.check.fpyz.gd.gdds;

import android.util.Log;

import com.vallevan.check.service.InvoiceCheckServer;
import com.vallevan.check.vo.ImageCheckResult;
import com.vallevan.check.vo.ScanRecordInfo;
import com.vallevan.layout.fpyz.StringUtils;

import java.util.ArrayList;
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
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

/**
 * 广东地税 验证
 */
public class Check44011ServiceImpl implements InvoiceCheckServer {

	//正常验证码请求地址
	public static String validCodeUrl = "http://www.gdltax.gov.cn/fpzx/jsp/fpzx/mhcx/yzm.do";
	
	//正常发票查询地址
	public static String url ="http://www.gdltax.gov.cn/fpzx/jsp/fpzx/mhcx/dzfpsjcx/cjdj_result.do";
	
	/**
	 * Tag used for every Android log call in this class.
	 */
	public static String className = Check44011ServiceImpl.class.getName();
	
	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo recordInfo,
										 HttpClient httpclient) {

		ImageCheckResult imageCheckResult = new ImageCheckResult();
		
		try{
			HttpPost httppost = new HttpPost(url);
			// The timeouts are set on the shared client's params, so they stay in effect for later
			// requests made with that client.
			httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);//连接超时
			httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);//响应超时
			String validCode ="";
			// A null or empty code is sent as an empty string.
			if(recordInfo.getCode()!=null && recordInfo.getCode().length()>0){
				validCode = recordInfo.getCode();
			}
			Log.i(className,"网站验证码："+validCode);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			// A constant sid value is sent with every query.
			nvps.add(new BasicNameValuePair("sid", "queryFpxxServiceHandler:queryDzfpxx"));
			nvps.add(new BasicNameValuePair("fpdm0", recordInfo.getPreInvoiceCode()));
			nvps.add(new BasicNameValuePair("fphm0", recordInfo.getPreInvoceNum()));
			// The yuan sign is stripped, e.g. "¥50.00" is sent as "50.00"; a null money sum throws
			// here and becomes error-other1.
			nvps.add(new BasicNameValuePair("kpje0", recordInfo.getPreMoneySum().replace("¥","")));
			// Slots 1 to 9 are always sent empty; only slot 0 carries the invoice being checked.
			nvps.add(new BasicNameValuePair("fpdm1", ""));
			nvps.add(new BasicNameValuePair("fphm1", ""));
			nvps.add(new BasicNameValuePair("kpje1", ""));
			nvps.add(new BasicNameValuePair("fpdm2", ""));
			nvps.add(new BasicNameValuePair("fphm2", ""));
			nvps.add(new BasicNameValuePair("kpje2", ""));
			nvps.add(new BasicNameValuePair("fpdm3", ""));
			nvps.add(new BasicNameValuePair("fphm3", ""));
			nvps.add(new BasicNameValuePair("kpje3", ""));
			nvps.add(new BasicNameValuePair("fpdm4", ""));
			nvps.add(new BasicNameValuePair("fphm4", ""));
			nvps.add(new BasicNameValuePair("kpje4", ""));
			nvps.add(new BasicNameValuePair("fpdm5", ""));
			nvps.add(new BasicNameValuePair("fphm5", ""));
			nvps.add(new BasicNameValuePair("kpje5", ""));
			nvps.add(new BasicNameValuePair("fpdm6", ""));
			nvps.add(new BasicNameValuePair("fphm6", ""));
			nvps.add(new BasicNameValuePair("kpje6", ""));
			nvps.add(new BasicNameValuePair("fpdm7", ""));
			nvps.add(new BasicNameValuePair("fphm7", ""));
			nvps.add(new BasicNameValuePair("kpje7", ""));
			nvps.add(new BasicNameValuePair("fpdm8", ""));
			nvps.add(new BasicNameValuePair("fphm8", ""));
			nvps.add(new BasicNameValuePair("kpje8", ""));
			nvps.add(new BasicNameValuePair("fpdm9", ""));
			nvps.add(new BasicNameValuePair("fphm9", ""));
			nvps.add(new BasicNameValuePair("kpje9", ""));
			nvps.add(new BasicNameValuePair("yzm", validCode));
			httppost.setEntity(new UrlEncodedFormEntity(nvps,"utf-8"));

			HttpResponse response;
			try{
				// The Cookie header is added only for a non-empty record cookie.
				if(recordInfo.getCookie()!=null && recordInfo.getCookie().length()>0){
					httppost.addHeader("Cookie",recordInfo.getCookie());
				}
				// A failure of this POST alone is reported as error-service; every other exception
				// in the outer try becomes error-other1.
				response = httpclient.execute(httppost);
			}catch(Exception e){
				e.printStackTrace();
				Log.e(className,e.getMessage(),e);
				imageCheckResult.setReCode("error-service");
				imageCheckResult.setReMessage("广东地税发票验证服务异常！");
				imageCheckResult.setErrMessage(e.getMessage());
				return imageCheckResult;
			}
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					String result = EntityUtils.toString(entity).trim();
					Log.d(className,"网站返回结果："+result.length()+"->"+result); 
					// The body is already read, so aborting only releases the connection.
					httppost.abort();
					if(result.length()==0){
						imageCheckResult.setReCode("error-limited");
						imageCheckResult.setReMessage("请求受限！");
						imageCheckResult.setErrMessage("请求受限！");
						return imageCheckResult;
					}
					//无此发票记录
					if(result.indexOf("<fpztMc>无此发票记录</fpztMc>")>-1){
						// The code that was sent is returned in errMessage, as in the other
						// failure paths that follow from the site's reply.
						imageCheckResult.setReCode("error-infoerr");
						imageCheckResult.setReMessage("无此发票记录！");
						imageCheckResult.setErrMessage(validCode);
						return imageCheckResult;
					}
						
					// Any other non-empty 200 reply is treated as a success, and the success
					// fields are set after parsing. If parseResult cannot find its markers, it
					// throws and the outer catch reports error-other1 instead.
					imageCheckResult = parseResult(result);
					imageCheckResult.setBz("操作成功");
					imageCheckResult.setReCode("0");
					imageCheckResult.setReMessage("成功");
					return imageCheckResult;
				}
			}else{
				imageCheckResult.setReCode("error-url");
				imageCheckResult.setReMessage("广东地税发票验证地址异常！("+response.getStatusLine().getStatusCode()+")");
				imageCheckResult.setErrMessage(response.getStatusLine().getStatusCode()+"");
				return imageCheckResult;
			}

		}catch(Exception e){
			e.printStackTrace();
			Log.e(className,e.getMessage(),e);
			imageCheckResult.setReCode("error-other1");
			imageCheckResult.setReMessage("处理异常！"+e.getMessage());
			imageCheckResult.setErrMessage(e.getMessage());
			return imageCheckResult;
		}
		// Reached only when the status is 200 but the entity is null.
		imageCheckResult.setReCode("error-other2");
		imageCheckResult.setReMessage("处理失败!");
		return imageCheckResult;
	}

	@Override
	public byte[] getVlidateCode(HttpClient httpclient) {
		try{
			byte[] return_code = null;
			HttpGet httpget = new HttpGet(validCodeUrl);
			HttpResponse response = null;
			try{
				response = httpclient.execute(httpget);
			}catch(Exception e){
				e.printStackTrace();
				throw new RuntimeException("请求"+validCodeUrl+"出错："+e.getMessage());
			}

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					// The first response is a page, not an image; the image address is read out of
					// its text.
					String src = EntityUtils.toString(entity);
					System.out.println("src:"+src);
					// 从页面中取出验证码图片的地址
					int index = src.indexOf("src=")+5;
					src = src.substring(index);
					src = "http://www.gdltax.gov.cn"+src.substring(0,src.indexOf("\""));

					httpget = new HttpGet(src);
					try{
						// The image is fetched with the same client that loaded the page.
						response = httpclient.execute(httpget);
					}catch(Exception e){
						e.printStackTrace();
						Log.e(className,"请求"+validCodeUrl+"出错："+e.getMessage(),e);
						throw new RuntimeException("请求"+validCodeUrl+"出错："+e.getMessage());
					}

					Log.d(className,"获取验证码："+response.getStatusLine().getStatusCode());
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						entity = response.getEntity();
						if (entity != null) {
							return_code = EntityUtils.toByteArray(entity);
							httpget.abort();
						}
					}
				}
			}
			// Null if either response is not 200 or has no entity.
			return return_code;
		}catch(Exception e){
			e.printStackTrace();
			Log.e(className,"获取验证码出错："+e.getMessage(),e);
			throw new RuntimeException("获取验证码出错："+e.getMessage());
		}
	}

	/**
	 * 解析返回结果
	 */
	private ImageCheckResult parseResult(String html){
		ImageCheckResult imageCheckResult = new ImageCheckResult();

		String idxStr = "<items><item><fpdm>";
		String idxStr2 = "</service></items>";
		int idx1 = html.indexOf(idxStr);
		int idx2 = html.indexOf(idxStr2);

		// The slice runs from the first item's fpdm tag through the end marker. If either marker
		// is missing, indexOf returns -1 and substring throws. Only the first occurrence of each
		// tag is read afterwards, so with several items every field comes from the first one.
		String tempStr = html.substring(idx1,idx2+idxStr2.length());
		
		System.out.println("================返回结果截串================");
		System.out.println(tempStr);
		System.out.println("================返回结果截串================");

		//获取开具单位名称
		idxStr = "<skfMc><![CDATA[";
		idxStr2 = "]]></skfMc>";
		idx1 = tempStr.indexOf(idxStr);
		idx2 = tempStr.indexOf(idxStr2);
		// The start index is moved past the opening tag and CDATA prefix, so the stored name
		// excludes the CDATA wrapper.
		String temp = tempStr.substring(idx1+idxStr.length(),idx2);
		Log.d(className,"开具单位名称:"+temp);
		imageCheckResult.setKjdwmc(temp);

		//获取收款方税号
		idxStr = "<skfZjhm><![CDATA[";
		idxStr2 = "]]></skfZjhm>";
		idx1 = tempStr.indexOf(idxStr);
		idx2 = tempStr.indexOf(idxStr2);
		// The payee's id number is stored as the issuing unit's taxpayer id.
		temp = tempStr.substring(idx1+idxStr.length(),idx2);
		Log.d(className,"收款方税号:"+temp);
		imageCheckResult.setKjdwnsrsbh(temp);

		//获取查询次数
		idxStr = "<cyCs>";
		idxStr2 = "</cyCs>";
		idx1 = tempStr.indexOf(idxStr);
		idx2 = tempStr.indexOf(idxStr2);
		temp = tempStr.substring(idx1+idxStr.length(),idx2);
		Log.d(className,"查询次数:"+temp);
		imageCheckResult.setCxcs(StringUtils.getNumber(temp));

		//获取发票状态
		idxStr = "<fpztMc>";
		idxStr2 = "</fpztMc>";
		idx1 = tempStr.indexOf(idxStr);
		idx2 = tempStr.indexOf(idxStr2);
		// The status text from the reply becomes fpzt; invoiceCheck does not overwrite it.
		temp = tempStr.substring(idx1+idxStr.length(),idx2);
		Log.d(className,"发票状态:"+temp);
		imageCheckResult.setFpzt(temp);

		//获取开具金额
		idxStr = "<hjJe>";
		idxStr2 = "</hjJe>";
		idx1 = tempStr.indexOf(idxStr);
		idx2 = tempStr.indexOf(idxStr2);
		temp = tempStr.substring(idx1+idxStr.length(),idx2);
		Log.d(className,"开具金额:"+temp);
		// The hjJe total is stored as the issued amount, exactly as the reply gives it, with no
		// conversion.
		imageCheckResult.setKjje(temp);

		return imageCheckResult;
	}

}
