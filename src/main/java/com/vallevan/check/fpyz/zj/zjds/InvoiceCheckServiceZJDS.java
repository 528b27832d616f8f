/*
 * Checks an invoice against a JSON endpoint that needs no captcha, so getVlidateCode returns null.
 * invoiceCheck builds a nested Map of code, number and amount, turns it into JSON with Gson, and
 * sends it as one form field. The reply's "data" array is searched by entry name. searchResult "0"
 * means not found. Otherwise the pd flag decides normal or abnormal. In both cases the message
 * comes from the CwFormID entry.
 */
package com.vallevan.check.fpyz.zj.zjds;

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

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 接口地址：http://www.zjds-etax.cn/ajax.sword
 */
public class InvoiceCheckServiceZJDS implements InvoiceCheckServer {

	/**
	 * Endpoint for every query; invoiceCheck adds a query string to it each time.
	 */
	public static String url = "http://www.zjds-etax.cn/ajax.sword";
	public static String className = InvoiceCheckServiceZJDS.class.getName();

	@Override
	public byte[] getVlidateCode(HttpClient httpclient) {
		return null;
	}

	@Override
	public ImageCheckResult invoiceCheck(ScanRecordInfo record, HttpClient httpclient) {

		// 构建Map接口------------------------------START----------------------------------
		ImageCheckResult result = new ImageCheckResult();
		try {
			httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
			httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);
			// 查询请求
			HttpPost httpPost = new HttpPost(url + "?r=" + "0." + new Date().getTime());
			// Nesting: top level tid, ctrl, page and data. data is a one-element list whose form
			// map carries data, and that in turn holds fpdm, fphm and fpje, each as {"value":
			// ...}.
			Map postDataMap = new HashMap();
			postDataMap.put("tid", "sword?tid=WsxtXtzyfpcx100BLH_search");
			postDataMap.put("ctrl", "");
			postDataMap.put("page", "");

			List list = new ArrayList();
			Map m = new HashMap();
			m.put("beanname", null);
			m.put("sword", "SwordForm");
			m.put("name", "CwFormID");

			Map dataMap = new HashMap();
			Map fpdmItemMap = new HashMap();
			fpdmItemMap.put("value", record.getPreInvoiceCode());
			Map fphmItemMap = new HashMap();
			fphmItemMap.put("value", record.getPreInvoceNum());
			Map fpjeItemMap = new HashMap();
			fpjeItemMap.put("value", record.getPreMoneySum());

			dataMap.put("fpdm", fpdmItemMap);
			dataMap.put("fphm", fphmItemMap);
			dataMap.put("fpje", fpjeItemMap);

			m.put("data", dataMap);
			list.add(m);
			postDataMap.put("data", list);
			// 构建Map接口------------------------------END----------------------------------

			// POST数据封装
			Gson gson = new Gson();
			String postData = gson.toJson(postDataMap);
			System.out.println(postData);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			// The whole JSON goes in a single URL-encoded field named postData.
			nvps.add(new BasicNameValuePair("postData", postData));
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
			HttpResponse response;
			try {
				response = httpclient.execute(httpPost);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(className, e.getMessage(), e);
				result.setReCode("error-service");
				result.setReMessage("浙江地税发票验证服务异常！");
				result.setErrMessage(e.getMessage());
				return result;
			}
			Log.d(className, "response.getStatusLine().getStatusCode()：" + response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity myEntity = response.getEntity();
				if (myEntity != null) {

					String responseText = EntityUtils.toString(myEntity);
					Log.d(className, "网站返回结果：" + responseText);

					// Released once the body string is held; parsing uses only responseText.
					httpPost.abort();
					// 发票基本信息解析
					JSONObject json = new JSONObject(responseText);

					// A missing "data" key, or an entry without "name", throws JSONException and
					// ends as error-other1.
					JSONArray dataJsonArray = json.getJSONArray("data");
					
					// 检查发票状态以及发票信息
					String searchResult = "";
					// If no entry is named searchResult, it stays "" and the code takes the found
					// branch below.
					for (int i = 0; i < dataJsonArray.length(); i++) {
						JSONObject objJson = dataJsonArray.getJSONObject(i);
						String name = objJson.getString("name");
						if ("searchResult".equals(name)) {
							String value = objJson.getString("value");
							searchResult = value;
							break;
						}
					}
					// 如果为无此发票信息
					if ("0".equals(searchResult)) {
						result.setFpzt("非正常");
						result.setReCode("error-no");
						
						// There is no break, so if several CwFormID entries exist, the last one
						// sets bz and reMessage.
						for (int i = 0; i < dataJsonArray.length(); i++) {
							JSONObject objJson = dataJsonArray.getJSONObject(i);
							String name = objJson.getString("name");
							if ("CwFormID".equals(name)) {
								JSONObject dataJson = objJson.getJSONObject("data");
								JSONObject resultJson = dataJson.getJSONObject("result");
								String resultStr = resultJson.getString("value");
								result.setBz(resultStr);
								result.setReMessage(resultStr);
							}
						}
						
					} else {
						// A missing pd entry leaves "" and so counts as normal with reCode "0";
						// only "0" marks the invoice abnormal.
						String pd = "";
						for (int i = 0; i < dataJsonArray.length(); i++) {
							JSONObject objJson = dataJsonArray.getJSONObject(i);
							String name = objJson.getString("name");
							if ("pd".equals(name)) {
								String value = objJson.getString("value");
								pd = value;
								break;
							}
						}
						
						// 核对发票金额
						if ("0".equals(pd)) {
							result.setFpzt("非正常");
							result.setReCode("error-no");
						} else {
							result.setFpzt("正常");
							result.setReCode("0");
						}
						// bz and reMessage get the fixed prefix plus the value of CwFormID's
						// data.pd.
						for (int i = 0; i < dataJsonArray.length(); i++) {
							JSONObject objJson = dataJsonArray.getJSONObject(i);
							String name = objJson.getString("name");
							if ("CwFormID".equals(name)) {
								JSONObject dataJson = objJson.getJSONObject("data");
								JSONObject resultJson = dataJson.getJSONObject("pd");
								String resultStr = resultJson.getString("value");
								result.setBz("开票金额与查询金额" + resultStr);
								result.setReMessage("开票金额与查询金额" + resultStr);
							}
						}
					}

					// Reached only after a 200 reply that has a body.
					return result;
				}
			} else {
				result.setReCode("error-url");
				result.setReMessage("浙江地税发票验证地址异常！(" + response.getStatusLine().getStatusCode() + ")");
				result.setErrMessage(response.getStatusLine().getStatusCode() + "");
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
		// Only a 200 reply with a null entity gets here, and it is marked error-other2.
		result.setReCode("error-other2");
		result.setReMessage("处理失败!");
		return result;
	}

}
