/*
 * Checks an invoice against the Shanghai tax web query, turns the reply HTML into an
 * ImageCheckResult, and fetches the captcha image that query needs. getVlidateCode returns the
 * image bytes. The typed answer then goes into the record's code, and invoiceCheck is called with
 * the same HttpClient, so cookies kept from the image request go out with the check. invoiceCheck
 * loads a query page, waits, posts the invoice code, number, taxpayer ID and captcha as a UTF-8
 * form, and classifies the reply by marker text. Check failures come back as error codes in the
 * result, while captcha failures are thrown.
 */
package com.vallevan.check.fpyz.sh;

import android.util.Log;

import com.vallevan.check.service.InvoiceCheckServer;
import com.vallevan.check.vo.ImageCheckResult;
import com.vallevan.check.vo.ScanRecordInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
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
 * 上海国税发票验证服务
 */
public class InvoiceCheckServerSHGS implements InvoiceCheckServer {
    /**
     * Captcha image endpoint; getVlidateCode appends a query string to it.
     */
    public static String validCodeUrl = "https://www.tax.sh.gov.cn/servlet/GetshowimgSmall";
    /**
     * Form target of the check POST.
     */
    public static String url = "https://www.tax.sh.gov.cn/wsbs/wsbs27/WSBSfpcxCtrl-fpcxYzfpisZx.pfv";
    /**
     * Page fetched with GET just before the check POST; its reply is discarded.
     */
    public static String url2 = "https://www.tax.sh.gov.cn/wsbs/WSBSptFpCx_loginsNewl.jsp";
    public static String className = InvoiceCheckServerSHGS.class.getName();

    /**
     * Both timeouts are set to 20000 ms on the caller's client, so they stay set for its later
     * requests. An exception from the POST returns error-service, and a non-200 status returns
     * error-url. Any other exception, including a substring failure while parsing, returns
     * error-other1.
     */
    @Override
    public ImageCheckResult invoiceCheck(ScanRecordInfo record, HttpClient httpclient) {
        ImageCheckResult result = new ImageCheckResult();
        try {
            httpclient.getParams().setParameter("http.connection.timeout", 20000);
            httpclient.getParams().setParameter("http.socket.timeout", 20000);
            HttpPost httpPost = new HttpPost(url);
            String validCode = "";
            // A null or empty code still sends the yzm field, as an empty string.
            if (record.getCode() != null && record.getCode().length() > 0) {
                validCode = record.getCode();
            }

            // 先访问查询页面
            HttpGet httpGet2 = new HttpGet(url2);
            httpclient.execute(httpGet2);

            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("invoiceNo", record.getPreInvoiceCode()));
            nvps.add(new BasicNameValuePair("fphm", record.getPreInvoceNum()));
            nvps.add(new BasicNameValuePair("revenueRegisterId", record.getPreEntTaxNum()));
            // The answer is lowercased before sending, so AB3x goes out as ab3x.
            nvps.add(new BasicNameValuePair("yzm", validCode.toLowerCase()));

            httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
            HttpResponse response = null;
            try {
                // Waits 10 seconds (1000 * 10 ms) before posting; an interrupted sleep lands in
                // this catch and also returns error-service.
                Thread.sleep(1000 * 10);
                response = httpclient.execute(httpPost);
            } catch (Exception e) {
                e.printStackTrace();
                Log.i(className, e.getMessage(), e);
                result.setReCode("error-service");
                result.setReMessage("上海国税发票验证服务异常！");
                result.setErrMessage(e.getMessage());
                return result;
            }
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity myEntity = response.getEntity();
                if (myEntity != null) {
                    String responseText = EntityUtils.toString(myEntity);
                    // The wrong-captcha marker is tested first, and the code that was sent is
                    // stored in errMessage.
                    if (responseText.indexOf("验证码错误") >= 0) {
                        result.setReCode("error-codeerr");
                        result.setReMessage("验证码不正确！");
                        result.setErrMessage(validCode);
                    } else {
                        int i = responseText.indexOf("查询成功");
                        // Code 0 and the default texts are set first, so they stand if the detail
                        // sentence is absent.
                        if (i > 0) {
                            result.setFpzt("正常");
                            result.setBz("操作成功");
                            result.setReCode("0");
                            result.setReMessage("成功");

                            i = responseText.indexOf("该发票");
                            if (i > 0) {
                                String temp = responseText.substring(i);
                                // The detail runs from its marker to the next closing strong tag;
                                // with no such tag, substring throws and the result is
                                // error-other1.
                                temp = temp.substring(0, temp.indexOf("</strong>"));
                                result.setReMessage(temp.replace("<br>", ""));
                                result.setBz(temp.replace("<br>", ""));
                                // The buyer name is whatever follows the four-character buyer
                                // marker, with full stops dropped: a detail ending in 购票方为ABC公司。
                                // yields ABC公司.
                                result.setKjdwmc(temp.substring(temp.indexOf("购票方为") + 4).replace("。", ""));
                            }
                        } else if (responseText.contains("查询失败")) {
                            result.setFpzt("非正常");
                            result.setBz("操作失败");
                            result.setReCode("1");
                            result.setReMessage("该发票不是纳税人" + record.getPreEntTaxNum() + "购买的。");
                        } else {
                            result.setFpzt("非正常");
                            result.setReCode("error-no");
                            result.setReMessage("该发票不是纳税人" + record.getPreEntTaxNum() + "购买的。");
                        }
                    }
                }
            } else {
                // For example, a 404 status puts (404) in the message and "404" in errMessage.
                result.setReCode("error-url");
                result.setReMessage("上海国税发票验证地址异常！(" + response.getStatusLine().getStatusCode() + ")");
                result.setErrMessage(response.getStatusLine().getStatusCode() + "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(className, e.getMessage());
            result.setReCode("error-other1");
            result.setReMessage("处理异常！" + e.getMessage());
            result.setErrMessage(e.getMessage());
        }
        return result;
    }

