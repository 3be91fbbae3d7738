/*
 * Feeds a ViewPager one ImageView per drawable id in the list, creating each page's view when the
 * pager asks for it and removing it when the pager lets it go. The page object handed back to the
 * pager is the view itself, which is why isViewFromObject only compares the two by identity.
 */
package com.lanralio.apps.spectre.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

/**
 * One image a page.
 */
public class SpecialPageAdapter extends PagerAdapter {
    private final Context context;
    private final List<Integer> drawableIds;

    public SpecialPageAdapter(Context context, List<Integer> drawableIds) {
        this.context = context;
        this.drawableIds = drawableIds;
    }

    @Override
    public int getCount() {
        // The pager reads the page count from the list each time, so a change to the shared list
        // needs notifyDataSetChanged before the pager will see it.
        return drawableIds.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        // position indexes drawableIds directly; the pager asks only for positions 0 to getCount()
        // - 1.
        imageView.setImageResource(drawableIds.get(position));
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
