/*
 * Shows a bar chart and totals for one of steps, distances or calories, chosen by the "page"
 * intent extra, over either the current week or the current month. onCreate builds the toolbar,
 * chart styling and header, and both onResume and every change of the duration radio group call
 * getStepsDistanceCalories. That method posts a date range to the server. Its response handler
 * turns the chosen metric's JSON array into a SparseArray keyed by day, which setData draws as
 * bars. The handler also fills today's value and the period average. The fields page, duration_rg
 * and mChart are read again inside the asynchronous handler.
 */
package com.jalvorio.an.actiontracker;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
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

@SuppressLint("SimpleDateFormat")
public class SummaryActivity extends AppCompatActivity implements OnChartValueSelectedListener {
	/**
	 * Decides week or month mode; it is read when the request is built and again when the response
	 * is parsed, so switching it while a request is in flight can change how that response is
	 * keyed.
	 */
	RadioGroup duration_rg;
	
	SharedPreferences user_info;
	SharedPreferences user_loggedin;

	/**
	 * Metric shown on this screen, read from the intent extra; the response handler only draws
	 * something for "steps", "distances" or "calories".
	 */
	String page;

    protected BarChart mChart;

    /**
     * Indexed by Calendar.MONTH, which is zero-based, so index 0 is January.
     */
    String[] mMonth = new String[] {
            "January", "February", "March",
            "April", "May", "June", "July", "August", "September",
            "October", "November", "December"
    };
 
 	GlobalMethod gm;

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		gm = new GlobalMethod(SummaryActivity.this);
		
		user_info = getSharedPreferences("user_info", MODE_PRIVATE);
		user_loggedin = getSharedPreferences("user_loggedin", MODE_PRIVATE);
		
