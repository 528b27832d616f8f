/*
 * Contract for one invoice verification source: fetch a captcha image, then check a scanned
 * record, both on a caller-supplied HttpClient.
 */
package com.vallevan.check.service;

import com.vallevan.check.vo.ImageCheckResult;
import com.vallevan.check.vo.ScanRecordInfo;

import org.apache.http.client.HttpClient;

public interface InvoiceCheckServer {
	
	/**
	 * 获取验证码
	 */
	public byte[] getVlidateCode(HttpClient httpClient);
	
	/**
	 * 发票校验
	 */
	public ImageCheckResult invoiceCheck(ScanRecordInfo checkInfo, HttpClient httpclient);
	
}
