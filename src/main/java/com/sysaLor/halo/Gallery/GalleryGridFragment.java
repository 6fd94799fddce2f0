/*
 * Shows the gallery drawables as a grid and reports a tapped cell to its listener as action 1 with
 * the cell's position. onCreate builds the list of drawable names, and onCreateView later hands
 * that list to DrawableListAdapter. Because of that order, the list exists by the time the grid is
 * bound.
 */
package com.sysaLor.halo.Gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.sysaLor.halo.R;
import com.sysaLor.halo.adapter.DrawableListAdapter;

import java.util.ArrayList;

public class GalleryGridFragment extends Fragment {

	private ArrayList<String> imageNames;
	private GridActionListener listener;

	/**
	 * Fills the list of drawable names shown in the grid.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
     // The order home_0 to home_8 matches FullImageFragment's pager, so a cell position maps to
     // the same page there.
     imageNames=new ArrayList<>();
		imageNames.add("home_0");
		imageNames.add("home_1");
		imageNames.add("home_2");
		imageNames.add("home_3");
		imageNames.add("home_4");
		imageNames.add("home_5");
		imageNames.add("home_6");
		imageNames.add("home_7");
		imageNames.add("home_8");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_grid_view, null);

		GridView gridView=(GridView)view.findViewById(R.id.gridView);
	   gridView.setAdapter(new DrawableListAdapter(getActivity(),R.layout.gallery_items,imageNames));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				     if (listener!=null)
					 {
						 // Action 1 tells the host a cell was tapped; with no listener set, the
						 // tap does nothing.
						 listener.onItemAction(1, position);
					 }
			}
		});
		return view;
	}
    public void setListener(GridActionListener listener)
	{
      this.listener=listener;
	}

	public interface GridActionListener
	{
		void onItemAction(int actionId, int position);
	}
}
