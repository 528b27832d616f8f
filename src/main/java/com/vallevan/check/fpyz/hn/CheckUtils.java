/*
 * Static HTTP helpers: showRequestInfo prints a POST request's headers to standard output for
 * debugging, and getvalidCode downloads the verification-code image from validCodeUrl with
 * browser-like headers and returns its raw bytes. The only shared state is the two static strings
 * used as log tag and base address.
 */
package com.vallevan.check.fpyz.hn;

import android.util.Log;

import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

/**
 * 公共类
 */
public class CheckUtils {

    static  public String className=CheckUtils.class.getName();
    /**
     * Base address of the image. getvalidCode appends a timestamp query to it and quotes it in its
     * transport error messages.
     */
    static public String validCodeUrl="http://bsfwt.12366.ha.cn/bsfwt/sscx/showPictureCode.do";


    /**
     * 显示HTTP请求信息
     * 主要用于调试
     * @param httpPost
     */
    static public void showRequestInfo(HttpPost httpPost){

        Header[] allHeaders=httpPost.getAllHeaders();

        System.out.println("Post Header ..............");
        // A request with no headers prints only the banner line.
        for(int i=0;i<allHeaders.length;i++){
            Header header=allHeaders[i];
            System.out.println(header.getName()+"="+header.getValue());
        }
    }


    /**
     * 下载验证码图片
     * @param httpclient
     */
    static public byte[] getvalidCode(HttpClient httpclient) {
        // Stays null when the status isn't 200 or the response has no entity, so callers must
        // handle a null array as well as a RuntimeException.
        byte[] btValidCode = null;
        try {
            Date date=new Date();

            // The current time in milliseconds after "t=0." gives each call in a new millisecond a
            // distinct URL, e.g. 12345 becomes "?t=0.12345", so a cached earlier image is not
            // returned.
            String url = validCodeUrl + "?t=0." + String.valueOf(date.getTime());


            HttpGet httpGet = new HttpGet(url);
            HttpResponse response;
            try {
                httpGet.addHeader("Host", "bsfwt.12366.ha.cn");
                httpGet.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:34.0) Gecko/20100101 Firefox/34.0");
                httpGet.addHeader("Accept", "application/json, text/javascript, */*");
                httpGet.addHeader("Accept-Language", "zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3");
                httpGet.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                httpGet.addHeader("Referer", "http://bsfwt.12366.ha.cn/bsfwt/wsbsfwt/sscx/fpzwcx/fpzwcx.html");

                // 获得服务器的回复结果．"执行"的结果
                response = httpclient.execute(httpGet);
            } catch (Exception e) {
                // The RuntimeException thrown here is caught again by the outer catch and
                // rewrapped, so the caller's message carries both prefixes.
                e.printStackTrace();
                Log.i(className, "请求" + validCodeUrl + "出错："+e.getMessage(), e);
                throw new RuntimeException("请求" + validCodeUrl + "出错："+e.getMessage());
            }

            Log.i(className, "获取验证码：" + response.getStatusLine().getStatusCode());
            // 获得服务器返回过来的状态码
            if (response.getStatusLine().getStatusCode() == 200) {

                HttpEntity entityRes = response.getEntity();
                // 获取字节流
                if (entityRes != null) {
                    // The whole body is read into memory first. abort then ends the request and
                    // its connection.
                    btValidCode = EntityUtils.toByteArray(entityRes);
                    httpGet.abort();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            Log.i(className, "获取验证码出错："+e.getMessage(), e);
            throw new RuntimeException("获取验证码出错："+e.getMessage());
        }
        return btValidCode;
    }
}
