/*
 * Shows one step of adding a device. An instruction text and a looping animation are picked by the
 * "type" extra, and on Next the screen moves on to AddWiFi, relaunches itself in "3sec" mode from
 * saved settings, or checks internet reachability before it opens DevicesFound. The chosen mode
 * lives in setupType, which onCreate must fill before initToolbar and showSetupGif read it. In the
 * "3sec" and "failed3sec" modes, onClick starts a ConnectionCheckTask. Its background request
 * writes httpStatus, and its main-thread completion reads that field to choose between forwarding
 * extras to DevicesFound and showing one error alert.
 */
package com.sysaLor.halo.AddHalo;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sysaLor.halo.R;
import com.sysaLor.halo.model.DeviceSettings;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.PreferenceStore;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class StartSetup extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Next button in the toolbar.
	 */
	private TextView nextButton;

	/**
	 * Instruction text shown above the setup animation.
	 */
	private TextView statusText;

	/**
	 * To show GIFs on screen.
	 */
	private GifDrawable gifDrawable;

	/**
	 * WiFi manager.
	 */
	private WifiManager wifiManager;

	/**
	 * To get access of private shared preferences object. 
	 */
	private PreferenceStore prefs;

	/**
	 * HTTP status code - to check availability of internet connection
	 */
	private int httpStatus = 0;

	/**
	 * Progress dialog shown while the internet connection is being checked.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Defines whether error alert box is visible or not
	 */
	private boolean errorShown;

	/**
	 * Helper class that supports to display common methods and UI elements.
	 */
	private HaloUtils uiHelper;

	/**
	 * Type of setup - based on it individual tasks are done
	 */
	private int setupType=SETUP_HOLDING_5SEC;

	/**
	 * Mode codes stored in setupType. onCreate maps the type strings "5sec", "3sec", "20sec" and
	 * "failed3sec" to these values, and a missing or unrecognised type keeps SETUP_HOLDING_5SEC.
	 */
	private static final int SETUP_HOLDING_5SEC = 0;
	private static final int SETUP_TAPPING_2TIMES = 1;
	private static final int SETUP_HOLDING_3SEC = 2;
	private static final int SETUP_HOLDING_20SEC = 3;
	private static final int SETUP_FAILED = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		uiHelper=new HaloUtils(this);
		// The language is initialised before setContentView, so the layout is inflated afterwards.
		uiHelper.initLanguage();
		setContentView(R.layout.start_setup);
		prefs = new PreferenceStore(this);
		// Marks an add-device flow as in progress each time this screen is created; nothing in
		// this class clears the flag.
		prefs.putBoolean("is_add_halo_inprogress", true);
		wifiManager = (WifiManager) getApplicationContext().getSystemService(this.WIFI_SERVICE);

		statusText=(TextView)findViewById(R.id.up_text);

		// The mode must be parsed before initToolbar and showSetupGif run, because both branch on
		// setupType. Matching ignores case, so "3SEC" selects the same mode as "3sec".
		if(getIntent().hasExtra("type")){
			if(getIntent().getStringExtra("type").equalsIgnoreCase("5sec")){
				setupType=SETUP_HOLDING_5SEC;
			}else if(getIntent().getStringExtra("type").equalsIgnoreCase("3sec")){
				setupType=SETUP_HOLDING_3SEC;
			}else if(getIntent().getStringExtra("type").equalsIgnoreCase("20sec")){
				setupType=SETUP_HOLDING_20SEC;
			}else if(getIntent().getStringExtra("type").equalsIgnoreCase("failed3sec")){
				setupType=SETUP_FAILED;
			}
		}
		/**
		 * To initialise status bar and toolbar.
		 */
		initToolbar();
		/**
		 * To show appropriate gif based on setup type.
		 */
		showSetupGif();
	}

	/**
	 * Init toolbar.
	 */
	public void initToolbar(){
		nextButton = (TextView)findViewById(R.id.right_title);

		nextButton.setText(getResources().getString(R.string.next_small));
		nextButton.setOnClickListener(this);

		Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
		toolbar.setTitleTextColor(Color.WHITE);
		toolbar.setNavigationIcon(R.drawable.top_back_arrow);
		setSupportActionBar(toolbar);
		// From API 21 the toolbar's content is pushed down by the status bar height.
		if (Build.VERSION.SDK_INT >= 21) {
			toolbar.setPadding(0, uiHelper.getStatusBarHeight(StartSetup.this), 0, 0);

		}
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Only the 5-second mode gets the start_setup title; every other mode is titled
		// halo_setup.
		if(setupType==SETUP_HOLDING_5SEC)
			getSupportActionBar().setTitle(getResources().getString(R.string.start_setup));
		else
			getSupportActionBar().setTitle(getResources().getString(R.string.halo_setup));
	}

	@Override
	public void onClick(View v) {

		// Only the toolbar's Next text is handled here; the navigation arrow has its own listener
		// that calls onBackPressed.
		if(v==nextButton){
			switch (setupType) {
			case SETUP_HOLDING_5SEC:
				Intent startInt=new Intent(this,AddWiFi.class);
				// homeParentId is passed on only when this screen received it, so an absent id
				// stays absent further down the flow.
				if(getIntent().hasExtra("homeParentId")){
					AppLog.info("homeParentId get started", getIntent().getStringExtra("homeParentId"));
					startInt.putExtra("homeParentId", getIntent().getStringExtra("homeParentId"));
				}
				startActivity(startInt);
				break;
			case SETUP_HOLDING_3SEC:


				// The reachability check runs only while on WiFi. Otherwise the unable_to_get_wifi
				// alert is shown and the screen stays where it is.
				if(HaloUtils.isConnectedToWifi(this)){
					errorShown=false;
					// errorShown is reset first so this check can raise its own alert. A new task
					// object is needed per tap, because an AsyncTask instance can be executed only
					// once.
					new ConnectionCheckTask().execute();
				}else{
					try {
						uiHelper.showAlertDialog(getResources().getString(R.string.unable_to_get_wifi), this);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				break;
			case SETUP_HOLDING_20SEC:		
				// Reads the saved "try_again_params" JSON. If nothing was saved, fromJson returns
				// null and the getters below throw.
				DeviceSettings settings20 = new Gson().fromJson(prefs.getString("try_again_params"),DeviceSettings.class);

				// The 20-second mode does not check connectivity itself. It reopens this activity
				// in "3sec" mode with the saved settings as extras, and that instance does the
				// check on its Next tap.
				Intent startInt3sec=new Intent(StartSetup.this, StartSetup.class);
				startInt3sec.putExtra("type", "3sec");
				startInt3sec.putExtra("room_type", settings20.getRoomType());

				// isCustom becomes "1" with the custom name when one was saved, otherwise "0". The
				// receiving screen forwards both values unchanged to DevicesFound.
				if(settings20.getCustomRoomName()!=null){
					startInt3sec.putExtra("isCustom", "1");
					startInt3sec.putExtra("custom_room_name", settings20.getCustomRoomName());
				}else
					startInt3sec.putExtra("isCustom", "0");

				startInt3sec.putExtra("wifi_ssid", settings20.getWifiSsid());
				startInt3sec.putExtra("security_number", settings20.getSecurityNumber());
				startInt3sec.putExtra("wifi_password", settings20.getWifiPassword());
				if(getIntent().hasExtra("homeParentId")){
					AppLog.warn("homeParentId", getIntent().getStringExtra("homeParentId"));
					startInt3sec.putExtra("homeParentId", getIntent().getStringExtra("homeParentId"));
				}
				startActivity(startInt3sec);
				break;
			case SETUP_FAILED:
				// Same gate as the 3-second mode. The difference shows only after success, where
				// the DevicesFound extras are read from the saved preferences instead of this
				// intent.
				if(HaloUtils.isConnectedToWifi(this)){
					errorShown=false;
					new ConnectionCheckTask().execute();
				}else{
					try {
						uiHelper.showAlertDialog(getResources().getString(R.string.unable_to_get_wifi), this);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				break;

			default:
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * To show appropriate gif based on setup type.
	 */
	private void showSetupGif(){
		// Each case sets the instruction text and loads one animation into gifImageView. If
		// loading throws IOException, the error is only printed and the image is left unset.
		switch (setupType) {
		case SETUP_HOLDING_5SEC:
			statusText.setText(getResources().getString(R.string.halo_setup_text5sec));
			try {
				// In onCreate gifDrawable is still null, so this release of a previous animation
				// matters only if the method runs again.
				if(gifDrawable!=null){
					gifDrawable.recycle();
					gifDrawable.reset();
				}
				gifDrawable = new GifDrawable(getResources(), R.drawable.halo_5sec);
				((GifImageView) findViewById(R.id.gifImageView)).setImageDrawable(gifDrawable);
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case SETUP_TAPPING_2TIMES:
			statusText.setText(getResources().getString(R.string.halo_setup_textdoubletap));
			try {
				if(gifDrawable!=null){
					gifDrawable.recycle();
					gifDrawable.reset();
				}
				gifDrawable = new GifDrawable(getResources(), R.drawable.halo_2tap);
				((GifImageView) findViewById(R.id.gifImageView)).setImageDrawable(gifDrawable);

			} catch (IOException e) {
				e.printStackTrace();
			}

			break;
		case SETUP_HOLDING_3SEC:
			statusText.setText(getResources().getString(R.string.halo_setup_text1));
			try {
				if(gifDrawable!=null){
					gifDrawable.recycle();
					gifDrawable.reset();
				}
				gifDrawable = new GifDrawable(getResources(), R.drawable.halo_3sec);
				((GifImageView) findViewById(R.id.gifImageView)).setImageDrawable(gifDrawable);
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		// The 20-second mode reuses the halo_5sec animation with its own text.
		case SETUP_HOLDING_20SEC:
			statusText.setText(getResources().getString(R.string.halo_setup_text_20sec));

			try {
				if(gifDrawable!=null){
					gifDrawable.recycle();
					gifDrawable.reset();
				}
				gifDrawable = new GifDrawable(getResources(), R.drawable.halo_5sec);
				((GifImageView) findViewById(R.id.gifImageView)).setImageDrawable(gifDrawable);;
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			break;
		// The failed mode shows exactly the same text and animation as the 3-second mode.
		case SETUP_FAILED:
			statusText.setText(getResources().getString(R.string.halo_setup_text1));

			try {
				if(gifDrawable!=null){
					gifDrawable.recycle();
					gifDrawable.reset();
				}
				gifDrawable = new GifDrawable(getResources(), R.drawable.halo_3sec);
				((GifImageView) findViewById(R.id.gifImageView)).setImageDrawable(gifDrawable);
			} catch (IOException e) {
				e.printStackTrace();
			}

			break;
		default:
			break;
		}
	}


	/**
	 * Asynchronous task to check whether internet connectivity is available or not.
	 *
	 */
	private class ConnectionCheckTask extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... arg0) {
			// checkInternet always returns null. The real outcome travels through the httpStatus
			// field, which onPostExecute reads on the main thread after this method has finished.
			return checkInternet(arg0);
		}

		@Override
		protected void onPostExecute(String result) {
			handleConnectionResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The first check creates the dialog through HaloUtils. Later checks reuse the same
			// instance and show it again, since it was dismissed after the earlier result.
			if(progressDialog==null)
				progressDialog=HaloUtils.createProgressDialog(StartSetup.this);
			else
				progressDialog.show();
		}

		protected String checkInternet(String[] params) {

			HttpURLConnection urlConnection;
			String url = "http://clients3.google.com/generate_204";
			// Stays 0 if opening, connecting or reading the status throws, so any failure counts
			// as "no internet".
			int result = 0;
			try {
				urlConnection = (HttpURLConnection) new URL(url).openConnection();
				urlConnection.setRequestProperty("User-Agent", "Android");
				urlConnection.setRequestProperty("Connection", "close");
				// Connect and read timeouts are 5000 ms each, so an unreachable network gives up
				// after roughly 5 to 10 seconds.
				urlConnection.setConnectTimeout(5000);
				urlConnection.setReadTimeout(5000);
				urlConnection.connect();
				result = urlConnection.getResponseCode();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The status is stored on the activity, not returned, so handleConnectionResult can
			// read it.
			httpStatus=result;

			return null;
		}

		protected void handleConnectionResult(String result){
			// The endpoint replies 204 when the internet is reachable. Any other code, such as 200
			// from a network that redirects the request, or 0 after an exception, takes the error
			// branch.
			if(httpStatus==204){ //Internet is available.
				errorShown=true;
				if(progressDialog!=null)
					progressDialog.dismiss();
				// The current WiFi network id is saved under "previous_networkId" before the next
				// screen is started.
				WifiInfo info = wifiManager.getConnectionInfo();
				prefs.putInt("previous_networkId", info.getNetworkId());
				try {
					switch (setupType) {
					case SETUP_HOLDING_3SEC:
						Intent intent=new Intent(StartSetup.this, DevicesFound.class);

						// isCustom is copied even when absent, in which case getStringExtra
						// returns null and a null extra is put. The other keys are copied only if
						// present.
						intent.putExtra("isCustom", getIntent().getStringExtra("isCustom"));
						if(getIntent().hasExtra("custom_room_name"))
							intent.putExtra("custom_room_name", getIntent().getStringExtra("custom_room_name"));

						if(getIntent().hasExtra("security_number"))
							intent.putExtra("security_number", getIntent().getStringExtra("security_number"));

						if(getIntent().hasExtra("room_type"))
							intent.putExtra("room_type", getIntent().getStringExtra("room_type"));

						if(getIntent().hasExtra("wifi_ssid"))
							intent.putExtra("wifi_ssid", getIntent().getStringExtra("wifi_ssid"));

						if(getIntent().hasExtra("wifi_password"))
							intent.putExtra("wifi_password", getIntent().getStringExtra("wifi_password"));

						if(getIntent().hasExtra("homeParentId")){
							AppLog.warn("homeParentId get started", getIntent().getStringExtra("homeParentId"));
							intent.putExtra("homeParentId", getIntent().getStringExtra("homeParentId"));
						}

						startActivity(intent);

						break;
					case SETUP_FAILED:
						// Unlike the 20-second path, each saved field is null-checked and added
						// only when set. isCustom is still always written as "1" or "0".
						DeviceSettings settings20 = new Gson().fromJson(prefs.getString("try_again_params"),DeviceSettings.class);
						Intent intent20=new Intent(StartSetup.this,DevicesFound.class);

						if(settings20.getCustomRoomName()!=null){
							intent20.putExtra("isCustom", "1");
							intent20.putExtra("custom_room_name", settings20.getCustomRoomName());
						}else
							intent20.putExtra("isCustom", "0");

						if(settings20.getSecurityNumber()!=null)
							intent20.putExtra("security_number", settings20.getSecurityNumber());
						if(settings20.getRoomType()!=null)
							intent20.putExtra("room_type", settings20.getRoomType());
						if(settings20.getWifiSsid()!=null)
							intent20.putExtra("wifi_ssid", settings20.getWifiSsid());
						if(settings20.getWifiPassword()!=null)
							intent20.putExtra("wifi_password", settings20.getWifiPassword());

						if(getIntent().hasExtra("homeParentId")){
							AppLog.warn("homeParentId get started", getIntent().getStringExtra("homeParentId"));
							intent20.putExtra("homeParentId", getIntent().getStringExtra("homeParentId"));
						}

						startActivity(intent20);
						break;

					default:
						break;
					}
				} catch (Exception e) {
					// Any exception while building or starting the next screen is only printed.
					// This includes a null settings object in the failed mode. The dialog is
					// already dismissed, and no screen opens.
					e.printStackTrace();
				}
			}else{
				try{
					// errorShown makes sure at most one alert is shown per check. onClick sets it
					// back to false before starting the next task.
					if(!errorShown){
						if(progressDialog!=null)
							progressDialog.dismiss();
						errorShown=true;
						uiHelper.showAlertDialog(getResources().getString(R.string.unable_to_get_wifi), StartSetup.this);
					}
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}
	}
}
