/*
 * Shows one fitness metric for the current week (steps, distances or calories, chosen by the
 * "page" extra): a bar chart, today's total, a per-day list and a daily average. onCreate sets up
 * the toolbar, the chart axes and the header icon and unit, and reads page. Each onResume posts a
 * request covering Sunday through today. The response handler builds a SparseArray keyed by
 * Calendar.DAY_OF_WEEK (1 = Sunday … 7 = Saturday) and passes it to setData for the chart and to
 * setListView for the list and totals. page selects a branch in each of these steps, so it must be
 * set before the first request.
 */
package com.jalvorio.an.actiontracker;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.jalvorio.an.actiontracker.util.GlobalMethod;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the chart's selection listener in onCreate. The SimpleDateFormat lint
 * warning is suppressed because dates are formatted and parsed with fixed "yyyy-MM-dd" patterns,
 * both for the request and for the dates the server returns.
 */
@SuppressLint("SimpleDateFormat")
public class DetailsActivity extends AppCompatActivity implements
	OnChartValueSelectedListener	
{
	protected BarChart mChart;
	/**
	 * Holds the "page" extra. The code branches on "steps", "distances" or "calories", and any
	 * other value matches no case in the switches that use it.
	 */
	String page;

	GlobalMethod gm;
	SharedPreferences user_info,
					  user_loggedin;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		gm = new GlobalMethod(DetailsActivity.this);
		user_info = getSharedPreferences("user_info", MODE_PRIVATE);
		user_loggedin = getSharedPreferences("user_loggedin", MODE_PRIVATE);
		/** initialize layout **/
		setContentView(R.layout.activity_details);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar); 
        toolbar.setNavigationIcon(R.drawable.icon_top_back);
        getSupportActionBar().setTitle(null);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
		    
	    this.mChart = (BarChart)findViewById(R.id.barChart);
        mChart.setOnChartValueSelectedListener(this);
        mChart.setDrawBarShadow(false);
        mChart.setDrawValueAboveBar(false);
        mChart.setDescription("");
        // disable scaling
        mChart.setScaleEnabled(false);
        mChart.setMaxVisibleValueCount(60);
        mChart.setPinchZoom(false);
        mChart.setDrawGridBackground(false);
        
        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.TOP);
        xAxis.setTextSize(12f);
        xAxis.setDrawGridLines(false);
        xAxis.setSpaceBetweenLabels(2);
        
        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setEnabled(false);
        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setDrawGridLines(true);
        rightAxis.setDrawAxisLine(false);
        rightAxis.setLabelCount(3, true);
        rightAxis.setSpaceTop(15f);
        
        // getExtras() must not be null and must carry "page". A null page makes the switch below
        // throw a NullPointerException.
        this.page = this.getIntent().getExtras().getString("page");
        
        ImageView details_img = (ImageView)findViewById(R.id.details_img);
        TextView details_topic = (TextView)findViewById(R.id.details_topic);
        TextView details_unit = (TextView)findViewById(R.id.details_unit);
        
        // "steps" has no case here, so the header icon, topic and unit stay as the layout defines
        // them.
        switch(this.page)
        {
        	case "distances":  	        	
        		details_img.setImageResource(R.drawable.icon_detail_distance);
	        	details_topic.setText(getResources().getString(R.string.distance));
	        	// The unit preference is read only once, at creation. The list rows and the server
	        	// values read it again each time they are built.
	        	if(gm.getUnit("distance_unit").equals("miles"))
					details_unit.setText(getResources().getString(R.string.miles_unit));
				else 
					details_unit.setText(getResources().getString(R.string.km_unit));
	        	break;
        	case "calories":	        		
        		details_img.setImageResource(R.drawable.icon_detail_calories);
	        	details_topic.setText(getResources().getString(R.string.calories));
				details_unit.setText(getResources().getString(R.string.calories_unit));			
				break;
        }       
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		/** requesting data **/
		getStepsDistanceCalories();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{		
		getMenuInflater().inflate(R.menu.enlarge_action, menu);
		return super.onCreateOptionsMenu(menu);		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{			
		boolean retVal = true;
	    switch (item.getItemId())
	    {	    	
	        case R.id.action_enlarge:
	            /** call SummaryActivity when TopBar's enlarge is selected **/
	            Intent summary = new Intent(DetailsActivity.this, SummaryActivity.class);
	            // Passes the same page on so that SummaryActivity shows the same metric.
	            summary.putExtra("page", page);
	            startActivity(summary);
	            break;
	        default:
	            retVal = super.onOptionsItemSelected(item);
	            break;
	    }		
	    return retVal;
	}

    /**
     * Builds one bar per weekday. Bar i reads key i+1, so index 0 (Sunday) reads DAY_OF_WEEK 1,
     * and the S M T W T F S labels follow that order. Days missing from values plot as 0. For
     * example, {1: 1200, 4: 300} gives bars [1200, 0, 0, 300, 0, 0, 0].
     */
    private void setData(int count, SparseArray<Float> values) 
    {    	
        ArrayList<String> xVals = new ArrayList<String>();

        xVals.add("S");
        xVals.add("M");
        xVals.add("T");
        xVals.add("W");
        xVals.add("T");
        xVals.add("F");
        xVals.add("S");

        ArrayList<BarEntry> yVals = new ArrayList<BarEntry>();

        for (int i = 0; i < count; i++) {
            yVals.add(new BarEntry(values.get(i+1, 0f), i));
        }

        // "steps" keeps this default legend. The other two pages replace it.
        String legend_str = "No. of steps";
        if(page.equals("distances")){
        	legend_str = "Total distances";
        }else if(page.equals("calories")){
        	legend_str = "Total calories";
        }
        BarDataSet set = new BarDataSet(yVals, legend_str);
        set.setBarSpacePercent(35f);
        
        // With alpha 0, a tapped bar shows no visible highlight.
        set.setHighLightAlpha(0);
        
        set.setColor(getResources().getColor(R.color.yellow));
        set.setDrawValues(false);
 
        ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
        dataSets.add(set);

        BarData data = new BarData(xVals, dataSets);
        data.setValueTextSize(10f);

        mChart.setData(data);
        // The data is replaced on every refresh, so the chart must recompute its bounds and then
        // be redrawn.
        mChart.notifyDataSetChanged();
        mChart.invalidate();
    }

	@Override
	public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
		// click on value
		
	}

	@Override
	public void onNothingSelected() {
		// click out of value
		
	}
	
	/**
	 * Posts the action, the user id and a Sunday-to-today date range to gm.getURL(). Work on the
	 * result happens asynchronously in the handler, which fills both the chart and the list from
	 * one response.
	 */
	public void getStepsDistanceCalories()
	{		
		 /** create http connection **/
	    AsyncHttpClient client = gm.createAsyncHttpClient();
	    RequestParams params = new RequestParams();
	    
	    /** set request parameters **/
	    params.put("action", "get_steps_distances_calories");
	    params.put("uid", gm.getUserID());
		
		/** set parameter from_date and to_date for request **/
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	    String currentDate = sdf.format(new Date());	    
	    
	    Calendar cal = Calendar.getInstance();
	    // Moves the calendar back to this week's Sunday, where the chart, the list and the average
	    // start in every locale. The to_date is today, so the request covers this week up to now.
	    cal.setFirstDayOfWeek(Calendar.SUNDAY);
	    cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());    
	   	    
	    // The month gets +1 because Calendar.MONTH is zero-based. These parts are not zero-padded,
	    // so month 3 and day 5 give "3-5", while to_date from sdf is padded ("03-05").
	    params.put("from_date", cal.get(Calendar.YEAR) + "-" + (1+cal.get(Calendar.MONTH)) + "-" + cal.get(Calendar.DAY_OF_MONTH));
	    params.put("to_date", currentDate);
	    
	    /** start sending request for operation **/
	    client.post(gm.getURL(), params, new AsyncHttpResponseHandler() 
		{
	    	// Created in onStart and cancelled in both onSuccess and onFailure, so the dialog
	    	// closes whatever the outcome.
	    	ProgressDialog mProgressDialog;
	    	
	        @Override
	        public void onStart() 
	        {
	        	/** initial and show Progress Dialog **/
	        	mProgressDialog = gm.initAndShow(DetailsActivity.this, mProgressDialog);	        	
	        }
	        
	        @Override
	        public void onSuccess(int statusCode, Header[] headers, byte[] response) 
	        {
	        	// Decodes the body with the platform default charset.
	        	String responseString = new String(response);
	        	JSONObject jsonObject;
				try 
				{
					/** create JSONObject from  responseString**/
					jsonObject = new JSONObject(responseString);
					// Any result other than "y" sends the user to gm.relogin instead of drawing
					// anything.
					if(jsonObject.getString("result").equals("y"))
					{
						/** create JSONArray steps, distances and calories from jsonObject**/
						JSONArray stepsArr = jsonObject.getJSONArray("steps");
						JSONArray distancesArr = jsonObject.getJSONArray("distances");
						JSONArray caloriesArr = jsonObject.getJSONArray("calories");
						
						JSONObject fullObj;
						String date_str;
						
						int i;
						SparseArray<Float> SpArr;
						/** get values of steps, distances and calories from server and sort it in order to set up a graph **/
						switch(page){
							case "steps":
								/** create scalable SpArr for created graph **/
								SpArr = new SparseArray<Float>(7);
								if(stepsArr.length() > 0){									
									for(i = 0; i < stepsArr.length(); i++){
										fullObj = stepsArr.getJSONObject(i);					
										date_str = fullObj.getString("date");
										SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");										
										Date date = sdfDate.parse(date_str);									
										Calendar calendar = Calendar.getInstance();										
										calendar.setTime(date);										
										// The weekday comes from parsing the entry's date in the
										// device's default calendar and time zone.
										SpArr.put(calendar.get(Calendar.DAY_OF_WEEK), Float.parseFloat(fullObj.getString("total_steps")));
									}									
								}								
								// Runs even when the array is empty, so the chart and list are
								// reset to zeros instead of keeping old data.
								setData(7, SpArr);
								setListView(SpArr);
							break;
							
							case "distances":
								SpArr = new SparseArray<Float>(7);
								if(distancesArr.length() > 0){									
									for(i = 0; i < distancesArr.length(); i++){
										fullObj = distancesArr.getJSONObject(i);					
										date_str = fullObj.getString("date");
										SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");										
										Date date = sdfDate.parse(date_str);									
										Calendar calendar = Calendar.getInstance();										
										calendar.setTime(date);										
										// With the miles preference, total_distances is multiplied
										// by 1000 before going to gm.milesMeter("from", …), whose
										// string result is parsed back. For example, "2.5" is
										// passed as "2500.0". Otherwise the server value is stored
										// unchanged.
										if(gm.getUnit("distance_unit").equals("miles"))
											SpArr.put(calendar.get(Calendar.DAY_OF_WEEK), Float.parseFloat(gm.milesMeter("from",Double.toString((Double.parseDouble(fullObj.getString("total_distances")))*1000))));										
										else 
											SpArr.put(calendar.get(Calendar.DAY_OF_WEEK), Float.parseFloat(fullObj.getString("total_distances")));
									}									
								}								
								setData(7, SpArr);
								setListView(SpArr);
							break;
							
							case "calories":
								SpArr = new SparseArray<Float>(7);
								if(caloriesArr.length() > 0){									
									for(i = 0; i < caloriesArr.length(); i++){
										fullObj = caloriesArr.getJSONObject(i);					
										date_str = fullObj.getString("date");
										SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");										
										Date date = sdfDate.parse(date_str);									
										Calendar calendar = Calendar.getInstance();										
										calendar.setTime(date);										
										// Calories are formatted with the "0.0" pattern and then
										// parsed back to a float. This rounds the stored value to
										// one decimal place.
										SpArr.put(calendar.get(Calendar.DAY_OF_WEEK), Float.parseFloat(gm.convertToSpecificDP(Float.parseFloat(fullObj.getString("total_calories")), "0.0")));
									}									
								}								
								setData(7, SpArr);
								setListView(SpArr);
							break;
						}						
					}
					else
						gm.relogin(DetailsActivity.this);
				} 
				catch (Exception e) 
				{					
					// A JSON, date or number parse failure is only logged. Values already put
					// before the failure are not drawn, because setData and setListView come after
					// the loop.
					e.printStackTrace();
				}
				// Reached on every path through onSuccess, including relogin and the catch block,
				// so the dialog never stays open.
				mProgressDialog.cancel();	
	        }
		
	        @Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) 
	        {
	            mProgressDialog.cancel();
	            
	        }	        
		});
	}	

	/**
	 * Uses one DAY_OF_WEEK-keyed map to fill today's header count, the seven list rows and the
	 * average. It must get the same map that setData received so the three views agree.
	 */
	public void setListView(final SparseArray<Float> SpArr)
	{
		ListView week_listview = (ListView)findViewById(R.id.week_listview);
		
		ArrayList<String> weekArr = new ArrayList<String>();
		
		weekArr.add("Sun");
		weekArr.add("Mon");
		weekArr.add("Tue");
		weekArr.add("Wed");
		weekArr.add("Thu");
		weekArr.add("Fri");
		weekArr.add("Sat");		
		
		Calendar cal = Calendar.getInstance();
	
		
		/**Configure Today Steps / KMs / Calories **/
		TextView details_count = (TextView)findViewById(R.id.details_count);
		
		switch(page){
			case "steps":
				// Today's key is the current DAY_OF_WEEK, the same key scheme the response handler
				// used.
				details_count.setText(gm.convertToSpecificDP(SpArr.get(cal.get(Calendar.DAY_OF_WEEK), 0f), "0"));
			break;
			
			default:
				// Rounds to two places. A zero is shown as "0" rather than "0.0".
				if(gm.round(SpArr.get(cal.get(Calendar.DAY_OF_WEEK), 0f), 2) == 0)
					details_count.setText("0");
				else
					details_count.setText(Float.toString(gm.round(SpArr.get(cal.get(Calendar.DAY_OF_WEEK), 0f), 2)));
			break;
		}
		
		// Each row inflates week_list_item with the day name in day_of_week. getView then fills in
		// the count and unit views of that row.
		ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(this, R.layout.week_list_item, R.id.day_of_week, weekArr) 
		{
		    // Return a custom view for your list row
			TextView count;
			TextView unit;
			
		    @Override
		    public View getView(int position, View convertView, ViewGroup parent) 
		    {
		        // Inflate the layout for this row
		    	View view = super.getView(position, convertView, parent);
		    	
		    	// Row positions 0..6 line up with DAY_OF_WEEK - 1, so today's row gets the yellow
		    	// background.
		    	if(position == Calendar.getInstance().get(Calendar.DAY_OF_WEEK)-1)
		    	{
		    		view.setBackgroundColor(getResources().getColor(R.color.yellow));
		    	}		    	
		    	
		    	count = (TextView)view.findViewById(R.id.count);
				unit = (TextView)view.findViewById(R.id.unit);		    	
		    	switch(page){
					case "steps":						
						// position + 1 converts the row index to its DAY_OF_WEEK key. For example,
						// row 0 ("Sun") reads key 1.
						count.setText(gm.convertToSpecificDP(SpArr.get(position+1, 0f), "0"));
						unit.setText(getResources().getString(R.string.steps_unit));
					break;
					
					case "distances":						
						if(gm.round(SpArr.get(position+1, 0f), 2) == 0)
							count.setText("0");
						else
							count.setText(Float.toString(gm.round(SpArr.get(position+1, 0f), 2)));
						
						// Reads the unit preference again for each row as it is drawn.
						if(gm.getUnit("distance_unit").equals("miles"))
							unit.setText(getResources().getString(R.string.miles_unit));
						else 
							unit.setText(getResources().getString(R.string.km_unit));
					break;
					
					case "calories":
						if(gm.round(SpArr.get(position+1, 0f), 1) == 0)
							count.setText("0");
						else
							count.setText(Float.toString(gm.round(SpArr.get(position+1, 0f), 2)));
						
						unit.setText(getResources().getString(R.string.calories_unit));							
					break;
				}
			
		    	return view;		    	
		    }
		};
		
		
		week_listview.setAdapter(mAdapter);
		
		/** For Weekly Average Distance / Calories **/
		float weekly_avg = 0f;
		// values are keyed by Calendar.DAY_OF_WEEK (1..7)
		for(int i = 0; i < 7; i++){
			// Days with no entry add 0 to the total.
			weekly_avg += SpArr.get(i + 1, 0f);			
		}
		
		cal = Calendar.getInstance();
		TextView weekly_avg_count = (TextView)findViewById(R.id.weekly_avg_count);
		// Divides by today's DAY_OF_WEEK, which counts the days from Sunday through today,
		// matching the requested range. For example, on Wednesday (4) a total of 10 gives 2.5,
		// shown as "2.50".
		weekly_avg_count.setText(gm.convertToSpecificDP(gm.round(weekly_avg/cal.get(Calendar.DAY_OF_WEEK), 2), "0.00"));
		
	}
}
