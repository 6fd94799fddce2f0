package com.sysaLor.halo.halotutorials;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class WeatherRadioNotiTutorial extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
