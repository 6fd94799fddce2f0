/*
 * Shows the gallery's drawables one at a time in a swipeable pager, opening on the page given by
 * the "position" argument. A private PagerAdapter builds one padded ImageView per drawable when
 * the pager asks for it and removes it when the pager lets it go. Each newly selected page is
 * reported to the listener set through setListener as action 2 with the page index, so the host
 * can track which image is current. While no listener is set, page changes are not reported.
 */
package com.sysaLor.halo.Gallery;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sysaLor.halo.R;

public class FullImageFragment extends Fragment {
	private ViewPager viewPager;
	private ImageActionListener listener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_full_image_view, null);

		this.viewPager=(ViewPager)view.findViewById(R.id.view_pager);
		ImagePagerAdapter adapter =new ImagePagerAdapter();
		viewPager.setAdapter(adapter);
		// getArguments() must be non-null, so this fragment has to be created with an argument bundle, as
		// HomeGalleryActivity does.
		if (getArguments().containsKey("position"))
		{
                int position=getArguments().getInt("position");
			// setCurrentItem comes after setAdapter because the pager has no pages to move to
			// before an adapter is set; position 4, for example, opens on the fifth drawable.
			viewPager.setCurrentItem(position);
		}
		// The page listener is attached after setCurrentItem, so the opening page does not trigger
		// onPageSelected; only later swipes do.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				if (listener!=null)
				{
					// Action 2 means a page change, while the grid uses action 1; the host tells
					// them apart by this id.
					listener.onItemAction(2, viewPager.getCurrentItem());
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		return view;
	}

	/**
	 * adapter for displaying full image view in viewPager
	 */
	private class ImagePagerAdapter extends PagerAdapter {
		/**
		 * Index i shows home_i, in the same order as the names GalleryGridFragment hands its
		 * adapter, so a grid position opens the matching page.
		 */
		private int[] imageIds = {R.drawable.home_0, R.drawable.home_1, R.drawable.home_2, R.drawable.home_3,
				R.drawable.home_4,R.drawable.home_5,R.drawable.home_6,R.drawable.home_7,R.drawable.home_8};

		@Override
		public int getCount() {
			return imageIds.length;
		}


		@Override
		public boolean isViewFromObject(View v, Object obj) {
			// Each page's key object is its ImageView, so the check is plain identity.
			return v == ((ImageView) obj);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The activity context is used both to build the view and to read the padding
			// dimension.
			Context context = FullImageFragment.this.getActivity();
			ImageView imageView = new ImageView(context);
			int padding = context.getResources().getDimensionPixelSize(R.dimen.margin5);
			imageView.setPadding(padding, padding, padding, padding);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageView.setImageResource(imageIds[position]);
			((ViewPager) container).addView(imageView, 0);
			// The view also serves as the page key that isViewFromObject and destroyItem receive.
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((ImageView) object);
		}

	}
    /**
     * Stores the callback for page selections; with none set, selections are ignored.
     */
    public void setListener(ImageActionListener listener)
	{
		this.listener=listener;
	}

	public interface ImageActionListener
	{
		/**
		 * actionId is 2 for a page selection, and position is the zero-based page index.
		 */
		void onItemAction(int actionId, int position);
	}
}
