package com.sysaLor.halo.setupHome;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class HomeInfo extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
