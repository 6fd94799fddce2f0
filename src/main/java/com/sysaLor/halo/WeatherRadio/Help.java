/*
 * Shows a help screen that keeps the display on while it is open. Its close icon acts like the
 * back button, and its link text opens an FAQ page in a browser.
 */
package com.sysaLor.halo.WeatherRadio;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysaLor.halo.R;
import com.sysaLor.halo.util.HaloUtils;

public class Help extends AppCompatActivity {


	private ImageView closeIcon;
	private TextView faqLink;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HaloUtils  alerts=new  HaloUtils(Help.this);
		alerts.init(Help.this);
		alerts.initLanguage();
		setContentView(R.layout.activity_help);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
		faqLink=(TextView)findViewById(R.id.check_faq);
		closeIcon=(ImageView)findViewById(R.id.close_icon);
		closeIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Delegating to onBackPressed gives the icon the same effect as the system back
				// button.
				onBackPressed();
			}
		});
		faqLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The VIEW intent goes to whatever app handles web pages; startActivity throws
				// ActivityNotFoundException if none is installed.
				Intent launchBrowser = new Intent("android.intent.action.VIEW",Uri.parse("http://support-portal.example/support/"));
				startActivity(launchBrowser);  
			}
		});
	}
}
