/*
 * Shows the empty state for a user with no homes: a drawer menu behind the left icon and a
 * tappable image that opens home setup in AboutYourHome. The drawer is rebuilt on every resume,
 * titled by whether the stored home count is positive. When the drawer's close button fires, the
 * count picks the next screen: the single-home view, this screen again, or the home list. A static
 * field exposes the live instance to other code.
 */
package com.sysaLor.halo;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sysaLor.halo.drawer.DrawerCloseListener;
import com.sysaLor.halo.drawer.HomeDrawer;
import com.sysaLor.halo.setupHome.AboutYourHome;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.PreferenceStore;

public class NoHomeActivity extends AppCompatActivity implements View.OnClickListener, DrawerCloseListener {

    /**
     * Set in onCreate and cleared in onDestroy only if it still refers to this instance, so a
     * newer instance is not wiped by an older one being destroyed.
     */
    public static Activity activeInstance = null;
    private HomeDrawer homeMenu;
    private ImageView leftIcon, rightIcon;
    private HaloUtils prefs;
    private PreferenceStore homeStore;
    private RelativeLayout integrationImage;
    private DrawerCloseListener closeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homes);
        // initViews must run first, because setupToolbar reads the status bar height through
        // prefs, which initViews creates.
        initViews();
        setupToolbar();
        activeInstance = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (activeInstance == this)
            activeInstance = null;
    }

    public void setupToolbar() {
        Toolbar actionToolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(actionToolbar);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            actionToolbar.setPadding(0, prefs.getStatusBarHeight(this), 0, 0);
        // The screen is kept on while this activity is in the window.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Registers this activity as the drawer's close listener and builds the first drawer before
     * the views are bound.
     */
    private void initViews() {
        closeListener = this;
        homeStore = new PreferenceStore(this);
        prefs = new HaloUtils(this);
        homeMenu = new HomeDrawer(this, "Homes", closeListener);
        homeMenu.populateMenu();
        leftIcon = (ImageView) findViewById(R.id.left_icon);
        leftIcon.setImageResource(R.drawable.h_menu);
        leftIcon.setOnClickListener(this);
        ((TextView) findViewById(R.id.title)).setText(getResources().getString(R.string.no_homes_exists));
        rightIcon = (ImageView) findViewById(R.id.right_icon);
        rightIcon.setVisibility(View.INVISIBLE);
        integrationImage = (RelativeLayout) findViewById(R.id.integration_image);
        integrationImage.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == leftIcon) {
            homeMenu.openDrawer();
        } else if (view == rightIcon || view == integrationImage) {
            Intent intent = new Intent(NoHomeActivity.this, AboutYourHome.class);
            // Both extras carry their own key as the value, so the receiving screen can test for
            // their presence.
            intent.putExtra("noHome", "noHome");
            intent.putExtra("homeList","homeList");
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshHomeMenu();
    }

    @Override
    public void onBackPressed() {
        if (homeMenu != null && homeMenu.isDrawerOpen())
            homeMenu.closeDrawer();
        else
            super.onBackPressed();
    }

    /**
     * Builds a new drawer titled "Home" when the count is positive and "Homes" when it is zero; a
     * negative count keeps the existing drawer.
     */
    public void refreshHomeMenu() {
        if (homeStore.getInt("count") > 0) {
            homeMenu = new HomeDrawer(this, "Home", closeListener);
            homeMenu.populateMenu();
        } else if (homeStore.getInt("count") == 0) {
            homeMenu = new HomeDrawer(this, "Homes", closeListener);
            homeMenu.populateMenu();
        }
    }

    /**
     * A count of 1 opens the single-home screen, 0 restarts this screen, and any other value,
     * including a negative one, opens the home list; each path finishes this activity without a
     * transition animation.
     */
    @Override
    public void onCloseButtonClick() {
        if (homeStore.getInt("count") == 1) {
            Intent intent = new Intent(NoHomeActivity.this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
        } else if (homeStore.getInt("count") == 0) {
            Intent intent = new Intent(NoHomeActivity.this, NoHomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
        } else {
            Intent intent = new Intent(NoHomeActivity.this, HomeListScreen.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
        }
    }
}
