/*
 * Verifies an invoice against a tax web service. invoiceCheck builds a JSON query from four record
 * values (getPreInvoiceCode, getPreInvoceNum, getAuthCode, getPreMoneySum), posts it as the single
 * form field "postData", and reads the "fpxx" block of the JSON reply into an ImageCheckResult.
 * Network failures, non-200 statuses and parse exceptions are reported through the result's reCode
 * and messages rather than thrown. getVlidateCode returns null, and the record's code is only
 * logged, never sent.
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
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 发票验真
 */
public class InvoiceCheckServerHNDS_10220 implements InvoiceCheckServer {
    static public String validCodeUrl="http://wsdt.ha-l-tax.gov.cn/image.validate?key=fpzwcx";
    /**
     * There is a single endpoint. The operation is chosen by the "ctrl" entry in the posted JSON,
     * not by the path.
     */
    static public String URL = "http://wsdt.ha-l-tax.gov.cn/ajax.sword";
    static public String className = InvoiceCheckServerHNDS_10220.class.getName();
    @Override
    public byte[] getVlidateCode(HttpClient httpclient) {
        return null;
    }

    @Override
    public ImageCheckResult invoiceCheck(ScanRecordInfo scanRecordInfo, HttpClient httpclient) {
        ImageCheckResult res = new ImageCheckResult();

        try {
            // 服务地址
            HttpPost httpPost = new HttpPost(URL);
            // The timeouts are set on the passed client's params, so they stay in effect for later
            // requests made with the same client. Each is 20000 ms (20 s): one for connecting and
            // one for waiting on data.
            httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
            httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);

            String code = "";
            // A null or empty code both leave "".
            if (scanRecordInfo.getCode() != null && scanRecordInfo.getCode().length() > 0) {
                code = scanRecordInfo.getCode();
            }

            Log.i("className", "网站验证码：" + code);

            List<NameValuePair> nvps = new ArrayList<NameValuePair>();

            Map<String, Object> map = new HashMap<String, Object>();

            // Gson turns this map into an object such as
            // {"tid":"","ctrl":"...","page":"","bindParam":true,"data":[...]}. Because it is a
            // HashMap, key order in the JSON is not fixed.
            map.put("tid", "");
            // The millisecond timestamp makes each call's ctrl value differ.
            map.put("ctrl", "WwSscxFpzwcxCtrl_queryFpxx?sDate="+(new Date()).getTime());
            map.put("page", "");
            map.put("bindParam", true);


            // Each data item is a {name, value, sword:"attr"} map. They are added in the order
            // fpdm, fphm, mm, je.
            Map<String, String> dataitem_1 = new HashMap();
            dataitem_1.put("name", "fpdm");
            dataitem_1.put("value", scanRecordInfo.getPreInvoiceCode());
            dataitem_1.put("sword", "attr");

            List<Object> lstData = new ArrayList<Object>();
            lstData.add(dataitem_1);


            Map<String, String> dataitem_2 = new HashMap();
            dataitem_2.put("name", "fphm");
            dataitem_2.put("value", scanRecordInfo.getPreInvoceNum());
            dataitem_2.put("sword", "attr");
            lstData.add(dataitem_2);

            Map<String, String> dataitem_3 = new HashMap();
            dataitem_3.put("name", "mm");
            dataitem_3.put("value", scanRecordInfo.getAuthCode());
            dataitem_3.put("sword", "attr");
            lstData.add(dataitem_3);

            Map<String, String> dataitem_4 = new HashMap();
            dataitem_4.put("name", "je");
            dataitem_4.put("value", scanRecordInfo.getPreMoneySum());
            dataitem_4.put("sword", "attr");
            lstData.add(dataitem_4);

            map.put("data", lstData);

            Gson gson= new Gson();
            String jsonContent=gson.toJson(map);

            nvps.add(new BasicNameValuePair("postData", jsonContent));
            // The JSON is URL-encoded as UTF-8 under one field, so the body reads
            // postData=<encoded JSON>.
            httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));


            HttpResponse response;

            try {
                httpPost.addHeader("Host","wsdt.ha-l-tax.gov.cn");
                httpPost.addHeader("User-Agent","Mozilla/5.0 (Windows NT 6.1; WOW64; rv:34.0) Gecko/20100101 Firefox/34.0");
                httpPost.addHeader("Accept","text/javascript, text/html, application/xml, text/xml, */*");
                httpPost.addHeader("Accept-Language","zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3");
                httpPost.addHeader("X-Requested-With","XMLHttpRequest");
                httpPost.addHeader("Content-Type","application/x-www-form-urlencoded; charset=utf-8");
                httpPost.addHeader("Referer","http://wsdt.ha-l-tax.gov.cn/sword?ctrl=WwSscxFpzwcxCtrl_init");


                showRequestInfo(httpPost);
                response = httpclient.execute(httpPost);
            } catch (Exception e) {
                e.printStackTrace();
                Log.i(className, e.getMessage(), e);
                // A failure to send or receive returns "error-service" at once, with the exception
                // message in errMessage.
                res.setReCode("error-service");
                res.setReMessage("地税机关发票验证服务异常！");
                res.setErrMessage(e.getMessage());
                return res;
            }

            // Any status other than 200, e.g. 500, gives reCode "error-url" with the code both
            // inside reMessage and alone as errMessage "500".
            if (response.getStatusLine().getStatusCode() != 200) {
                res.setReCode("error-url");
                res.setReMessage("河南国税机关发票验证地址异常！(" + response.getStatusLine().getStatusCode() + ")");
                res.setErrMessage(response.getStatusLine().getStatusCode() + "");
                return res;
            }

            HttpEntity entity = response.getEntity();
            if (entity != null) {
                String result= EntityUtils.toString(entity);

                Log.i(className, result);

                // These are defaults set before parsing. A reply without "data", or without an
                // item named "fpxx" carrying "data", keeps fpzt "非正常" and reCode "error-no".
                res.setFpzt("非正常");
                res.setReCode("error-no");

                JSONObject jsonObjectRes=new JSONObject(result);

                if(!jsonObjectRes.isNull("data")){
                    JSONArray jsonArrayRes=jsonObjectRes.getJSONArray("data");

                    JSONObject jsonObjectFPXX=null;

                    // This takes the first item named "fpxx". An item with no "name" key makes
                    // getString throw, which ends in the outer catch as "error-other1".
                    for(int i=0;i<jsonArrayRes.length();i++){

                        JSONObject jsonObject = jsonArrayRes.getJSONObject(i);

                        if(jsonObject.getString("name").equals("fpxx")){
                              jsonObjectFPXX=jsonObject;
                              break;
                        }
                    }


                    if(jsonObjectFPXX!=null && !jsonObjectFPXX.isNull("data")){
                          JSONObject jsonObjectItem=jsonObjectFPXX.getJSONObject("data");

                          // fpzt is stored whatever its value. Only the exact string "正常" sets
                          // reCode "0" and fills the issuer, type and amount fields.
                          res.setFpzt(jsonObjectItem.getJSONObject("fpzt").getString("value"));

                          if(res.getFpzt().equals("正常")){
                              res.setReCode("0");
                              // The nsrxx value is split at its parentheses, e.g. "ABC(123)" gives
                              // kjdwmc "ABC" and kjdwnsrsbh "123". A missing "(" or ")" makes
                              // substring throw, so the call ends as "error-other1".
                              String strNsrxx=jsonObjectItem.getJSONObject("nsrxx").getString("value");
                              String kjdwmc=strNsrxx.substring(0,strNsrxx.indexOf("("));
                              String kjdwnsrsbh=strNsrxx.substring(strNsrxx.indexOf("(") + 1,strNsrxx.indexOf(")"));

                              res.setKjdwmc(kjdwmc);
                              res.setKjdwnsrsbh(kjdwnsrsbh);

                              res.setFpmc(jsonObjectItem.getJSONObject("fpzlmc").getString("value"));

                              // When the reply has no zjje entry, the amount stays at "0元".
                              // Otherwise "元" is appended to the value, e.g. "100.00" becomes
                              // "100.00元".
                              res.setZjje("0元");

                              if(jsonObjectItem.has("zjje")) {
                                  res.setZjje(jsonObjectItem.getJSONObject("zjje").getString("value") + "元");
                              }
                          }

                         // hzxx is read for every status, valid or not, and becomes both bz and
                         // reMessage. If it is missing, the throw lands in the outer catch, so
                         // reCode becomes "error-other1" even though fpzt was already set.
                         res.setBz(jsonObjectItem.getJSONObject("hzxx").getString("value"));
                         res.setReMessage(jsonObjectItem.getJSONObject("hzxx").getString("value"));
                    }

                }

                // Returns once a body was parsed, whatever that body contained.
                return res;
            }

        } catch (Exception e) {
            // Covers exceptions from building the request, reading the body and parsing the JSON.
            // The stack trace is printed but not passed to Log.
            e.printStackTrace();
            Log.i(className, e.getMessage());
            res.setReCode("error-other1");
            res.setReMessage("处理异常！" + e.getMessage());
            res.setErrMessage(e.getMessage());
            return res;
        }

        // Reached only when a 200 response carries no entity.
        res.setReCode("error-other2");
        res.setReMessage("处理失败!");

        return res;
    }

    /**
     * 显示HTTP请求信息
     * 主要用于调试
     * @param httpPost
     */
    static public void showRequestInfo(HttpPost httpPost){

        // Only headers added through addHeader are listed. The entity's own Content-Type and
        // length are not among them.
        Header[] allHeaders=httpPost.getAllHeaders();

        System.out.println("Post Header ..............");
        for(int i=0;i<allHeaders.length;i++){
            Header header=allHeaders[i];
            System.out.println(header.getName()+"="+header.getValue());
        }
    }
}
