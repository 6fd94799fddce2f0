/*
 * Drives a multi-step home setup screen: a home-details form, a fire department choice or contact
 * form and an emergency contact form are stacked as fragments in one container, and the integer
 * currentState tells the shared Next button and toolbar Skip action which step is showing.
 * Fragments report back through callback interfaces, and onHomeSetupResult merges their non-null
 * values into one shared homeDetails object before goToState opens the next step. A home picture,
 * returned through onActivityResult, is required before Next acts. Creating the home chains
 * network calls whose replies all return to onResult under string tags, ending by opening
 * HomeActivity.
 */
package com.sysaLor.halo.setupHome;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sysaLor.halo.Gallery.HomeGalleryActivity;
import com.sysaLor.halo.HomeActivity;
import com.sysaLor.halo.NoHomeActivity;
import com.sysaLor.halo.R;
import com.sysaLor.halo.model.DeviceDetails;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.HaloUtils;
import com.sysaLor.halo.util.PreferenceStore;
import com.sysaLor.halo.network.ApiClient;
import com.sysaLor.halo.network.GetRequestTask;
import com.sysaLor.halo.network.SessionAwareTask;
import com.sysaLor.halo.network.ResponseListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the network reply listener and each step fragment's callback interface, so every
 * fragment and every request reports straight back to this activity.
 */
public class AboutYourHome extends AppCompatActivity implements View.OnClickListener, ResponseListener, AboutYourHomeFragment.HomeSetupListener, FireDepartmentContactFragment.ContactCallback, EmergencyContactFragment.Callback, FireDepartmentFragment.Callback {

    private ImageView homeImage, rightIcon;
    private TextView rightTitle;
    private Toolbar toolbar;
    private FrameLayout homeImageLayout;
    private LinearLayout nextButtonLayout;
    private Gson gson;
    private ProgressDialog progressDialog;
    private AboutYourHomeFragment homeInfoFragment;
    private FireDepartmentFragment fireDeptFragment;
    private EmergencyContactFragment emergencyFragment;
    private FireDepartmentContactFragment fireContactFragment;
    /**
     * Collects every step's answers. createHomeRequest sends its getters under other keys: for
     * example getProtocol() goes as "address", getCreatedDate() and getModifiedDate() as fire
     * contact name and number, and isFavorite() as isOwnFireDept.
     */
    private DeviceDetails homeDetails;
    private HaloUtils appHelper;
    /**
     * Step codes: 0 home details, 1 fire department list, 2 or 7 emergency contact, 6 fire
     * department contact. Code 3 is passed to goToState only to start creation and is never
     * stored. selectedImageId is a built-in picture number, or -1 when none is chosen or a camera
     * or device picture is used.
     */
    private int currentState = 0, selectedImageId = -1;
    private PreferenceStore prefs;
    /**
     * Always this activity; handed to each request so that every reply, whatever its tag, arrives
     * in onResult.
     */
    private ResponseListener apiCallback;
    /**
     * Homes of the account, refilled from the getOrganizationCount reply and then reloaded from
     * the home_list_pref cache.
     */
    private ArrayList<DeviceDetails> homeList;

    /**
     * Absolute path of the file the camera is told to write. It is set by createImageFileUri
     * before capture and read in onActivityResult for request 2, which loads the picture from this
     * path rather than from the returned intent.
     */
    private String imageFilePath;

    /**
     * Label of the option, camera or device gallery, that asked for storage permission, so
     * onRequestPermissionsResult can open the same source once access is granted.
     */
    private String selectedSource;
    /**
     * Id of the organization just created, taken from the createHome reply. It is used to find the
     * new home in the cached list and is passed to HomeActivity as the id extra.
     */
    private String parentHomeId = null;
    /**
     * Picture from the camera or device gallery; null when a built-in picture is chosen. Whether
     * it is null decides if an upload step runs after creation and if the cached home gets a
     * Base64 copy.
     */
    private Bitmap selectedBitmap;
    private ApiClient homeApiManager;

    /**
     * Builds a new bitmap by drawing the source through a rotation matrix with filtering on. For
     * 90 degrees width and height swap, so a 400x300 source gives 300x400.
     */
    public static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Clears any back stack before adding the first step, so that onBackPressed, which finishes
     * when one entry remains, counts from the home-details step. initViews must run before
     * showFragment because it creates homeInfoFragment.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appHelper = new HaloUtils(this);
        appHelper.initLanguage();

