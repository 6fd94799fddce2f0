package com.sysaLor.halo.invite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.sysaLor.halo.R;
import com.sysaLor.halo.adapter.PendingInviteAdapter;
import com.sysaLor.halo.adapter.SharingArrowAdapter;
import com.sysaLor.halo.adapter.SharingListAdapter;
import com.sysaLor.halo.model.ClientRecord;
import com.sysaLor.halo.model.DeviceDetails;
import com.sysaLor.halo.network.ApiClient;
import com.sysaLor.halo.network.ResponseListener;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.PreferenceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sharing screen: the invitations sent to the user (accept or reject through
 * PendingInviteAdapter), the user's own homes with the users they are shared with, and the homes
 * others share with the user.
 */
public class SharingActivity extends AppCompatActivity implements ResponseListener {
    /**
     * Set in onCreate and never cleared in this class, so it keeps pointing at the last created
     * instance; the drawer finishes it before opening a new one.
     */
    public static Activity currentActivity;
    private HaloUtils helper;
    private PreferenceStore prefs;
    private ApiClient inviteRepo;
    private ProgressDialog progressDialog;
    private ListView pendingListView, myHomesListView, sharedHomesListView;
    private LinearLayout pendingLayout, myHomesLayout, sharedHomesLayout;
    // Invitations still waiting for an answer; the email field holds the invitation token.
    private List<ClientRecord> pendingInvites;
    // The user's own homes; the address holds the users they are shared with, ";"-separated.
    private List<ClientRecord> myHomes;
    // Homes of other users; the address holds who shared them.
    private List<ClientRecord> sharedHomes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = new HaloUtils(this);
        helper.initLanguage();
        setContentView(R.layout.activity_sharing);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        currentActivity = SharingActivity.this;
        setupToolbar();
        initViews();
        // The homes are shown from the stored home list at once; the invitations follow from the
        // server and add who shared each home.
        showHomes(new HashMap<String, String>());
        reloadData();
    }

    private void initViews() {
        prefs = new PreferenceStore(this);
        inviteRepo = new ApiClient(this);
        pendingInvites = new ArrayList<>();
        myHomes = new ArrayList<>();
        sharedHomes = new ArrayList<>();
        pendingLayout = (LinearLayout) findViewById(R.id.layout_pending_invites);
        myHomesLayout = (LinearLayout) findViewById(R.id.layout_my_homes);
        sharedHomesLayout = (LinearLayout) findViewById(R.id.layout_shared_homes);
        pendingListView = (ListView) findViewById(R.id.listview_pending_invites);
        myHomesListView = (ListView) findViewById(R.id.listview_my_homes);
        sharedHomesListView = (ListView) findViewById(R.id.listview_shared_homes);
        // An own home opens the screen that manages its users.
        myHomesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SharingActivity.this, InviteHomeActivity.class);
                intent.putExtra("selected_home", (ClientRecord) parent.getItemAtPosition(position));
                startActivity(intent);
            }
        });
    }

    public void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(R.drawable.top_back_arrow);
        setSupportActionBar(toolbar);
        if (Build.VERSION.SDK_INT >= 21) {
            toolbar.setPadding(0, helper.getStatusBarHeight(this), 0, 0);
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle(getResources().getString(R.string.sharing_title));
    }

    /**
     * Loads the invitations again: renew_session stores a fresh token, then getInviteRequest
     * fetches the invitations sent to the user. PendingInviteAdapter calls it when an answer to an
     * invitation was not accepted by the server.
     */
    public void reloadData() {
        if (helper.isNetworkAvailable()) {
            // The dialog is dismissed in onResult, either when getInviteRequest answers or when
            // the renewal fails.
            progressDialog = HaloUtils.createProgressDialog(this);
            inviteRepo.renewSession(SharingActivity.this, this, false, "renew_session");
        } else {
            helper.showNoInternetDialog(SharingActivity.this);
        }
    }

    /**
     * Fills the home lists from the stored home list. A home the user created is an own home;
     * any other home is shared with the user, by the sender of its accepted invitation.
     *
     * @param sharers who invited the user, by home id
     */
    private void showHomes(Map<String, String> sharers) {
        // Both lists are cleared first, so the second call from onResult does not duplicate rows.
        myHomes.clear();
        sharedHomes.clear();
        List<DeviceDetails> homes = new ArrayList<>(helper.parseHomeList("home_list_pref", this));
        for (DeviceDetails home : homes) {
            ClientRecord record = new ClientRecord();
            record.setName(home.getDisplayName());
            // The home id goes in the phone field; InviteHomeActivity receives the whole record.
            record.setPhone(home.getRoomName());
            // A home counts as its own when getFirmwareUrl equals the stored "userid", ignoring
            // case.
            if (home.getFirmwareUrl().equalsIgnoreCase(prefs.getString("userid"))) {
                // A stored literal "null" is treated the same as a missing list of users.
                if (null == home.getMacAddress() || home.getMacAddress().equalsIgnoreCase("null"))
                    record.setAddress("");
                else
                    record.setAddress(home.getMacAddress());
                myHomes.add(record);
            } else {
                // The key is the home id from getRoomName, which matches organizationId in the
                // invitations. The map is empty on the first call, so shared homes show no sharer
                // until the invitations arrive.
                if (sharers.containsKey(home.getRoomName()))
                    record.setAddress(sharers.get(home.getRoomName()));
                else
                    record.setAddress("");
                sharedHomes.add(record);
            }
        }
        myHomesListView.setAdapter(new SharingListAdapter(this, R.layout.row_sharing_list, myHomes));
        HaloUtils.setListViewHeightForGroups(myHomesListView);
        // A section with no rows is hidden.
        myHomesLayout.setVisibility(myHomes.size() > 0 ? View.VISIBLE : View.GONE);
        sharedHomesListView.setAdapter(new SharingArrowAdapter(this, R.layout.row_sharing_list, sharedHomes));
        HaloUtils.setListViewHeightForGroups(sharedHomesListView);
        sharedHomesLayout.setVisibility(sharedHomes.size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The inviter as the rows show it: the name, else the e-mail address, else nothing.
     */
    private String sender(JSONObject invite) {
        // optString gives "" for a missing key, and a literal "null" counts as missing. For
        // example, fromName "null" with a non-empty fromEmail returns the e-mail address.
        if (invite.optString("fromName").length() > 0 && !invite.optString("fromName").equalsIgnoreCase("null"))
            return invite.optString("fromName");
        else if (invite.optString("fromEmail").length() > 0 && !invite.optString("fromEmail").equalsIgnoreCase("null"))
            return invite.optString("fromEmail");
        return "";
    }

    @Override
    public void onResult(String result, String reqName, int callbackVia) {
        // This is the first step of reloadData: the fresh token is stored before getInviteRequests
        // is sent, because that request is made only from here.
        if (reqName.equalsIgnoreCase("renew_session")) {
            if (result != null && callbackVia == 200 && helper.isValidJson(result)) {
                try {
                    // Store the retrieved session token.
                    prefs.putString("jwt", new JSONObject(result).optString("jwt"));
                    // Only invitations received by the user are requested; the reply comes back as
                    // "getInviteRequest".
                    inviteRepo.getInviteRequests(SharingActivity.this, this, false, "", "received");
                } catch (JSONException e) {
                    // Every failure at this step dismisses the dialog itself, because the reply
                    // that normally dismisses it will not come.
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    helper.showErrorDialog(callbackVia, SharingActivity.this);
                    e.printStackTrace();
                }
            } else {
                if (progressDialog != null)
                    progressDialog.dismiss();
                helper.showErrorDialog(callbackVia, SharingActivity.this);
            }
        } else if (reqName.equalsIgnoreCase("getInviteRequest")) {
            // The dialog is dismissed before checking the reply, so it closes on failures as well.
            if (progressDialog != null)
                progressDialog.dismiss();
            if (result != null && callbackVia == 200 && helper.isValidJson(result)) {
                try {
                    JSONArray array = new JSONArray(result);
                    pendingInvites.clear();
                    Map<String, String> sharers = new HashMap<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.optJSONObject(i);
                        AppLog.warn("invite", object.optString("organizationId") + " " + object.optString("status"));
                        // Only PENDING invitations become rows, and ACCEPTED ones only name a
                        // sharer; other statuses are ignored. When two accepted invitations share
                        // a home id, the later one wins.
                        if (object.optString("status").equalsIgnoreCase("PENDING")) {
                            ClientRecord invite = new ClientRecord();
                            invite.setName(object.optString("organizationName"));
                            invite.setAddress(sender(object));
                            // The home id goes in the phone field, as for the home rows.
                            invite.setPhone(object.optString("organizationId"));
                            // The adapter sends the email field as the invitation token.
                            invite.setEmail(object.optString("token"));
                            pendingInvites.add(invite);
                        } else if (object.optString("status").equalsIgnoreCase("ACCEPTED")) {
                            sharers.put(object.optString("organizationId"), sender(object));
                        }
                    }
                    pendingListView.setAdapter(new PendingInviteAdapter(SharingActivity.this, R.layout.row_pending_invite, pendingInvites));
                    HaloUtils.setListViewHeightForGroups(pendingListView);
                    pendingLayout.setVisibility(pendingInvites.size() > 0 ? View.VISIBLE : View.GONE);
                    // The homes are rebuilt from the stored list, now with the sharers known.
                    showHomes(sharers);
                } catch (JSONException e) {
                    helper.showErrorDialog(callbackVia, SharingActivity.this);
                    e.printStackTrace();
                }
            } else {
                helper.showErrorDialog(callbackVia, SharingActivity.this);
            }
        }
    }
}
