/*
 * Holds one parsed interface reply: the result, msg, maxpage and account strings, plus the payload
 * in one of three shapes, a plain string, a list of maps or a single map. Every field stays null
 * until its setter runs, and nothing here checks which shape was filled.
 */
package cn.welrefen.login.lib.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 接口返回数据：result(T/F)、msg、maxpage、account，data 按类型放入 data、dataList 或 dataMap
 */
public class BaseResponseData {

	private String result;
	private String msg;
	private String maxpage;
	private String account;
	private String data;
	/**
	 * Each element is one object of the payload array, keyed by field name.
	 */
	private ArrayList<HashMap<String, Object>> dataList;
	private Map<String, Object> dataMap;

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getMaxpage() {
		return maxpage;
	}

	public void setMaxpage(String maxpage) {
		this.maxpage = maxpage;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public ArrayList<HashMap<String, Object>> getDataList() {
		return dataList;
	}

	/**
	 * Jackson 把 JSON 数组中的对象解析为 LinkedHashMap（HashMap 的子类），故按 HashMap 列表保存
	 */
	@SuppressWarnings("unchecked")
	public void setDataList(ArrayList<? extends Map<String, Object>> dataList) {
		// The caller's list is stored as is, so later changes to it show through getDataList.
		this.dataList = (ArrayList<HashMap<String, Object>>) dataList;
	}

	public Map<String, Object> getDataMap() {
		return dataMap;
	}

	public void setDataMap(Map<String, Object> dataMap) {
		this.dataMap = dataMap;
	}
}
