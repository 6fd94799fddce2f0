/*
 * Confirmation screen after a device connects. It keeps the display on, ignores the back key, and
 * its only exit is the Continue button, which opens AddRoomtoHalo with any received home_name and
 * homeParentId extras and then finishes this activity.
 */
package com.sysaLor.halo.AddHalo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.sysaLor.halo.R;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.HaloUtils;

public class SuccessfullyConnected extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Button view [Continue] to AddRoomtoHalo activity
	 */
	private LinearLayout continueButtonLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HaloUtils uiHelper = new HaloUtils(this);
		// The status bar colour and language are applied before the layout is inflated.
		uiHelper.setStatusBarColor(this);
		uiHelper.initLanguage();
		setContentView(R.layout.successfully_connected);

		// The screen stays on for as long as this window is visible.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		initContinueButton();
	}

	private void initContinueButton(){
		continueButtonLayout=(LinearLayout)findViewById(R.id.continue_button_layout);
		continueButtonLayout.setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		if(v==continueButtonLayout){
			Intent intent=new Intent(SuccessfullyConnected.this, AddRoomtoHalo.class);
			// Each extra is forwarded only if this screen received it.
			if(getIntent().hasExtra("home_name")){
				AppLog.warn("SuccessfullyConnected home name", getIntent().getStringExtra("home_name"));
				intent.putExtra("home_name", getIntent().getStringExtra("home_name"));
			}
			if(getIntent().hasExtra("homeParentId")){
				intent.putExtra("homeParentId successfully connected", getIntent().getStringExtra("homeParentId"));
				intent.putExtra("homeParentId", getIntent().getStringExtra("homeParentId"));
			}
			startActivity(intent);
			// Finishing here means going back from AddRoomtoHalo does not return to this screen.
			finish();
		}
	}

	/**
	 * Back navigation is disabled on this screen.
	 */
	@Override
	public void onBackPressed() {
	}
}
