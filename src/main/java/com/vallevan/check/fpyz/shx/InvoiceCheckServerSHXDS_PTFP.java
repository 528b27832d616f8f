/*
 * Checks an ordinary invoice against the Shanxi local tax web service and fetches the captcha
 * image that check needs. getVlidateCode returns the image bytes. The typed answer then goes into
 * the record's code, and invoiceCheck is called with the same HttpClient, so cookies kept from the
 * image request go out with the check. invoiceCheck sends one GET carrying the invoice and captcha
 * in its query string and reads the reply HTML. An empty body means a wrong captcha, and a
 * mismatch sentence means an unknown invoice. Otherwise it cuts the invoice type, buyer unit and
 * buyer taxpayer ID out of fixed markup.
 */
package com.vallevan.check.fpyz.shx;

import android.util.Log;

import com.vallevan.check.service.InvoiceCheckServer;
import com.vallevan.check.vo.ImageCheckResult;
import com.vallevan.check.vo.ScanRecordInfo;

import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

/**
 * 山西地税普通发票验证服务
 */
public class InvoiceCheckServerSHXDS_PTFP implements InvoiceCheckServer {
    public static String checkCodeUrl = "http://218.26.133.58:85/Sehup/invseek/CheckValidate";
    /**
     * Captcha image endpoint; getVlidateCode appends the current time to it.
     */
    public static String validCodeUrl = "http://218.26.133.58:85/Sehup/invseek/CheckCode";
    /**
     * Check endpoint; invoiceCheck appends the query string to it.
     */
    public static String url = "http://218.26.133.58:85/Sehup/invseek/CheckInvoiceServlet";
    /**
     * Sent as Referer on both the check request and the captcha request.
     */
    public static String indexUrl = "http://218.26.133.58:85/Sehup/invseek/web.jsp";
    public static String className = InvoiceCheckServerSHXDS_PTFP.class.getName();

