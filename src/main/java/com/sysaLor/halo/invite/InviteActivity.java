package com.sysaLor.halo.invite;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class InviteActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
