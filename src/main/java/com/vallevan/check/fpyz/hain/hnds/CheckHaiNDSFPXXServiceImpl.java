/*
 * Checks an invoice against a tax web service by posting its number, code and password inside an
 * XML form field, then scraping the reply. invoiceCheck first calls getJMM, which fetches a page
 * and cuts a jmm value out of it. It then sends a GET whose reply it ignores, and posts the XML on
 * the same HttpClient. The reply is searched for a not-found message or for fields inside an
 * FPMWMM0 element, and each outcome is reported through reCode rather than thrown.
 */
package com.vallevan.check.fpyz.hain.hnds;

import android.util.Log;

import com.vallevan.check.service.InvoiceCheckServer;
import com.vallevan.check.vo.ImageCheckResult;
import com.vallevan.check.vo.ScanRecordInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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

/**
 * 海南地税
 *
 */
public class CheckHaiNDSFPXXServiceImpl implements InvoiceCheckServer {

    public static String url = "http://202.100.197.38:7009/etax2006/WtdzServlet";
    public static String url2 = "http://202.100.197.38:7009/etax2006/bsfwt/nsrxxcx/fpzwcx.jsp";
    public static String contentUrl = "http://202.100.197.38:7009/etax2006/jaxm/fpzwcx.jsp";
    public static String className = CheckHaiNDSFPXXServiceImpl.class.getName();

