/*
 * Shows the people who share a selected home and the invitations still pending for it, and lets
 * the user remove either kind with a long press or open an invite screen. onCreate first fills the
 * shared list from the home's semicolon-separated address field, then starts a server chain: renew
 * the session, fetch the sent invite requests, then fetch the end users. onResult dispatches every
 * response on its request name and, when a step returns 200 with valid JSON, issues the next call.
 * The progress dialog created before the chain closes at its end or at the first failure.
 * Confirmed deletions also report back through onResult, which restarts the activity to reload
 * both lists.
 */
package com.sysaLor.halo.invite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.sysaLor.halo.R;
import com.sysaLor.halo.model.ClientRecord;
import com.sysaLor.halo.util.PreferenceStore;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.network.ApiClient;
import com.sysaLor.halo.network.ResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An activity class which shows the current invite details.
 */
public class InviteHomeActivity extends AppCompatActivity implements ResponseListener {
    // Details of the selected home (organization).
    private ClientRecord home;
    //API client instance for communicating with the Server.
    private ApiClient inviteRepo;
    /**
     * Set to this activity in initViews and passed as the callback to every ApiClient call, so all
     * responses arrive in onResult.
     */
    private ResponseListener apiClient;
    private HaloUtils helper;
    private PreferenceStore prefs;
    /**
     * Stays null until a network load starts, which is why every dismiss below checks for null
     * first.
     */
    private ProgressDialog progressDialog;
    //ListView instance for showing the shared users and pending listview.
    private ListView sharedListView, pendingListView;
    //Layout instance for hiding when pending users are not available.
    private LinearLayout pendingLayout;
    //List of map for storing the shared user list data.
    private List<Map<String, String>> sharedUsers;
    //List of map for storing the pending user list data.
    private List<Map<String, String>> pendingInvites;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = new HaloUtils(this);
        helper.initLanguage();
        setContentView(R.layout.activity_invite_home);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The intent must carry a ClientRecord under selected_home, because setupToolbar and the
        // address parsing below both dereference it.
        home = (ClientRecord) getIntent().getSerializableExtra("selected_home");

        // Must follow the assignment of home and helper, since the toolbar title and padding read
        // from them.
        setupToolbar();

        // Must run before the address parsing and the network call, because it creates
        // sharedUsers, the list views, inviteRepo and apiClient.
        initViews();

        // The address holds shared user names separated by semicolons. For example, "anna;;ben"
        // splits to ["anna", "", "ben"], and the empty middle entry becomes a row showing a single
        // space.
        if (home.getAddress() != null && home.getAddress().length() > 0) {

            String[] sharedNames = home.getAddress().split(";");
            // split drops trailing empty strings, so an address of ";" yields an empty array and
            // this check skips building the adapter.
            if (sharedNames.length > 0) {
                for (int i = 0; i < sharedNames.length; i++) {
                    AppLog.warn("sharedNames[i]", sharedNames[i]);
                    Map<String, String> map = new HashMap<>();
                    if (sharedNames[i].length() > 0)
                        map.put("name", HaloUtils.toSmallCaps(sharedNames[i]).toString());
                    else
                        map.put("name", " ");
                    sharedUsers.add(map);
                }
                // This preview from the address shows at once, and is replaced when the
                // getEndUsers response rebuilds sharedUsers.
                sharedListView.setAdapter(new SimpleAdapter(InviteHomeActivity.this, sharedUsers, R.layout.row_invite_home_shared_users, new String[]{"name"}, new int[]{R.id.tv_shared_user_name}));
                HaloUtils.setListViewHeightForGroups(sharedListView);
            }
        }

