/*
 * Stores one uploaded image record as plain fields with getters and setters. The fields cover file
 * details, values read before checking, check results, processing state and print details. Static
 * string constants give source, status and processing codes, and a static map turns status codes
 * into labels through getStatusByCode. copyToImageCheckResult writes the check fields into an
 * ImageCheckResult, the reverse of ImageCheckResult.copyToScanRecordInfo for the fields both of
 * them copy.
 */
package com.vallevan.check.vo;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ScanRecordInfo implements Serializable
{
   /**
    * Fixed serialization id; changing it makes instances serialized under the old value fail to
    * deserialize with InvalidClassException.
    */
   private static final long serialVersionUID = -5911423238732456148L;
   
   //数据来源
   public static final String SOURCE_PHONE = "01";//手机拍照
   /**
    * The SOURCE and STATUS codes reuse the same strings ("01", "02", "03"), so a code alone does
    * not tell which family it belongs to, and only the STATUS codes are keys of map.
    */
   public static final String SOURCE_COMPUTER = "02";//电脑上传
   public static final String SOURCE_SMARTSCAN = "03";//智能扫描仪
   public static final String SOURCE_PHONE_MANUAL = "04";//手机录入
   public static final String SOURCE_COMPUTER_MANUAL = "05";//电脑录入
   
   //数据状态
   public static final String STATUS_UPLOAD = "01";// 已上传
   public static final String STATUS_PRE = "02";// 已识别
   public static final String STATUS_CHECK = "03";// 已验证
   
   //处理状态
   public static final String STATUS_PROCESS_YES = "1";//已处理
   /**
    * The processing codes are single characters, unlike the two-character codes above, and map has
    * no entries for them.
    */
   public static final String STATUS_PROCESS_NO = "0";//未处理
   
   /**
    * Public, mutable and shared by all instances, so an entry put here at runtime changes what
    * getStatusByCode returns everywhere.
    */
   public static Map<String,String> map = new HashMap<String,String>();
   static{
	   map.put(STATUS_UPLOAD,"已上传");
	   map.put(STATUS_PRE,"已识别");
	   map.put(STATUS_CHECK,"已验证");
   }
   
   /**
    * Returns the label for a status code, or "" for null or any code not in map. For example,
    * STATUS_CHECK gives its label, while SOURCE_PHONE_MANUAL ("04") gives "".
    */
   public static String getStatusByCode(String code){
	   return (map.get(code)==null?"":map.get(code));
   }

   /** 主键 */
	private Long id;

	/** 上传文件名 */
	private String uploadFileName;

	private String saveFileName;
	/** 行业类别 */
	private String industryclass;
	
	private String savePath;

	/** 文件类型 */
	private String fileType;

	/** 文件大小 */
	private Long fileSize;

	/** 图像分辨率(dpi) */
	private Integer dpi;
	
	/**
	 * No check ties this field to the SOURCE constants; any string is stored as given.
	 */
	private String source ;
	
	/** 图片状态|01-已上传 02-已识别 03-已验证 */
	private String status;

	/** 上传人 */
	private Long submitoper;

	/** 上传时间 */
	private Date submitDate;
	
	/** 发票代码 */
	private String preInvoiceCode;

	/** 发票号码 */
	private String preInvoceNum;

	/** 企业纳税人识别号 */
	private String preEntTaxNum;

	/** 企业名称 */
	private String preEntName;

	/** 开票日期 */
	private String preInvoiceDate;
	
	
	/** 识别日期 */
	private Date preDate;
	
	/** 验证状态 */
	private String checkStatus;

	
	/** 验证状态码 */
	private String checkStatusCode;
	
	/** 验证日期 */
	private Date checkDate;

	/** 验证企业纳税人识别号 */
	private String checkEntTaxNum;

	/** 验证企业名称 */
	private String checkEntName;

	/** 验证发票名称 */
	private String checkInvoiceName;

	/** 验证中奖金额 */
	private String checkWinningAmount;
	
	/** 备注 */
	private String note;
	
	/** 预校验信息*/
	private String preMoneySum ;
	private String preTax ;
	private String authCode;
	private String preCarrierName;
	private String preConsigneeName;
	private String preConsignorName;
	
	/** 处理状态|1 已处理 0 未处理*/
	private String procStatus;
	
	/** 处理次数 */
	private int procNum;
	
	
	/**
	 * Static accessor that only returns the constant serialVersionUID and reads no instance state.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	/** 临时生成文件名 */
	private String tempFileName;
	
	/** 覆盖范围起始X */
	private Integer coverX;

	/** 覆盖范围起始Y */
	private Integer coverY;

	/*** 打印人 */
	private Long printoper;

	/** 打印时间 */
	private Date printDate;

	/**
	 * cookie and code are only stored and returned; no other method in this class reads them.
	 */
	private String cookie;
	private String code;

	/**
	 * id is a Long, so it reads null until set.
	 */
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getSource() {
		return source;
	}
	
	public String getIndustryclass() {
		return industryclass;
	}

	public void setIndustryclass(String industryclass) {
		this.industryclass = industryclass;
	}

	public void setSource(String source) {
		this.source = source;
	}
	
	public String getUploadFileName() {
		return uploadFileName;
	}

	public void setUploadFileName(String uploadFileName) {
		this.uploadFileName = uploadFileName;
	}

	public String getSaveFileName() {
		return saveFileName;
	}

	/**
	 * The parameter is named fileName but it sets saveFileName; setTempFileName uses the same
	 * parameter name for tempFileName.
	 */
	public void setSaveFileName(String fileName) {
		this.saveFileName = fileName;
	}

	public String getSavePath() {
		return savePath;
	}

	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public Long getFileSize() {
		return fileSize;
	}

	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}

	public Integer getDpi() {
		return dpi;
	}

	public void setDpi(Integer dpi) {
		this.dpi = dpi;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Accepts any string, but getStatusByCode gives a label only for STATUS_UPLOAD, STATUS_PRE or
	 * STATUS_CHECK.
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	public Long getSubmitoper() {
		return submitoper;
	}

	public void setSubmitoper(Long submitoper) {
		this.submitoper = submitoper;
	}

	public Date getSubmitDate() {
		return submitDate;
	}

	public void setSubmitDate(Date submitDate) {
		this.submitDate = submitDate;
	}
	

	public String getPreInvoiceCode() {
		return preInvoiceCode;
	}

	public void setPreInvoiceCode(String preInvoiceCode) {
		this.preInvoiceCode = preInvoiceCode;
	}

	public String getPreInvoceNum() {
		return preInvoceNum;
	}

	public void setPreInvoceNum(String preInvoceNum) {
		this.preInvoceNum = preInvoceNum;
	}

	public String getPreEntTaxNum() {
		return preEntTaxNum;
	}

	public void setPreEntTaxNum(String preEntTaxNum) {
		this.preEntTaxNum = preEntTaxNum;
	}

	public String getPreEntName() {
		return preEntName;
	}

	public void setPreEntName(String preEntName) {
		this.preEntName = preEntName;
	}

	public String getPreInvoiceDate() {
		return preInvoiceDate;
	}

	public void setPreInvoiceDate(String preInvoiceDate) {
		this.preInvoiceDate = preInvoiceDate;
	}

	public Date getPreDate() {
		return preDate;
	}

	public void setPreDate(Date preDate) {
		this.preDate = preDate;
	}

	public String getCheckStatus() {
		return checkStatus;
	}

	public void setCheckStatus(String checkStatus) {
		this.checkStatus = checkStatus;
	}

	public String getCheckStatusCode() {
		return checkStatusCode;
	}

	public void setCheckStatusCode(String checkStatusCode) {
		this.checkStatusCode = checkStatusCode;
	}

	public Date getCheckDate() {
		return checkDate;
	}

	/**
	 * ImageCheckResult.copyToScanRecordInfo calls this with the current time on every copy,
	 * replacing any earlier value.
	 */
	public void setCheckDate(Date checkDate) {
		this.checkDate = checkDate;
	}

	public String getCheckEntTaxNum() {
		return checkEntTaxNum;
	}

	public void setCheckEntTaxNum(String checkEntTaxNum) {
		this.checkEntTaxNum = checkEntTaxNum;
	}

	public String getCheckEntName() {
		return checkEntName;
	}

	public void setCheckEntName(String checkEntName) {
		this.checkEntName = checkEntName;
	}

	public String getCheckInvoiceName() {
		return checkInvoiceName;
	}

	public void setCheckInvoiceName(String checkInvoiceName) {
		this.checkInvoiceName = checkInvoiceName;
	}

	public String getCheckWinningAmount() {
		return checkWinningAmount;
	}

	/**
	 * Filled from zjje by ImageCheckResult.copyToScanRecordInfo, but copyToImageCheckResult does
	 * not copy it back.
	 */
	public void setCheckWinningAmount(String checkWinningAmount) {
		this.checkWinningAmount = checkWinningAmount;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getPreMoneySum() {
		return preMoneySum;
	}

	public void setPreMoneySum(String preMoneySum) {
		this.preMoneySum = preMoneySum;
	}

	public String getPreTax() {
		return preTax;
	}

	public void setPreTax(String preTax) {
		this.preTax = preTax;
	}

	public String getAuthCode() {
		return authCode;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	public String getPreCarrierName() {
		return preCarrierName;
	}

	public void setPreCarrierName(String preCarrierName) {
		this.preCarrierName = preCarrierName;
	}

	public String getPreConsigneeName() {
		return preConsigneeName;
	}

	public void setPreConsigneeName(String preConsigneeName) {
		this.preConsigneeName = preConsigneeName;
	}

	public String getPreConsignorName() {
		return preConsignorName;
	}

	public void setPreConsignorName(String preConsignorName) {
		this.preConsignorName = preConsignorName;
	}

	public String getProcStatus() {
		return procStatus;
	}

	/**
	 * No check limits this to STATUS_PROCESS_YES or STATUS_PROCESS_NO.
	 */
	public void setProcStatus(String procStatus) {
		this.procStatus = procStatus;
	}

	/**
	 * procNum is a primitive int, so it reads 0 on a new instance, while the wrapper-typed numbers
	 * such as fileSize, dpi, coverX and printoper read null.
	 */
	public int getProcNum() {
		return procNum;
	}

	public void setProcNum(int procNum) {
		this.procNum = procNum;
	}

	public String getTempFileName() {
		return tempFileName;
	}

	public void setTempFileName(String fileName) {
		this.tempFileName = fileName;
	}

	public Integer getCoverX() {
		return coverX;
	}

	public void setCoverX(Integer coverX) {
		this.coverX = coverX;
	}

	public Integer getCoverY() {
		return coverY;
	}

	public void setCoverY(Integer coverY) {
		this.coverY = coverY;
	}

	public Long getPrintoper() {
		return printoper;
	}

	public void setPrintoper(Long printoper) {
		this.printoper = printoper;
	}

	public Date getPrintDate() {
		return printDate;
	}

	public void setPrintDate(Date printDate) {
		this.printDate = printDate;
	}

	public String getCookie() {
		return cookie;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
	
	/**
	 * Writes the check fields into the given result and returns that same object. note goes into
	 * both bz and reMessage, and checkStatusCode goes into reCode. checkWinningAmount and
	 * checkDate are not copied, so zjje, errMessage and the other unset fields keep whatever info
	 * already held. After a round trip through ImageCheckResult.copyToScanRecordInfo and back,
	 * fpmc, fpzt, kjdwmc, kjdwnsrsbh, bz and reCode come back unchanged, while reMessage becomes
	 * the bz value. A null info fails inside the try and is printed and rethrown as
	 * RuntimeException.
	 */
	public ImageCheckResult copyToImageCheckResult(ImageCheckResult info){
		try{
			info.setFpmc(checkInvoiceName);
			info.setFpzt(checkStatus);
			info.setKjdwmc(checkEntName);
			info.setKjdwnsrsbh(checkEntTaxNum);
			info.setBz(note);
			info.setReCode(checkStatusCode);
			info.setReMessage(note);
		}catch (Exception e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return info;
	}
	
}
