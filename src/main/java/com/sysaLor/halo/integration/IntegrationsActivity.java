package com.sysaLor.halo.integration;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class IntegrationsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
