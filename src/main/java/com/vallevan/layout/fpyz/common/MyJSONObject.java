/*
 * Extends org.json's JSONObject, and each constructor hands its arguments unchanged to the
 * matching superclass constructor. fromObject gives a new empty object for null, passes a Map to a
 * recursive walk over its values, and returns null for any other input.
 */
package com.vallevan.layout.fpyz.common;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MyJSONObject extends JSONObject {

	public MyJSONObject() {
	}

	public MyJSONObject(Map map) {
		super(map);
	}

	public MyJSONObject(JSONTokener json) throws JSONException {
		super(json);
	}

	public MyJSONObject(String jsonString) throws JSONException {
		super(jsonString);
	}

	public MyJSONObject(JSONObject jsonObject, String[] names) throws JSONException {
		super(jsonObject, names);
	}

	public MyJSONObject fromObject(Object object){
		if(object==null){
			return new MyJSONObject();
		}else if(object instanceof Map){
			return _fromMapobject((Map)object);
		}
		return null;
	}
	private JSONArray _fromListobject(List object){
		
		return null;
	}
	private MyJSONObject _fromMapobject(Map object){
		// Visits every entry: nested maps recurse and lists go to _fromListobject, so the walk
		// follows the nesting to any depth.
		Iterator it = object.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry entry = (Map.Entry) it.next();
			Object val = entry.getValue();
			if(val instanceof List){
				_fromListobject((List) val);
			}else if(val instanceof Map){
				_fromMapobject((Map) val);
			}
		}
		return null;
	}
	public static void main(String[] args){
		Map map = new HashMap();
		new MyJSONObject(map);
	}

}
