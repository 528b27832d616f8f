/*
 * Holds one invoice check result as strings and turns it into display rows, a field-name map, or
 * values on a ScanRecordInfo. A static ordered list of key and display-name pairs drives the
 * conversions. getResultList and getResulMap walk that list in order, read the field named by each
 * key through reflection, and keep only non-empty values, so every key must name a String field
 * declared here. The list is shared by all instances and is read by index through getKey,
 * getKeyName and getPropertiesSize.
 */
package com.vallevan.check.vo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageCheckResult
{
   /**
    * Filled once by the static block, and its order is the row order of getResultList. It is
    * public and mutable, so an entry added later is visited by every instance, and its key must
    * match a declared String field or the conversions throw.
    */
   public static List<Map> properties = new ArrayList<Map>();
   static{
	   // Each entry needs a new HashMap because the list keeps the reference; reusing one map
	   // would leave every element holding the last pair.
	   Map item = new HashMap();
	   item.put("key", "fpmc");
	   item.put("name", "发票名称");
	   properties.add(item);
	   
	   item = new HashMap();
	   item.put("key", "fpzt");
	   item.put("name", "发票状态");
	   properties.add(item);
	   
	   item = new HashMap();
	   item.put("key", "kjdwmc");
	   item.put("name", "开票单位名称");
	   properties.add(item);
	   
	   item = new HashMap();
	   item.put("key", "kjdwnsrsbh");
	   item.put("name", "开票单位纳税人识别号");
	   properties.add(item);
	   
	   item = new HashMap();
	   item.put("key", "kjdwzt");
	   item.put("name", "开票单位状态");
	   properties.add(item);
	   
	   item = new HashMap();
	   item.put("key", "kjje");
	   item.put("name", "开票金额");
	   properties.add(item);
	   
	   item = new HashMap();
	   item.put("key", "zjje");
	   item.put("name", "中奖金额");
	   properties.add(item);
	   
	   item = new HashMap();
	   item.put("key", "cxcs");
	   item.put("name", "已查询次数");
	   properties.add(item);
	   
	   item = new HashMap();
	   item.put("key", "bz");
	   item.put("name", "备注");
	   properties.add(item);
   }
	
	/**
	 * reCode, reMessage and errMessage are not in properties, so getResultList never shows them
	 * and getResulMap adds them separately.
	 */
	private String reCode;		//查验结果返回码
	
	private String reMessage;	//查验结果描述
	private String errMessage;	//错误描述
	private String fpmc;//	发票名称
	private String kjdwmc	;//开票单位名称
	private String kjdwnsrsbh;//		开票单位纳税人识别号
	private String kjdwzt	;//开票单位状态
	private String kjje	;//开票金额
	private String zjje;	//	中奖金额
	private String fpzt;	//	发票状态
	private String bz;	//	备注
	private String cxcs;	//	已查询次数
	
	
	public static int getPropertiesSize(){
		return properties.size();
	}
	
	/**
	 * Returns null only for an index at or past the end; a negative index reaches List.get and
	 * throws IndexOutOfBoundsException. An entry with no "key" gives "", which both conversion
	 * loops skip.
	 */
	public static String getKey(int index){
		if(index >= properties.size()){
			return null;
		}
		String name = "";
		Map item = properties.get(index);
		if(item.get("key") == null){
			name = "";
		}else{
			name = (String)item.get("key");
		}
		return name;
	}
	
	/**
	 * Same bounds rule as getKey, but reads the display label and gives "" when "name" is absent.
	 */
	public static String getKeyName(int index){
		if(index >= properties.size()){
			return null;
		}
		String name = "";
		Map item = properties.get(index);
		if(item.get("name") == null){
			name = "";
		}else{
			name = (String)item.get("name");
		}
		return name;
	}
	
	public String getReCode() {
		return reCode;
	}
	public void setReCode(String reCode) {
		this.reCode = reCode;
	}
	public String getReMessage() {
		return reMessage;
	}
	public void setReMessage(String reMessage) {
		this.reMessage = reMessage;
	}
	public String getErrMessage() {
		return errMessage;
	}
	public void setErrMessage(String errMessage) {
		this.errMessage = errMessage;
	}
	public String getFpmc() {
		return fpmc;
	}
	public void setFpmc(String fpmc) {
		this.fpmc = fpmc;
	}
	public String getKjdwmc() {
		return kjdwmc;
	}
	public void setKjdwmc(String kjdwmc) {
		this.kjdwmc = kjdwmc;
	}
	public String getKjdwnsrsbh() {
		return kjdwnsrsbh;
	}
	public void setKjdwnsrsbh(String kjdwnsrsbh) {
		this.kjdwnsrsbh = kjdwnsrsbh;
	}
	public String getKjdwzt() {
		return kjdwzt;
	}
	public void setKjdwzt(String kjdwzt) {
		this.kjdwzt = kjdwzt;
	}
	public String getKjje() {
		return kjje;
	}
	public void setKjje(String kjje) {
		this.kjje = kjje;
	}
	public String getZjje() {
		return zjje;
	}
	public void setZjje(String zjje) {
		this.zjje = zjje;
	}
	public String getFpzt() {
		return fpzt;
	}
	public void setFpzt(String fpzt) {
		this.fpzt = fpzt;
	}
	public String getBz() {
		return bz;
	}
	public void setBz(String bz) {
		this.bz = bz;
	}
	public String getCxcs() {
		return cxcs;
	}
	public void setCxcs(String cxcs) {
		this.cxcs = cxcs;
	}
	
	/**
	 * Null fields print as empty, and kjdwzt and kjje are left out. With only reCode "1" and fpmc
	 * "A" set, the text starts "reCode=1,reMessage=,errMessage=,fpmc=A,kjdwmc=,".
	 */
	public String toString(){
		StringBuffer strBuffer = new StringBuffer();
		strBuffer.append("reCode=").append(reCode==null?"":reCode);
		strBuffer.append(",reMessage=").append(reMessage==null?"":reMessage);
		strBuffer.append(",errMessage=").append(errMessage==null?"":errMessage);
		strBuffer.append(",fpmc=").append(fpmc==null?"":fpmc);
		strBuffer.append(",kjdwmc=").append(kjdwmc==null?"":kjdwmc);
		strBuffer.append(",kjdwnsrsbh=").append(kjdwnsrsbh==null?"":kjdwnsrsbh);
		strBuffer.append(",fpzt=").append(fpzt==null?"":fpzt);
		strBuffer.append(",zjje=").append(zjje==null?"":zjje);
		strBuffer.append(",cxcs=").append(cxcs==null?"":cxcs);
		strBuffer.append(",bz=").append(bz==null?"":bz);
		return strBuffer.toString();
	}
	
	/**
	 * Builds one {name, value} map per non-empty property field, in list order. For example, with
	 * fpmc "A" and cxcs "2" set, the result has two rows: the fpmc label with "A", then the cxcs
	 * label with "2". A key with no matching field, or a field that is not a String, stops the
	 * loop; the exception is printed and rethrown as RuntimeException.
	 */
	public List getResultList(){
		List dataList = new ArrayList();
		try{
			for(int i=0;i<properties.size();i++){
				String key = getKey(i);
				if(key==null || key.equals("")){
					continue;
				}					
				Field field =this.getClass().getDeclaredField(key);
			    // Needed because the fields are private; without it field.get throws
			    // IllegalAccessException.
			    field.setAccessible(true);		    
			    String value = (String)field.get(this);
			    if(value!=null && value.length()>0){
			    	Map item = new HashMap();
			    	item.put("name", getKeyName(i));
			    	item.put("value", value);
			    	dataList.add(item);
			    	
			    }
			}
		   
		}catch (Exception e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return dataList;
	}
	/**
	 * Keys are field names, not labels. For example, with fpmc "A" and reCode "1" set, the map is
	 * {fpmc=A, reCode=1, reMessage=, errMessage=}; the last three entries are always present, as
	 * "" when null.
	 */
	public Map<String,String> getResulMap(){
		Map<String,String> result = new HashMap<String,String>();
		try{
			for(int i=0;i<properties.size();i++){
				String key = getKey(i);
				if(key==null || key.equals("")){
					continue;
				}					
				Field field =this.getClass().getDeclaredField(key);
			    field.setAccessible(true);		    
			    String value = (String)field.get(this);
			    if(value!=null && value.length()>0){
			    	result.put(key, value);
			    }
			}
			result.put("reCode",(this.reCode==null?"":this.reCode));
			result.put("reMessage",(this.reMessage==null?"":this.reMessage));
			result.put("errMessage",(this.errMessage==null?"":this.errMessage));
		}catch (Exception e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return result;
	}
	
	/**
	 * Overwrites the check fields of the given object and returns that same object, setting
	 * checkDate to the current time on every call; kjdwzt, kjje and cxcs are not carried over. A
	 * null info fails inside the try and is rethrown as RuntimeException.
	 */
	public ScanRecordInfo copyToScanRecordInfo(ScanRecordInfo info){
		try{
			info.setCheckStatus(fpzt);
			info.setCheckStatusCode(reCode);
			info.setCheckEntName(kjdwmc);
			info.setCheckDate(new Date());
			info.setCheckEntTaxNum(kjdwnsrsbh);
			info.setCheckInvoiceName(fpmc);
			info.setCheckWinningAmount(zjje);
			info.setNote(bz);
			
		}catch (Exception e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return info;
	}
}