        setContentView(R.layout.activity_summary);
                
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
		
		
		duration_rg = (RadioGroup) findViewById(R.id.duration_rg);
		// Any change of period refetches and redraws the whole screen; there is no local cache of
		// the other period.
		duration_rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {	
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				getStepsDistanceCalories();
			}
		});
		
        mChart = (BarChart) findViewById(R.id.barChart);
        mChart.setOnChartValueSelectedListener(this);

        mChart.setDrawBarShadow(false);
        mChart.setDrawValueAboveBar(false);
 
        mChart.setDescription("");
 
        // disable scaling
        mChart.setScaleEnabled(false);
 
        // if more than 60 entries are displayed in the chart, no values will be
        // drawn
        mChart.setMaxVisibleValueCount(60);
 
        // scaling can now only be done on x- and y-axis separately
        mChart.setPinchZoom(false);
 
        mChart.setDrawGridBackground(false);
 
        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.TOP);
        xAxis.setTextSize(12f);
        xAxis.setDrawGridLines(false);
        // With up to 31 day labels in month mode, label spacing lets the chart skip labels so they
        // do not overlap.
        xAxis.setSpaceBetweenLabels(2);
 
        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setEnabled(false);
 
        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setDrawGridLines(true);
        rightAxis.setDrawAxisLine(false);
        // Forces exactly three labels on the visible right axis, since the left axis is disabled.
        rightAxis.setLabelCount(3, true);
        rightAxis.setSpaceTop(15f);
		
		// Throws if the activity was started without extras, so callers must always pass "page".
		page = getIntent().getExtras().getString("page");
				
		ImageView details_img = (ImageView)findViewById(R.id.details_img);
		TextView details_topic = (TextView)findViewById(R.id.details_topic);
		TextView details_unit = (TextView)findViewById(R.id.details_unit);
		
		// Only the calories and distances headers are set here; for "steps" the image, topic and
		// unit stay as defined in the layout.
		switch(page) {
			case "calories":
				details_img.setImageResource(R.drawable.icon_detail_calories);
				details_topic.setText(getResources().getString(R.string.calories));
				details_unit.setText(getResources().getString(R.string.calories_unit));
				break;
			case "distances":
				details_img.setImageResource(R.drawable.icon_detail_distance);
				details_topic.setText(getResources().getString(R.string.distance));
				// The unit label follows the stored distance unit: "miles" shows miles and any
				// other value shows kilometres, the same test the response handler uses to convert
				// values.
				if (gm.getUnit("distance_unit").equals("miles"))
					details_unit.setText(getResources().getString(R.string.miles_unit));
				else
					details_unit.setText(getResources().getString(R.string.km_unit));
				break;	
		}
    }
		    
    /**
     * Refetching on every resume keeps the chart current after returning from another screen.
     */
    @Override
	public void onResume() {
	    super.onResume();
		getStepsDistanceCalories();
    }   	
    
    /**
     * Builds one bar per day from a SparseArray whose keys are 1-based days. Bar i reads key i+1,
     * and days with no key become 0, so missing server rows show as empty bars rather than gaps.
     */
    private void setData(int count, SparseArray<Float> values) {
        ArrayList<String> xVals = new ArrayList<String>();        
        
        // Seven bars get weekday initials starting at Sunday, matching Calendar.DAY_OF_WEEK keys 1
        // (Sunday) to 7 (Saturday); any other count is treated as a month and labelled 1 to count.
        if (count==7) {
            xVals.add("S");
            xVals.add("M");
            xVals.add("T");
            xVals.add("W");
            xVals.add("T");
            xVals.add("F");
            xVals.add("S");
        } else {
            for (int i = 0; i < count; i++) {
                xVals.add(Integer.toString(i+1));
            }
        }
 		
        ArrayList<BarEntry> yVals = new ArrayList<BarEntry>();        
        for (int i = 0; i < count; i++) {
            // Example: key 3 (Tuesday, or the 3rd of the month) lands at x index 2, the third bar.
            yVals.add(new BarEntry(values.get((i+1), 0f), i));
        }
 
        // Legend text defaults to steps and is replaced only for the two other known pages.
        String legend_str =  "No. of steps";
        if (page.equals("distances"))
        	legend_str = "Total distances";
        else if (page.equals("calories"))
        	legend_str = "Total calories";
        
        BarDataSet set1 = new BarDataSet(yVals, legend_str);
        set1.setBarSpacePercent(35f);
        // A zero highlight alpha makes tapped bars show no visible highlight, which fits the empty
        // selection callbacks below.
        set1.setHighLightAlpha(0);
        set1.setColor(getResources().getColor(R.color.yellow));
        set1.setDrawValues(false);
        
        ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
        dataSets.add(set1);
        
        BarData data = new BarData(xVals, dataSets);
        data.setValueTextSize(10f);
        
        mChart.setData(data);
        // Both calls are needed after replacing the data so the chart recalculates its axes and
        // redraws.
        mChart.notifyDataSetChanged();
        mChart.invalidate();
    }

	@Override
	public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
		
	}

	@Override
	public void onNothingSelected() {
		
	}
	
	/**
	 * Requests totals from the start of the current week or month up to today and redraws from the
	 * reply. A progress dialog is shown in onStart and cancelled on success, after any parse
	 * error, or on failure.
	 */
	public void getStepsDistanceCalories() {		
		AsyncHttpClient client = gm.createAsyncHttpClient();
		
		final RequestParams params = new RequestParams();
        params.put("action", "get_steps_distances_calories");
        params.put("uid", gm.getUserID());       
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String currentDate = sdf.format(new Date());
		
		Calendar cal = Calendar.getInstance();
		TextView today = (TextView)findViewById(R.id.today);
		// The week range begins on Sunday; the month range begins on day 1 of the current month,
		// and the header then shows the month name instead of the "today" text.
		if (duration_rg.getCheckedRadioButtonId()==R.id.radioW) {
			// The week starts at Sunday in every locale, as the chart and the average do.
			cal.setFirstDayOfWeek(Calendar.SUNDAY);
			// Moves cal to the Sunday of the current week, which becomes from_date.
			cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
			today.setText(getResources().getString(R.string.today));
		} else {
			cal.set(Calendar.DAY_OF_MONTH, 1);
			today.setText(mMonth[cal.get(Calendar.MONTH)]);
		}
		
		// Month and day are not zero-padded, unlike to_date: month index 2 is sent as 3, and day 1
		// as 1. cal stays set to this start date and is reused after the reply to size the month
		// chart.
		params.put("from_date", cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH)+1) + "-" + cal.get(Calendar.DAY_OF_MONTH));
		
		params.put("to_date", currentDate);
        
        client.post(gm.getURL(), params, new AsyncHttpResponseHandler() {
            // Lives in the handler so onStart can create the dialog and onSuccess or onFailure can
            // close that same instance.
            ProgressDialog mProgressDialog;
            
			@Override
        	public void onStart() {
				mProgressDialog = gm.initAndShow(SummaryActivity.this, mProgressDialog);
        	}
        	
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
            	String s = new String(response);
            
                try {
                	JSONObject jsonObject = new JSONObject(s);
                	
                	// Any result other than "y" is treated as an invalid session and sends the
                	// user to log in again.
                	if (jsonObject.getString("result").equals("y")) {
                		JSONArray stepsArr = jsonObject.getJSONArray("steps");
                		JSONArray distancesArr = jsonObject.getJSONArray("distances");
                		JSONArray caloriesArr = jsonObject.getJSONArray("calories");
                		
                		TextView avg_tv = (TextView)findViewById(R.id.avg_tv);
                		
                		// Despite its name, this also accumulates the monthly total; it holds the
                		// sum over all days of the period before the division.
                		float weekly_avg = 0;
                		if (duration_rg.getCheckedRadioButtonId()==R.id.radioW) {
                    		avg_tv.setText(getResources().getString(R.string.weekly_avg));
                		} else {
                    		avg_tv.setText(getResources().getString(R.string.mthly_avg));
                		}
                		
						TextView weekly_avg_count = (TextView)findViewById(R.id.weekly_avg_count);
						TextView details_count = (TextView)findViewById(R.id.details_count);
                		
                        // Only the current page's array is used, even though all three arrays must
                        // be present or getJSONArray throws and nothing is drawn.
                        switch(page) {
	            			case "steps":
                        		SparseArray<Float> steps = new SparseArray<Float>(7);
	            				
	                			if (stepsArr.length()>0) {
									for (int i=0; i<stepsArr.length(); i++) {
										JSONObject fullObj = stepsArr.getJSONObject(i);
				
										String date_str = fullObj.getString("date");
										Date date = new SimpleDateFormat("yyyy-MM-dd").parse(date_str);
                					
	                					Calendar calendar = Calendar.getInstance();
	                					calendar.setTime(date);
	                					
	                                	if (duration_rg.getCheckedRadioButtonId()==R.id.radioW) {
	                                		// Each row's date is mapped to its weekday (1 =
	                                		// Sunday) or day of month; if two rows share a day,
	                                		// the later one replaces the earlier.
	                                		steps.put(calendar.get(Calendar.DAY_OF_WEEK), Float.parseFloat(fullObj.getString("total_steps")));
	                                	} else {
	                                		steps.put(calendar.get(Calendar.DAY_OF_MONTH), Float.parseFloat(fullObj.getString("total_steps")));
	                                	}					
									}
								} 
	           					
		                		if (duration_rg.getCheckedRadioButtonId()==R.id.radioW) {
		                			setData(7, steps);
		                			
									// Sums keys 1 to 7, so days without data add 0.
									for (int i=0; i<7; i++) {
										weekly_avg += steps.get(i + 1, 0f);
									}
									
	                            	Calendar calendar = Calendar.getInstance();
	                            	
									// Today's value is looked up by today's weekday key, rounded
									// to one decimal, then shown with no decimals.
									details_count.setText(gm.convertToSpecificDP(gm.round(steps.get(calendar.get(Calendar.DAY_OF_WEEK), 0f), 1), "0"));
		                			// The average divides by days elapsed, counting today, not by
		                			// 7. Example: on a Tuesday (DAY_OF_WEEK 3) with 3000, 4000 and
		                			// 5000 steps, 12000 / 3 shows 4000.00.
		                			weekly_avg_count.setText(gm.convertToSpecificDP(gm.round(weekly_avg/calendar.get(Calendar.DAY_OF_WEEK),2), "0.00"));
		                		} else {
		                			// cal still holds day 1 of this month, so getActualMaximum
		                			// gives the number of days in the month, e.g. 30 bars and
		                			// labels 1 to 30.
		                			setData(cal.getActualMaximum(Calendar.DAY_OF_MONTH), steps);
		                			
									for (int i=0; i<cal.getActualMaximum(Calendar.DAY_OF_MONTH); i++) {
										weekly_avg += steps.get(i + 1, 0f);
									}

	                            	Calendar calendar = Calendar.getInstance();
	                            	
		                			details_count.setText(gm.convertToSpecificDP(gm.round(steps.get(calendar.get(Calendar.DAY_OF_MONTH), 0f), 1), "0"));
		                			// Same elapsed-days rule as the week: on the 10th, the month's
		                			// total is divided by 10.
		                			weekly_avg_count.setText(gm.convertToSpecificDP(gm.round(weekly_avg/calendar.get(Calendar.DAY_OF_MONTH),2), "0.00"));
		                		}
	                			break;
	            			
	            			case "distances":
                        		SparseArray<Float> distances = new SparseArray<Float>(7);
                        		
	                			if (distancesArr.length()>0) {
									for (int i=0; i<distancesArr.length(); i++) {
										JSONObject fullObj = distancesArr.getJSONObject(i);
				
										String date_str = fullObj.getString("date");
										Date date = new SimpleDateFormat("yyyy-MM-dd").parse(date_str);
                					
	                					Calendar calendar = Calendar.getInstance();
	                					calendar.setTime(date);
	                					
	                                	// With miles selected, each distance is multiplied by 1000
	                                	// and passed through milesMeter with "from" before
	                                	// parsing, so the bars match the miles header set in
	                                	// onCreate.
	                                	if (gm.getUnit("distance_unit").equals("miles")) {
	                    	                if (duration_rg.getCheckedRadioButtonId()==R.id.radioW) {
	                    	                	distances.put(calendar.get(Calendar.DAY_OF_WEEK), Float.parseFloat(gm.milesMeter("from", Double.toString((Double.parseDouble(fullObj.getString("total_distances")))*1000))));
		                                	} else {
		                                		distances.put(calendar.get(Calendar.DAY_OF_MONTH), Float.parseFloat(gm.milesMeter("from", Double.toString((Double.parseDouble(fullObj.getString("total_distances")))*1000))));
		                                	}    	                			
	                            		} else {
		                                	if (duration_rg.getCheckedRadioButtonId()==R.id.radioW) {
		                                		distances.put(calendar.get(Calendar.DAY_OF_WEEK), Float.parseFloat(fullObj.getString("total_distances")));
		                                	} else {
		                                		distances.put(calendar.get(Calendar.DAY_OF_MONTH), Float.parseFloat(fullObj.getString("total_distances")));
		                                	}					
	                            		}            					
									}
								} 
	           					
		                		if (duration_rg.getCheckedRadioButtonId()==R.id.radioW) {
		                			setData(7, distances);
		                			
									for (int i=0; i<7; i++) {
										weekly_avg += distances.get(i + 1, 0f);
									}
									
	                            	Calendar calendar = Calendar.getInstance();
	                            	
		                			// Distances keep two decimals for today's value, while steps
		                			// show whole numbers.
		                			details_count.setText(Float.toString(gm.round(distances.get(calendar.get(Calendar.DAY_OF_WEEK), 0f), 2)));
		                			weekly_avg_count.setText(gm.convertToSpecificDP(gm.round(weekly_avg/calendar.get(Calendar.DAY_OF_WEEK),2), "0.00"));
		                		} else {
		                			setData(cal.getActualMaximum(Calendar.DAY_OF_MONTH), distances);
		                			
									for (int i=0; i<cal.getActualMaximum(Calendar.DAY_OF_MONTH); i++) {
										weekly_avg += distances.get(i + 1, 0f);
									}

	                            	Calendar calendar = Calendar.getInstance();
	                            	
		                			details_count.setText(Float.toString(gm.round(distances.get(calendar.get(Calendar.DAY_OF_MONTH), 0f), 2)));
		                			weekly_avg_count.setText(gm.convertToSpecificDP(gm.round(weekly_avg/calendar.get(Calendar.DAY_OF_MONTH),2), "0.00"));
		                		}
	                			break;
	            			
	            			case "calories":
                        		SparseArray<Float> calories = new SparseArray<Float>(7);
                        		
	                			if (caloriesArr.length()>0) {
									for (int i=0; i<caloriesArr.length(); i++) {
										JSONObject fullObj = caloriesArr.getJSONObject(i);
				
										String date_str = fullObj.getString("date");
										Date date = new SimpleDateFormat("yyyy-MM-dd").parse(date_str);
                					
	                					Calendar calendar = Calendar.getInstance();
	                					calendar.setTime(date);
	                					
	                                	if (duration_rg.getCheckedRadioButtonId()==R.id.radioW) {
	                                		// Each calorie total is reduced to one decimal before
	                                		// it is stored, so the bar heights and the sums use
	                                		// the rounded values.
	                                		calories.put(calendar.get(Calendar.DAY_OF_WEEK), Float.parseFloat(gm.convertToSpecificDP(Float.parseFloat(fullObj.getString("total_calories")), "0.0")));
	                                	} else {
	                                		calories.put(calendar.get(Calendar.DAY_OF_MONTH), Float.parseFloat(gm.convertToSpecificDP(Float.parseFloat(fullObj.getString("total_calories")), "0.0")));
	                                	}					
		                				
									}
								} 
	           					
		                		if (duration_rg.getCheckedRadioButtonId()==R.id.radioW) {
		                			setData(7, calories);
		                			
									for (int i=0; i<7; i++) {
										weekly_avg += calories.get(i + 1, 0f);
									}
									
	                            	Calendar calendar = Calendar.getInstance();
	                            	
		                			details_count.setText(Float.toString(gm.round(calories.get(calendar.get(Calendar.DAY_OF_WEEK), 0f), 1)));
		                			weekly_avg_count.setText(gm.convertToSpecificDP(gm.round(weekly_avg/calendar.get(Calendar.DAY_OF_WEEK),2), "0.00"));
		                		} else {
		                			setData(cal.getActualMaximum(Calendar.DAY_OF_MONTH), calories);
		                			
									for (int i=0; i<cal.getActualMaximum(Calendar.DAY_OF_MONTH); i++) {
										weekly_avg += calories.get(i + 1, 0f);
									}

	                            	Calendar calendar = Calendar.getInstance();
	                            	
		                			details_count.setText(Float.toString(gm.round(calories.get(calendar.get(Calendar.DAY_OF_MONTH), 0f), 1)));
		                			weekly_avg_count.setText(gm.convertToSpecificDP(gm.round(weekly_avg/calendar.get(Calendar.DAY_OF_MONTH),2), "0.00"));
		                		}
	                			break;
                        }
                	} else {
                		// After relogin nothing on the screen is redrawn, but the dialog below is
                		// still cancelled.
                		gm.relogin(SummaryActivity.this);
                	}
                } catch (Exception e) {
                	// Any parse or lookup error, such as a missing key or an unparseable date or
                	// number, stops the update and leaves the previous chart on screen.
                	e.printStackTrace();
                }
            	// Runs whether parsing succeeded or not, so the dialog is always closed after a
            	// successful HTTP reply.
            	mProgressDialog.cancel();
            }
        
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            	// A failed request only closes the dialog; the screen keeps whatever it showed
            	// before.
            	mProgressDialog.cancel();
            }    
        });
	}   
}