        // Without a network, no progress dialog is created, and the screen keeps only the address
        // preview.
        if (helper.isNetworkAvailable()) {
            progressDialog = HaloUtils.createProgressDialog(this);
            // Starts the chain. Its response returns to onResult under renew_session.
            inviteRepo.renewSession(InviteHomeActivity.this, apiClient, false, "renew_session");

        } else {
            helper.showNoInternetDialog(InviteHomeActivity.this);
        }
    }

    private void initViews() {
        // Everything passed to ApiClient as a listener resolves to this activity's onResult.
        apiClient = this;
        pendingLayout = (LinearLayout) findViewById(R.id.layout_pending_invite);
        // Hidden until the invite-request response yields at least one matching pending invite.
        pendingLayout.setVisibility(View.GONE);

        inviteRepo = new ApiClient(InviteHomeActivity.this);

        prefs = new PreferenceStore(InviteHomeActivity.this);
        pendingInvites = new ArrayList<>();
        sharedUsers = new ArrayList<>();
        pendingListView = (ListView) findViewById(R.id.listview_pending_invitees);
        pendingListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The row item is a map from pendingInvites, and its tokenId is what action 2
                // sends to removeInvitedUser.
                Map<String, String> data = (Map<String, String>) parent.getItemAtPosition(position);
                showConfirmDialog(getResources().getString(R.string.warning_sure_to_delete_enduser), data, 2);

                // Returning true consumes the long press, so no ordinary item click follows it.
                return true;
            }
        });
        sharedListView = (ListView) findViewById(R.id.listview_shared_users);
        sharedListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String, String> data = (Map<String, String>) parent.getItemAtPosition(position);
                // Action 1 deletes by id and version. Only rows built from the getEndUsers
                // response carry these; rows from the address preview hold just a name, so both
                // values are null there.
                showConfirmDialog(getResources().getString(R.string.warning_sure_to_delete_enduser), data, 1);
                return true;
            }
        });
    }

    /**
     * Setup the toolbar based on API.
     */
    public void setupToolbar() {
        TextView tv = (TextView) findViewById(R.id.right_title);
        tv.setText(getResources().getString(R.string.edit));

        // The right-hand title gets its text but stays invisible while still taking up layout
        // space.
        tv.setVisibility(View.INVISIBLE);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(R.drawable.top_back_arrow);

        setSupportActionBar(toolbar);

        if (android.os.Build.VERSION.SDK_INT >=
                android.os.Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, the toolbar gets top padding equal to the status bar height so its
            // contents sit below that bar.
            toolbar.setPadding(0, helper.getStatusBarHeight(this), 0, 0);
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The navigation arrow acts exactly like the system back button.
                InviteHomeActivity.this.onBackPressed();
            }
        });

        // The title is the home's name, which is why home must be set before this method runs.
        getSupportActionBar().setTitle(home.getName());
    }

    /**
     * This is the overallResponse fromm the server. All the calls from the activity is handled here.
     *
     * @param result      - Response from the server.
     * @param reqName     - Name of the request this response belongs to.
     * @param callbackVia - HTTP status code of the response.
     */
    @Override
    public void onResult(String result, String reqName, int callbackVia) {
        // Respond for the Renew Session API call.
        if (reqName.equalsIgnoreCase("renew_session")) {
            // Every failure branch in this chain dismisses the progress dialog and shows an error
            // for the status code, which stops the chain at that step.
            if (result != null) {
                try {
                    if (helper.isValidJson(result)) {
                        JSONObject object = new JSONObject(result);
                        if (callbackVia == 200) {
                            // Store the retrieved session token.
                            prefs.putString("jwt", object.optString("jwt"));
                            // home.getPhone() acts as the organization id here, as it does in
                            // inviteClick and in the filter on organizationId below. "sent" asks
                            // for invites this user has sent.
                            inviteRepo.getInviteRequests(InviteHomeActivity.this, apiClient, false, home.getPhone(), "sent");
                        } else {
                            if (progressDialog != null)
                                progressDialog.dismiss();
                            helper.showErrorDialog(callbackVia, InviteHomeActivity.this);
                        }
                    } else {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        helper.showErrorDialog(callbackVia, InviteHomeActivity.this);
                    }
                } catch (Exception e) {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    helper.showErrorDialog(callbackVia, InviteHomeActivity.this);
                    e.printStackTrace();
                }
            } else {
                if (progressDialog != null)
                    progressDialog.dismiss();
                helper.showErrorDialog(callbackVia, InviteHomeActivity.this);
            }
        }

        // Response from getInviteRequest Api - Gets the already invited users.
        else if (reqName.equalsIgnoreCase("getInviteRequest")) {
            if (result != null) {
                if (helper.isValidJson(result)) {
                    if (callbackVia == 200) {
                        try {
                            // The invite-request response is expected to be a top-level JSON
                            // array.
                            JSONArray array = new JSONArray(result);
                            // Clearing first keeps a reload, for example after returning from the
                            // invite screen, from duplicating rows.
                            pendingInvites.clear();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.optJSONObject(i);
                                // An invite is kept only when its status is PENDING (in any case),
                                // its userId matches the stored userid, and its organizationId
                                // matches this home.
                                if (object.optString("status").equalsIgnoreCase("PENDING")) {
                                    if (object.optString("userId").equalsIgnoreCase(prefs.getString("userid")) && object.optString("organizationId").equalsIgnoreCase(home.getPhone())) {
                                        Map<String, String> map = new HashMap<>();
                                        if (object.optString("toName") != null && !object.optString("toName").equalsIgnoreCase("null") && object.optString("toName").length() > 0)
                                            map.put("name", object.optString("toName"));
                                        else if (object.optString("toEmail") != null && !object.optString("toEmail").equalsIgnoreCase("null") && object.optString("toEmail").length() > 0)
                                            map.put("name", object.optString("toEmail"));
                                        else
                                            map.put("name", " ");
                                        map.put("status", getResources().getString(R.string.pending));
                                        AppLog.warn("tokenId", object.optString("token") + " ");
                                        // The token identifies the invite when the user later
                                        // removes it through action 2.
                                        map.put("tokenId", object.optString("token"));
                                        pendingInvites.add(map);

                                    }
                                }
                            }

                            // The pending section is shown only when at least one invite matched,
                            // and hidden again on a reload that finds none.
                            if (pendingInvites.size() > 0) {
                                pendingLayout.setVisibility(View.VISIBLE);
                                pendingListView.setAdapter(new SimpleAdapter(InviteHomeActivity.this, pendingInvites, R.layout.row_pending_invitees, new String[]{"name", "status"}, new int[]{R.id.tv_invitee_name, R.id.status}));
                                HaloUtils.setListViewHeightBasedOnItems(pendingListView);
                            } else {
                                pendingLayout.setVisibility(View.GONE);
                            }
                            // The chain continues even when no invites are pending. The progress
                            // dialog stays open until the end-user response is handled.
                            inviteRepo.getEndUsers(InviteHomeActivity.this, home.getPhone(), false, false, "getEndUsers", apiClient);

                        } catch (JSONException e) {
                            if (progressDialog != null)
                                progressDialog.dismiss();
                            helper.showErrorDialog(callbackVia, InviteHomeActivity.this);
                            e.printStackTrace();
                        }
                    } else {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        helper.showErrorDialog(callbackVia, InviteHomeActivity.this);
                    }
                } else {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    helper.showErrorDialog(callbackVia, InviteHomeActivity.this);
                }
            } else {
                if (progressDialog != null)
                    progressDialog.dismiss();
                helper.showErrorDialog(callbackVia, InviteHomeActivity.this);
            }

        }

        // Response from getEndUsers Api - Gets the already subscribed users.
        else if (reqName.equalsIgnoreCase("getEndUsers")) {
            if (result != null) {
                if (helper.isValidJson(result)) {
                    if (callbackVia == 200) {
                        try {
                            // Discards the address preview so the server list fully replaces it.
                            sharedUsers.clear();
                            JSONObject object = new JSONObject(result);
                            // The expected shape is {"endUsers":{"results":[...]}}, where each
                            // result has id, version and name.
                            JSONArray array = object.optJSONObject("endUsers").optJSONArray("results");
                            for (int i = 0; i < object.optJSONObject("endUsers").optJSONArray("results").length(); i++) {
                                Map<String, String> map = new HashMap<>();
                                JSONObject object1 = array.optJSONObject(i);
                                // id and version are kept per row because deleteEndUser needs both
                                // for action 1.
                                map.put("id", object1.optString("id"));
                                map.put("version", object1.optString("version"));
                                if (object1.optString("name").length() > 0)
                                    map.put("name", HaloUtils.toSmallCaps(object1.optString("name")).toString());
                                else
                                    map.put("name", " ");
                                sharedUsers.add(map);
                            }
                            sharedListView.setAdapter(new SimpleAdapter(InviteHomeActivity.this, sharedUsers, R.layout.row_invite_home_shared_users, new String[]{"name"}, new int[]{R.id.tv_shared_user_name}));
                            HaloUtils.setListViewHeightForGroups(sharedListView);

                            // Success path of the final step, where the loading chain ends.
                            if (progressDialog != null)
                                progressDialog.dismiss();
                        } catch (JSONException e) {
                            if (progressDialog != null)
                                progressDialog.dismiss();
                            helper.showErrorDialog(callbackVia, InviteHomeActivity.this);
                            e.printStackTrace();
                        }
                    } else {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        helper.showErrorDialog(callbackVia, InviteHomeActivity.this);
                    }
                } else {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    helper.showErrorDialog(callbackVia, InviteHomeActivity.this);
                }
            } else {
                if (progressDialog != null)
                    progressDialog.dismiss();
                helper.showErrorDialog(callbackVia, InviteHomeActivity.this);
            }

        }
        // Response from Api - Delete end user.
        else if (reqName.equalsIgnoreCase("deleteEndUser")) {
            // Any non-null body is treated as an error. A null body restarts the screen whether
            // the code is 204 or anything else.
            if (result != null) {
                helper.showErrorDialog(callbackVia, InviteHomeActivity.this);
            } else {
                if (callbackVia == 204) {
                    // Reusing the current intent keeps selected_home, so the restarted activity
                    // reloads the same home.
                    Intent intent = getIntent();
                    // Zero transitions around both finish and startActivity, plus
                    // FLAG_ACTIVITY_NO_ANIMATION, make the restart look like an in-place refresh.
                    overridePendingTransition(0, 0);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finish();
                    overridePendingTransition(0, 0);
                    startActivity(intent);
                } else {
                    AppLog.warn("home list size", "home id != default ");
                    Intent intent = getIntent();
                    overridePendingTransition(0, 0);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finish();
                    overridePendingTransition(0, 0);
                    startActivity(intent);
                }
            }
        }

        // Response from removeSharedUser Api - removes shared users.
        else if (reqName.equalsIgnoreCase("removeSharedUser")) {

            // On 200 the body is only parsed, and the screen is left unchanged.
            if (result != null) {
                if (helper.isValidJson(result)) {
                    if (callbackVia == 200) {
                        try {
                            new JSONObject(result);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        helper.showErrorDialog(callbackVia, InviteHomeActivity.this);
                    }
                } else {
                    helper.showErrorDialog(callbackVia, InviteHomeActivity.this);
                }
            } else {
                helper.showErrorDialog(callbackVia, InviteHomeActivity.this);
            }
        }

        // Response from Api - Remove invited users.
        else if (reqName.equalsIgnoreCase("removeInvitedUser")) {
            if (result != null) {
                if (helper.isValidJson(result)) {
                    if (callbackVia == 200) {
                        try {
                            JSONObject object = new JSONObject(result);
                            // Only a status of "ok" (in any case) restarts the screen. Any other
                            // status on a 200 response does nothing and shows no error.
                            if (object.optString("status").equalsIgnoreCase("ok")) {
                                Intent intent = getIntent();
                                overridePendingTransition(0, 0);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                finish();
                                overridePendingTransition(0, 0);
                                startActivity(intent);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        helper.showErrorDialog(callbackVia, InviteHomeActivity.this);
                    }
                } else {
                    helper.showErrorDialog(callbackVia, InviteHomeActivity.this);
                }
            } else {
                helper.showErrorDialog(callbackVia, InviteHomeActivity.this);
            }

        }

    }


    /**
     * Method for initiating the invite by share button click
     *
     * @param view - On click of share button, the event is triggered.
     */
    public void inviteClick(View view) {
        Intent intent = new Intent(this, InviteActivity.class);
        intent.putExtra("organizationId", home.getPhone());
        // Request code 2 is the one onActivityResult checks to decide on a reload.
        startActivityForResult(intent, 2);
    }

    /**
     * Reloads the shared and pending users when the invite screen returns successfully.
     *
     * @param requestCode This is used for handling the response from activities based on the request code
     * @param resultCode This is used for handling the response from activities based on the result code
     * @param data This is for getting the data from the resultant intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For getting the already subscribed users and pending users
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            if (helper.isNetworkAvailable()) {
                progressDialog = HaloUtils.createProgressDialog(this);
                inviteRepo.renewSession(InviteHomeActivity.this, apiClient, false, "renew_session");

            } else {
                helper.showNoInternetDialog(InviteHomeActivity.this);
            }
        }
    }

    /**
     * To prompt a dialog for confirming the user action such as on delete of shared users and pending invited users.
     *
     * @param message action performed which we want to ask to user for confirmation.
     * @param data    current active data selected from list view.
     * @param action  for differentiating the action performs on the list view.
     */
    public void showConfirmDialog(String message, final Map<String, String> data, final int action) {
        AlertDialog.Builder builder;
        // The dialog takes its look from the light Holo dialog theme without an action bar.
        final ContextThemeWrapper wrapper = new ContextThemeWrapper(InviteHomeActivity.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        builder = new AlertDialog.Builder(wrapper);
        // Not cancelable, so only the two buttons close the dialog.
        builder.setCancelable(false);
        builder.setInverseBackgroundForced(true);
        builder.setMessage(message)
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            dialog.cancel();
                            // Action 1 comes from the shared-users list and deletes an end user.
                            // Action 2 comes from the pending list and withdraws an invite. Any
                            // other value does nothing.
                            switch (action) {
                                case 1:
                                    inviteRepo.deleteEndUser(data.get("id"), data.get("version"), InviteHomeActivity.this, true, apiClient);
                                    break;

                                case 2:
                                    inviteRepo.removeInvitedUser(InviteHomeActivity.this, data.get("tokenId"), apiClient);
                                    break;

                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }
}
