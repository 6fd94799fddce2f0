package com.sysaLor.halo.halotutorials;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.sysaLor.halo.LoginActivity;
import com.sysaLor.halo.R;
import com.sysaLor.halo.util.HaloUtils;

/**
 * The app tutorial: six swipeable pages (TutorialPagerAdapter) and one button, "skip" on the
 * first pages and "done" on the last. Ending the tutorial on the first launch goes on to the
 * login screen; opened from Support (extra "class" = "support") it just closes.
 */
public class TutorialActivity extends AppCompatActivity implements View.OnClickListener {

    private ViewPager viewPager;
    private TextView skipDoneButton;
    private boolean fromSupport;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HaloUtils appHelper = new HaloUtils(this);
        appHelper.initLanguage();
        setContentView(R.layout.activity_tutorial);

        // Comparing on the literal handles a missing extra; any value other than "support" counts
        // as the first launch.
        fromSupport = "support".equals(getIntent().getStringExtra("class"));

        viewPager = (ViewPager) findViewById(R.id.tutorial_pager);
        final TutorialPagerAdapter adapter = new TutorialPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateButton(position, adapter.getCount());
            }
        });

        skipDoneButton = (TextView) findViewById(R.id.tutorial_skip_done);
        skipDoneButton.setOnClickListener(this);
        // The page listener fires only on a change, so the button is set once here for the
        // starting page.
        updateButton(viewPager.getCurrentItem(), adapter.getCount());
    }

    private void updateButton(int position, int count) {
        // Only the last position shows "done"; with six pages that is position 5.
        skipDoneButton.setText(position == count - 1 ? R.string.done : R.string.skip);
    }

    @Override
    public void onClick(View v) {
        if (v == skipDoneButton) {
            endTutorial();
        }
    }

    /**
     * The first launch goes on to login (SplashScreen has finished itself); from Support the
     * screen below is shown again.
     */
    private void endTutorial() {
        // From Support nothing new is started, so finish returns to the screen below.
        if (!fromSupport) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
        finish();
    }
}
