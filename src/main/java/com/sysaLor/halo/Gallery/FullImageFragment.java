package com.sysaLor.halo.Gallery;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.l;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ac;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sysaLor.halo.R;

/**
 * Shows the gallery images full size in a swipeable pager, starting at the "position" argument.
 */
public class FullImageFragment extends l {
	private ViewPager viewPager;
	private ImageActionListener listener;

	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_full_image_view, null);

		this.viewPager=(ViewPager)view.findViewById(R.id.view_pager);
		ImagePagerAdapter adapter =new ImagePagerAdapter();
		viewPager.setAdapter(adapter);
		// i() must be non-null, so this fragment has to be created with an argument bundle, as
		// HomeGalleryActivity does.
		if (i().containsKey("position"))
		{
                int position=i().getInt("position");
			viewPager.setCurrentItem(position);
		}
		viewPager.setOnPageChangeListener(new ViewPager.f() {
			@Override
			public void a(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void a(int position) {
				if (listener!=null)
				{
					// Each page change reports the new index with action 2, so Select always sends
					// the image currently shown.
					listener.onItemAction(2, viewPager.getCurrentItem());
				}
			}

			@Override
			public void b(int state) {

			}
		});
		return view;
	}

	/**
	 * adapter for displaying full image view in viewPager
	 */
	private class ImagePagerAdapter extends ac {
		/**
		 * The order must match imageNames in GalleryGridFragment, so a grid position opens the
		 * same image here.
		 */
		private int[] imageIds = {R.drawable.home_0, R.drawable.home_1, R.drawable.home_2, R.drawable.home_3,
				R.drawable.home_4,R.drawable.home_5,R.drawable.home_6,R.drawable.home_7,R.drawable.home_8};

		@Override
		public int b() {
			return imageIds.length;
		}


		@Override
		public boolean a(View v, Object obj) {
			return v == ((ImageView) obj);
		}

		@Override
		public Object a(ViewGroup container, int position) {
			Context context = FullImageFragment.this.j();
			ImageView imageView = new ImageView(context);
			int padding = context.getResources().getDimensionPixelSize(R.dimen.margin5);
			imageView.setPadding(padding, padding, padding, padding);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageView.setImageResource(imageIds[position]);
			((ViewPager) container).addView(imageView, 0);
			return imageView;
		}

		@Override
		public void a(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((ImageView) object);
		}

	}
    public void setListener(ImageActionListener listener)
	{
		this.listener=listener;
	}

	public interface ImageActionListener
	{
		void onItemAction(int actionId, int position);
	}
}