    /**
     * Both timeouts are set to 20000 ms on the caller's client, so they stay set for its later
     * requests. Outcomes map to result codes: 0 for a valid invoice, error-codeerr, error-no,
     * error-service when the request throws, and error-url for a non-200 status. Any other
     * exception, including a failed cut, gives error-other1.
     */
    @Override
    public ImageCheckResult invoiceCheck(ScanRecordInfo record, HttpClient httpclient) {
        ImageCheckResult result = new ImageCheckResult();
        try {
            httpclient.getParams().setParameter("http.connection.timeout", 20000);
            httpclient.getParams().setParameter("http.socket.timeout", 20000);
            String validCode = "";
            if (record.getCode() != null && record.getCode().length() > 0) {
                validCode = record.getCode();
            }

            // The invoice code and number are joined into one fphm value, e.g. code 144001 and
            // number 0012 give fphm=1440010012.
            String queryStr = "?fphm=" + record.getPreInvoiceCode() + record.getPreInvoceNum() + "&checkcode=" + validCode;

            HttpGet httpGet = new HttpGet(url + queryStr);

            Log.i("className", "网站验证码：" + validCode);
            httpGet.setHeader("Referer", indexUrl);
            httpGet.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:31.0) Gecko/20100101 Firefox/31.0");
            HttpResponse response = null;
            try {
                response = httpclient.execute(httpGet);
            } catch (Exception e) {
                e.printStackTrace();
                Log.i(className, e.getMessage(), e);
                result.setReCode("error-service");
                result.setReMessage("山西地税机关发票验证服务异常！");
                result.setErrMessage(e.getMessage());
                return result;
            }
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity myEntity = response.getEntity();
                if (myEntity != null) {
                    String responseText = EntityUtils.toString(myEntity);
                    // An empty body, or a null one, is taken as a wrong captcha before any marker
                    // search.
                    if (responseText == null || responseText.equals("")) {//验证码错误
                        result.setFpzt("");
                        result.setReCode("error-codeerr");
                        result.setReMessage("验证码错误!");
                    } else {
                        // 您所查询的发票信息与系统中不相符!
                        int i = responseText.indexOf("您所查询的发票信息与系统中不相符");
                        // The mismatch sentence marks the invoice non-normal with code error-no.
                        if (i > 0) {
                            result.setFpzt("非正常");
                            result.setReCode("error-no");
                            result.setReMessage("您所查询的发票信息与系统中不相符!");
                        } else {
                            // 从结果页面截取发票种类、领购单位和领购方识别号
                            String tdStr = "<tr><th>发票种类：</th><td>";
                            // indexOf gives -1 for a missing label, so i becomes the label length
                            // minus one. The label is 22 characters, so a miss gives 21 and
                            // throws, while a label at position 100 gives 122, the start of the
                            // value.
                            i = responseText.indexOf(tdStr) + tdStr.length();
                            if (i < tdStr.length()) {
                                throw new IllegalStateException("返回结果格式异常");
                            }
                            String temp = responseText.substring(i);
                            temp = temp.substring(0, temp.indexOf("</td>"));
                            result.setFpmc(temp);

                            tdStr = "<tr><th>领购单位：</th><td>";
                            // The buyer unit is cut the same way, up to the next closing td tag,
                            // but without that guard; with no such tag after it, substring throws.
                            i = responseText.indexOf(tdStr) + tdStr.length();
                            temp = responseText.substring(i);
                            temp = temp.substring(0, temp.indexOf("</td>"));
                            result.setKjdwmc(temp);

                            // Adding 9 skips the nine characters of &payerid=. The ID runs to the
                            // next single quote, e.g. &payerid=140105123' gives 140105123.
                            i = responseText.indexOf("&payerid=") + 9;
                            temp = responseText.substring(i);
                            temp = temp.substring(0, temp.indexOf("'"));
                            result.setKjdwnsrsbh(temp);

                            //查询成功
                            result.setFpzt("正常");
                            // These are set only after all three cuts finish, so a failed cut
                            // skips them and ends in error-other1; cxcs becomes an empty string.
                            result.setBz("操作成功");
                            result.setReCode("0");
                            result.setReMessage("成功");
                            result.setCxcs("");
                        }
                    }
                }
            } else {
                // The status code appears in the message and alone in errMessage.
                result.setReCode("error-url");
                result.setReMessage("山西地税发票验证地址异常！(" + response.getStatusLine().getStatusCode() + ")");
                result.setErrMessage(response.getStatusLine().getStatusCode() + "");
            }
        } catch (Exception e) {
            // Catches any Exception here, including the IllegalStateException above, so
            // invoiceCheck returns a result instead of throwing.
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
            // The current time in milliseconds follows a bare question mark, so each image URL
            // differs.
            HttpGet httpGet = new HttpGet(validCodeUrl + "?" + date.getTime());
            HttpResponse response = null;
            httpGet.setHeader("Referer", indexUrl);
            httpGet.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:31.0) Gecko/20100101 Firefox/31.0");
            try {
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

    /**
     * 返回值处理
     */
    private ImageCheckResult parseResult(String responseText) {
        Log.i(className, "转换结果返回的字符串：" + responseText);
        ImageCheckResult result = new ImageCheckResult();
        result.setFpzt("正常");
        result.setBz("操作成功");
        result.setReCode("0");
        try {
            String idxStr = "table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" class=\"tabl2\">";
            int idx1 = responseText.indexOf(idxStr);
            int idx2 = responseText.indexOf("<td width=\"20%\" style=\"background:#eee;\">&nbsp;</td><td width=\"30%\" style=\"text-align:left;\">&nbsp;</td>");
            String temp = responseText.substring(idx1 + idxStr.length(), idx2);
            System.out.println("====返回结果截串=======");
            System.out.println(temp);
            System.out.println("====返回结果截串=======");

            temp = temp.replace("<tr>", "");
            temp = temp.replace("</tr>", "");
            temp = temp.replace("<br />", "");
            temp = temp.replace("</th>", "");
            temp = temp.replace("</td>", "");
            temp = temp.replace("\r\n", "");
            temp = temp.replace("\t", "");
            temp = temp.replace(" ", "");
            temp = temp.replace("<td width=\"20%\" style=\"background:#eee;\">", "");
            temp = temp.replace("<tdwidth=\"20%\"style=\"background:#eee;\">", "");
            System.out.println("====返回结果截串后再替换=======");
            System.out.println(temp);
            System.out.println("====返回结果截串后再替换=======");

            String[] tempArry = temp.split("&nbsp;");
            for (int i = 0; i < tempArry.length; i++) {
                System.out.println(i + ":" + tempArry[i]);
            }
            String s = "发票金额<tdwidth=\"30%\"style=\"text-align:left;\">";
            temp = tempArry[6];
            temp = temp.substring(s.length());
            System.out.println("开具金额:" + temp);
            result.setKjje(temp);

            s = "销售方名称<tdwidth=\"30%\"style=\"text-align:left;\">";
            temp = tempArry[5];
            temp = temp.substring(s.length());
            System.out.println("开具单位名称:" + temp);
            result.setKjdwmc(temp);

            s = "销售方识别号<tdwidth=\"30%\"style=\"text-align:left;\">";
            temp = tempArry[4];
            temp = temp.substring(s.length());
            System.out.println("开具单位税号编号:" + temp);
            result.setKjdwnsrsbh(temp);

            System.out.println("发票状态:正常");
            result.setFpzt("正常");
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(className, e.getMessage(), e);
            result.setBz(e.getMessage());
        }
        return result;
    }

}
