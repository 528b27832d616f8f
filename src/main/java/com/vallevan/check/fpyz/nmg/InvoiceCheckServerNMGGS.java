/*
 * Checks an invoice against a remote query page by posting its code, number and the issuing
 * party's number, and decides the outcome by one phrase in the returned HTML. invoiceCheck builds
 * the form, sends it through the caller's HttpClient and fills one ImageCheckResult whose reCode
 * is "0" on success or names the failing stage. showRequestInfo prints the request headers before
 * sending, and parseResult is a separate parser that reads amount and seller fields from a fixed
 * table layout.
 */
package com.vallevan.check.fpyz.nmg;

import android.util.Log;

import com.vallevan.check.service.InvoiceCheckServer;
import com.vallevan.check.vo.ImageCheckResult;
import com.vallevan.check.vo.ScanRecordInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * 内蒙古国税发票校验
 */
public class InvoiceCheckServerNMGGS implements InvoiceCheckServer {
    /**
     * Endpoint every invoiceCheck call posts to; it is public and not final, so other code can
     * change it before a call.
     */
    public static String url = "http://www.nm-n-tax.gov.cn:8000/fpcx/nmgsfpcx/fpcy_jg_lscx.jsp";
    /**
     * Tag used for every Log call in this class.
     */
    public static String className = InvoiceCheckServerNMGGS.class.getName();

