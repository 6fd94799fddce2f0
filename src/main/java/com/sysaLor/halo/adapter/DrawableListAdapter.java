/*
 * Shows images from the app's drawable resources, one for each name in imageNames, in rows
 * inflated from the layout id given to the constructor. Each row's ImageView is found once and
 * kept in a ViewHolder in the tag. getView resolves the name to a resource id and gives it to
 * Glide, which shows no_img as the placeholder.
 */
package com.sysaLor.halo.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.sysaLor.halo.R;

import java.util.ArrayList;

/**
 * Adapter for showing local images
 */
public class DrawableListAdapter extends ArrayAdapter {
    private int layoutResId;
    private Context context;

    /**
     * The same list is given to the superclass, so getCount and imageNames.get(position) refer to
     * the same entries.
     */
    private ArrayList<String> imageNames = new ArrayList<>();

    public DrawableListAdapter(Context context, int layoutResId, ArrayList<String> imageNames) {
        super(context, layoutResId, imageNames);
        this.layoutResId = layoutResId;
        this.context = context;
        this.imageNames = imageNames;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;

        if (row == null) {
            // The context passed to the constructor must be an Activity, because it is cast here
            // to get the inflater.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResId, parent, false);
            holder = new ViewHolder();
            holder.imageView = (ImageView) row.findViewById(R.id.image);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        String imageName = imageNames.get(position);
        // Looks the name up as a drawable in this app's package, so "kitchen" becomes
        // drawable/kitchen. getIdentifier returns 0 when no such drawable exists.
        int intSrcDrawable = context.getResources().getIdentifier("drawable/" + imageName, null, context.getPackageName());
        // dontAnimate turns off Glide's cross-fade, so a recycled row switches straight to the new
        // image.
        Glide.with(context).load(Integer.valueOf(intSrcDrawable)).dontAnimate().placeholder(R.drawable.no_img).into(holder.imageView);

        return row;
    }

    static class ViewHolder {
        ImageView imageView;
    }
}