    /**
     * Prints every header of the given POST to standard output, one name=value line each.
     */
    public static void showRequestInfo(HttpPost post) {
        Header[] postHeader = post.getAllHeaders();
        System.out.println("Post Header ..............");
        for (int i = 0; i < postHeader.length; i++) {
            Header hd = postHeader[i];
            System.out.println(hd.getName() + "=" + hd.getValue());
        }
    }

    /**
     * 获取验证码
     */
    @Override
    public byte[] getVlidateCode(HttpClient httpclient) {
        // Returns the image bytes, or null when the status is not 200 or there is no body. A
        // failed request is wrapped in a RuntimeException by the inner catch and again by the
        // outer one, so the thrown message carries both prefixes.
        byte[] validCode = null;
        try {
            Date date = new Date();
            // The current time in milliseconds goes into the query, so each request URL differs.
            HttpGet httpGet = new HttpGet(validCodeUrl + "?s=0." + date.getTime());
            HttpResponse response = null;
            try {
                //设置header
                httpGet.setHeader("Referer", "http://222.161.58.86:8601/FPLX/new/fplx_cx.jsp");
                httpGet.setHeader("Accept", "application/x-ms-application, image/jpeg, application/xaml+xml, image/gif, image/pjpeg, application/x-ms-xbap, */*");
                httpGet.setHeader("Accept-Language", "zh-CN");
                httpGet.setHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; WOW64; Trident/7.0; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; Media Center PC 6.0; .NET4.0C; .NET4.0E; InfoPath.3");
                httpGet.setHeader("Content-Type", "application/x-www-form-urlencoded");
                httpGet.setHeader("Host", "222.161.58.86:8601");
                httpGet.setHeader("Accept-Encoding", "gzip, deflate");
                httpGet.setHeader("Connection", "Keep-Alive");
                httpGet.setHeader("Cache-Control", "no-cache");

                response = httpclient.execute(httpGet);
            } catch (Exception e) {
                e.printStackTrace();
                Log.i(className, "请求" + validCodeUrl + "出错：" + e.getMessage(), e);
                throw new RuntimeException("请求" + validCodeUrl + "出错：" + e.getMessage());
            }
            Log.i(className, "获取验证码：" + response.getStatusLine().getStatusCode());
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity myEntity = response.getEntity();
                if (myEntity != null) {
                    // The whole body is in memory before abort is called on the request.
                    validCode = EntityUtils.toByteArray(myEntity);
                    httpGet.abort();//完成验证码读取后，关闭请求

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(className, "获取验证码出错：" + e.getMessage(), e);
            throw new RuntimeException("获取验证码出错：" + e.getMessage());
        }
        return validCode;
    }

    private String getEntName(String entName) throws UnsupportedEncodingException {
        StringBuffer sb = new StringBuffer();
        byte[] bytes = entName.getBytes("gbk");
        for (byte b : bytes) {
            if (b < 0) {
                sb.append("%").append(Integer.toHexString(b).substring(6).toUpperCase());
            } else {
                sb.append("%").append(Integer.toHexString(b).toUpperCase());
            }
        }
        return sb.toString();
    }
}
