/*
 * Shows a saved check record read from the JSON "layout" extra. Summary fields that are present go
 * into the title table. The invoice code and each name/value pair in "data" go into the result
 * table, with putRow building the summary rows and formatting "checkDate" as a timestamp. The back
 * button returns RESULT_OK with an empty bundle.
 */
package com.vallevan.layout.fpyz;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.baidu.mobstat.StatService;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectDetailsActivity extends Activity {
	public static final int SETTING = 3; 
    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	 if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
    		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
         }
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_record_detail);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
        Button return_btn = (Button) findViewById(R.id.return_btn);
        return_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				Bundle bundle = new Bundle();
				data.putExtras(bundle);
				setResult(RESULT_OK,data);
				finish();
			}
		});
	        TableLayout layout_title = (TableLayout) findViewById(R.id.detail_validate_title);
	        TableLayout layout = (TableLayout) findViewById(R.id.detail_validate_result);
	        layout.removeAllViews();
	        String layoutstring = getIntent().getStringExtra("layout");
	        // A parse failure, a missing "data" or an entry without "name" or "value" throws and
	        // stops building there; rows already added stay on screen.
	        try {
				JSONObject json = new JSONObject(layoutstring);
				// This invoice-code row is always added, empty if "preInvoiceCode" is missing.
				TableRow view_tmp_fpdm = (TableRow) LayoutInflater.from(getBaseContext()).inflate(
		        		R.layout.result, null);
		        		TableRow line_tmp_fpdm = (TableRow) LayoutInflater.from(getBaseContext()).inflate(
		        		R.layout.result_line, null);
		        	    TextView txt_fpdm = (TextView) view_tmp_fpdm.findViewById(R.id.label);
		        	    txt_fpdm.setText("发票代码");
		        	    TextView txt1_fpdm = (TextView) view_tmp_fpdm.findViewById(R.id.content);
		        	    // optString returns an empty string for a missing key, so this row is
		        	    // added either way.
		        	    txt1_fpdm.setText(json.optString("preInvoiceCode"));
		        	    layout.addView(view_tmp_fpdm);
	        	    	layout.addView(line_tmp_fpdm);
				// isNull is true both for a missing key and for a JSON null, so only present
				// values add a title row.
				if(!json.isNull("preInvoiceCode"))
					putRow(layout_title, json, "发票代码","preInvoiceCode");
				if(!json.isNull("preInvoceNum"))
					putRow(layout_title, json, "发票号码","preInvoceNum");
				if(!json.isNull("checkStatus"))
					putRow(layout_title, json, "发票状态","checkStatus");
				if(!json.isNull("checkEntName"))
					putRow(layout_title, json, "购票单位","checkEntName");
				if(!json.isNull("checkDate"))
					putRow(layout_title, json, "鉴定时间","checkDate");
				
				JSONArray array = json.getJSONArray("data");
	        	 // Each entry adds a label/value row followed by a separator row, in array order.
	        	 for(int i=0;i<array.length();i++){
	        		 TableRow view = (TableRow) LayoutInflater.from(getBaseContext()).inflate(
	 		        		R.layout.result, null);
	        		 TableRow line = (TableRow) LayoutInflater.from(getBaseContext()).inflate(
	 		        		R.layout.result_line, null);
	 		        	 TextView txt = (TextView) view.findViewById(R.id.label);
	 		        	 txt.setText(array.getJSONObject(i).getString("name"));
	 		        	 TextView txt1 = (TextView) view.findViewById(R.id.content);
	 		        	 txt1.setText(array.getJSONObject(i).getString("value"));
	 		        	 layout.addView(view);
	 		        	 layout.addView(line);
	        		 
	        	 }
			}catch(JSONException e){
				e.printStackTrace();
			}
    }
    
    /**
     * Adds a label row titled mc with the value found under key mcbs, then a separator row. Lookup
     * errors reach the caller's catch, which stops the page build.
     */
    private void putRow(TableLayout layout,JSONObject json,String mc,String mcbs) throws JSONException{
    	 TableRow view_tmp_fphm = (TableRow) LayoutInflater.from(getBaseContext()).inflate(
        		R.layout.result, null);
        		TableRow line_tmp_fphm = (TableRow) LayoutInflater.from(getBaseContext()).inflate(
        		R.layout.result_line, null);
	    TextView txt_fphm = (TextView) view_tmp_fphm.findViewById(R.id.label);
	    txt_fphm.setText(mc);
	    TextView txt1_fphm = (TextView) view_tmp_fphm.findViewById(R.id.content);
	    // "checkDate" is read as an object whose "time" string holds epoch milliseconds. It is
	    // formatted in the device's default time zone, so "0" shows as 1970-01-01 00:00:00 when
	    // that zone is UTC.
	    if(mcbs.equals("checkDate")){
	    	SimpleDateFormat sdf =   new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ); //日期格转换器
	        txt1_fphm.setText(sdf.format(new Date(Long.valueOf(json.getJSONObject("checkDate").getString("time"))))); 
	    }else{
	    	txt1_fphm.setText(json.getString(mcbs));
	    }
	    layout.addView(view_tmp_fphm);
    	layout.addView(line_tmp_fphm);
    }
    @Override
    protected void onResume() {
    	super.onResume();
    	StatService.onResume(this);
    }
    @Override
    protected void onPause() {
    	super.onPause();
    	StatService.onPause(this);
    }
}
