/*
 * Creates one ImageView for a page only when the pager asks for it, and removes it when the pager
 * drops that page, so only the pages the pager keeps hold decoded bitmaps.
 */
package com.norbevia.instalord;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;

/**
 * One full-screen image a page, for ShowImages.
 */
public class ImagePagerAdapter extends PagerAdapter {
    Context context;
    File[] files;

    public ImagePagerAdapter(Context context, File[] files) {
        this.context = context;
        this.files = files;
    }

    @Override
    public int getCount() {
        return files.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This works because instantiateItem returns the view itself as the page key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Decoded at full size; a file that cannot be decoded yields a null bitmap and an empty
        // page.
        imageView.setImageBitmap(BitmapFactory.decodeFile(files[position].getAbsolutePath()));
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
