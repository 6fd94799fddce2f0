/*
 * Shows pending invites as list rows with accept and reject buttons and sends the choice to a
 * backend through SessionAwareTask, using a bearer token read from preferences. The adapter is its
 * own ResponseListener and routes every network result by its purpose string. A successful accept
 * starts a chain: renew the session, then fetch homes, rooms and devices in turn. Each step stores
 * its parsed list as JSON in preferences and starts the next fetch, and the chain ends by
 * restarting the current activity without animation. A 401 on accept or reject renews the session,
 * stores the new jwt and resends using pendingToken. The context must be an Activity, and it must
 * be a SharingActivity on the paths that call reloadData.
 */
package com.sysaLor.halo.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sysaLor.halo.R;
import com.sysaLor.halo.invite.SharingActivity;
import com.sysaLor.halo.model.ClientRecord;
import com.sysaLor.halo.model.DeviceDetails;
import com.sysaLor.halo.model.HomeInfo2;
import com.sysaLor.halo.mqtt_new.MQTTManager;
import com.sysaLor.halo.network.ApiClient;
import com.sysaLor.halo.network.ResponseListener;
import com.sysaLor.halo.network.SessionAwareTask;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.PreferenceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PendingInviteAdapter extends ArrayAdapter<ClientRecord> implements
        ResponseListener {
    private Context context;
    private PreferenceStore prefs;
    private HaloUtils appUtils;
    /**
     * Holds the invite token (taken from getEmail()) of the last accept or reject request. The 401
     * retry paths resend with this value, so a second tap before a retry finishes replaces the
     * token that gets resent.
     */
    String pendingToken;
    private Gson gson;
    /**
     * Points to this adapter, so every task and session call below reports back into onResult.
     */
    private ResponseListener responseListener;
    /**
     * Created only after an accept returns status ok, so it may still be null on every dismiss
     * path; hence the null checks.
     */
    private ProgressDialog progressDialog;
    private ApiClient sessionManager;

    public PendingInviteAdapter(Context context, int resourceId,
                                List<ClientRecord> items) {
        super(context, resourceId, items);
        this.context = context;
        this.appUtils = new HaloUtils(context);
        this.prefs = new PreferenceStore(context);
        this.sessionManager = new ApiClient(context);
        // Storing this once lets the anonymous click and dialog listeners pass the adapter as the
        // listener without qualifying this.
        this.responseListener = this;
        gson = new Gson();

    }

    /**
     * Holds the instances of items in each row of the list
     */
    private class InviteViewHolder {
        TextView homeNameText;
        TextView sharedWithText;
        ImageView acceptButton;
        ImageView rejectButton;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ClientRecord invite = getItem(position);

        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        final InviteViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_pending_invite, null);
            holder = new InviteViewHolder();
            holder.homeNameText = (TextView) convertView
                    .findViewById(R.id.tv_shared_home_name);
            holder.sharedWithText = (TextView) convertView
                    .findViewById(R.id.tv_shared_with);
            holder.acceptButton = (ImageView) convertView
                    .findViewById(R.id.imageView_accept);
            holder.rejectButton = (ImageView) convertView
                    .findViewById(R.id.imageView_reject);

            convertView.setTag(holder);
        } else {
            holder = (InviteViewHolder) convertView.getTag();

        }

        // Names longer than one character get their first letter upper-cased before small caps are
        // applied; for example "lake house" becomes "Lake house". A one-character name is passed
        // through unchanged.
        if(invite.getName().length() >1){
            String name = invite.getName().substring(0, 1).toUpperCase() + invite.getName().substring(1);
            holder.homeNameText.setText(appUtils.toSmallCaps(name));
        }else {
            holder.homeNameText.setText(appUtils.toSmallCaps(invite.getName()));
        }
        // An empty address hides the "invited by" line; otherwise the line reads the invited_by
        // string, a space and the address, in small caps.
        if (invite.getAddress().equalsIgnoreCase("")) {

            holder.sharedWithText.setText(" ");
            holder.sharedWithText.setVisibility(View.GONE);
        } else {
            holder.sharedWithText.setText(appUtils.toSmallCaps(context.getResources().getString(R.string.invited_by)+" "+ invite.getAddress()));
        }

        holder.acceptButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stored before sending so a 401 response can resend the same token after the
                // session is renewed.
                pendingToken = invite.getEmail();
                sendAccept(invite.getEmail());

            }
        });
        // Reject is not sent directly; the user must first confirm it in a dialog.
        holder.rejectButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmReject(context.getResources().getString(R.string.warning_reject_invite),
                        context, invite);
            }
        });

        return convertView;
    }

    /**
     * Builds a non-cancelable yes/no dialog. Only "yes" stores the invite's token and calls
     * sendReject, and "no" just closes the dialog.
     */
    public void confirmReject(String message, Context context, final ClientRecord invite) {

        // Wrapping the context in a Holo light dialog theme fixes how the dialog looks, whatever
        // theme the host activity uses.
        final Context themedContext = new ContextThemeWrapper(context,
                android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(themedContext);

        // set dialog message
        alertDialogBuilder
                .setCancelable(false)
                .setInverseBackgroundForced(true)
                .setMessage(message).setPositiveButton(context.getResources().getString(R.string.yes),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Any exception from cancelling the dialog or starting the request is
                        // printed and otherwise ignored.
                        try {
                            dialog.cancel();
                            pendingToken = invite.getEmail();
                            sendReject(invite.getEmail());

                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                    }
                }).setNegativeButton(context.getResources().getString(R.string.no),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        android.support.v7.app.AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }


    /**
     * Without a network connection, only the no-internet dialog appears and no request is made.
     * Otherwise the body carries the token under "token" and the headers carry the stored jwt as a
     * bearer token. The "acceptInvite" purpose routes the result back to the matching branch of
     * onResult.
     */
    private void sendAccept(String token) {
        if (appUtils.isNetworkAvailable()) {

            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("token", token);
            HashMap<String, String> headerParams = new HashMap<String, String>();
            headerParams.put("Content-Type", "application/json");
            headerParams.put("Authorization", "Bearer "+prefs.getString("jwt"));

            SessionAwareTask task = new SessionAwareTask(context,
                    responseListener, "https://api.backend.example/api/acceptInvite",
                    "acceptInvite", params, headerParams,true);
            task.execute();
        } else {
            appUtils.showNoInternetDialog(context);
        }

    }

    /**
     * Same shape as sendAccept, but it posts to the reject endpoint with purpose "rejectInvite",
     * so the result reaches the reject branch of onResult.
     */
    private void sendReject(String token) {
        if (appUtils.isNetworkAvailable()) {

            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("token", token);
            HashMap<String, String> headerParams = new HashMap<String, String>();
            headerParams.put("Content-Type", "application/json");
            headerParams.put("Authorization", "Bearer "+prefs.getString("jwt"));

            SessionAwareTask task = new SessionAwareTask(context,
                    responseListener, "https://api.backend.example/api/rejectInvite",
                    "rejectInvite", params, headerParams,true);
            task.execute();
        } else {
            appUtils.showNoInternetDialog(context);
        }

    }

    /**
     * Dispatches on the purpose string, ignoring case. Accept and reject results may start the
     * home, room and device chain, whose results also arrive here with their own purposes.
     */
    @Override
    public void onResult(String response, String purpose, int responseResult) {

        // Within the accept branch: a 200 with valid JSON and status ok starts the renewal chain;
        // a 401 renews and retries; any other code reloads the activity's data; a null response
        // shows an error.
        if (purpose.equalsIgnoreCase("acceptInvite")) {
            if (response != null) {

                if (responseResult == 200) {
                    if (appUtils.isValidJson(response)) {

                        AppLog.warnFor(context, "accept response " + response
                                + " ");
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // Status ok opens the progress dialog and renews the session with
                            // purpose "renew_session", which leads into the home list fetch below.
                            // Any other status shows an error dialog.
                            if (jsonObject.optString("status")
                                    .equalsIgnoreCase("ok")) {
                                progressDialog = HaloUtils.createProgressDialog(context);
                                sessionManager.renewSession(
                                        context,
                                        responseListener, false, "renew_session");
                            } else {
                                appUtils.showErrorDialog(responseResult, context);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                        }
                    } else {
                        appUtils.showErrorDialog(responseResult, context);
                    }
                } else if (responseResult == 401) {
                    // The renewal result goes to this anonymous listener, not to onResult. On 200
                    // it stores the new jwt and resends the accept with pendingToken; a non-null
                    // response with any other code is ignored.
                    sessionManager.renewSession(
                            context,
                            new ResponseListener() {

                                @Override
                                public void onResult(String response,
                                                     String purpose2, int responseResult) {
                                    if (response != null) {

                                        if (responseResult == 200) {
                                            try {

                                                JSONObject jsonObject = new JSONObject(
                                                        response);
                                                AppLog.warn("json response in get",
                                                        "json response in get");


                                                prefs.putString("jwt", jsonObject.optString("jwt"));
                                                sendAccept( pendingToken);


                                            } catch (Exception e) {
                                                try {
                                                    e.printStackTrace();
                                                } catch (Exception e1) {
                                                    e1.printStackTrace();
                                                }
                                            }
                                        }

                                    } else {
                                        appUtils.showErrorDialog(responseResult, context);
                                    }
                                }
                            },
                            true, "renew_session_accept");
                }else {
                    // Any status other than 200 or 401 reloads the data instead of showing an
                    // error. The cast throws ClassCastException if the context is not a
                    // SharingActivity.
                    SharingActivity activity = (SharingActivity)context;
                    activity.reloadData();
                }

            } else {
                appUtils.showErrorDialog(responseResult, context);
            }
        } else if (purpose.equalsIgnoreCase("rejectInvite")) {
            if (response != null) {

                // Unlike accept, an ok status here ends with an activity restart rather than
                // renewing the session and refetching lists.
                if (responseResult == 200) {
                    if (appUtils.isValidJson(response)) {
                        AppLog.warnFor(context, "reject response " + response
                                + " ");
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.optString("status")
                                    .equalsIgnoreCase("ok")) {

                                // Restarts the current activity with its own intent: it finishes
                                // the activity and starts the same intent again.
                                // overridePendingTransition(0, 0) and FLAG_ACTIVITY_NO_ANIMATION
                                // suppress the transitions, so the list appears to refresh in
                                // place.
                                Intent intent = ((Activity) context)
                                        .getIntent();
                                ((Activity) context).overridePendingTransition(
                                        0, 0);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                ((Activity) context).finish();
                                ((Activity) context).overridePendingTransition(
                                        0, 0);
                                ((Activity) context).startActivity(intent);

                            } else {
                                // rejectInvite fail
                                appUtils.showErrorDialog(responseResult, context);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                        }
                    } else {
                        appUtils.showErrorDialog(responseResult, context);
                    }
                } else if (responseResult == 401) {
                    // Handles the 401 the same way as accept, but the anonymous listener resends
                    // the reject. Its purpose label is not used for routing, because this listener
                    // receives the result directly.
                    sessionManager.renewSession(
                            context,
                            new ResponseListener() {

                                @Override
                                public void onResult(String response,
                                                     String purpose2, int responseResult) {
                                    if (response != null) {

                                        if (responseResult == 200) {
                                            try {

                                                JSONObject jsonObject = new JSONObject(
                                                        response);
                                                AppLog.warn("json response in get",
                                                        "json response in get");


                                                prefs.putString("jwt", jsonObject.optString("jwt"));
                                                sendReject( pendingToken);


                                            } catch (Exception e) {
                                                try {
                                                    e.printStackTrace();
                                                } catch (Exception e1) {
                                                    e1.printStackTrace();
                                                }
                                            }
                                        }

                                    } else {
                                        appUtils.showErrorDialog(responseResult, context);
                                    }
                                }
                            },
                            true, "renew_session_accept");
                }else {
                    SharingActivity activity = (SharingActivity)context;
                    activity.reloadData();
                }

            } else {
                appUtils.showErrorDialog(responseResult, context);
            }
        }  else if (purpose.equalsIgnoreCase("renew_session")) {
            if (response != null) {

                if (responseResult == 200) {
                    try {

                        JSONObject jsonObject = new JSONObject(response);
                        AppLog.warn("json response in get",
                                "json response in get");

                        // The fetch below uses the jwt saved here, so the two steps must stay in
                        // this order.
                        prefs.putString("jwt", jsonObject.optString("jwt"));
                        sessionManager.fetchHomeList(
                                context,
                                responseListener, false);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    appUtils.showErrorDialog(responseResult, context);
                }

            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                appUtils.showErrorDialog(responseResult, context);
            }
        } else if (purpose.equalsIgnoreCase("getHomeList")) {
            if (response != null) {
                try {
                    // Expects organizations.results and organizations.meta.count. If either object
                    // is missing, the call on it throws, and the catch below only prints the
                    // exception.
                    JSONObject object = new JSONObject(response);

                    if (responseResult == 200) {

                        JSONObject homeJsonObject = object
                                .optJSONObject("organizations");

                        JSONArray jsonHomeArray = homeJsonObject
                                .optJSONArray("results");
                        JSONObject jsonMetaObject = homeJsonObject
                                .optJSONObject("meta");
                        int count = jsonMetaObject.optInt("count");
                        AppLog.warnFor(this, "count home: " + count + " ");

                        // The count is saved in preferences before it is checked, so a count of 0
                        // is stored too.
                        prefs.putInt("count", jsonMetaObject.optInt("count"));

                        if (count != 0) {
                            List<DeviceDetails> homeList = new ArrayList<DeviceDetails>();
                            for (int i = 0; i < jsonHomeArray.length(); i++) {

                                JSONObject homeDetailJson = jsonHomeArray
                                        .optJSONObject(i);
                                homeDetailJson.optString("id");
                                homeDetailJson.optString("parentId");
                                homeDetailJson
                                        .optString("organizationName");
                                homeDetailJson.optInt("homeImageID");

                                AppLog.warn("homeDetailJson", "id : "
                                        + homeDetailJson.optString("id")
                                        + " parent id : "
                                        + homeDetailJson.optString("parentId")
                                        + " name : "
                                        + homeDetailJson
                                        .optString("name")
                                        + " home image id "
                                        + homeDetailJson
                                        .optInt("homeImageID"));
                                DeviceDetails deviceDetails = new DeviceDetails();
                                deviceDetails = appUtils.populateHome(deviceDetails,
                                        homeDetailJson);
                                // Every parsed home gets the status_good string as its device id.
                                deviceDetails.setDeviceId(context.getResources().getString(R.string.status_good));
                                homeList.add(deviceDetails);

                            }

                            // The list is written to preferences and then read back through
                            // parseHomeList, so the default-home check below runs on the stored
                            // form.
                            String homeListStr = gson.toJson(
                                    homeList);


                            prefs.putString("home_list_pref", homeListStr);

                            boolean isAvailable = false;
                            List<DeviceDetails> objects = new ArrayList<>(
                                    appUtils.parseHomeList(
                                            "home_list_pref", context));
                            // Stops at the first home whose room name equals the saved
                            // default_home, ignoring case.
                            for (int i = 0; i < objects.size(); i++) {
                                if (objects.get(i).getRoomName()
                                        .equalsIgnoreCase(
                                                prefs.getString("default_home"))) {
                                    isAvailable = true;
                                    break;
                                }
                            }

                            // With exactly one home, that home becomes the default. With more
                            // homes, a saved default that matches none of them is reset to "", and
                            // a matching one is kept. For example, three homes and no match clear
                            // the default.
                            if (count == 1) {
                                AppLog.verbose(
                                        "default home : ",
                                        objects.get(0).getRoomName());
                                prefs.putString("default_home", objects.get(0).getRoomName());
                            } else {
                                if (!isAvailable) {
                                    prefs.putString("default_home", "");
                                }
                            }

                            // Homes present: go on to fetch rooms with this adapter as listener.
                            // No parsed homes: close the progress dialog and restart the activity.
                            if (homeList.size() > 0) {
                                sessionManager.fetchRoomList(
                                        context,
                                        responseListener, false);


                            } else {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                Intent intent = ((Activity) context).getIntent();
                                ((Activity) context).overridePendingTransition(0, 0);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                ((Activity) context).finish();
                                ((Activity) context).overridePendingTransition(0, 0);
                                context.startActivity(intent);
                            }

                        } else {
                            // A count of 0 drops the cached home list before the activity
                            // restarts.
                            prefs.remove(
                                    "home_list_pref");
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            Intent intent = ((Activity) context).getIntent();
                            ((Activity) context).overridePendingTransition(0, 0);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            ((Activity) context).finish();
                            ((Activity) context).overridePendingTransition(0, 0);
                            context.startActivity(intent);
                        }

                    } else if (responseResult == 401) {
                        // A 401 on the home list renews the session under a separate purpose, so
                        // the branch at the end of this method can save the jwt and repeat the
                        // fetch.
                        AppLog.warn("call renew session",
                                "call renew session");
                        sessionManager
                                .renewSession(
                                        context,
                                        responseListener,
                                        false, "getHomeList_renew_session");
                    } else {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        appUtils.showErrorDialog(responseResult, context);
                    }
                } catch (Exception e) {
                    // A parse failure is only printed; the progress dialog stays open and no
                    // restart happens.
                    e.printStackTrace();
                }
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                appUtils.showErrorDialog(responseResult, context);
            }
        } else if (purpose.equalsIgnoreCase("getRoomList")) {
            if (response != null) {
                if (responseResult == 200) {
                    try {
                        JSONObject object = new JSONObject(
                                response);

                        JSONObject roomJsonObject = object
                                .optJSONObject("organizations");
                        JSONArray jsonHomeArray = roomJsonObject
                                .optJSONArray("results");
                        JSONObject jsonMetaObject = roomJsonObject
                                .optJSONObject("meta");
                        int count = jsonMetaObject.optInt("count");
                        if (count != 0) {
                            List<DeviceDetails> roomList = new ArrayList<DeviceDetails>();
                            for (int i = 0; i < jsonHomeArray.length(); i++) {

                                JSONObject homeDetailJson = jsonHomeArray
                                        .optJSONObject(i);
                                homeDetailJson.optString("id");
                                homeDetailJson.optString("parentId");
                                homeDetailJson
                                        .optString("organizationName");
                                homeDetailJson.optInt("homeImageID");

                                AppLog.warn("homeDetailJson", "id : "
                                        + homeDetailJson.optString("id")
                                        + " parent id : "
                                        + homeDetailJson.optString("parentId")
                                        + " name : "
                                        + homeDetailJson
                                        .optString("name")
                                        + " home image id "
                                        + homeDetailJson
                                        .optInt("homeImageID"));
                                DeviceDetails deviceDetails = new DeviceDetails();
                                deviceDetails = appUtils
                                        .populateHomeBasic(deviceDetails,
                                                homeDetailJson);
                                roomList.add(deviceDetails);
                            }

                            String roomListStr = gson.toJson(
                                    roomList);


                            prefs.putString("room_list_pref", roomListStr);
                            if (roomList.size() > 0) {
                                sessionManager.fetchDeviceList(
                                        context,
                                        responseListener, false);
                            } else {

                                // The stored room list is removed again when it turns out empty,
                                // then the activity restarts.
                                prefs.remove(
                                        "room_list_pref");
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }

                                Intent intent = ((Activity) context).getIntent();
                                ((Activity) context).overridePendingTransition(0, 0);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                ((Activity) context).finish();
                                ((Activity) context).overridePendingTransition(0, 0);
                                context.startActivity(intent);
                            }

                        } else {
                            prefs.remove(
                                    "room_list_pref");
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            Intent intent = ((Activity) context).getIntent();
                            ((Activity) context).overridePendingTransition(0, 0);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            ((Activity) context).finish();
                            ((Activity) context).overridePendingTransition(0, 0);
                            context.startActivity(intent);

                        }

                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                } else {
                    // Any code other than 200, including 401, ends the chain with an error dialog;
                    // there is no renewal on this step.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    appUtils.showErrorDialog(responseResult, context);

                }
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                appUtils.showErrorDialog(responseResult, context);
            }
        } else if (purpose.equalsIgnoreCase("getDeviceList")) {
            if (response != null) {
                if (responseResult == 200) {

                    try {
                        JSONObject object = new JSONObject(
                                response);
                        JSONObject deviceJsonObject = object
                                .optJSONObject("devices");
                        JSONArray jsonDeviceArray = deviceJsonObject
                                .optJSONArray("results");
                        JSONObject jsonMetaObject = deviceJsonObject
                                .optJSONObject("meta");
                        int count = jsonMetaObject.optInt("count");
                        if (count != 0) {
                            List<HomeInfo2> homeList = new ArrayList<HomeInfo2>();
                            for (int i = 0; i < jsonDeviceArray.length(); i++) {

                                JSONObject deviceDetailJson = jsonDeviceArray
                                        .optJSONObject(i);
                                AppLog.warn(
                                        "deviceDetailJson",
                                        "device id : "
                                                + deviceDetailJson
                                                .optString("id"));

                                HomeInfo2 home = new HomeInfo2();
                                home = appUtils.populateDevice(home,
                                        deviceDetailJson);
                                homeList.add(home);
                            }
                            // Only a non-empty device list is stored and starts MQTT. init must
                            // run before scheduleConnect, since both use the shared MQTTManager
                            // instance.
                            if (homeList.size() > 0) {

                                String deviceListStr = gson.toJson(
                                        homeList);

                                prefs.putString(
                                        "device_list_pref",
                                        deviceListStr);
                                MQTTManager.getInstance().init(context);
                                MQTTManager.getInstance().scheduleConnect();

                            }

                            // Whether or not devices were stored, the chain ends here: the dialog
                            // closes and the activity restarts.
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }

                            Intent intent = ((Activity) context).getIntent();
                            ((Activity) context).overridePendingTransition(0, 0);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            ((Activity) context).finish();
                            ((Activity) context).overridePendingTransition(0, 0);
                            context.startActivity(intent);

                        } else {
                            // A count of 0 removes the cached device list before restarting.
                            prefs.remove(
                                    "device_list_pref");
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            Intent intent = ((Activity) context).getIntent();
                            ((Activity) context).overridePendingTransition(0, 0);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            ((Activity) context).finish();
                            ((Activity) context).overridePendingTransition(0, 0);
                            context.startActivity(intent);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (responseResult == 404) {
                    // A 404 restarts the activity the same way as an empty list, but leaves
                    // device_list_pref and the progress dialog as they are.
                    Intent intent = ((Activity) context).getIntent();
                    ((Activity) context).overridePendingTransition(0, 0);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    ((Activity) context).finish();
                    ((Activity) context).overridePendingTransition(0, 0);
                    context.startActivity(intent);

                } else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    appUtils.showErrorDialog(responseResult, context);

                }
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                appUtils.showErrorDialog(responseResult, context);
            }
        } else if (purpose.equalsIgnoreCase("getHomeList_renew_session")) {
            if (response != null) {

                if (responseResult == 200) {
                    try {

                        JSONObject jsonObject = new JSONObject(response);
                        AppLog.warn("json response in get",
                                "json response in get");

                        prefs.putString("jwt", jsonObject.optString("jwt"));
                        sessionManager.fetchHomeList(
                                context,
                                responseListener, false);

                    } catch (Exception e) {
                        try {
                            e.printStackTrace();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                } else {
                    // A failed renewal closes the progress dialog and shows an error; any
                    // exception raised while doing so is printed.
                    try {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        appUtils.showErrorDialog(responseResult, context);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } else {
                // A null response gets the same dialog close and error display as the other
                // branches.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                appUtils.showErrorDialog(responseResult, context);
            }
        }
    }
}
