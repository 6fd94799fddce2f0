/*
 * Shows fire stations near the home and records the user's choice into a DeviceDetails handed to a
 * Callback. onCreate reads the "about_home" argument and posts its coordinates and state through
 * FormDataTask. onResult turns the JSON reply into EndpointConfig rows, appends a final row, and
 * refreshes the adapter. The final row is either a saved own department or an "add your own"
 * entry. A row tap stores the station name and number through setCreatedDate and setModifiedDate
 * and keeps the selected index in the error-code field. Tapping the last row reports step 6,
 * submitSelection reports step 2, and a link opens an email composer prefilled with the home's
 * details.
 */
package com.sysaLor.halo.setupHome;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sysaLor.halo.R;
import com.sysaLor.halo.customWidgets.SmallCapsTextView;
import com.sysaLor.halo.model.EndpointConfig;
import com.sysaLor.halo.model.DeviceDetails;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.PreferenceStore;
import com.sysaLor.halo.network.ResponseListener;
import com.sysaLor.halo.network.FormDataTask;
import com.sysaLor.halo.adapter.FireDepartmentAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FireDepartmentFragment extends Fragment
        implements ResponseListener {
    /**
     * Result object: the error-code field holds the selected row index, set to -1 when a selection
     * is cleared.
     */
    private DeviceDetails aboutHome;
    /**
     * Tracks whether a station row is selected, so onResume can restore the button state.
     */
    private boolean noSelection = true;
    private HaloUtils dialogHelper;
    /**
     * The same list object backs the adapter, so onResult only has to refill it and notify.
     */
    private List<EndpointConfig> fireDepts;
    private FireDepartmentAdapter adapter;
    private ListView listView;
    private ResponseListener responseHandler;
    private Callback listener;
    /**
     * Captured in onCreate; fetchNearbyStations and the email link read "about_home" from it
     * without a null check on the bundle.
     */
    private Bundle args;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        aboutHome = new DeviceDetails();
        dialogHelper = new HaloUtils(getActivity());
        responseHandler = this;
        args = getArguments();
        fireDepts = new ArrayList<EndpointConfig>();
        // The request starts before the view exists, so the reply may come before or after
        // onCreateView; onResult checks adapter for null, and the adapter later binds to the
        // already filled list.
        fetchNearbyStations();
    }


    /**
     * Latitude and longitude are sent only when non-zero, so a home at latitude 0 sends no
     * latitude pair; state is always sent, taken from getStatusText. Without a network only the
     * no-internet dialog is shown.
     */
    public void fetchNearbyStations() {
        DeviceDetails deviceDetails =(DeviceDetails) args.getSerializable("about_home");

        if (dialogHelper.isNetworkAvailable()) {
            List<Pair<String, String>> nameValuePairs = new ArrayList<>();
            if (deviceDetails != null && deviceDetails.getLatitude() != 0) {
                nameValuePairs.add(new Pair<>("latitude",
                        String.valueOf(deviceDetails.getLatitude())));
            }
            if (deviceDetails != null && deviceDetails.getLongitude() != 0) {
                nameValuePairs.add(new Pair<>("longtitude",
                        String.valueOf(deviceDetails.getLongitude())));
            }

            nameValuePairs.add(new Pair<>("state",
                    deviceDetails.getStatusText()));


            new FormDataTask(getActivity(),
                    responseHandler,
                    "https://api.vendor.example/app/getnearstation.php",
                    "getFireInfo", nameValuePairs,
                    null,
                    true).execute(new String[0]);
        } else {
            dialogHelper.showNoInternetDialog(getActivity());
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fire_department_fragment, null);
        SmallCapsTextView fireDepartmentText = (SmallCapsTextView) view.findViewById(R.id.fire_department_text);

        // The heading text depends on which activity hosts the fragment.
        FragmentActivity activity = getActivity();
        if (activity instanceof FireDepartmentActivity) {
            fireDepartmentText.setText(HaloUtils.toSmallCaps(getResources().getString(R.string.nearby_fire_dept)));
        } else if (activity instanceof AboutYourHome) {
            fireDepartmentText.setText(HaloUtils.toSmallCaps(getResources().getString(R.string.fire_department_options)));
        }

        if (this.listener != null) {
            this.listener.setButtonEnabled(true);
        }
        final PreferenceStore preferenceStore = new PreferenceStore(getActivity());

        TextView somethingWrong = (TextView) view.findViewById(R.id.tv_fire_dept_something_wrong);
        // The support link's layout params are replaced only under FireDepartmentActivity.
        if (getActivity() instanceof FireDepartmentActivity) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(12);
            somethingWrong.setLayoutParams(params);
        }
        // Builds a comma-separated summary from six DeviceDetails values, skipping empty ones.
        // With only protocol "P" and category "C" set, it gives "P, C, ". That summary and the
        // stored "email" preference fill the mail-text resource. With no app to handle the
        // chooser, a toast is shown instead.
        somethingWrong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Fire Station Request");
                DeviceDetails deviceDetails =(DeviceDetails) args.getSerializable("about_home");
                    StringBuilder additionalInfo = new StringBuilder();
                    if(!dialogHelper.isEmptyOrNull(deviceDetails.getProtocol())) {
                        additionalInfo.append(deviceDetails.getProtocol()).append(", ");
                    }

                    if(!dialogHelper.isEmptyOrNull(deviceDetails.getVersion())) {
                        additionalInfo.append(deviceDetails.getVersion()).append(", ");
                    }

                    if(!dialogHelper.isEmptyOrNull(deviceDetails.getCategory())) {
                        additionalInfo.append(deviceDetails.getCategory()).append(", ");
                    }

                    if(!dialogHelper.isEmptyOrNull(deviceDetails.getStatusText())) {
                        additionalInfo.append(deviceDetails.getStatusText()).append(", ");
                    }

                    if(!dialogHelper.isEmptyOrNull(deviceDetails.getLocationName())) {
                        additionalInfo.append(deviceDetails.getLocationName()).append(", ");
                    }

                    if(!dialogHelper.isEmptyOrNull(deviceDetails.getNotes())) {
                        additionalInfo.append(deviceDetails.getNotes());
                    }


                    String emailBody = String.format(
                            getResources().getString(R.string.fire_dept_mail_text),
                            preferenceStore.getString("email"),
                            additionalInfo.toString());
                    emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
                try {
                    FireDepartmentFragment.this.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                    AppLog.info("Finished sending email...", "");
                } catch (ActivityNotFoundException anfe) {
                    Toast.makeText(getActivity(),
                            "There is no email client installed.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        listView = (ListView) view.findViewById(R.id.fire_department_list);
        adapter = new FireDepartmentAdapter(getActivity(), R.layout.fire_department_items, fireDepts);
        listView.setAdapter(adapter);
        // Recomputed again in onResult, since the list is still empty here when the reply has not
        // arrived.
        HaloUtils.setListViewHeightBasedOnItems(listView);

        // Tapping the selected row clears the selection: index -1, favorite false, button state
        // true, and both stored values "-1". Tapping another row except the last selects it and
        // stores its name and number. With five rows, the last is index 4. Tapping it leaves the
        // selection alone and only reports step 6.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (aboutHome.getErrorCode() == position) {
                    ((FireDepartmentAdapter) listView.getAdapter()).setSelectedPosition(-1);
                    aboutHome.setErrorCode(-1);
                    aboutHome.setFavorite(false);
                    position = -1;
                } else {
                    if (position != listView.getCount() - 1) {
                        aboutHome.setFavorite(false);
                        ((FireDepartmentAdapter) listView.getAdapter()).setSelectedPosition(position);
                        aboutHome.setErrorCode(position);
                    }
                }
                if (null != listener) {
                    if (position != -1) {
                        if (position != listView.getCount() - 1) {
                            noSelection = false;
                            listener.setButtonEnabled(false);
                        }
                    } else {
                        noSelection = true;
                        listener.setButtonEnabled(true);
                    }
                }
                if (position != -1 && position != listView.getCount() - 1) {
                    EndpointConfig endpoint = (EndpointConfig) adapterView.getItemAtPosition(position);
                    AppLog.warn("selected dept", "selected dept" + endpoint.getHost() + " " + endpoint.getQuery() + " " + endpoint.getPath());
                    aboutHome.setCreatedDate(endpoint.getHost());
                    aboutHome.setModifiedDate(endpoint.getQuery());
                } else if (position == -1) {
                    aboutHome.setCreatedDate("-1");
                    aboutHome.setModifiedDate("-1");
                }
                // The last row is the "add your own fire department" entry
                if (position == listView.getCount() - 1) {

                    if (listener != null) {
                        listener.onHomeSetupResult(6, aboutHome);
                    }
                }
            }
        });

        return view;
    }

    /**
     * Reapplies both the button state and the adapter highlight, which a return to this screen
     * would otherwise lose; listView is set by then because onCreateView runs before onResume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (noSelection) {
            if (null != listener) {
                listener.setButtonEnabled(true);
            }
        } else {
            if (null != listener) {
                listener.setButtonEnabled(false);
            }
        }
        if (aboutHome.getErrorCode() != -1) {
            ((FireDepartmentAdapter) listView.getAdapter()).setSelectedPosition(aboutHome.getErrorCode());
        }
    }

    /**
     * Marks the result not favorite and online before reporting step 2; without a listener nothing
     * happens.
     */
    public void submitSelection() {
        if (listener != null) {
            aboutHome.setFavorite(false);
            aboutHome.setOnline(true);
            listener.onHomeSetupResult(2, aboutHome);
        }
    }

    @Override
    public void onResult(String response, String tag, int responseCode) {
        // A reply that arrives after the screen was left has no activity to show it in.
        if (tag.equalsIgnoreCase("getFireInfo") && isAdded()) {
            AppLog.info("getFireInfo response: ", response + " response code: " + responseCode);
            // A response code other than 200, or a status other than "1", shows the error dialog;
            // a JSONException is only printed and leaves the list as it was.
            if (responseCode == 200) {
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.optString("status").equalsIgnoreCase("1")) {
                        JSONArray dataArray = object.optJSONArray("data");
                        fireDepts.clear();
                        DeviceDetails serializedDetails = null;
                        if(args.containsKey("about_home")){
                            serializedDetails = (DeviceDetails) args.getSerializable("about_home");
                        }
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject dataObject = dataArray.optJSONObject(i);
                            EndpointConfig endpoint = new EndpointConfig();
                            endpoint.setHost(dataObject.optString("fire_dept_name"));
                            endpoint.setPath(dataObject.optString("distance"));
                            endpoint.setQuery(dataObject.optString("number"));
                            if (null != serializedDetails) {
                                // A row whose name and number both match the saved values,
                                // ignoring case, is flagged with setSecure.
                                if (dataObject.optString("fire_dept_name").equalsIgnoreCase(serializedDetails.getCreatedDate()) &&
                                        dataObject.optString("number").equalsIgnoreCase(serializedDetails.getModifiedDate())) {
                                    endpoint.setSecure(true);
                                }
                            }
                            fireDepts.add(endpoint);
                        }
                        EndpointConfig endpoint = new EndpointConfig();
                        // The saved department becomes the last row only when it is a favorite
                        // with non-empty name and number; otherwise the add-your-own texts are
                        // used. Its path is null, so that row carries no distance.
                        if (null != serializedDetails &&
                                serializedDetails.isFavorite() && !dialogHelper.isEmptyOrNull(serializedDetails.getCreatedDate()) && !dialogHelper.isEmptyOrNull(serializedDetails.getModifiedDate())) {
                            endpoint.setHost(serializedDetails.getCreatedDate());
                            endpoint.setQuery(serializedDetails.getModifiedDate());
                        } else {
                            endpoint.setHost(getResources().getString(R.string.add_own_firedept));
                            endpoint.setQuery(getResources().getString(R.string.add_local_firedept));
                        }
                        endpoint.setPath(null);
                        fireDepts.add(endpoint);
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            HaloUtils.setListViewHeightBasedOnItems(listView);
                        }
                    } else {
                        showErrorDialog(getResources().getString(R.string.fire_dept_not_available), getActivity());
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }


            } else {
                showErrorDialog(getResources().getString(R.string.fire_dept_not_available), getActivity());
            }
        }
    }

    /**
     * The dialog can't be dismissed by back; OK passes false to setButtonEnabled and then closes
     * it.
     */
    public void showErrorDialog(String message, Context context) {
        ContextThemeWrapper contextWrapper = new
                ContextThemeWrapper(context,
                android.R.style.Theme_Light_NoTitleBar);
        AlertDialog.Builder dialog = new AlertDialog.Builder(
                contextWrapper);
        dialog.setCancelable(false);
        dialog.setInverseBackgroundForced(true);
        dialog.setMessage(message).setPositiveButton(context.getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            if (listener != null) {
                                listener.setButtonEnabled(false);
                            }
                            dialog.cancel();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        final AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    /**
     * This fragment reports step 2 from submitSelection and step 6 from the last row.
     */
    public interface Callback {
        void onHomeSetupResult(int step, DeviceDetails response);

        void setButtonEnabled(boolean enabled);
    }
}
