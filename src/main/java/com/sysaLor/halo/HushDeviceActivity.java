package com.sysaLor.halo;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class HushDeviceActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