        setContentView(R.layout.about_your_home);
        AppLog.warnFor(AboutYourHome.this, "on create ");
        FragmentManager fragmentManager = getSupportFragmentManager();
        appHelper.clearBackStack(fragmentManager);
        setupKeyboardListener();
        initViews();
        setupToolbar();
        showFragment(homeInfoFragment);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        AppLog.warnFor(AboutYourHome.this, "on onRestoreInstanceState ");
    }

    /**
     * Creates the helpers and the home-details, fire department and emergency fragments, each with
     * this activity as listener. The fire department contact fragment is created later, in
     * goToState(6). homeDetails starts empty here and is filled step by step.
     */
    private void initViews() {
        homeList = new ArrayList<>();
        gson = new Gson();

        apiCallback = this;

        prefs = new PreferenceStore(this);
        homeApiManager = new ApiClient(this);
        nextButtonLayout = (LinearLayout) findViewById(R.id.next_button_layout);
        nextButtonLayout.setOnClickListener(this);

        homeInfoFragment = new AboutYourHomeFragment();
        homeInfoFragment.setHomeListener(this);
        fireDeptFragment = new FireDepartmentFragment();
        fireDeptFragment.setListener(this);
        emergencyFragment = new EmergencyContactFragment();
        emergencyFragment.setListener(this);
        homeImageLayout = (FrameLayout) findViewById(R.id.home_image_layout);
        homeImageLayout.setOnClickListener(this);
        homeImage = (ImageView) findViewById(R.id.home_image);

        homeDetails = new DeviceDetails();

        // setStatusBarColor exists from API 21, so the status bar tint is applied only on Lollipop
        // and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.header_color));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLog.warnFor(AboutYourHome.this, "on resume ");
    }

    /**
     * Starts the toolbar in its Skip layout with the setup-home title. The configure...Toolbar
     * methods later switch the title and the Skip text or icon as steps change. Both the Skip text
     * and the Skip icon route to onClick.
     */
    public void setupToolbar() {
        rightIcon = (ImageView) findViewById(R.id.right_icon);
        rightIcon.setOnClickListener(this);
        rightTitle = (TextView) findViewById(R.id.right_title);
        rightTitle.setOnClickListener(this);
        rightTitle.setText(getResources().getString(R.string.skip));

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(R.drawable.top_back_arrow);
        setSupportActionBar(toolbar);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and later the toolbar gets top padding equal to the status bar height
            // reported by the helper.
            toolbar.setPadding(0, appHelper.getStatusBarHeight(this), 0, 0);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle(getResources().getString(R.string.setup_home));
        // make the toolbar title scroll as a marquee
        try {
            // Reads Toolbar's private title view by reflection so that the title can scroll as a
            // marquee; a repeat limit of -1 repeats it without end. If the field is missing or
            // blocked, the exception is only printed and the title keeps its default ellipsizing.
            Field titleField = Toolbar.class.getDeclaredField("mTitleTextView");
            titleField.setAccessible(true);
            TextView title = (TextView) titleField.get(toolbar);
            title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            title.setMarqueeRepeatLimit(-1);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // Keeps the screen on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Adds the fragment over the current one rather than replacing it, and pushes a back-stack
     * entry, so Back pops to the earlier step. The listener registered here runs after each
     * back-stack change, reads the fragment now on top of middle_layout and resyncs currentState
     * and the toolbar through updateStateForFragment. A listener is added on every call, and each
     * one performs the same resync.
     */
    public void showFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        fragmentTransaction.add(R.id.middle_layout, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Fragment currentFragment = getSupportFragmentManager()
                        .findFragmentById(R.id.middle_layout);
                // Null when the container holds no fragment.
                if (currentFragment != null) {
                    updateStateForFragment(currentFragment);
                }
            }
        });
    }

    /**
     * Maps the top fragment's exact class name to a step code: home details 0, fire department
     * list 1, emergency contact 2, fire department contact 6. The emergency fragment always maps
     * to 2, even when it was opened as step 7. Only step 0 lets the home picture be tapped, and
     * both fire department screens share one toolbar layout.
     */
    private void updateStateForFragment(Fragment currentFragment) {
        String name = currentFragment.getClass()
                .getName();
        if (name.equals(AboutYourHomeFragment.class.getName())) {
            // home info fragment
            currentState = 0;
            homeImageLayout.setEnabled(true);
            configureSetupHomeToolbar();
        } else if (name.equals(FireDepartmentFragment.class.getName())) {
            // fire department list fragment
            currentState = 1;
            homeImageLayout.setEnabled(false);
            configureFireDeptToolbar();
        } else if (name.equals(EmergencyContactFragment.class.getName())) {
            // emergency contact fragment
            currentState = 2;
            homeImageLayout.setEnabled(false);
            configureEmergencyToolbar();
        } else if (name.equals(FireDepartmentContactFragment.class.getName())) {
            // fire contact fragment
            currentState = 6;
            homeImageLayout.setEnabled(false);
            configureFireDeptToolbar();
        }
    }

    /**
     * Detects the soft keyboard by comparing the visible window frame with the root view height
     * after each layout pass. Example: a root height of 1920 and a visible bottom of 1200 give
     * 720, above 15% of 1920 (288), so the keyboard counts as open. The window then goes full
     * screen and keyboard_layout is shown; both are undone when it closes.
     */
    private void setupKeyboardListener() {
        final View middleLayout = findViewById(R.id.middle_layout);
        final View keyboardLayout = findViewById(R.id.keyboard_layout);
        // Starts hidden; the visibility checks below change it only on an open or close
        // transition.
        keyboardLayout.setVisibility(View.GONE);
        middleLayout.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        middleLayout.getWindowVisibleDisplayFrame(r);
                        int screenHeight = middleLayout.getRootView()
                                .getHeight();
                        // r.bottom is the position above soft keypad or device button. if keypad is shown, the r.bottom is smaller than that before.
                        int keypadHeight = screenHeight - r.bottom;
                        if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                            // keyboard is opened
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                            if (keyboardLayout.getVisibility() == View.GONE) {
                                keyboardLayout.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // keyboard is closed
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                            if (keyboardLayout.getVisibility() == View.VISIBLE) {
                                keyboardLayout.setVisibility(View.GONE);
                            }
                        }
                    }
                });
    }

    /**
     * Next is refused until a picture exists from any source; after that it asks the current
     * step's fragment to submit. The Skip text acts by step: on 0 it leaves setup, on 1 or 6 it
     * jumps to the emergency step, and on 2 it starts home creation. The Skip icon only clicks the
     * Skip text, so it follows the same rules even while that text is hidden.
     */
    @Override
    public void onClick(View v) {
        if (v == nextButtonLayout) {
            // -1 together with a null bitmap means no picture was picked from any of the three
            // sources.
            if (selectedImageId == -1 && selectedBitmap == null) {
                appHelper.showAlertDialog(getResources().getString(R.string.please_select_image), AboutYourHome.this);
            } else {
                switch (currentState) {
                    case 0:
                        homeInfoFragment.saveHome();
                        break;
                    case 1:
                        fireDeptFragment.submitSelection();
                        break;
                    case 2:
                        emergencyFragment.submit();
                        break;
                    // fireContactFragment is assigned only by goToState(6), so this branch relies
                    // on that step having been opened first.
                    case 6:
                        fireContactFragment.submitContact();
                        break;
                    // Step 7 shows the same emergency fragment as step 2 and submits it the same
                    // way.
                    case 7:
                        emergencyFragment.submit();
                        break;
                    default:
                        break;
                }
            }
        } else if (v == homeImageLayout) {
            showImageSourceDialog();
        } else if (v == rightTitle) {
            if (currentState == 0) {
                AppLog.warnFor(AboutYourHome.this, getCallingActivity() + " CallingActivity");
                // When opened with the homeList extra equal to "homeList" in any case, Skip just
                // goes back. Any other value, or no extra, replaces the task with NoHomeActivity.
                if (getIntent().hasExtra("homeList")) {
                    if (getIntent().getStringExtra("homeList").equalsIgnoreCase("homeList")) {
                        onBackPressed();
                    } else {
                        Intent intent = new Intent(this, NoHomeActivity.class);
                        // NEW_TASK with CLEAR_TASK starts NoHomeActivity as the only activity in a
                        // fresh task, so Back cannot return into setup.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    Intent intent = new Intent(this, NoHomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            } else if (currentState == 1 || currentState == 6) {
                // goto emergency screen
                currentState = 2;
                homeImageLayout.setEnabled(false);
                // Clearing these two drops any fire contact name and number typed before skipping;
                // createHomeRequest then leaves fireContactName and fireContactNumber out of the
                // request.
                homeDetails.setCreatedDate(null);
                homeDetails.setModifiedDate(null);
                // A new fragment is made for each visit, and the field now points to it, so Next
                // submits this instance.
                emergencyFragment = new EmergencyContactFragment();
                emergencyFragment.setListener(this);
                showFragment(emergencyFragment);
            } else if (currentState == 2) {
                startHomeCreation();
            }
        } else if (v == rightIcon) {
            rightTitle.performClick();
        }
    }

    /**
     * Receives the picked picture: request 1 from the built-in gallery, 2 from the camera, 3 from
     * the device gallery. Each branch sets one source and clears the other (selectedImageId or
     * selectedBitmap), so only the latest pick counts when the home is created.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    AppLog.warn("on activity result", "on activity result" + data.getIntExtra("imageId", -1));
                    // The chosen number becomes the sort order, and the drawable named home_<n> is
                    // shown; for example, id 4 looks up drawable/home_4 in this package.
                    // lastUpdate becomes "-1", replacing any file path from an earlier camera or
                    // gallery pick.
                    selectedImageId = data.getIntExtra("imageId", -1);
                    homeDetails.setSortOrder(selectedImageId);
                    homeDetails.setLastUpdate("-1");
                    selectedBitmap = null;
                    if (selectedImageId != -1) {
                        homeImage.setImageResource(getResources().getIdentifier("drawable/home_" + selectedImageId, null,
                                getPackageName()));
                    }
                }
                break;
            case 2: {
                // Runs only on success and when createImageFileUri recorded a path. The picture is
                // decoded downsampled and turned upright by its EXIF orientation, and its path
                // goes into lastUpdate.
                if (resultCode == RESULT_OK && imageFilePath != null && !imageFilePath.equalsIgnoreCase("")) {
                    selectedBitmap = loadImageFromPath(imageFilePath);
                    homeImage.setImageBitmap(loadImageFromPath(imageFilePath));
                    homeDetails.setLastUpdate(imageFilePath);
                    homeDetails.setSortOrder(-1);
                    selectedImageId = -1;
                }
                break;
            }
            case 3: {
                // This branch checks only that data is present, not the result code. The
                // MediaStore DATA column of the picked item supplies a file path for lastUpdate,
                // while the bitmap itself is decoded at full size (inSampleSize 1) from the
                // content stream.
                if (data != null) {
                    Uri _uri = data.getData();
                    String[] filePath = {MediaStore.Images.Media.DATA};
                    // Get the cursor
                    Cursor cursor = getApplicationContext()
                            .getContentResolver().query(_uri,
                                    filePath, null, null, null);

                    // Move to first row
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();

                        int columnIndex = cursor.getColumnIndex(filePath[0]);
                        String imagePath = cursor.getString(columnIndex);
                        AppLog.warn("picture path ", imagePath + " ");
                        homeDetails.setLastUpdate(imagePath);
                        homeDetails.setSortOrder(-1);
                        selectedImageId = -1;

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 1;
                        try {
                            selectedBitmap = BitmapFactory.decodeStream(getApplicationContext()
                                    .getContentResolver()
                                    .openInputStream(_uri), null, options);
                        } catch (FileNotFoundException e) {
                        }
                        homeImage.setImageBitmap(selectedBitmap);
                        cursor.close();
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Opens the step the fragments asked for. Code 3 starts creation without changing
     * currentState; every other code is stored first. Each visit creates a fresh fragment and sets
     * its listener, and showFragment then resyncs the toolbar from the back stack.
     */
    public void goToState(int state) {
        if (state != 3) {
            currentState = state;
        }
        switch (state) {
            case 0:
                homeImageLayout.setEnabled(true);
                break;
            case 1:
                homeImageLayout.setEnabled(false);
                fireDeptFragment = new FireDepartmentFragment();
                Bundle args = new Bundle();
                // Passes the merged homeDetails to the fire department list under the about_home
                // key.
                args.putSerializable("about_home", homeDetails);
                fireDeptFragment.setArguments(args);
                fireDeptFragment.setListener(this);
                showFragment(fireDeptFragment);
                break;
            case 2:
                homeImageLayout.setEnabled(false);
                emergencyFragment = new EmergencyContactFragment();
                // The country_code argument is passed only when the stored notes value equals US,
                // ignoring case; notes is what createHomeRequest sends as countryCode. Any other
                // or missing country leaves the emergency fragment without arguments.
                if (!appHelper.isEmptyOrNull(homeDetails.getNotes()) && homeDetails.getNotes()
                        .equalsIgnoreCase("US")) {
                    Bundle bundle = new Bundle();
                    bundle.putString("country_code", homeDetails.getNotes());
                    emergencyFragment.setArguments(bundle);
                }
                emergencyFragment.setListener(this);
                showFragment(emergencyFragment);
                break;
            case 6:
                homeImageLayout.setEnabled(false);
                // The fire department contact fragment gets homeDetails under about_home, like the
                // list fragment. This is the only place fireContactFragment is assigned.
                fireContactFragment = new FireDepartmentContactFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("about_home", homeDetails);
                fireContactFragment.setArguments(bundle);
                fireContactFragment.setListener(this);
                showFragment(fireContactFragment);
                break;
            // Same as step 2 except that currentState becomes 7; Next still submits the emergency
            // fragment.
            case 7:
                homeImageLayout.setEnabled(false);
                emergencyFragment = new EmergencyContactFragment();
                if (!appHelper.isEmptyOrNull(homeDetails.getNotes()) && homeDetails.getNotes()
                        .equalsIgnoreCase("US")) {
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("country_code", homeDetails.getNotes());
                    emergencyFragment.setArguments(bundle1);
                }
                emergencyFragment.setListener(this);
                showFragment(emergencyFragment);
                break;
            // Reached when a step reports it is finished. currentState keeps its last step, and
            // the failure paths of the chain set it to 2.
            case 3:
                startHomeCreation();
                break;
            default:
                break;
        }
    }

    /**
     * Toolbar for the first step: no up arrow, with the Skip text hidden and the Skip icon shown
     * in its place.
     */
    public void configureSetupHomeToolbar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        rightTitle.setVisibility(View.GONE);
        rightIcon.setVisibility(View.VISIBLE);
        getSupportActionBar().setTitle(getResources().getString(R.string.setup_home));
    }

    /**
     * Toolbar for both fire department steps: the up arrow is shown and presses Back on tap, the
     * Skip text is visible and the icon is hidden.
     */
    public void configureFireDeptToolbar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.top_back_arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        rightIcon.setVisibility(View.GONE);
        rightTitle.setVisibility(View.VISIBLE);
        rightTitle.setText(getResources().getString(R.string.skip));
        getSupportActionBar().setTitle(getResources().getString(R.string.fire_dept_contact));
    }

    /**
     * Same layout as the fire department toolbar, titled for the emergency contact step.
     */
    public void configureEmergencyToolbar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.top_back_arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        rightIcon.setVisibility(View.GONE);
        rightTitle.setVisibility(View.VISIBLE);
        rightTitle.setText(getResources().getString(R.string.skip));
        getSupportActionBar().setTitle(getResources().getString(R.string.emergency_contact));
    }

    /**
     * Interface callback: a true argument hides the Next button (GONE) and false shows it.
     */
    @Override
    public void setButtonEnabled(boolean hide) {
        AppLog.warn("hideNextButton", "hideNextButton: " + hide);
        nextButtonLayout.setVisibility(!hide ? View.VISIBLE : View.GONE);
    }


    /**
     * With one entry left, only the first step is showing; popping it would leave the container
     * empty, so the activity finishes instead. Otherwise Back pops one step, and the back-stack
     * listener from showFragment resyncs currentState.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Merges a step's answers into homeDetails, then moves to the requested step. Only non-null
     * strings and non-zero coordinates are copied, so a later step that leaves a field null keeps
     * the earlier value, and a latitude of exactly 0 is never stored. State 6 skips the merge and
     * goes straight to the fire department contact step.
     */
    @Override
    public void onHomeSetupResult(int state, DeviceDetails roomDetails) {
        if (state == 6) {
            goToState(state);
        } else {
            // The favorite flag, sent later as isOwnFireDept, is copied only when the reported
            // object's isOnline() is true.
            if (roomDetails.isOnline()) {
                homeDetails.setFavorite(roomDetails.isFavorite());
            }
            if (roomDetails.getProtocol() != null) {
                homeDetails.setProtocol(roomDetails.getProtocol());
            }
            if (roomDetails.getVersion() != null) {
                homeDetails.setVersion(roomDetails.getVersion());
            }
            if (roomDetails.getCategory() != null) {
                homeDetails.setCategory(roomDetails.getCategory());
            }
            AppLog.verbose("state roomsInfoBean", roomDetails.getStatusText() + " ");
            if (roomDetails.getStatusText() != null) {
                homeDetails.setStatusText(roomDetails.getStatusText());
            }
            if (roomDetails.getLocationName() != null) {
                homeDetails.setLocationName(roomDetails.getLocationName());
            }
            if (roomDetails.getNotes() != null) {
                homeDetails.setNotes(roomDetails.getNotes());
            }
            if (roomDetails.getDisplayName() != null) {
                homeDetails.setDisplayName(roomDetails.getDisplayName());
            }
            if (roomDetails.getIconName() != null) {
                homeDetails.setIconName(roomDetails.getIconName());
            }
            if (roomDetails.getThumbnail() != null) {
                homeDetails.setThumbnail(roomDetails.getThumbnail());
            }
            if (roomDetails.getImageUrl() != null) {
                homeDetails.setImageUrl(roomDetails.getImageUrl());
            }
            if (roomDetails.getCreatedDate() != null) {
                homeDetails.setCreatedDate(roomDetails.getCreatedDate());
            }
            if (roomDetails.getModifiedDate() != null) {
                AppLog.infoFor(AboutYourHome.this, "getFireContactNumber: " + roomDetails.getModifiedDate());
                homeDetails.setModifiedDate(roomDetails.getModifiedDate());
            }

            if (roomDetails.getLatitude() != 0) {
                homeDetails.setLatitude(roomDetails.getLatitude());
            }
            if (roomDetails.getLongitude() != 0) {
                homeDetails.setLongitude(roomDetails.getLongitude());
            }
            // Moving on after the merge means the arguments built in goToState already hold this
            // step's values.
            goToState(state);
        }
    }

    /**
     * First link of the creation chain: shows a progress dialog and renews the session under the
     * renew_session_create_home tag; onResult then stores the new token and calls
     * createHomeRequest. Without a network the step is set back to 2, so Skip on the emergency
     * step can start creation again.
     */
    private void startHomeCreation() {

        if (appHelper.isNetworkAvailable()) {
            progressDialog = HaloUtils.createProgressDialog(AboutYourHome.this);
            homeApiManager.renewSession(this, apiCallback, false,
                    "renew_session_create_home");
        } else {
            currentState = 2;
            appHelper.showNoInternetDialog(AboutYourHome.this);
        }
    }

    /**
     * Builds the body that creates the home as an organization under the stored base_organization
     * id, maps homeDetails getters to request keys, and posts it with the renewed token. Optional
     * values are added only when non-null, except city, which is always put.
     */
    private void createHomeRequest() {

        if (appHelper.isNetworkAvailable()) {

            HashMap<String, Object> paramsMap = new HashMap<String, Object>();
            paramsMap.put("accountId", "YOUR_XIVELY_ACCOUNT_ID");
            paramsMap.put("organizationTemplateId", "YOUR_XIVELY_ORGANIZATION_TEMPLATE_ID");
            AppLog.warn("parent id", "" + prefs.getString("base_organization"));
            paramsMap.put("parentId", prefs.getString("base_organization"));
            // The name joins "Home ", the stored count plus one, the base organization id, the
            // user id and randomInRange(1, 999999) with no separators. For example, count 2, base
            // organization B, user U and random 42 give "Home 3BU42".
            paramsMap.put("name", "Home " + (prefs.getInt("count") + 1) + prefs.getString("base_organization") + prefs.getString(
                    "userid") + HaloUtils.randomInRange(1, 999999));
            AppLog.warn("name", "Home " + (prefs.getInt("count") + 1) + prefs.getString("base_organization") + prefs.getString(
                    "userid") + HaloUtils.randomInRange(1, 999999));

            if (homeDetails.getProtocol() != null) {
                paramsMap.put("address", homeDetails.getProtocol());
            }
            if (homeDetails.getVersion() != null) {
                paramsMap.put("address-2", homeDetails.getVersion());
            }
            paramsMap.put("city", homeDetails.getCategory());

            if (homeDetails.getStatusText() != null) {
                paramsMap.put("state", homeDetails.getStatusText());
            }
            if (homeDetails.getLocationName() != null) {
                paramsMap.put("postalCode", homeDetails.getLocationName());
            }
            if (homeDetails.getNotes() != null) {
                AppLog.info("country code", homeDetails.getNotes() + " ");
                paramsMap.put("countryCode", homeDetails.getNotes());
            } else {
                AppLog.info("country code null", "country code null");
            }
            AppLog.warn("name", "Home " + (prefs.getInt("count") + 1) + " " + prefs.getString(
                    "base_organization") + " " + prefs.getString("userid") + " " + HaloUtils.randomInRange(1, 999999));
            paramsMap.put("organizationName", homeDetails.getDisplayName());
            // -1 when the picture came from the camera or device gallery; that picture is uploaded
            // separately after creation.
            paramsMap.put("homeImageID", selectedImageId);
            AppLog.warn("image id send", selectedImageId + " ");
            if (homeDetails.getIconName() != null) {
                AppLog.warn("sending same number", homeDetails.getIconName() + " ");
                paramsMap.put("sameNumber", homeDetails.getIconName());
            }
            if (homeDetails.getImageUrl() != null) {
                paramsMap.put("emergencyContactNumber", homeDetails.getImageUrl());
            }
            if (homeDetails.getThumbnail() != null) {
                paramsMap.put("emergencyContactName", homeDetails.getThumbnail());
            }
            if (homeDetails.getCreatedDate() != null) {
                paramsMap.put("fireContactName", homeDetails.getCreatedDate());
            }
            if (homeDetails.getModifiedDate() != null) {
                AppLog.infoFor(AboutYourHome.this, "sending fireContactNumber: " + homeDetails.getModifiedDate());
                paramsMap.put("fireContactNumber", homeDetails.getModifiedDate());
            }
            // Coordinates go as strings and only when non-zero, which matches the merge rule in
            // onHomeSetupResult.
            if (homeDetails.getLatitude() != 0) {
                paramsMap.put("latitude", String.valueOf(homeDetails.getLatitude()));
            }
            if (homeDetails.getLongitude() != 0) {
                paramsMap.put("Longitude", String.valueOf(homeDetails.getLongitude()));
            }
            // Always sent; it is the favorite flag copied from the fire department step.
            paramsMap.put("isOwnFireDept", homeDetails.isFavorite());

            HashMap<String, String> header = new HashMap<String, String>();
            header.put("Content-Type", "application/json");
            // The token stored by the renewal reply just before this call.
            header.put("Authorization", "Bearer " + prefs.getString("jwt"));
            header.put("WWW-Authenticate", "Basic realm=\"\"");
            // Tagged createHome, the branch of onResult that handles the reply.
            SessionAwareTask sessionAwareTask = new SessionAwareTask(this, apiCallback,
                    "https://blueprint.xively.com:443/api/v1/organizations", "createHome", paramsMap, header,
                    false);
            sessionAwareTask.execute();

        } else {
            currentState = 2;
            appHelper.showNoInternetDialog(AboutYourHome.this);
        }
    }

    /**
     * Single reply handler for every request, dispatched by its tag, ignoring case. Success paths
     * start the next request. Failure paths dismiss the progress dialog, show an error and mostly
     * set currentState back to 2, so creation can be retried from the emergency step. A successful
     * run passes session renewal, createHome, uploadImage if a custom picture exists,
     * getOrganizationCount, then update_default_home for a sole home.
     */
    @Override
    public void onResult(String result, String from, int statusCode) {
        // Both renewal tags land here: renew_session_create_home from startHomeCreation, and
        // renew_session from the re-login after an Unauthorized createHome reply. Either way the
        // new jwt is saved and the create request is sent.
        if (from.equalsIgnoreCase("renew_session_create_home") || from.equalsIgnoreCase("renew_session")) {
            if (result != null) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (statusCode == 200) {
                        AppLog.warn("json response in get", "json response in get");
                        prefs.putString("jwt", jsonObject.optString("jwt"));
                        createHomeRequest();
                    } else {
                        currentState = 2;
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        appHelper.showErrorDialog(statusCode, AboutYourHome.this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                currentState = 2;
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                appHelper.showErrorDialog(statusCode, AboutYourHome.this);
            }
        } else if (from.equalsIgnoreCase("createHome")) {
            if (result != null) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (statusCode == 200) {
                        JSONObject organization = jsonObject.optJSONObject("organization");
                        AppLog.warn("organization", organization.toString());
                        AppLog.verbose("homeParentId create home response", parentHomeId + " ");
                        // The new organization's id, used by every later step.
                        parentHomeId = organization.optString("id");
                        // With a custom picture the upload comes next, and the list fetch waits
                        // for the uploadImage reply; otherwise the list is fetched at once.
                        if (selectedBitmap != null) {
                            homeApiManager.uploadHomeImage(this, parentHomeId, selectedBitmap, apiCallback);
                        } else if (appHelper.isNetworkAvailable()) {
                            HashMap<String, String> allParams1 = new HashMap<String, String>();
                            allParams1.put("Content-Type", "application/json");
                            allParams1.put("Authorization", "Bearer " + prefs.getString("jwt"));
                            // Fetches the first page of the account's homes, up to 150 in
                            // ascending order, with meta data, tagged getOrganizationCount.
                            GetRequestTask getCountReq = new GetRequestTask(AboutYourHome.this, apiCallback,
                                    "https://blueprint.xively.com:443/api/v1/organizations?accountId=YOUR_XIVELY_ACCOUNT_ID&organizationTemplateId=YOUR_XIVELY_ORGANIZATION_TEMPLATE_ID&meta=true&results=true&page=1&pageSize=150&&sortOrder=asc&",
                                    "getOrganizationCount", allParams1, false);
                            getCountReq.execute();
                        } else {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            currentState = 2;
                            appHelper.showNoInternetDialog(AboutYourHome.this);
                        }
                    } else {
                        // An Unauthorized message triggers a fresh login with the stored email and
                        // password under the renew_session tag, and the progress dialog stays up
                        // while the chain continues. Any other error message is shown and the
                        // dialog closed.
                        if (jsonObject.optJSONObject("error")
                                .optString("message")
                                .equalsIgnoreCase("Unauthorized")) {
                            AppLog.warn("call renew session", "call renew session");
                            if (appHelper.isNetworkAvailable()) {
                                HashMap<String, Object> allParams1 = new HashMap<String, Object>();

                                allParams1.put("emailAddress", prefs.getString("email"));
                                allParams1.put("password", prefs.getString("password"));
                                allParams1.put("accountId", "YOUR_XIVELY_ACCOUNT_ID");

                                HashMap<String, String> header = new HashMap<String, String>();
                                header.put("Content-Type", "application/json");
                                SessionAwareTask sessionAwareTask = new SessionAwareTask(this, apiCallback,
                                        "https://id.xively.com:443/api/v1/auth/login-user", "renew_session", allParams1,
                                        header, false);
                                sessionAwareTask.execute();
                            } else {
                                appHelper.showNoInternetDialog(AboutYourHome.this);
                            }
                        } else {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            currentState = 2;
                            appHelper.showAlertDialog(jsonObject.optJSONObject("error")
                                    .optString("message"), AboutYourHome.this);
                        }
                    }
                } catch (Exception e) {
                    currentState = 2;
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    e.printStackTrace();
                }

            } else {
                currentState = 2;
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                appHelper.showErrorDialog(statusCode, AboutYourHome.this);
            }
        } else if (from.equalsIgnoreCase("uploadImage")) {
            // Upload reply: on 200 the home list is fetched next. On failure the server's message
            // is shown when non-empty, otherwise a dialog based on the status code; optString
            // returns an empty string, not null, for a missing key.
            if (result != null) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (statusCode == 200) {

                        if (appHelper.isNetworkAvailable()) {
                            HashMap<String, String> allParams1 = new HashMap<String, String>();
                            allParams1.put("Content-Type", "application/json");
                            allParams1.put("Authorization", "Bearer " + prefs.getString("jwt"));
                            GetRequestTask getCountReq = new GetRequestTask(AboutYourHome.this, apiCallback,
                                    "https://blueprint.xively.com:443/api/v1/organizations?accountId=YOUR_XIVELY_ACCOUNT_ID&organizationTemplateId=YOUR_XIVELY_ORGANIZATION_TEMPLATE_ID&meta=true&results=true&page=1&pageSize=150&&sortOrder=asc&",
                                    "getOrganizationCount", allParams1, false);
                            getCountReq.execute();
                        } else {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            currentState = 2;
                            appHelper.showNoInternetDialog(AboutYourHome.this);
                        }
                    } else {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        currentState = 2;
                        if (jsonObject.optString("message") != null && !jsonObject.optString("message").equalsIgnoreCase("")) {
                            appHelper.showAlertDialog(jsonObject.optString("message"), AboutYourHome.this);
                        } else {
                            appHelper.showErrorDialog(statusCode, AboutYourHome.this);
                        }
                    }
                } catch (Exception e) {
                    currentState = 2;
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    e.printStackTrace();
                }
            } else {
                currentState = 2;
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                appHelper.showErrorDialog(statusCode, AboutYourHome.this);
            }
        } else if (from.equalsIgnoreCase("getOrganizationCount")) {
            // Reads organizations.results and meta.count. The count is saved to preferences, where
            // createHomeRequest uses it for the next home's name. A non-zero count rebuilds
            // homeList from the results and caches it as JSON in home_list_pref.
            if (result != null) {
                try {
                    JSONObject json = new JSONObject(result);
                    AppLog.warn("get organization count response", json.toString());
                    if (statusCode == 200) {
                        JSONObject organizations = json.optJSONObject("organizations");
                        JSONArray resultsArray = organizations.optJSONArray("results");
                        AppLog.warn("resultsArray", "" + resultsArray.toString());
                        AppLog.warn("get organization count organization", organizations.toString());
                        JSONObject meta = organizations.optJSONObject("meta");

                        int count = meta.optInt("count");
                        AppLog.warn("get organization count count", count + " ");
                        prefs.putInt("count", meta.optInt("count"));
                        if (count != 0) {
                            homeList.clear();
                            for (int i = 0; i < resultsArray.length(); i++) {
                                JSONObject homeDetailJson = resultsArray.optJSONObject(i);
                                String id = homeDetailJson.optString("id");
                                String parentId = homeDetailJson.optString("parentId");
                                String homeName = homeDetailJson.optString("organizationName");
                                int home_image_id = homeDetailJson.optInt("homeImageID");
                                AppLog.warn("homeDetailJson", "id : " + id + " parent id : " + parentId + " name : " + homeDetailJson.optString("name") + " home image id " + home_image_id);
                                DeviceDetails info = new DeviceDetails();
                                info = appHelper.populateHome(info, homeDetailJson);
                                // setDeviceId stores the good-status text for each home read from
                                // the reply.
                                info.setDeviceId(getResources().getString(R.string.status_good));
                                homeList.add(info);
                            }
                            String home_list = gson.toJson(homeList);
                            prefs.putString("home_list_pref", home_list);
                        }
                        // Reloads homeList from the cache, so it holds the cached list even when
                        // the count was 0 and nothing was rewritten.
                        homeList = new ArrayList<DeviceDetails>(appHelper.parseHomeList("home_list_pref", AboutYourHome.this));
                        AppLog.warnFor(AboutYourHome.this, "homeList.size() : " + homeList.size());

                        // For a custom picture, the cached entry whose getRoomName() equals the
                        // new id gets the picture as a Base64 JPEG at quality 100 in lastUpdate,
                        // and the list is cached again.
                        if (selectedBitmap != null) {
                            for (int i = 0; i < homeList.size(); i++) {
                                // This homeDetails is a local that hides the field of the same
                                // name, so the field is not changed by the loop.
                                DeviceDetails homeDetails = homeList.get(i);
                                if (homeDetails.getRoomName()
                                        .equalsIgnoreCase(parentHomeId)) {
                                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                    selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                    byte[] byteArray = stream.toByteArray();
                                    String encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);

                                    homeDetails.setLastUpdate(encodedImage);
                                    // Removing, then adding at the same index keeps the list
                                    // order.
                                    homeList.remove(i);
                                    homeList.add(i, homeDetails);
                                }
                            }
                            String home_list = gson.toJson(homeList);
                            prefs.putString("home_list_pref", home_list);
                        }

                        // When the user's own fire department was chosen, the fire contact name
                        // and number, held in the created and modified date fields, are saved
                        // through the API client.
                        if (homeDetails != null && homeDetails.isFavorite()) {
                            homeApiManager.saveFireContact(homeDetails.getCreatedDate(), homeDetails.getModifiedDate(), this);
                        }

                        // for single home
                        if (homeList.size() == 1) {
                            AppLog.warnFor(AboutYourHome.this, "homeList.size(): " + homeList.size() + " 0th " + homeList.get(0)
                                    .getRoomName());
                            // A sole home becomes the default: it is stored locally, then sent to
                            // the server along with the progress dialog, and the reply is handled
                            // in the update_default_home branch.
                            prefs.putString("default_home", homeList.get(0)
                                    .getRoomName());
                            homeApiManager.updateDefaultHome(AboutYourHome.this, homeList.get(0)
                                    .getRoomName(), false, progressDialog, apiCallback);
                        } else {
                            // for multiple homes
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            // HomeActivity gets the new id, the built-in picture number (-1 for a
                            // custom one), the source marker SetupHome and the home name. The
                            // clear flags leave it as the only activity in a new task.
                            Intent intent = new Intent(AboutYourHome.this, HomeActivity.class);
                            if (parentHomeId != null) {
                                intent.putExtra("id", parentHomeId);
                            }
                            intent.putExtra("home_image", selectedImageId);
                            intent.putExtra("class", "SetupHome");
                            intent.putExtra("home_name", homeDetails.getDisplayName());
                            AppLog.warn("setup home home name", homeDetails.getDisplayName());
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            // If setup was opened with the noHome extra, the NoHomeActivity
                            // instance held in its static field is finished and the field cleared.
                            if (getIntent().hasExtra("noHome") && NoHomeActivity.activeInstance != null) {
                                try {
                                    NoHomeActivity.activeInstance.finish();
                                    NoHomeActivity.activeInstance = null;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            finish();
                        }
                    } else {
                        appHelper.showAlertDialog(json.optString("message"), AboutYourHome.this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                appHelper.showNoInternetDialog(AboutYourHome.this);
            }
        } else if (from.equalsIgnoreCase("update_default_home")) {
            // Default-home reply: on 200 the returned version and defaultHome id replace the
            // stored ones, and HomeActivity opens as in the multi-home path. A 401 renews the
            // session under update_default_home_renew_session; other codes close the dialog and
            // show an error.
            if (result != null) {
                if (statusCode == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        AppLog.warn("update default home response", "" + jsonObject.toString());
                        JSONObject organization = jsonObject.optJSONObject("organization");
                        AppLog.warnFor(AboutYourHome.this, "version : " + organization.optString("version") + " default home id: " + organization.optString(
                                "defaultHome"));
                        prefs.putString("base_organization_version", organization.optString("version"));
                        prefs.putString("default_home", organization.optString("defaultHome"));

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        Intent intent = new Intent(AboutYourHome.this, HomeActivity.class);
                        if (parentHomeId != null) {
                            intent.putExtra("id", parentHomeId);
                        }
                        intent.putExtra("home_image", selectedImageId);
                        intent.putExtra("class", "SetupHome");
                        intent.putExtra("home_name", homeDetails.getDisplayName());
                        AppLog.warn("setup home home name", homeDetails.getDisplayName());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        if (getIntent().hasExtra("noHome") && NoHomeActivity.activeInstance != null) {
                            try {
                                NoHomeActivity.activeInstance.finish();
                                NoHomeActivity.activeInstance = null;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (statusCode == 401) {
                    homeApiManager.renewSession(this, apiCallback, true,
                            "update_default_home_renew_session");
                } else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    appHelper.showErrorDialog(statusCode, AboutYourHome.this);
                }
            } else {
                AppLog.warn("object null", "object null");
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                appHelper.showErrorDialog(statusCode, AboutYourHome.this);
            }
        } else if (from.equalsIgnoreCase("update_default_home_renew_session")) {
            if (result != null) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (statusCode == 200) {
                        AppLog.warn("json response in get", "json response in get");
                        prefs.putString("jwt", jsonObject.optString("jwt"));
                        // After renewal the new jwt is stored and the default-home update is sent
                        // again, this time with the homeId extra of the launching intent.
                        homeApiManager.updateDefaultHome(this, getIntent().getStringExtra("homeId"), false, progressDialog, apiCallback);
                    } else {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        appHelper.showErrorDialog(statusCode, AboutYourHome.this);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                appHelper.showErrorDialog(statusCode, AboutYourHome.this);
            }
        }

    }

    /**
     * Offers the built-in gallery, the device gallery and the camera, matching the tapped row by
     * its label text, not its position. The built-in gallery opens directly with request 1. The
     * other two record selectedSource and open here only if storage permission is already granted;
     * otherwise onRequestPermissionsResult opens the recorded source when request 123 is granted.
     */
    private void showImageSourceDialog() {
        final String items[] = {getResources().getString(R.string.halo_gallery), getResources().getString(R.string.device_gallery), getResources().getString(
                R.string.camera)};
        final ListView listView;
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_select_pic, null);
        builder.setView(view);
        // The dialog closes only through Cancel or a choice; Back and outside taps are ignored.
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        listView = (ListView) view.findViewById(R.id.listView1);
        // Rows appear in the fixed order built-in gallery, device gallery, camera.
        listView.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, items));
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (items[position].equals(getResources().getString(R.string.halo_gallery))) {
                    dialog.dismiss();
                    Intent editRoom = new Intent(AboutYourHome.this, HomeGalleryActivity.class);
                    startActivityForResult(editRoom, 1);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } else if (items[position].equals(getResources().getString(R.string.device_gallery))) {
                    selectedSource = getResources().getString(R.string.device_gallery);
                    dialog.dismiss();
                    if (HaloUtils.checkStoragePermission(AboutYourHome.this)) {
                        openGallery();
                    }
                } else if (items[position].equals(getResources().getString(R.string.camera))) {
                    selectedSource = getResources().getString(R.string.camera);
                    dialog.dismiss();
                    if (HaloUtils.checkStoragePermission(AboutYourHome.this)) {
                        openCamera();
                    }
                }
            }
        });

    }

    /**
     * Handles request 123: on grant it opens whichever source selectedSource names. On denial from
     * API 23 up, a dialog either asks again when a rationale may be shown, or, when the system no
     * longer asks, offers the app settings page via request 122, which onActivityResult ignores.
     * Below API 23 a denial does nothing here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResult);
        switch (requestCode) {
            case 123:
                // An empty result array, as when the request is interrupted, is treated as a
                // denial.
                if ((grantResult.length > 0) && (grantResult[0] == PackageManager.PERMISSION_GRANTED)) {
                    if (selectedSource.equals(getResources().getString(R.string.camera))) {
                        openCamera();
                    } else if (selectedSource.equals(getResources().getString(R.string.device_gallery))) {
                        openGallery();
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            appHelper.showThreeButtonDialog(getResources().getString(R.string.error_storage_permission), getResources().getString(R.string.ok),
                                    getResources().getString(R.string.cancel), AboutYourHome.this, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            AppLog.warn("permission dialog", "request perm settings which was clicked : " + which);
                                            HaloUtils.checkStoragePermission(AboutYourHome.this);
                                        }
                                    });
                        } else {
                            appHelper.showThreeButtonDialog(getResources().getString(R.string.error_storage_permission), getResources().getString(R.string.go_to_settings_small),
                                    getResources().getString(R.string.cancel), AboutYourHome.this, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            AppLog.warn("permission dialog", "request perm settings which was clicked : " + which);
                                            Intent intent = new Intent(
                                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            Uri uri = Uri.fromParts("package",
                                                    AboutYourHome.this.getPackageName(), null);
                                            intent.setData(uri);
                                            startActivityForResult(intent, 122);
                                        }
                                    });
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Picks one item from the device's external images; the result comes back as request 3.
     */
    private void openGallery() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, 3);
    }

    /**
     * createImageFileUri runs first so that imageFilePath is set; the camera writes into that file
     * and returns with request 2.
     */
    private void openCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, createImageFileUri());
        startActivityForResult(cameraIntent, 2);
    }

    /**
     * Places the file in the DCIM folder of external storage; Uri.fromFile yields a file URI for
     * the camera, and the absolute path is kept for the request 2 handler.
     */
    private Uri createImageFileUri() {
        File file = new File(Environment.getExternalStorageDirectory() + "/DCIM/", "image" + new Date(2)
                .getTime() + ".jpg");
        Uri mOutputFileUriLevel2 = Uri.fromFile(file);
        imageFilePath = file.getAbsolutePath();
        return mOutputFileUriLevel2;
    }

    /**
     * Decodes the file at reduced size, aiming near 300x300, and turns it upright from its EXIF
     * tag; only the 90 and 180 degree tags rotate it. Besides returning the result, it stores it
     * in selectedBitmap. An unreadable EXIF block is printed, and the unrotated bitmap is
     * returned.
     */
    private Bitmap loadImageFromPath(String path) {
        selectedBitmap = decodeSampledBitmap(path, 300, 300);

        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    selectedBitmap = rotateBitmap(selectedBitmap, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    selectedBitmap = rotateBitmap(selectedBitmap, 180);
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return selectedBitmap;
    }

    /**
     * Two passes over the same file: the first reads only the dimensions into options, and the
     * second decodes pixels with the sample size chosen from them.
     */
    private Bitmap decodeSampledBitmap(String pathName, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(pathName, options);
    }

    /**
     * Picks the smaller of the rounded height and width ratios, so the decoded image stays about
     * as large as the request on its shorter side. Example: 3000 high by 4000 wide against 300x300
     * gives ratios 10 and 13, so 10 is used and the result is about 300x400. An image already
     * within bounds, or one whose size could not be read, keeps 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

}