    @Override
    public ImageCheckResult invoiceCheck(ScanRecordInfo scanData,HttpClient httpclient) {
        ImageCheckResult ret = new ImageCheckResult();
        try{
            HttpPost httpPost = new HttpPost(url);
            // The timeouts are set on the client passed in, so they outlast this call for every
            // request on that client; both are 20,000 milliseconds.
            httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
            httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);

            String vcode = scanData.getCode();
            //如果有验证码，取验证码
            if(vcode!=null&&vcode.length()>0){
                vcode = scanData.getCode();
            }

            List <NameValuePair> nvps = new ArrayList <NameValuePair>();
            nvps.add(new BasicNameValuePair("fpdm_sg", scanData.getPreInvoiceCode()));
            nvps.add(new BasicNameValuePair("fphm_sg", scanData.getPreInvoceNum()));
            // The third field is filled from getPreEntTaxNum; the five fields after it are fixed
            // values sent with every request.
            nvps.add(new BasicNameValuePair("kjfsbh_sg", scanData.getPreEntTaxNum()));
            nvps.add(new BasicNameValuePair("ywlx", "FPCX_LXCX_SGFP"));
            nvps.add(new BasicNameValuePair("ywlxbf", "FPCX_LXCX_SGFP"));
            nvps.add(new BasicNameValuePair("anbz", "wqr"));
            nvps.add(new BasicNameValuePair("cxbz", "lscx"));
            nvps.add(new BasicNameValuePair("x", "5"));

            // The form fields are URL-encoded as UTF-8.
            httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
            HttpResponse response = null;
            try {
                showRequestInfo(httpPost);
                //post请求
                response = httpclient.execute(httpPost);
            } catch (Exception e) {
                e.printStackTrace();
                // A failure to send returns at once with error-service, so response is non-null
                // from here on.
                Log.i(className, e.getMessage(), e);
                ret.setReCode("error-service");
                ret.setReMessage("内蒙古国税发票验证服务异常！");
                ret.setErrMessage(e.getMessage());
                return ret;
            }

            // Only status 200 is read; any other code gives error-url with the code, e.g. 500
            // gives a message ending in "(500)".
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // With a 200 and no entity, ret goes back with no codes set.
                HttpEntity entity2 = response.getEntity();
                //有结果，取结果
                if (entity2 != null) {
                    String responseText = EntityUtils.toString(entity2);
                    String targetString = "div id=\"resultDiv";
                    int resultIdx = responseText.indexOf(targetString);
                    String targetStringTmp = resultIdx < 0 ? "" : responseText.substring(resultIdx, Math.min(resultIdx + 300, responseText.length()));
                    //判断结果，是否成功
                    if (responseText.contains("此票流向相符")) {
                        //是查询成功
                        ret.setFpzt("正常");
                        // Success rests on the single phrase "此票流向相符"; unlike the local tax check,
                        // no invoice fields are read from the page here.
                        ret.setBz("操作成功");
                        ret.setReCode("0");
                        ret.setReMessage("成功");
                    } else {
                        //查询不到
                        ret.setFpzt("非正常");
                        // Every other 200 page, including error or empty pages, is reported as not
                        // matching the tax records.
                        ret.setReCode("error-no");
                        ret.setReMessage("您所查询的发票信息与报税记录不一致");
                    }
                }
            } else {
                //获取地址异常
                ret.setReCode("error-url");
                ret.setReMessage("内蒙古国税发票验证地址异常！(" + response.getStatusLine().getStatusCode() + ")");
                ret.setErrMessage(response.getStatusLine().getStatusCode() + "");
            }

        }catch(Exception ex){
            // Any exception not caught earlier, such as one from reading the entity, becomes
            // error-other1 with the exception message.
            ex.printStackTrace();
            Log.i(className, ex.getMessage());
            ret.setReCode("error-other1");
            ret.setReMessage("处理异常！"+ex.getMessage());
            ret.setErrMessage(ex.getMessage());
        }
        return ret;
    }
    /**
     * Prints the header names and values to standard output; the request is not changed.
     */
    public static void showRequestInfo(HttpPost httpPost){
        Header[] heads = httpPost.getAllHeaders();
        System.out.println("Post Header ..............");
        for(int i=0;i<heads.length;i++){
            Header h = heads[i];
            System.out.println(h.getName()+"="+h.getValue());
        }
    }
    @Override
    public byte[] getVlidateCode(HttpClient httpclient) {
        // Always returns null.
        return null;
    }
    /**
     * Reads amount and seller fields by fixed position from a table, so a change in the page
     * layout moves the indexes below.
     */
    private ImageCheckResult parseResult(String responseText){
        Log.i(className, "转换结果返回的字符串："+responseText);
        ImageCheckResult ret = new ImageCheckResult();
        // Success values are set before parsing; if parsing throws, they remain and only bz is
        // overwritten with the exception message.
        ret.setFpzt("正常");
        ret.setBz("操作成功");
        ret.setReCode("0");
        try{
            String idxStr = "table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" class=\"tabl2\">";
            int idx1 = responseText.indexOf(idxStr);
            int idx2 = responseText.indexOf("<td width=\"20%\" style=\"background:#eee;\">&nbsp;</td><td width=\"30%\" style=\"text-align:left;\">&nbsp;</td>");
            // Takes the text after the table's opening tag up to the first empty label/value row;
            // a missing marker makes an index -1 and substring throws into the catch.
            String temp = responseText.substring(idx1+idxStr.length(),idx2);
            System.out.println("====返回结果截串=======");
            System.out.println(temp);
            System.out.println("====返回结果截串=======");
            // Strips row and cell close tags, line breaks, tabs and spaces, so value cells remain
            // as "<tdwidth=...>" and the label prefixes below can be cut off by length.
            temp = temp.replace("<tr>", "").replace("</tr>", "").replace("<br />", "")
                    .replace("</th>", "").replace("</td>", "").replace("\r\n", "")
                    .replace("	", "").replace(" ", "").replace("<td width=\"20%\" style=\"background:#eee;\">", "")
                    .replace("<tdwidth=\"20%\"style=\"background:#eee;\">", "");
            System.out.println("====返回结果截串后再替换=======");
            System.out.println(temp);
            System.out.println("====返回结果截串后再替换=======");
            //按&nbsp;分割后，按下标取出金额、销货方名称和销货方识别号
            String[] tempArry = temp.split("&nbsp;");
            for(int i=0;i<tempArry.length;i++)
                System.out.println(i+":"+tempArry[i]);
            // Element 6 holds the amount, 5 the seller name and 4 the seller number; fewer than 7
            // pieces throws ArrayIndexOutOfBoundsException into the catch.
            temp = tempArry[6].substring("发票金额<tdwidth=\"30%\"style=\"text-align:left;\">".length());
            System.out.println("开具金额:"+temp);
            ret.setKjje(temp);
            temp = tempArry[5].substring("销货方名称<tdwidth=\"30%\"style=\"text-align:left;\">".length());
            System.out.println("开具单位名称:"+temp);
            ret.setKjdwmc(temp);
            temp = tempArry[4].substring("销货方识别号<tdwidth=\"30%\"style=\"text-align:left;\">".length());
            System.out.println("开具单位税号编号:"+temp);
            ret.setKjdwnsrsbh(temp);
            System.out.println("发票状态:正常");
            ret.setFpzt("正常");
        }catch(Exception ex){
            ex.printStackTrace();
            Log.i(className, ex.getMessage(),ex);
            ret.setBz(ex.getMessage());
        }
        return ret;
    }
}