    @Override
    public ImageCheckResult invoiceCheck(ScanRecordInfo param, HttpClient httpclient) {
        ImageCheckResult imgResult = new ImageCheckResult();
        try {
            HttpPost httppost = new HttpPost(url);
            // The 20-second connect and read timeouts are written into the caller's client
            // parameters, so they stay in force for that client's later requests.
            httpclient.getParams().setParameter(
                    CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
            httpclient.getParams().setParameter(
                    CoreConnectionPNames.SO_TIMEOUT, 20000);

            // This call runs outside the inner try, so a RuntimeException from getJMM reaches the
            // outer catch and becomes error-other1; when no value was found, an empty JMM is sent.
            String jmmStr = getJMM(httpclient, contentUrl);

            // FPHM carries the invoice number, FPDM the invoice code and FPMM the authorisation
            // code, each inserted as plain text.
            String xmlParam = "<FPHM>" + param.getPreInvoceNum()
                    + "</FPHM><FPDM>" + param.getPreInvoiceCode()
                    + "</FPDM><FPMM>" + param.getAuthCode() + "</FPMM><JMM>"
                    + jmmStr + "</JMM>";

            String xmlPara = "<ROOT>\n  <PATH>etax.web.sBean.service.fpyb.FpybSaveAction</PATH>\n   <ACTION>fpzwcx</ACTION>\n    <DATA>"
                    + xmlParam + "</DATA>\n" + "</ROOT>";

            System.out.println(xmlPara);

            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            // The whole XML document travels as the single form field data, URL-encoded as UTF-8
            // by the entity set below.
            nvps.add(new BasicNameValuePair("data", xmlPara));

            httppost.setHeader(
                    "User-Agent",
                    "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; WOW64; Trident/4.0; SLCC2; .NET");
            httppost.setHeader("Referer",
                    "http://202.100.197.38:7009/etax2006/jaxm/fpzwcx.jsp");
            httppost.setHeader("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            httppost.setHeader("If-Modified-Since", "0");
            httppost.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));


            HttpResponse resp = null;

            try {
                // Only the POST's reply decides the result; an exception from either request ends
                // in error-service.
                httpclient.execute(new HttpGet(url2));

                resp = httpclient.execute(httppost);
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e(className, ex.getMessage(), ex);
                imgResult.setReCode("error-service");
                imgResult.setReMessage("海南地税发票验证服务异常！");
                imgResult.setErrMessage(ex.getMessage());
                return imgResult;
            }
            // Any status other than 200 stops here, e.g. a 500 gives error-url with "500" as
            // errMessage.
            if (resp.getStatusLine().getStatusCode() != 200) {
                imgResult.setReCode("error-url");
                imgResult.setReMessage("海南地税发票验证地址异常！("
                        + resp.getStatusLine().getStatusCode() + ")");
                imgResult.setErrMessage(resp.getStatusLine().getStatusCode()
                        + "");
                return imgResult;
            }

            HttpEntity entity = resp.getEntity();

            if (entity != null) {
                String resultStr = EntityUtils.toString(entity);
                Log.d(className, "网站返回结果：" + resultStr);
                // A match at position 0 does not count as not-found.
                int ws = resultStr.indexOf("无此发票信息");
                if (ws > 0) {
                    imgResult.setFpzt("非正常");
                    imgResult.setReCode("error-no");
                    imgResult
                            .setReMessage("根据您提供的发票代码、号码、密码，税务机关信息系统查无此发票信息");
                    httppost.abort();
                    return imgResult;
                }
                // Adding 9, the length of the opening tag, moves past it, and the text up to the
                // closing tag holds comma-separated label:value pairs. If the closing tag, or a
                // comma after a label, is missing, substring gets -1 and throws, and the outer
                // catch reports error-other1.
                ws = resultStr.indexOf("<FPMWMM0>") + 9;
                String re = resultStr.substring(ws);
                re = re.substring(0, re.indexOf("</FPMWMM0>"));
                Log.d(className, re);
                // Each offset is its label's length including the colon: 5 for the four-character
                // name label, 7 for the six-character taxpayer-number label and 4 for the
                // three-character buyer label. Each value runs to the next comma.
                ws = re.indexOf("发票名称:") + 5;
                String data = re.substring(ws);
                data = data.substring(0, data.indexOf(","));
                Log.d(className, data);
                imgResult.setFpmc(data);
                ws = re.indexOf("纳税人识别号:") + 7;
                data = re.substring(ws);
                data = data.substring(0, data.indexOf(","));
                Log.d(className, data);
                imgResult.setKjdwnsrsbh(data);
                ws = re.indexOf("领购方:") + 4;
                data = re.substring(ws);
                data = data.substring(0, data.indexOf(","));
                Log.d(className, data);
                imgResult.setKjdwmc(data);
                imgResult.setFpzt("正常");
                // The whole FPMWMM0 text is kept as the remark.
                imgResult.setBz(re);
                imgResult.setReCode("0");
                imgResult.setReMessage("成功");
                return imgResult;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(className, ex.getMessage(), ex);
            imgResult.setReCode("error-other1");
            imgResult.setReMessage("处理异常！" + ex.getMessage());
            imgResult.setErrMessage(ex.getMessage());
            return imgResult;
        }
        // Reached only when the POST reply has no entity.
        imgResult.setReCode("error-other2");
        imgResult.setReMessage("处理失败!");
        return imgResult;
    }

    @Override
    public byte[] getVlidateCode(HttpClient httpclient) {
        return null;
    }


    /**
     * Returns "" when the page answers non-200, has no body or lacks name="jmm"; network and parse
     * failures are rethrown as RuntimeException.
     */
    private String getJMM(HttpClient httpclient, String contentUrl) {
        try {
            String jmmStr = "";

            Date date = new Date();

            // The sid parameter, "0." followed by the current epoch milliseconds, gives each
            // request a different URL.
            HttpGet httpGet = new HttpGet(contentUrl + "?sid=0."
                    + date.getTime());
            HttpResponse resp = null;
            try {
                resp = httpclient.execute(httpGet);
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e(className, "请求" + contentUrl + "出错：" + ex.getMessage(), ex);
                throw new RuntimeException("请求" + contentUrl + "出错："
                        + ex.getMessage());
            }
            Log.d(className, "获取验证码：" + resp.getStatusLine().getStatusCode());
            if (resp.getStatusLine().getStatusCode() == 200) {
                HttpEntity entity = resp.getEntity();
                if (entity != null) {
                    String resultStr = EntityUtils.toString(entity);

                    int wz = resultStr.indexOf("name=\"jmm\"");
                    if (resultStr != null && wz != -1) {
                        // The value starts 18 characters after the match, which is 8 past the end
                        // of the 10-character name="jmm" marker, and it runs to the next double
                        // quote.
                        int jmmwz2 = resultStr.indexOf("\"", wz + 18);
                        jmmStr = resultStr.substring(wz + 18, jmmwz2);
                    }

                    Log.d(className, "获取页面JMM值为：" + jmmStr);
                }
            }
            return jmmStr;
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(className, "获取页面JMM值出错：" + ex.getMessage(),
                    ex);
            throw new RuntimeException("获取页面JMM值出错：" + ex.getMessage());
        }
    }
}
