/*
 * Collects a home's nickname and postal address during home setup, either typed by hand or
 * pre-filled from the device location through a reverse-geocoding request, then validates the form
 * and hands a DeviceDetails to the HomeSetupListener. Tapping the location field leads through a
 * permission prompt to applyCurrentLocation, whose request comes back to onResult under the name
 * "getFullAddress" and fills the fields. saveHome validates and then branches. A United States
 * address needs a county name, taken from the earlier reverse geocode or fetched by up to two
 * forward-geocode requests, before fetchCountyCode runs SameCodeTask. Any other country is
 * geocoded on the device and reported at once. The fields home, countryCode, countyName and
 * progressDialog are shared across these asynchronous steps, and every GetRequestTask reply is
 * routed through onResult by its response name.
 */
package com.sysaLor.halo.setupHome;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysaLor.halo.R;
import com.sysaLor.halo.model.DeviceDetails;
import com.sysaLor.halo.util.LocationProvider;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.network.GetRequestTask;
import com.sysaLor.halo.network.HttpClient;
import com.sysaLor.halo.network.ResponseListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AboutYourHomeFragment  extends Fragment implements TextWatcher, View.OnClickListener, ResponseListener
{

	private TextInputLayout countryWrapper;
	private TextInputLayout stateWrapper;
	private EditText cityEdit;
	private TextInputLayout streetWrapper;
	private TextInputLayout street2Wrapper;
	private HomeSetupListener listener;
	private TextView countryEdit;
	private TextView stateEdit;
	private boolean overrideCountryText=false;
	/**
	 * Each entry is comma-separated; the element at index 1 is used as the country code handed to
	 * Locale for the display name.
	 */
	private String[] countryCodes;
	/**
	 * Starts as "US" and falls back to "US" whenever no location can be resolved; saveHome copies
	 * it into home via setNotes, which later selects result index 1 or 2.
	 */
	private String countryCode="US";
	private String countryName = null;
	private android.support.v7.app.AlertDialog countryDialog;
	private android.support.v7.app.AlertDialog stateDialog;
	/**
	 * Each entry is comma-separated; the element at index 0 is both the row text and the value
	 * written into the state field.
	 */
	private String[] stateCodes;
	private boolean overrideStateText=false; 
	/**
	 * Built once in onCreate and filled step by step with coordinates from geocoding and the form
	 * values, then passed to the listener.
	 */
	private DeviceDetails home=null;
	private boolean homeExists=false;
	private HaloUtils appUtils;
	private EditText streetEdit;
	private EditText street2Edit;
	private EditText homeNameEdit;
	/**
	 * Always this fragment; GetRequestTask delivers its responses here so onResult can dispatch
	 * them by name.
	 */
	private ResponseListener callback;
	/**
	 * The short_name of the administrative_area_level_1 component from reverse geocoding; written
	 * into the state field only when the country is the United States.
	 */
	private String stateShortName;
	/**
	 * Created in saveHome only on the United States path and dismissed on success, on either
	 * error-dialog button, or when there is no network.
	 */
	private ProgressDialog progressDialog;
	private String addressResponse=null;
	private LinearLayout cityLayout;
	private EditText zipEdit;
	/**
	 * True until the user answers the location prompt; once false, onResume keeps the expanded
	 * manual-entry layout instead of the location field.
	 */
	private boolean locationPending=true;
	private EditText locationEdit;
	/**
	 * Filled from LocationProvider; a pair of zeros is treated as "no fix" in
	 * applyCurrentLocation.
	 */
	private double latitude;
	private double longitude; 
	/**
	 * County long_name with the word "County" removed; cleared whenever the country or state is
	 * picked again, after a successful lookup, and on "edit location". A non-null value lets
	 * saveHome skip geocoding.
	 */
	private String countyName;

	
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLog.warnFor(this, "on onCreate ");
		// Created in onCreate rather than onCreateView, so a recreated view keeps filling the same
		// object.
		home = new DeviceDetails();
		callback=this;
		appUtils = new HaloUtils(getActivity());

	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootview = inflater.inflate(R.layout.about_your_home_fragment, null);
		AppLog.warnFor(this, "on onCreateView ");
		// The listener may still be null if setHomeListener has not been called yet; onTextChanged
		// later toggles the same button from the country text.
		if(listener!=null)
		{
			listener.setButtonEnabled(true);
		}
		streetEdit=(EditText)rootview.findViewById(R.id.street_address);
		// mutate() gives this field its own background drawable, so the tint does not spread to
		// other views sharing the same drawable state; the same applies to each field below.
		streetEdit.getBackground().mutate().setColorFilter(ContextCompat.getColor(getActivity(), R.color.stroke), PorterDuff.Mode.SRC_ATOP);
		locationEdit=(EditText)rootview.findViewById(R.id.select_location);
		locationEdit.getBackground().mutate().setColorFilter(ContextCompat.getColor(getActivity(), R.color.stroke), PorterDuff.Mode.SRC_ATOP);
		locationEdit.setOnClickListener(this);
		homeNameEdit=(EditText)rootview.findViewById(R.id.home_nickname);
		homeNameEdit.getBackground().mutate().setColorFilter(ContextCompat.getColor(getActivity(), R.color.stroke), PorterDuff.Mode.SRC_ATOP);
		homeNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		{
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				// "Next" from the nickname goes to the location prompt while it is still shown,
				// otherwise straight to the street field.
				if (actionId == EditorInfo.IME_ACTION_NEXT)
				{
					if(locationEdit.getVisibility()==View.VISIBLE)
					{
						locationEdit.performClick();
					}
					else
					{
						streetEdit.requestFocus();
					}
					return true;
				}
				return false;
			}
		});
		countryEdit=(EditText)rootview.findViewById(R.id.country);
		// The text watcher is registered only on the country field, so onTextChanged reacts to
		// country changes alone.
		countryEdit.addTextChangedListener(this);
		countryEdit.getBackground().mutate().setColorFilter(ContextCompat.getColor(getActivity(), R.color.stroke), PorterDuff.Mode.SRC_ATOP);
		countryEdit.setOnClickListener(this);
		stateEdit=(EditText)rootview.findViewById(R.id.state);
		stateEdit.getBackground().mutate().setColorFilter(ContextCompat.getColor(getActivity(), R.color.stroke), PorterDuff.Mode.SRC_ATOP);
		stateEdit.setOnClickListener(this);
		stateWrapper=(TextInputLayout)rootview.findViewById(R.id.state_wrapper);
		street2Edit=(EditText)rootview.findViewById(R.id.street_address2);
		street2Edit.getBackground().mutate().setColorFilter(ContextCompat.getColor(getActivity(), R.color.stroke), PorterDuff.Mode.SRC_ATOP);
		cityEdit=(EditText)rootview.findViewById(R.id.city_name);
		cityEdit.getBackground().mutate().setColorFilter(ContextCompat.getColor(getActivity(), R.color.stroke), PorterDuff.Mode.SRC_ATOP);
		zipEdit=(EditText)rootview.findViewById(R.id.zip_code);
		zipEdit.getBackground().mutate().setColorFilter(ContextCompat.getColor(getActivity(), R.color.stroke), PorterDuff.Mode.SRC_ATOP);

		countryCodes = getResources().getStringArray(R.array.country_codes);
		CountryAdapter countyAdapter = new CountryAdapter(getActivity(), R.layout.dropdown_spinner, countryCodes);
		countryDialog=new android.support.v7.app.AlertDialog.Builder(getActivity())
		.setTitle(getResources().getString(R.string.select_country)).setAdapter(countyAdapter, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{		
				dialog.dismiss();
				// For a hypothetical entry "Name,FR", countryCode becomes "FR" and the field shows
				// Locale's display name for FR, for example "France" in an English locale.
				String[] countryArray = countryCodes[which].split(",");
				countryCode=countryArray[1];
				countryName = getCountryName(countryCode).trim();
				countryEdit.setText(countryName);
				// United States is recognised by the localized resource string or the English or
				// Spanish literal, the same test used throughout. Any previously found county
				// belongs to the old location, so it is dropped.
				if(countryEdit.getText().toString().trim().equalsIgnoreCase(getResources().getString(R.string.united_states))||countryEdit.getText().toString().trim().equalsIgnoreCase("United States")||countryEdit.getText().toString().trim().equalsIgnoreCase("Estados Unidos"))
				{
					stateWrapper.setVisibility(View.VISIBLE);
					countyName = null;
				}
				else
				{
					// State only applies to the United States; clearing it keeps a stale state out
					// of saveHome and the geocoding queries.
					stateWrapper.setVisibility(View.GONE);
					stateEdit.setText("");
				}
			}
		}).create();
		stateCodes = getResources().getStringArray(R.array.us_state_codes);
		StateAdapter stateAdapter = new StateAdapter(getActivity(), R.layout.dropdown_spinner, stateCodes);
		stateDialog=new android.support.v7.app.AlertDialog.Builder(getActivity())
		.setTitle(getResources().getString(R.string.select_state)).setAdapter(stateAdapter, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				// Changing the state invalidates the county found earlier, forcing saveHome to
				// geocode again.
				countyName = null;
				String[] stateArray = stateCodes[which].split(",");
				String stateName = stateArray[0];
				stateEdit.setText(stateName);
			}
		}).create();

		countryWrapper= (TextInputLayout)rootview.findViewById(R.id.country_wrapper);
		streetWrapper=(TextInputLayout)rootview.findViewById(R.id.street_address_wrapper);
		street2Wrapper=(TextInputLayout)rootview.findViewById(R.id.street_address2_wrapper);
		cityLayout=(LinearLayout)rootview.findViewById(R.id.city_layout);
		return rootview;
	}
	@Override
	public void onClick(View view) 
	{
		// Views are compared by identity, because one listener serves the country, state and
		// location fields.
		if(view==countryEdit)
		{
			AppLog.info("country on click", "country on click");
			countryDialog.show();
		}
		else if (view==stateEdit) 
		{
			stateDialog.show();
		}
		else if(view==locationEdit)
		{
			showLocationPermissionDialog(getResources().getString(R.string.location_permision));
		}



	}

	/**
	 * On "yes", Android M and later first check permissions; if they are not granted yet, a
	 * request is made and onRequestPermissionsResult calls applyCurrentLocation later. Older
	 * versions grant permissions at install time, so the location is applied directly. On "no",
	 * the manual form is shown with United States preselected.
	 */
	private void showLocationPermissionDialog(String msg){
		ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(ctw);
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setInverseBackgroundForced(true);
		alertDialogBuilder.setMessage(msg).setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog,int id) 
			{
				try
				{
					dialog.cancel();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
					{
						if(checkLocationPermissions())
						{
							applyCurrentLocation();
						}
					}
					else
					{
						applyCurrentLocation();
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		})
		.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog,int id) 
			{
				try
				{
					// Marks the prompt as answered so onResume restores this layout rather than
					// showing the location field again.
					locationPending=false;
					locationEdit.setVisibility(View.GONE);
					countryWrapper.setVisibility(View.VISIBLE);
					countryEdit.setText(getResources().getString(R.string.united_states));
					countryCode="US";
					streetWrapper.setVisibility(View.VISIBLE);
					street2Wrapper.setVisibility(View.VISIBLE);
					stateWrapper.setVisibility(View.VISIBLE);
					cityLayout.setVisibility(View.VISIBLE);
					dialog.cancel();
				}
				catch(Exception e){
					e.printStackTrace();
				}

			}
		});
		alertDialogBuilder.create().show();
	}

	/**
	 * Reveals the address fields whether or not a fix was obtained, so the user can always type
	 * the address. A fix starts an asynchronous reverse geocode; otherwise the form falls back to
	 * United States and an alert is shown.
	 */
	private void applyCurrentLocation()
	{
		LocationProvider locationProvider=new LocationProvider(getActivity()); 
		if(locationProvider.getLocation()!=null)
		{
			latitude=locationProvider.getLocation().getLatitude();
			longitude=locationProvider.getLocation().getLongitude();
		}
		locationPending=false;
		locationEdit.setVisibility(View.GONE);
		streetWrapper.setVisibility(View.VISIBLE);
		streetEdit.requestFocus();
		street2Wrapper.setVisibility(View.VISIBLE);
		cityLayout.setVisibility(View.VISIBLE);
		countryWrapper.setVisibility(View.VISIBLE);
		// Both coordinates must be non-zero; for example, latitude 0.0 with any longitude takes
		// the no-location branch.
		if(latitude!=0&&longitude!=0)
		{
			// Device coordinates are stored now; a successful reverse geocode overwrites them with
			// the geocoder's own location.
			home.setLatitude(latitude);
			home.setLongitude(longitude);
			reverseGeocode(latitude, longitude);
		}
		else
		{

			AppLog.info("lat long null", "lat long null");
			countryEdit.setText(getResources().getString(R.string.united_states));
			countryCode="US";
			appUtils.showAlertDialog(getResources().getString(R.string.unable_to_get_location), getActivity());

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// After the prompt was answered, a resumed fragment shows the expanded form again instead
		// of the location field.
		if(!locationPending)
		{
			locationPending=false;
			locationEdit.setVisibility(View.GONE);
			countryWrapper.setVisibility(View.VISIBLE);
			streetWrapper.setVisibility(View.VISIBLE);
			street2Wrapper.setVisibility(View.VISIBLE);
			stateWrapper.setVisibility(View.VISIBLE);
			cityLayout.setVisibility(View.VISIBLE);
		}

		// State visibility is recomputed from the country text, and the state is cleared for
		// non-US countries, the same rule as in the country picker.
		if(countryEdit.getText().toString().length()>0)
		{
			if(countryEdit.getText().toString().equalsIgnoreCase(getResources().getString(R.string.united_states))||countryEdit.getText().toString().equalsIgnoreCase("United States")||countryEdit.getText().toString().equalsIgnoreCase("Estados Unidos"))
			{
				stateWrapper.setVisibility(View.VISIBLE);
			}
			else
			{
				stateWrapper.setVisibility(View.GONE);
				stateEdit.setText("");

			}
		}
	}

	/**
	 * Sends a GET to the geocode JSON service for the given coordinates under the response name
	 * "getFullAddress"; the reply arrives in onResult through callback. Without network only a
	 * dialog is shown and no fields change.
	 */
	public void reverseGeocode(double loc_lat,double loc_long)
	{
		if(appUtils.isNetworkAvailable())
		{	
			HashMap<String, String> postData = new HashMap<String, String>();
			new GetRequestTask(getActivity(), callback, "https://maps.googleapis.com/maps/api/geocode/json?latlng="+loc_lat+","+loc_long+"&sensor=false&key=YOUR_GOOGLE_MAPS_API_KEY", "getFullAddress", postData, true).execute(new String[0]);
		}
		else
		{
			appUtils.showNoInternetDialog(getActivity());
		}
	}

	@Override
	public void onResult(String response, String responseName, int status) 
	{
		// Replies are told apart only by the name given when the request was made:
		// "getFullAddress" from reverseGeocode, and "getCounty" or "getCountySecondTime" from
		// geocodeAddress.
		if (responseName.equalsIgnoreCase("getFullAddress"))
		{
			if(response!=null)
			{
				try
				{
					JSONObject jobj = new JSONObject(response);
					AppLog.warn("full address ", "response "+ jobj.toString());
					if(jobj.getString("status").equalsIgnoreCase("OK"))
					{
						// Only the first result is used to fill the form.
						JSONObject result=jobj.getJSONArray("results").getJSONObject(0);
						JSONArray results=result.getJSONArray("address_components");
						AppLog.warn("lat long: ",result.optJSONObject("geometry").optJSONObject("location").optDouble("lat") +" "+result.optJSONObject("geometry").optJSONObject("location").optDouble("lng"));
						home.setLatitude(result.optJSONObject("geometry").optJSONObject("location").optDouble("lat"));
						home.setLongitude(result.optJSONObject("geometry").optJSONObject("location").optDouble("lng"));
						for(int i=0;i<results.length();i++)
						{

							JSONObject addressObject=results.getJSONObject(i);
							String long_name=addressObject.getString("long_name");
							String short_name=addressObject.optString("short_name");
							// Only the first entry of each component's "types" array is compared,
							// so a component is matched only when its leading type is one of those
							// below.
							String type=addressObject.getJSONArray("types").getString(0);
							if(type.equalsIgnoreCase("locality"))
							{
								// Commas are stripped from the city name before display.
								cityEdit.setText(long_name.replaceAll(",", ""));
								AppLog.warn("current city name:", "city:"+long_name);
							}
							else if(type.equalsIgnoreCase("administrative_area_level_2"))
							{
								// For example, "Travis County" becomes "Travis " with a trailing
								// space, which the later countyName.trim() removes before
								// fetchCountyCode.
								countyName=long_name.replace("County", "");

								AppLog.warn("county:", "administrative_area_level_2:"+long_name);
							}
							else if(type.equalsIgnoreCase("route"))
							{
								streetEdit.setText(long_name);
								AppLog.warn("street:", "route:"+long_name);


							}
							else if(type.equalsIgnoreCase("country"))
							{
								countryEdit.setText(long_name);
								// short_name of the country component is taken as the code,
								// replacing the one chosen in the picker.
								countryCode=short_name;
								AppLog.info("country code get adddress", countryCode+ " ");
								if(countryEdit.getText().toString().trim().equalsIgnoreCase(getResources().getString(R.string.united_states))||countryEdit.getText().toString().trim().equalsIgnoreCase("United States")||countryEdit.getText().toString().trim().equalsIgnoreCase("Estados Unidos"))
								{
									stateWrapper.setVisibility(View.VISIBLE);
								}

								else
								{
									stateWrapper.setVisibility(View.GONE);
									stateEdit.setText("");
								}
							}
							else if (type.equalsIgnoreCase("administrative_area_level_1")) {
								
								AppLog.info("short name", short_name+" ");
								stateShortName=short_name;

								AppLog.warn("current city name:", "administrative_area_level_1:"+long_name);

							}
							else if (type.equalsIgnoreCase("postal_code")) {

								zipEdit.setText(long_name);

							}

						}
						// The state is applied after the loop, so the United States test sees the
						// final country text whatever order the components came in. stateShortName
						// is a field and keeps a value from an earlier reply.
						if(stateShortName!=null)
						{
							if(countryEdit.getText().toString().trim().equalsIgnoreCase(getResources().getString(R.string.united_states))||countryEdit.getText().toString().trim().equalsIgnoreCase("United States")||countryEdit.getText().toString().trim().equalsIgnoreCase("Estados Unidos"))
							{

								stateWrapper.setVisibility(View.VISIBLE);
								AppLog.info("short name state", "short name state"+stateShortName);
								stateEdit.setText(stateShortName);
							}
							else 
							{
								AppLog.info("short name else", "short name else");
								stateWrapper.setVisibility(View.GONE);
								stateEdit.setText("");
							}
						} 
					}
					else
					{
						// A status other than "OK" is handled like a missing fix: the form
						// defaults to United States and an alert is shown.
						countryEdit.setText(getResources().getString(R.string.united_states));
						countryCode="US";
						appUtils.showAlertDialog(getResources().getString(R.string.unable_to_get_location), getActivity());

					}
				
				}
				catch (JSONException e) 
				{
					// Parse errors are only logged; any fields filled before the failure keep
					// their new values.
					e.printStackTrace();
				}

			}
			else
			{
				countryEdit.setText(getResources().getString(R.string.united_states));
				countryCode="US";
				appUtils.showAlertDialog(getResources().getString(R.string.unable_to_get_location), getActivity());

			}
		}
		else if(responseName.equalsIgnoreCase("getCounty"))
		{
			if(response!=null)
			{
				try 
				{
					JSONObject jobj = new JSONObject(response);
					AppLog.warn("full address ", "response "+ jobj.toString());
					if(jobj.getString("status").equalsIgnoreCase("OK"))
					{
						// Results are scanned in order until one of them contains an
						// administrative_area_level_2 component.
						JSONArray resultArr=jobj.getJSONArray("results");
						for(int p=0;p<resultArr.length();p++)
						{
							JSONObject result=resultArr.getJSONObject(p);

							JSONArray results=result.getJSONArray("address_components");
							AppLog.warn("latitude: ",  result.optJSONObject("geometry").optJSONObject("location").optDouble("lat") +" longitude: "+result.optJSONObject("geometry").optJSONObject("location").optDouble("lng"));
							// Coordinates are overwritten for each result visited, so home keeps
							// those of the result where the scan stopped, or of the last result if
							// no county was found.
							home.setLatitude(result.optJSONObject("geometry").optJSONObject("location").optDouble("lat"));
							home.setLongitude(result.optJSONObject("geometry").optJSONObject("location").optDouble("lng"));
							for(int i=0;i<results.length();i++)
							{
								JSONObject addressObject=results.getJSONObject(i);
								String long_name=addressObject.getString("long_name");
								String type=addressObject.getJSONArray("types").getString(0);
								if(type.equalsIgnoreCase("administrative_area_level_2"))
								{
									countyName=long_name.replace("County", "");
									AppLog.warn("county:", "administrative_area_level_2:"+long_name);
									break;

								}
							}
							if(countyName!=null)
								break;
						}
						// The state parameter comes from the state field text, not from
						// stateShortName.
						if(countyName!=null)
						{
							String stateName = stateEdit.getText().toString().trim();
							fetchCountyCode(stateName, countyName.trim());
						}
						else
						{
							// The first query included the street lines; the retry drops them and
							// asks again with only city, state and country.
							geocodeAddress("getCountySecondTime",false);
						}
					}
					else
					{
						showErrorDialog(getResources().getString(R.string.unable_to_get_sameno));
					}
				}
				catch (JSONException e) 
				{
					e.printStackTrace();
				}

			}
			else
			{
				showErrorDialog(getResources().getString(R.string.unable_to_get_sameno));
			}
		}
		else if(responseName.equalsIgnoreCase("getCountySecondTime"))
		{
			if(response!=null)
			{
				try 
				{
					JSONObject jobj = new JSONObject(response);
					AppLog.warn("full address ", "response "+ jobj.toString());
					if(jobj.getString("status").equalsIgnoreCase("OK"))
					{
						JSONArray resultArr=jobj.getJSONArray("results");

						for(int p=0;p<resultArr.length();p++)
						{
							JSONObject result=resultArr.getJSONObject(p);
							JSONArray results=result.getJSONArray("address_components");
							AppLog.warn("latitude: ",  result.optJSONObject("geometry").optJSONObject("location").optDouble("lat") +" longitude: "+result.optJSONObject("geometry").optJSONObject("location").optDouble("lng"));
							home.setLatitude(result.optJSONObject("geometry").optJSONObject("location").optDouble("lat"));
							home.setLongitude(result.optJSONObject("geometry").optJSONObject("location").optDouble("lng"));
							for(int i=0;i<results.length();i++)
							{

								JSONObject addressObject=results.getJSONObject(i);
								String long_name=addressObject.getString("long_name");
								String short_name=addressObject.optString("short_name");
								String type=addressObject.getJSONArray("types").getString(0);
								if(type.equalsIgnoreCase("administrative_area_level_2"))
								{
									countyName=long_name.replace("County", "");
									AppLog.warn("county:", "administrative_area_level_2:"+long_name);
									break;
								}
							}
							if(countyName!=null)
								break;
						}
						if(countyName!=null)
						{
							String stateName = stateEdit.getText().toString().trim();

							fetchCountyCode(stateName, countyName.trim());
						}
						else
						{
							showErrorDialog(getResources().getString(R.string.unable_to_get_sameno));
						}

					}
					else
					{
						showErrorDialog(getResources().getString(R.string.unable_to_get_sameno));
					}


				}
				catch (JSONException e) 
				{
					e.printStackTrace();
				}

			}
			else
			{
				showErrorDialog(getResources().getString(R.string.unable_to_get_sameno));
			}
		}
	}

	/**
	 * "Continue" dismisses the progress dialog and reports home without a lookup result, choosing
	 * index 1 when the stored country code is "US" and 2 otherwise. "Edit location" clears
	 * countyName so the next save geocodes again.
	 */
	private void showErrorDialog(String msg){
		ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(ctw);
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setInverseBackgroundForced(true);
		alertDialogBuilder.setMessage(msg).setPositiveButton(getResources().getString(R.string.continue_text), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				try
				{
					if(progressDialog!=null)
					{
						progressDialog.dismiss();
					}
					// getNotes holds the countryCode that saveHome stored before any path reaching
					// this dialog.
					if(home.getNotes().equalsIgnoreCase("US"))
					{
						if(listener!=null)
						{
							listener.onHomeSetupResult(1, home);
						}
					}
					else
					{
						if(listener!=null)
						{
							listener.onHomeSetupResult(2, home);
						}
					}

				}

				catch(Exception e){
					e.printStackTrace();
				}
			}
		})
		.setNegativeButton(getResources().getString(R.string.edit_location), new DialogInterface.OnClickListener() 
				{
			public void onClick(DialogInterface dialog,int id) 
			{
				try
				{
					countyName=null;
					dialog.cancel();
					if(progressDialog!=null)
					{
						progressDialog.dismiss();
					}
				}

				catch(Exception e){
					e.printStackTrace();
				}

			}
				});
		alertDialogBuilder.create().show();
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {


	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {
		// The listener's button is disabled while the country field has text and enabled when it
		// is empty.
		if(countryEdit.getText().toString().trim().length()>0)
		{
			if(listener!=null)
				listener.setButtonEnabled(false);
		}
		else
		{
			if(listener!=null)
				listener.setButtonEnabled(true);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	/**
	 * Builds a Locale with an empty language and the given region, so the name is rendered in the
	 * device's default locale.
	 */
	private String getCountryName(String countryCode) {
		return new Locale("",countryCode).getDisplayCountry().trim();
	}

	/**
	 * Checks run in order and the first failure shows an alert and ends the save. Only when all
	 * pass is home filled from the form, checked for a duplicate name, and then either sent
	 * through the county lookup (United States) or geocoded on the device and reported at once.
	 */
	public void saveHome() {
		homeExists=false;
		if(homeNameEdit.getText().toString().trim().length()<=0)
		{	
			appUtils.showAlertDialog(getResources().getString(R.string.home_name_blank), getActivity());
		}
		else if(countryWrapper.getVisibility()!=View.VISIBLE)
		{
			appUtils.showAlertDialog(getResources().getString(R.string.please_enter_homelocation), getActivity());
		}
		else if(countryEdit.getVisibility()==View.VISIBLE&&countryEdit.getText().toString().trim().length()<=0)
		{
			appUtils.showAlertDialog(getResources().getString(R.string.please_select_country), getActivity());
		}
		else if (cityEdit.getVisibility()==View.VISIBLE&&cityEdit.getText().toString().trim().length()<=0) 
		{
			appUtils.showAlertDialog(getResources().getString(R.string.please_select_city), getActivity());
		}
		else if((stateWrapper.getVisibility()==View.VISIBLE&&this.stateEdit.getText().toString().trim().length()<=0)) 
		{
			appUtils.showAlertDialog(getResources().getString(R.string.please_select_state), getActivity());
		}

		else if  (zipEdit.getVisibility()==View.VISIBLE &&zipEdit.getText().toString().trim().length()<=0 && (countryEdit.getText().toString().trim().equalsIgnoreCase(getResources().getString(R.string.united_states))||countryEdit.getText().toString().trim().equalsIgnoreCase("United States")||countryEdit.getText().toString().trim().equalsIgnoreCase("Estados Unidos")))
		{
			appUtils.showAlertDialog(getResources().getString(R.string.please_enter_zipcode), getActivity());
		}
		else
		{
			home.setDisplayName(homeNameEdit.getText().toString().trim());
			// The address is stored through DeviceDetails setters as they stand: country code in
			// notes, street lines in protocol and version, city in category, state in status text
			// and zip in location name.
			home.setNotes(countryCode);
			if(streetEdit.getText().toString().trim().length()>0)
			{
				home.setProtocol(streetEdit.getText().toString().trim());
			}
			if(street2Edit.getText().toString().trim().length()>0)
			{

				home.setVersion(street2Edit.getText().toString().trim());
			}

			home.setCategory(cityEdit.getText().toString().trim());
			if(stateWrapper.getVisibility()==View.VISIBLE&&this.stateEdit.getText().toString().trim().length()>0)
			{
				home.setStatusText(stateEdit.getText().toString().trim());
			}
			if(zipEdit.getText().toString().trim().length()>0)
			{
				home.setLocationName(zipEdit.getText().toString().trim());
			}

			// Names are compared case-insensitively against the homes stored under
			// "home_list_pref"; for example "My Home" and "my home" count as the same, and the
			// save stops.
			List<DeviceDetails> copiedHomelist = new ArrayList<DeviceDetails>(appUtils.parseHomeList("home_list_pref",getActivity()));
			for(int i=0;i<copiedHomelist.size();i++)
			{
				if(copiedHomelist.get(i).getDisplayName().equalsIgnoreCase(homeNameEdit.getText().toString().trim()))
				{
					appUtils.showAlertDialog(getResources().getString(R.string.home_exists), getActivity());
					homeExists=true;
					break;
				}
			}
			if(!homeExists)
			{
				countryName=countryEdit.getText().toString().trim();
				AppLog.warn("countryName",  countryName +" gettext :  "+countryEdit.getText().toString().trim());
				if(countryName!=null)
				{
					if(countryName.equalsIgnoreCase(getResources().getString(R.string.united_states))||countryName.equalsIgnoreCase("United States")||countryName.equalsIgnoreCase("Estados Unidos"))
					{
						// The progress dialog is created before the asynchronous lookups so their
						// success and error paths can dismiss it.
						progressDialog=HaloUtils.createProgressDialog(getActivity());
						// A county already found by reverse geocoding goes straight to the county
						// lookup and skips the forward geocode.
						if(countyName!=null)
						{
							AppLog.warn("county!=null", "county!=null");
							fetchCountyCode(stateEdit.getText().toString().trim(), countyName.trim());
						}
						else
						{
							AppLog.warn("county==null else", "county==null");
							// The first attempt includes the street lines (isCountyClicked true),
							// and the reply is handled under "getCounty".
							geocodeAddress("getCounty",true);
						}
					}
					else
					{
						AppLog.warn("countryName != null else", "countryName != null else");
						// geocodeHomeAddress runs on the calling thread before the listener is
						// called, so home already carries its coordinates when it is reported.
						geocodeHomeAddress();
						if(home.getNotes().equalsIgnoreCase("US"))
						{
							if(listener!=null)
							{
								listener.onHomeSetupResult(1, home);
							}

						}
						else{
							if(listener!=null)
							{
								listener.onHomeSetupResult(2, home);
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Builds a "city,state,country" query, for example "Austin,TX,United States", and asks the
	 * platform Geocoder for up to five matches. The first match sets home's coordinates, and no
	 * match sets them to 0. An exception is only logged and leaves the coordinates as they were.
	 * An empty city leaves a leading comma, as in ",France".
	 */
	public void geocodeHomeAddress()
	{
		List<Address> addresses;
		try
		{
			String address_one="";
			if(cityEdit.getText().toString().length()>0)
			{
				address_one=address_one+cityEdit.getText().toString().trim();
			}
			if(stateWrapper.getVisibility()==View.VISIBLE&&stateEdit.getText().toString().length()>0)
			{
				address_one=address_one+","+stateEdit.getText().toString().trim();
			}
			if(countryEdit.getText().toString().length()>0)
			{

				address_one=address_one+","+countryEdit.getText().toString().trim();
			}
			Geocoder geocoder = new Geocoder(getActivity());
			addresses = geocoder.getFromLocationName(address_one, 5);
			if (addresses == null)
			{
				home.setLatitude(0);
				home.setLongitude(0);
			}
			else
				if (addresses.size() > 0)
				{
					Address location = addresses.get(0);			                
					home.setLatitude(location.getLatitude() );
					home.setLongitude( location.getLongitude());
				}
				else
				{
					home.setLatitude(0);
					home.setLongitude(0);
				}

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}
	/**
	 * Builds the query by joining parts with " ,"; with street lines, a hypothetical "1 Main St",
	 * "Springfield", "IL", "United States" gives "1 Main St ,Springfield ,IL ,United States".
	 * Without them the string starts with " ,". The text is URL-encoded as UTF-8, and the reply is
	 * delivered to onResult under responseName.
	 */
	private void geocodeAddress(String responseName, boolean isCountyClicked)
	{
		if(appUtils.isNetworkAvailable())
		{	
			HashMap<String, String> postData = new HashMap<String, String>();
			String address_one="";
			if(isCountyClicked)
			{
				if(streetEdit.getText().toString().length()>0)
				{

					address_one=address_one+streetEdit.getText().toString().trim();
				}
				if(street2Edit.getText().toString().length()>0)
				{

					address_one=address_one+" ,"+street2Edit.getText().toString().trim();
				}
			}

			if(cityEdit.getText().toString().length()>0)
			{

				address_one=address_one+" ,"+cityEdit.getText().toString().trim();
			}
			if(stateEdit.getVisibility()==View.VISIBLE&&stateEdit.getText().toString().length()>0)
			{
				address_one=address_one+" ,"+stateEdit.getText().toString().trim();
			}
			if(countryEdit.getText().toString().length()>0)
			{

				address_one=address_one+" ,"+countryEdit.getText().toString().trim();
			}

			try {
				new GetRequestTask(getActivity(), callback, "https://maps.googleapis.com/maps/api/geocode/json?address="+URLEncoder.encode(address_one, "UTF-8")+"&sensor=false&key=YOUR_GOOGLE_MAPS_API_KEY", responseName, postData, true).execute(new String[0]);
			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			}
		}
		else
		{
			// The progress dialog is dismissed here because no reply will arrive to close it.
			if(progressDialog!=null)
			{
				progressDialog.dismiss();
			}
			appUtils.showNoInternetDialog(getActivity());
		}
	}

	/**
	 * The ArrayAdapter is built without items; getCount and the view methods read the countries
	 * array directly. Each row is inflated fresh and convertView is ignored.
	 */
	public class CountryAdapter extends ArrayAdapter  
	{
		String[] countries;
		Context context;
		private String overrideText="";
		public CountryAdapter(Context context,int resourceid, String[] items) 
		{
			super(context, resourceid);
			countries = items;
			this.context = context;
		}
		@Override
		public int getCount() {

			return countries.length;
		} 
		@Override
		public View getDropDownView(int position, View convertView,ViewGroup parent) {
			return getItemView(position, convertView, parent);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getItemView(position, convertView, parent);
		}

		public View getItemView(int position, View convertView, ViewGroup parent) 
		{
			LayoutInflater inflater = getActivity().getLayoutInflater();

			View view = inflater.inflate(R.layout.dropdown_spinner, null);
			TextView tvCountries = (TextView) view.findViewById(R.id.country_name);
			String[] items = countries[position].split(",");
			// Rows show the locale display name for the code at index 1 rather than the raw entry
			// text.
			String itemText=getCountryName(items[1].trim());
			tvCountries.setText(itemText);
			String countryname=items[1].trim().toLowerCase();
			if(overrideCountryText)
			{
				TextView tv = (TextView) view.findViewById(R.id.country_name);
				tv.setText(overrideText);
			}
			return view;
		}

	}
	/**
	 * Rows are built from the fragment's stateCodes array at the same position, using the entry's
	 * first comma-separated part as the text.
	 */
	public class StateAdapter extends ArrayAdapter  
	{
		String[] states;
		Context context;
		private String overrideText="";

		public StateAdapter(Context context,int resourceid, String[] items) 
		{
			super(context, resourceid);
			states = items;
			this.context = context;
		}
		@Override
		public int getCount() {
			return states.length;
		} 
		@Override
		public View getDropDownView(int position, View convertView,ViewGroup parent) {
			return getItemView(position, convertView, parent);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getItemView(position, convertView, parent);
		}

		public View getItemView(int position, View convertView, ViewGroup parent) 
		{
			LayoutInflater inflater = getActivity().getLayoutInflater();

			View view = inflater.inflate(R.layout.dropdown_spinner, null);
			TextView tvStates = (TextView) view.findViewById(R.id.country_name);
			String[] items = stateCodes[position].split(",");
			String itemText=items[0];
			tvStates.setText(itemText);
			if(overrideStateText)
			{
				TextView tv = (TextView) view.findViewById(R.id.country_name);
				tv.setText(overrideText);
			}
			return view;
		}
	}
	/**
	 * Every call to the listener is guarded by a null check, so results are silently dropped until
	 * this has been called.
	 */
	public void setHomeListener(HomeSetupListener listener) {
		this.listener = listener;

	}

	/**
	 * In this fragment nIndex is 1 when the home's stored country code is "US" and 2 for any other
	 * code.
	 */
	public interface HomeSetupListener 
	{
		void onHomeSetupResult(int nIndex, DeviceDetails homeDetails);

		void setButtonEnabled(boolean isEnabled);
	}
	/**
	 * Raw AsyncTask that fetches the URL given to its constructor on a background thread and
	 * passes the text to handleResult on the main thread; the arguments given to execute are
	 * ignored.
	 */
	private class SameCodeTask extends AsyncTask 

	{
		String result;
		String url;

		@Override
		protected Object doInBackground(Object[] p1)
		{
			return requestUrl((String[])p1);
		}

		@Override
		protected void onPostExecute(Object p1)
		{
			handleResult((String) p1);
		}

		public SameCodeTask(String url)
		{
			AppLog.warn( "url",  " "+url);
			this.url = url;
		}

		protected void onPreExecute()
		{
			super.onPreExecute();

		}

		protected String requestUrl(String... urls) 
		{
			HashMap<String, String> postData =  new HashMap<String,String>();
			result = new HttpClient().fetchText(url, postData);

			AppLog.warn("result", "  "+result);
			return result;
		}

		protected void handleResult(String result)
		{
			if(result!=null)
			{

				AppLog.warn("jobj", "jobj : "+result);
				// A non-null response without the substring "not found" counts as success. Its raw
				// text is stored on home through setIconName, the county is cleared for the next
				// save, and home is reported.
				if(!result.contains("not found"))
				{
					if(progressDialog!=null)
					{
						progressDialog.dismiss();
					}

					addressResponse=result;

					home.setIconName(addressResponse);
					countyName=null;
					if(home.getNotes().equalsIgnoreCase("US"))
					{
						if(listener!=null)
						{
							listener.onHomeSetupResult(1, home);
						}
					}
					else{
						if(listener!=null)
						{
							listener.onHomeSetupResult(2, home);
						}
					}

				}
				else
				{
					showErrorDialog(getResources().getString(R.string.unable_to_get_sameno));
				}
			}
			else
			{
				showErrorDialog(getResources().getString(R.string.unable_to_get_sameno));
			}




		}


	}

	/**
	 * State and county are URL-encoded as UTF-8 query parameters, and the reply is handled by
	 * SameCodeTask rather than onResult. Without network, the progress dialog is dismissed and a
	 * no-internet dialog is shown.
	 */
	private void fetchCountyCode(String state, String county)
	{
		if(appUtils.isNetworkAvailable())
		{
			try 
			{
				new SameCodeTask("https://samecode-service.example/api/sameCode?state="+URLEncoder.encode(state, "UTF-8")+"&county="+URLEncoder.encode(county, "UTF-8")).execute(new String[0]);
			
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			if(progressDialog!=null)
			{
				progressDialog.dismiss();
			}
			appUtils.showNoInternetDialog(getActivity());
		}
	}
	/**
	 * Returns true only when both coarse and fine location are already granted. Otherwise it
	 * requests the missing ones with request code 1 and returns false, and the outcome arrives in
	 * onRequestPermissionsResult.
	 */
	private boolean checkLocationPermissions() {
		boolean mLocationPermissionGranted;
		/*
		 * Request location permission, so that we can get the location of the
		 * device. The result of the permission request is handled by the
		 * permission result callback.
		 */
		int finePermission = ContextCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_FINE_LOCATION");
		int coarsePermission = ContextCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_COARSE_LOCATION");
		mLocationPermissionGranted = false;
		List<String> permissionsNeeded = new ArrayList<String>();

		if (coarsePermission != PackageManager.PERMISSION_GRANTED) {
			permissionsNeeded.add("android.permission.ACCESS_COARSE_LOCATION");
		}
		if (finePermission != PackageManager.PERMISSION_GRANTED) {
			permissionsNeeded.add("android.permission.ACCESS_FINE_LOCATION");
		}

		if (!permissionsNeeded.isEmpty()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				requestPermissions((String[]) permissionsNeeded.toArray(new String[permissionsNeeded.size()]),1);
			}
		}

		else
		{
			mLocationPermissionGranted = true;
		}

		return mLocationPermissionGranted;

	}

	/**
	 * The negative button has no listener, so it only dismisses the dialog.
	 */
	private void showConfirmDialog(String msg, String okText, String cancelText, DialogInterface.OnClickListener onClick)
	{

		android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(getActivity());
		alert.setMessage(msg).setPositiveButton(okText, onClick).setNegativeButton(cancelText, null).create().show();


	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) 
	{
		switch (requestCode) 
		{
		case 1: 
			// Both permissions default to 0, which equals PackageManager.PERMISSION_GRANTED, so a
			// permission missing from the result arrays counts as granted.
			Map<String, Integer> map = new HashMap<>();
			map.put(Manifest.permission.ACCESS_COARSE_LOCATION, 0);
			map.put(Manifest.permission.ACCESS_FINE_LOCATION, 0);

			// An empty grantResults array, which Android delivers when the request is interrupted,
			// leads to no action at all.
			if (grantResults.length > 0) 
			{
				for (int i = 0; i < permissions.length; i++)
					map.put(permissions[i], grantResults[i]);

				// Check for Location Permission
				if (map.get(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && map.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) 
				{
					applyCurrentLocation();
				}
				else
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					{
						// When neither permission wants a rationale after a denial, the platform
						// will no longer show its own prompt, so the user is sent to this app's
						// settings page instead.
						if ( !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)  && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION))
						{
							showConfirmDialog(getResources().getString(R.string.error_location_permission), getResources().getString(R.string.go_to_settings_small), getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									AppLog.warn("permission dialog", "request perm settings which was clicked : "+which);
									Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									Uri uri = Uri.fromParts("package",getActivity().getPackageName(), null);
									intent.setData(uri);
									startActivityForResult(intent,2);
								}
							});
						}
						else 
						{
							showConfirmDialog(getResources().getString(R.string.error_location_permission), getResources().getString(R.string.ok),  getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog, int which) 
								{
									AppLog.warn("permission dialog","request perm settings which was clicked : " + which);
									// With a rationale still allowed, "OK" asks again through the
									// same request code, looping back into this callback.
									checkLocationPermissions();
								}
							});
						}
					}


				}
			}
		}

	}
}
