/*
 * Wraps Apache HttpClient and HttpURLConnection for JSON requests, a version check, a reachability
 * probe and image downloads. Each overload taking a Context first calls isConnnected, which toasts
 * on the main thread and returns false when nothing is connected, then delegates to the
 * context-free overload. Those build an HttpGet or HttpPost and pass it to getRespose or
 * getResposeArray, which execute it and parse a 200 body. Failures never throw from the JSON and
 * version paths: they end as null, or 0 for versions, so callers must check; only ReadInputSream
 * and getImage(String) throw. All requests block the calling thread.
 */
package cn.welrefen.login.lib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Network {
    private final static String TAG = "NetUtil";

    private static Network mNetwork;

    public static Network getNetworkInterface() {
        if (mNetwork == null) {
            mNetwork = new Network();
        }
        return mNetwork;
    }

    public String getJsonObject(int pageID, List<HashMap<String, String>> parameters) {
        return null;
    }

    public Bitmap getImage(int typeID, int objectID) {
        return null;
    }

    private String getUrl() {
        return null;
    }

    /**
     * 判断网络是否可用
     */
    public static boolean isConnnected(Context context) {
        boolean result = false;
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            // Scans every network the ConnectivityManager reports and returns true at the first
            // one in the CONNECTED state.
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (NetworkInfo networkInfo : info) {
                    if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                        result = true;
                        Log.e(TAG, "the net is ok");
                        return result;
                    }
                }
            }
        }
        // 可能在后台线程调用：提示在主线程显示
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(context, "网络连接失败", Toast.LENGTH_SHORT).show();
            }
        });
        // Reached only when no connected network was found, so result is still false here.
        return result;
    }

    /**
     * 网络GET请求
     *
     * @param strUrl url地址
     * @return http response
     */
    public static JSONObject getResponseForGet(String strUrl, Context context) {
        JSONObject jsonObject = null;
        // When offline, no request is made and null is returned, the same value as a failed
        // request.
        if (isConnnected(context)) {
            jsonObject = Network.getResponseForGet(strUrl);
        }
        return jsonObject;
    }

    /**
     * 网络GET请求
     *
     * @param strUrl url地址
     * @return http response
     */
    public static JSONObject getResponseForGet(String strUrl) {
        HttpGet httpRequest = new HttpGet(strUrl);
        // The GET body must be a JSON object; anything else ends as null in getRespose.
        return getRespose(httpRequest);
    }

    /**
     * 网络POST请求
     *
     * @param market_uri      地址
     * @param nameValuePairs parameter
     * @return JSONObject
     */
    public static JSONObject getResponseForPost(String market_uri, List<NameValuePair> nameValuePairs, Context context) {
        JSONObject jsonObject = null;
        if (isConnnected(context)) {
            jsonObject = Network.getResponseForPost(market_uri, nameValuePairs);
        }
        return jsonObject;
    }

    /**
     * 网络POST请求
     *
     * @param market_uri      地址
     * @param nameValuePairs parameter
     * @return JSONObject
     */
    public static JSONObject getResponseForPost(String market_uri, List<NameValuePair> nameValuePairs) {
        JSONObject jsonObject = null;
        // A null or empty URI returns null without any request, as does a failure to build the
        // form body.
        if (null != market_uri && !"".equals(market_uri)) {
            HttpPost request = new HttpPost(market_uri);
            try {
                // Parameters are sent form-encoded in UTF-8, e.g. pairs (a, "1") and (b, "x y")
                // become "a=1&b=x+y".
                request.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
                jsonObject = getRespose(request);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    public static JSONObject getRespose(HttpUriRequest request) {
        try {
            // A new client per call, with 3000 ms limits for connecting and for waiting on socket
            // data.
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpParams httpParams = httpClient.getParams();
            httpParams.setParameter("http.connection.timeout", 3000);
            httpParams.setParameter("http.socket.timeout", 3000);
            HttpResponse httpResponse = httpClient.execute(request);
            int status_code = httpResponse.getStatusLine().getStatusCode();
            // Any status other than 200 falls through to null; the body must parse as a JSON
            // object, so a top-level array raises JSONException and also yields null.
            if (HttpStatus.SC_OK == status_code) {
                String results = EntityUtils.toString(httpResponse.getEntity());
                Log.e("results=", results);
                JSONObject jsonObject = new JSONObject(results);
                Log.e("jsonObject=", jsonObject.toString());
                return jsonObject;
            }
        } catch (ClientProtocolException e) {
            Log.e("----->", "10");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("----->", "11");
            System.out.println("未知主机");
            e.printStackTrace();
        } catch (JSONException e) {
            Log.e("----->", "12");
            e.printStackTrace();
        }
        return null;
    }

    public static int getVersion(String strUrl, Context context) {
        int mVersion = 0;
        if (isConnnected(context)) {
            // 0 when offline, the same value as a failed or unparsable check.
            mVersion = Network.getVersion(strUrl);
        }
        return mVersion;
    }

    /**
     * 网络GET请求
     *
     * @param strUrl url地址
     * @return http response
     */
    public static JSONArray getResponseArrayForGet(String strUrl, Context context) {
        JSONArray jsonArray = null;
        if (isConnnected(context)) {
            jsonArray = Network.getResponseArrayForGet(strUrl);
        }
        return jsonArray;
    }

    /**
     * 网络GET请求
     *
     * @param strUrl url地址
     * @return http response
     */
    public static JSONArray getResponseArrayForGet(String strUrl) {
        HttpGet httpRequest = new HttpGet(strUrl);
        return getResposeArray(httpRequest);
    }

    // 版本更新
    private static int getVersion(String url) {
        // Starting at "0" means any failure or non-200 reply ends as version 0.
        String results = "0";
        try {
            HttpGet httpRequest = new HttpGet(url);
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpParams httpParams = httpClient.getParams();
            // Longer 5000 ms limits than getRespose; Expect: 100-continue is turned off and
            // browser-compatible cookie handling is used.
            httpParams.setParameter("http.connection.timeout", 5000);
            httpParams.setParameter("http.socket.timeout", 5000);
            HttpProtocolParams.setUseExpectContinue(httpClient.getParams(), false);
            HttpClientParams.setCookiePolicy(httpClient.getParams(), CookiePolicy.BROWSER_COMPATIBILITY);
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            int status_code = httpResponse.getStatusLine().getStatusCode();
            if (HttpStatus.SC_OK == status_code) {
                results = EntityUtils.toString(httpResponse.getEntity());
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only a body of digits after trimming is parsed, e.g. " 12\n" gives 12 while "v12" or
        // "1.2" gives 0.
        return results.trim().matches("\\d+") ? Integer.parseInt(results.trim()) : 0;
    }

    public static JSONArray getResposeArray(HttpUriRequest request) {
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            // Unlike getRespose, no timeouts are set here, so the client's defaults apply.
            HttpResponse httpResponse = httpClient.execute(request);
            int status_code = httpResponse.getStatusLine().getStatusCode();
            if (HttpStatus.SC_OK == status_code) {
                String results = EntityUtils.toString(httpResponse.getEntity());
                Log.e(TAG, "results=" + results);
                // The body must be a top-level JSON array; an object raises JSONException and
                // gives null.
                JSONArray jsonArray = new JSONArray(results);
                Log.e(TAG, "jsonarray=" + jsonArray.toString());
                return jsonArray;
            }
        } catch (ClientProtocolException e) {
            Log.e("----->", "10");
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("----->", "11");
            System.out.println("未知主机");
            e.printStackTrace();
        } catch (JSONException e) {
            Log.e("----->", "12");
            e.printStackTrace();
        }
        return null;
    }
    /**
     * 检查网络是否畅通
     * @param path
     * @return
     */
    public static boolean isAccessInternet(String path){
        boolean access = false;
        try {

            URL url = new URL(path);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setConnectTimeout(5000);
            // getResponseCode opens the connection and reads the status, so any HTTP reply, even
            // 404 or 500, makes access true; a bad URL, timeout or refused connection throws, is
            // swallowed, and leaves access false.
            int code = conn.getResponseCode();

            if(code != 0){
                access = true;
            }else{
                //连接
                conn.connect();
            }

        } catch (Exception e) {
        }
        return access;
    }
    /**
     * 把一个inputStream 数据转换成byte[]数组
     * @param inStream
     * @return
     * @throws Exception
     */
    public static byte[] ReadInputSream(InputStream inStream) throws Exception
    {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[]  buffer = new byte[1024];
        int len=-1;
        // Copies up to 1024 bytes per read and writes only len of them, so a short final read adds
        // no stale buffer bytes; the loop stops when read returns -1.
        while( (len=inStream.read(buffer))!=-1){
            outStream.write(buffer, 0, len);
        }
        // The stream is closed only after a full read; the whole content is then held in memory.
        inStream.close();
        return outStream.toByteArray();
    }
    /**
     * 传入网络图片地址 获得一个图片的数据
     * @param path
     * @return
     * @throws Exception
     */
    public static byte[] getImage(String path) throws Exception{
        //构造URL对象
        URL url = new URL(path);
        //打开连接
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        //设置请求的方式
        conn.setRequestMethod("GET");
        // Only the connect step is limited to 5000 ms; no read timeout is set, so a stalled
        // download can block until the stream ends or fails.
        conn.setConnectTimeout(5000);
        // An error status makes getInputStream throw, which passes straight to the caller because
        // this method declares Exception.
        InputStream inStream = conn.getInputStream();
        return ReadInputSream(inStream);
    }
}
