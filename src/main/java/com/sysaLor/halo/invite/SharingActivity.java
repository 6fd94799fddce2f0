package com.sysaLor.halo.invite;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class SharingActivity extends AppCompatActivity {
	public static Activity currentActivity;

	public void reloadData() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
