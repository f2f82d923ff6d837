/*
 * Shows the FAQ page in a WebView, loading the address that GlobalMethod's getFAQUrl returns when
 * the activity is created.
 */
package com.jalvorio.an.actiontracker;

import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.jalvorio.an.actiontracker.util.GlobalMethod;

public class FAQActivity extends AppCompatActivity {
	/*----- declare variables -----*/
	GlobalMethod gm;

	NavigationView mNavigationView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		gm = new GlobalMethod(this);
		
		setContentView(R.layout.activity_faq);

		WebView faq_webview = (WebView)findViewById(R.id.faq_webview);
		faq_webview.loadUrl(gm.getFAQUrl());
	}
}
