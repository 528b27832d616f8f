/*
 * Verifies an invoice with the same endpoint, headers and reply handling as
 * InvoiceCheckServerHNDS_10220, but with a smaller query. The posted JSON carries three data items
 * built from getPreInvoiceCode, getPreInvoceNum and getPreMoneySum, with no "mm" item.
 * invoiceCheck reports network failures, non-200 statuses and parse exceptions through reCode
 * values on the returned ImageCheckResult instead of throwing. getVlidateCode returns null, and
 * the record's code is only logged.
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
public class InvoiceCheckServerHNDS_dewmm implements InvoiceCheckServer {
    static public String validCodeUrl="http://wsdt.ha-l-tax.gov.cn/image.validate?key=fpzwcx";
    /**
     * All queries go to this one address. The "ctrl" entry of the posted JSON picks the query.
     */
    static public String URL = "http://wsdt.ha-l-tax.gov.cn/ajax.sword";
    static public String className = InvoiceCheckServerHNDS_dewmm.class.getName();
    @Override
    public byte[] getVlidateCode(HttpClient httpclient) {
        return null;
    }

    @Override
    public ImageCheckResult invoiceCheck(ScanRecordInfo scanRecordInfo, HttpClient httpclient) {
        ImageCheckResult res=new ImageCheckResult();

        try {
            // 服务地址
            HttpPost httpPost = new HttpPost(URL);
            // These limits are written into the caller's client params, so they also apply to that
            // client's later requests. Each is 20 seconds, one for connecting and one for reading.
            httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, Integer.valueOf(20000));
            httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, Integer.valueOf(20000));

            String code="";
            // Both null and empty leave the code as "", and it is used only in the log line below.
            if(scanRecordInfo.getCode()!=null && scanRecordInfo.getCode().length()>0){
                code=scanRecordInfo.getCode();
            }

            Log.i("className", "网站验证码：" + code);

            List<NameValuePair> nvps = new ArrayList<NameValuePair>();

            Map<String, Object> map =new HashMap<String, Object>();

            // sDate holds the current milliseconds, so each call sends a different ctrl value.
            // HashMap gives no fixed key order in the JSON.
            map.put("tid", "");
            map.put("ctrl", "WwSscxFpzwcxCtrl_queryFpxx?sDate=" + new Date().getTime());
            map.put("page", "");
            map.put("bindParam", true);


            // Items follow the {name, value, sword:"attr"} shape, here in the order fpdm, fphm,
            // je.
            Map<String, String> dataitem_1=new HashMap();
            dataitem_1.put("name", "fpdm");
            dataitem_1.put("value", scanRecordInfo.getPreInvoiceCode());
            dataitem_1.put("sword", "attr");

            List<Object> lstData=new ArrayList<Object>();
            lstData.add(dataitem_1);


            Map<String, String> dataitem_2=new HashMap();
            dataitem_2.put("name", "fphm");
            dataitem_2.put("value", scanRecordInfo.getPreInvoceNum());
            dataitem_2.put("sword", "attr");
            lstData.add(dataitem_2);


            Map<String, String> dataitem_4=new HashMap();
            dataitem_4.put("name", "je");
            dataitem_4.put("value", scanRecordInfo.getPreMoneySum());
            dataitem_4.put("sword", "attr");
            lstData.add(dataitem_4);

            map.put("data", lstData);

            Gson gson= new Gson();
            String jsonContent=gson.toJson(map);

            nvps.add(new BasicNameValuePair("postData", jsonContent));
            // The whole JSON travels as one URL-encoded UTF-8 form field named postData.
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


                // The headers are dumped to standard output just before execute.
                showRequestInfo(httpPost);
                response = httpclient.execute(httpPost);
            } catch (Exception e) {
                e.printStackTrace();
                Log.i(className, e.getMessage(), e);
                // An exception while sending or receiving ends the call here with "error-service".
                res.setReCode("error-service");
                res.setReMessage("地税机关发票验证服务异常！");
                res.setErrMessage(e.getMessage());
                return res;
            }

            // For a status such as 404, reCode is "error-url", reMessage ends with "(404)" and
            // errMessage is "404".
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

                // These defaults stand unless the reply holds an item named "fpxx" with a non-null
                // "data".
                res.setFpzt("非正常");
                res.setReCode("error-no");

                JSONObject jsonObjectRes=new JSONObject(result);

                if(!jsonObjectRes.isNull("data")){
                    JSONArray jsonArrayRes=jsonObjectRes.getJSONArray("data");

                    JSONObject jsonObjectFPXX=null;

                    // The scan stops at the first "fpxx" item. An item lacking "name" throws and
                    // is handled by the outer catch.
                    for(int i=0;i<jsonArrayRes.length();i++){

                        JSONObject jsonObject = jsonArrayRes.getJSONObject(i);

                        if(jsonObject.getString("name").equals("fpxx")){
                            jsonObjectFPXX=jsonObject;
                            break;
                        }
                    }


                    if(jsonObjectFPXX!=null && !jsonObjectFPXX.isNull("data")){
                        JSONObject jsonObjectItem=jsonObjectFPXX.getJSONObject("data");

                        res.setFpzt(jsonObjectItem.getJSONObject("fpzt").getString("value"));

                        if(res.getFpzt().equals("正常")){
                            res.setReCode("0");
                            // For "正常" invoices, nsrxx like "ABC(123)" splits into the name "ABC"
                            // and the id "123". Without both parentheses, substring throws and the
                            // result becomes "error-other1".
                            String strNsrxx=jsonObjectItem.getJSONObject("nsrxx").getString("value");
                            String kjdwmc=strNsrxx.substring(0,strNsrxx.indexOf("("));
                            String kjdwnsrsbh=strNsrxx.substring(strNsrxx.indexOf("(") + 1,strNsrxx.indexOf(")"));

                            res.setKjdwmc(kjdwmc);
                            res.setKjdwnsrsbh(kjdwnsrsbh);

                            res.setFpmc(jsonObjectItem.getJSONObject("fpzlmc").getString("value"));

                            // "0元" remains when zjje is absent. A present value such as "50"
                            // becomes "50元".
                            res.setZjje("0元");

                            if(jsonObjectItem.has("zjje")) {
                                res.setZjje(jsonObjectItem.getJSONObject("zjje").getString("value") + "元");
                            }
                        }

                        // hzxx must exist for any fpxx data, valid or not. Its value fills both bz
                        // and reMessage, and its absence throws into "error-other1" after fpzt was
                        // already set.
                        res.setBz(jsonObjectItem.getJSONObject("hzxx").getString("value"));
                        res.setReMessage(jsonObjectItem.getJSONObject("hzxx").getString("value"));
                    }

                }

                // Any parsed 200 body returns here.
                return res;
            }

        } catch (Exception e) {
            // Parse and read exceptions end here with "error-other1" and the message copied into
            // reMessage and errMessage.
            e.printStackTrace();
            Log.i(className, e.getMessage());
            res.setReCode("error-other1");
            res.setReMessage("处理异常！" + e.getMessage());
            res.setErrMessage(e.getMessage());
            return res;
        }

        // Only a 200 response without an entity gets here.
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

        // Lists only headers set through addHeader. The entity's Content-Type and length are not
        // among them.
        Header[] allHeaders=httpPost.getAllHeaders();

        System.out.println("Post Header ..............");
        for(int i=0;i<allHeaders.length;i++){
            Header header=allHeaders[i];
            System.out.println(header.getName()+"="+header.getValue());
        }
    }
}
