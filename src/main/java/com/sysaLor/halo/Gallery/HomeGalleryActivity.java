/*
 * Lets the user pick an image. It opens with a grid of drawables, pushes a full-size pager when a
 * cell is tapped, and returns the chosen index when the toolbar's right title is tapped. Both
 * fragments report to onItemAction: action 1 from the grid records the position and pushes the
 * pager, and action 2 from the pager records each newly selected page. A back-stack listener makes
 * the right title visible only while the pager is on top. When the "class" extra names
 * EditHomeScreen, the result goes to a fresh launch of that screen with the incoming extras copied
 * over; with no "class" extra, it goes back to the caller as RESULT_OK.
 */
package com.sysaLor.halo.Gallery;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.sysaLor.halo.R;
import com.sysaLor.halo.setupHome.EditHomeScreen;
import com.sysaLor.halo.util.AppLog;
import com.sysaLor.halo.util.HaloUtils;

public class HomeGalleryActivity extends AppCompatActivity implements View.OnClickListener, FullImageFragment.ImageActionListener, GalleryGridFragment.GridActionListener {
	/**
	 * Holds -1 until a grid cell is tapped or the pager changes page, so a result sent before
	 * either of those carries -1.
	 */
	private int selectedPosition=-1;
	private TextView rightTitleView;
	private HaloUtils appHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appHelper=new HaloUtils(this);
		appHelper.initLanguage();
		setContentView(R.layout.activity_home_gallery);
		FragmentManager manager = getSupportFragmentManager();
		appHelper.clearBackStack(manager);
		setupToolbar();
		GalleryGridFragment gridFragment = new GalleryGridFragment();
		gridFragment.setListener(this);
		// The grid also goes on the back stack, so it is entry 1, which onBackPressed uses to
		// decide when to finish.
		showFragment(gridFragment);

	}

	public void showFragment(Fragment fragment)
	{
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// add, not replace: the grid stays under the pager, so popping the pager shows the grid
		// again.
		transaction.add(R.id.home_image_frameLayout, fragment);
		transaction.addToBackStack(null);
		// Commit the transaction
		transaction.commit();
		// The listener reads the fragment now on top of the container and sets the right title's
		// visibility from that fragment's class.
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener()
		{
			@Override
			public void onBackStackChanged()
			{
				Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.home_image_frameLayout);
				if (fragment != null) {
					updateRightTitleVisibility(fragment);
				}
			}
		});
	}

	/**
	 * updates right title in toolbar based on current fragment
	 */
	private void updateRightTitleVisibility(Fragment fragment) {
		// Compares exact class names, so a subclass of either fragment leaves the title as it is.
		String name = fragment.getClass().getName();
		if (name.equals(GalleryGridFragment.class.getName())) {
			rightTitleView.setVisibility(View.INVISIBLE);
		} else if (name.equals(FullImageFragment.class.getName()))
		{
			rightTitleView.setVisibility(View.VISIBLE);
		}
	}

	public void setupToolbar() {
		// initialize top bar views
		rightTitleView = (TextView) findViewById(R.id.right_title);
		// The title starts visible; the back-stack change from adding the grid hides it, and
		// adding the pager shows it again.
		rightTitleView.setText(getResources().getString(R.string.select));
		rightTitleView.setOnClickListener(this);
		Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
		toolbar.setTitleTextColor(Color.WHITE);
		toolbar.setNavigationIcon(R.drawable.top_back_arrow);
		setSupportActionBar(toolbar);
		if (Build.VERSION.SDK_INT>=21)
		{
			// From API 21 the toolbar is padded down by the status bar height.
			toolbar.setPadding(0, appHelper.getStatusBarHeight(this), 0, 0);
		}
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		getSupportActionBar().setTitle(getResources().getString(R.string.gallery));
	}

	/**
	 * listener method called on a selection of image
	 * @param actionId : object id to support multiple actions
	 */
	@Override
	public void onItemAction(int actionId, int position) {
     switch (actionId)
	 {
		 case 1: {
			 // The position is recorded here too, because the pager only reports later swipes, not
			 // its opening page; tapping select right after opening therefore returns the tapped
			 // image.
			 selectedPosition=position;
			 FullImageFragment fragment=new FullImageFragment();
			 fragment.setListener(this);
			 Bundle bundle=new Bundle();
			 bundle.putInt("position",position);
			 fragment.setArguments(bundle);
			 showFragment(fragment);
		 }
		 break;
		 case 2:
		 {
           // Keeps the index in step as the user swipes through the pager.
           selectedPosition=position;

		 }
		 break;
	 }
	}

	@Override
	public void onClick(View v) {
		if (v==rightTitleView)
		{
		  // With a "class" extra, the tap hands off to EditHomeScreen; any other value of that
		  // extra makes the tap do nothing.
		  if (getIntent().hasExtra("class"))
		  {
			  if (getIntent().getStringExtra("class").equalsIgnoreCase("EditHomeScreen"))
			  {
				  Intent intent=new Intent(this, EditHomeScreen.class);
				  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				  // Each extra is copied only when present, so EditHomeScreen gets the same keys
				  // this activity received.
				  if (getIntent().hasExtra("home_name"))
				  {
					  intent.putExtra("home_name",getIntent().getStringExtra("home_name"));
				  }
				  if (getIntent().hasExtra("country"))
				  {
					  intent.putExtra("country",getIntent().getStringExtra("country"));
				  }
				  if (getIntent().hasExtra("state"))
				  {
					  intent.putExtra("state",getIntent().getStringExtra("state"));
				  }
				  if (getIntent().hasExtra("city"))
				  {
					  intent.putExtra("city",getIntent().getStringExtra("city"));
				  }
				  if (getIntent().hasExtra("street"))
				  {
					  intent.putExtra("street",getIntent().getStringExtra("street"));
				  }
				  if (getIntent().hasExtra("zipCode"))
				  {
					  intent.putExtra("zipCode",getIntent().getStringExtra("zipCode"));
				  }
				  if (getIntent().hasExtra("stateVisibility"))
				  {
					  intent.putExtra("stateVisibility",getIntent().getStringExtra("stateVisibility"));
				  }
				  if (getIntent().hasExtra("emergencyPerson"))
				  {
					  intent.putExtra("emergencyPerson",getIntent().getStringExtra("emergencyPerson"));
				  }
				  if (getIntent().hasExtra("emergencyNumber"))
				  {
					  intent.putExtra("emergencyNumber",getIntent().getStringExtra("emergencyNumber"));
				  }
				  if (getIntent().hasExtra("etag"))
				  {
					  intent.putExtra("etag",getIntent().getStringExtra("etag"));
				  }
				  if (getIntent().hasExtra("id"))
				  {
					  intent.putExtra("id",getIntent().getStringExtra("id"));
				  }
				  if (getIntent().hasExtra("country_code"))
				  {
					  intent.putExtra("country_code",getIntent().getStringExtra("country_code"));
				  }
				  // imageId carries selectedPosition, which is still -1 if nothing was picked.
				  intent.putExtra("imageId",selectedPosition);
				  startActivity(intent);
				  finish();
			  }
		  }
		  else
		  {
			  Intent intent=new Intent();
			  intent.putExtra("imageId",selectedPosition);
			  AppLog.warn("imageId",selectedPosition+" ");
			  // -1 is Activity.RESULT_OK.
			  setResult(-1, intent);
			  finish();
		  }

		}
	}

	@Override
	public void onBackPressed() {
		// Entry 1 is the grid, and popping it would leave an empty container, so the activity
		// finishes instead.
		if ((getSupportFragmentManager().getBackStackEntryCount() == 1)) {
			finish();
		} else {
			super.onBackPressed();
		}
	}
}
