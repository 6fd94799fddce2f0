package com.sysaLor.halo.halotutorials;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.sysaLor.halo.R;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.PreferenceStore;

/**
 * How the weather-radio alert lists work, opened by their help link and on the first visit of
 * WeatherRadioNotifications; once seen, first_weather_notification keeps that screen from opening
 * it again. Done closes it.
 */
public class WeatherRadioNotiTutorial extends AppCompatActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new HaloUtils(this).initLanguage();
		setContentView(R.layout.activity_weather_radio_noti_tutorial);
		// The flag is written when the screen opens, not on Done, so leaving with back also counts
		// as seen.
		new PreferenceStore(this).putBoolean("first_weather_notification", true);
		findViewById(R.id.weather_tutorial_done).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Done is the only view with this listener, so any click closes the screen.
		finish();
	}
}
