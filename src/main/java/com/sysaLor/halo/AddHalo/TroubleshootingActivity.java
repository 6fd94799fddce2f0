/*
 * Offers three recovery choices after a failed setup. The first two reopen StartSetup with type
 * "failed3sec" or "20sec", forwarding homeParentId when present, and the third shows a support
 * bottom sheet. The sheet is built once by DialogFactory and reused on later taps.
 */
package com.sysaLor.halo.AddHalo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.sysaLor.halo.R;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.DialogFactory;
import com.sysaLor.halo.util.HaloUtils;

public class TroubleshootingActivity extends AppCompatActivity implements View.OnClickListener{

	private BottomSheetDialogFragment supportSheet;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_troubleshooting);

		// initToolbar runs after setContentView because it looks up app_bar in the inflated
		// layout.
		initToolbar();
		((TextView)findViewById(R.id.tv_case1)).setOnClickListener(this);
		((TextView)findViewById(R.id.tv_case2)).setOnClickListener(this);
		((TextView)findViewById(R.id.tv_contact)).setOnClickListener(this);
	}

	/**
	 * Initialise toolbar
	 */
	public void initToolbar(){

		Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
		toolbar.setTitleTextColor(Color.WHITE);
		toolbar.setNavigationIcon(R.drawable.top_back_arrow);
		setSupportActionBar(toolbar);
		if (Build.VERSION.SDK_INT >= 21) {
			// From API 21 the toolbar's content is pushed down by the status bar height.
			toolbar.setPadding(0, new HaloUtils(this).getStatusBarHeight(TroubleshootingActivity.this), 0, 0);
		}
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		getSupportActionBar().setTitle(getString(R.string.troubleshooting));
	}

	@Override
	public void onClick(View view) {

		// Dispatches on view id. Only the three TextViews registered in onCreate reach this
		// listener.
		switch (view.getId()) {
		
		case R.id.tv_case1:

			Intent startInt1=new Intent(this,StartSetup.class);
			if(getIntent().hasExtra("homeParentId")){
				AppLog.warn("homeParentId result activity", getIntent().getStringExtra("homeParentId"));
				startInt1.putExtra("homeParentId", getIntent().getStringExtra("homeParentId"));
			}
			// "failed3sec" makes StartSetup run the connectivity check on Next and then build
			// DevicesFound extras from the saved "try_again_params" settings.
			startInt1.putExtra("type", "failed3sec");
			startActivity(startInt1);

			break;
		
		case R.id.tv_case2:

			Intent startInt2=new Intent(this,StartSetup.class);
			if(getIntent().hasExtra("homeParentId")){
				AppLog.warn("homeParentId result activity", getIntent().getStringExtra("homeParentId"));
				startInt2.putExtra("homeParentId", getIntent().getStringExtra("homeParentId"));
			}
			// "20sec" makes StartSetup reopen itself in "3sec" mode from the saved settings on
			// Next.
			startInt2.putExtra("type", "20sec");
			startActivity(startInt2);
			break;			
		
		case R.id.tv_contact:
			// Created on the first tap only, so repeated taps show the same fragment instance.
			if(supportSheet == null)
				supportSheet = DialogFactory.newInstance();
			supportSheet.show(getSupportFragmentManager(), supportSheet.getTag());
			break;
		}
	}


}
