/*
 * Lets the user choose the app's own language, English or Español, and saves the choice to the
 * user's server account before using it locally. The stored "change_language" preference
 * preselects a row. Tapping a row only updates the selection and the language code. Done sends the
 * row index through updateEndUser. On a 200 JSON reply, the code is saved, the server's
 * appLanguage and the new account version are cached, and the screen finishes with RESULT_OK and
 * the chosen language name for the caller.
 */
package com.sysaLor.halo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sysaLor.halo.adapter.SelectableDeviceAdapter;
import com.sysaLor.halo.model.DisplayOption;
import com.sysaLor.halo.model.NetworkEntry;
import com.sysaLor.halo.network.ApiClient;
import com.sysaLor.halo.network.ResponseListener;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ChangeLanguage extends AppCompatActivity implements View.OnClickListener, ResponseListener {
    /**
     * Static reference set in setupLanguageList and never cleared here.
     */
    public static Activity instance = null;
    HaloUtils appUtils;
    PreferenceStore prefs;
    ApiClient apiClient;
    ResponseListener responseCallback;
    ListView languageListView;
    ArrayList<String> languageNames;
    TextView doneButton;
    Toolbar toolbar;
    List<DisplayOption> languageItems;
    /**
     * Either "en" or "es", derived from the selected row; it is saved only after the server
     * accepts the change.
     */
    String languageCode;
    /**
     * Row index sent to the server: 0 for English, 1 for Español.
     */
    int selectedPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appUtils = new HaloUtils(this);
        appUtils.init(this);
        appUtils.initLanguage();
        setContentView(R.layout.change_language);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setupLanguageList();
        setupToolbar();
    }

    public void setupLanguageList() {
        apiClient = new ApiClient(this);
        prefs = new PreferenceStore(this);
        languageNames = new ArrayList<>();

        languageNames.add("English");
        languageNames.add("Español");

        responseCallback = this;
        instance = ChangeLanguage.this;

        // Needs prefs and languageNames, both set above. It also assigns languageListView, which
        // the listener below is attached to.
        setupLanguageAdapter();

        // done button in the header
        doneButton = (TextView) findViewById(R.id.right_title);
        doneButton.setText(getResources().getString(R.string.done));
        doneButton.setOnClickListener(this);

        languageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Update selected item position
                ((SelectableDeviceAdapter) languageListView.getAdapter()).setSelectedPosition(position);

                DisplayOption item = (DisplayOption) parent.getItemAtPosition(position);
                AppLog.warn("selectedLanguage", "selectedLanguage " + item.getName());
                selectedPosition = position;
                // Compares against the literal names added above, so renaming a row means updating
                // these strings too.
                if (item.getName().equalsIgnoreCase("English")) {
                    languageCode = "en";
                } else if (item.getName().equalsIgnoreCase("Español")) {
                    languageCode = "es";
                }
                // Reapplies the locale already stored in preferences, not the one just tapped,
                // because the new code is saved only after the server accepts it.
                appUtils.setLocale(prefs.getString("change_language"), ChangeLanguage.this);
            }
        });
    }

    public void setupToolbar() {
        // enable toolbar
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(R.drawable.top_back_arrow);
        setSupportActionBar(toolbar);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final int result = appUtils.getStatusBarHeight(this);
            toolbar.setPadding(0, result, 0, 0);
        }

        // enable back button
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // changing header title of this layout
        getSupportActionBar().setTitle(getResources().getString(R.string.select_language));
    }

    private void setupLanguageAdapter() {
        languageListView = (ListView) findViewById(R.id.language_listview);
        languageItems = new ArrayList<>();

        for (int i = 0; i < languageNames.size(); i++) {
            DisplayOption item = new DisplayOption();
            item.setName(languageNames.get(i));
            languageItems.add(item);
        }

        SelectableDeviceAdapter languageAdapter = new SelectableDeviceAdapter(ChangeLanguage.this, R.layout.new_device_items, languageItems);

        // An empty stored value or "en" selects English at row 0, and any other value selects
        // Español at row 1; for example, "es" gives row 1.
        if (prefs.getString("change_language").equals("")) {
            languageCode = "en";
            selectedPosition = 0;
            languageAdapter.setSelectedPosition(0);
        } else if (prefs.getString("change_language").equals("en")) {
            languageCode = "en";
            languageAdapter.setSelectedPosition(0);
            selectedPosition = 0;
        } else {
            languageCode = "es";
            selectedPosition = 1;
            languageAdapter.setSelectedPosition(1);
        }

        languageListView.setAdapter(languageAdapter);
    }

    @Override
    public void onClick(View v) {
        if (v == doneButton) {
            NetworkEntry networkEntry = new NetworkEntry();
            // Level carries the chosen index and channel is set to -1.
            networkEntry.setLevel(selectedPosition);
            networkEntry.setChannel(-1);
            // Sends the cached account version and entity id. The reply arrives in onResult tagged
            // "updateAppLanguage".
            apiClient.updateEndUser(this, prefs.getString("entity_id_version"), prefs.getString("entity_id"), responseCallback, true, networkEntry, "updateAppLanguage", null);
        }
    }

    @Override
    public void onResult(String result, String apiMethod, int status) {
        if (apiMethod.equalsIgnoreCase("updateAppLanguage")) {
            if (result != null) {
                try {
                    // A reply that is not valid JSON shows an error dialog for the status and
                    // leaves the screen open.
                    if (appUtils.isValidJson(result)) {
                        JSONObject jsonObject = new JSONObject(result);
                        AppLog.warn("json response", "" + jsonObject.toString());
                        if (status == 200) {
                            // The code is stored only on success, so a failed request keeps the
                            // previous language.
                            prefs.putString("change_language", languageCode);

                            AppLog.infoFor(this, "app_language " + jsonObject.optJSONObject("endUser").optInt("appLanguage") +
                                    " appNotification " + jsonObject.optJSONObject("endUser").optInt("appNotification") +
                                    " entity_id_version " + jsonObject.optJSONObject("endUser").optString("version"));

                            prefs.putInt("app_language", jsonObject.optJSONObject("endUser").optInt("appLanguage"));
                            // Caches the version the server returned so the next updateEndUser
                            // call sends the current one.
                            prefs.putString("entity_id_version", jsonObject.optJSONObject("endUser").optString("version"));

                            Intent resultIntent = new Intent();
                            // The caller receives the display name matching the saved code.
                            if (languageCode.equalsIgnoreCase("en")) {
                                resultIntent.putExtra("selected_language", "English");
                            } else if (languageCode.equalsIgnoreCase("es")) {
                                resultIntent.putExtra("selected_language", "Español");
                            }
                            setResult(RESULT_OK, resultIntent);
                            finish();
                        } else {
                            appUtils.showErrorDialog(status, ChangeLanguage.this);
                        }
                    } else {
                        appUtils.showErrorDialog(status, ChangeLanguage.this);
                    }
                } catch (Exception e) {
                    // Parse or lookup failures are only printed, and the screen stays open.
                    e.printStackTrace();
                }
            } else {
                appUtils.showErrorDialog(status, ChangeLanguage.this);
            }
        }
    }
}
