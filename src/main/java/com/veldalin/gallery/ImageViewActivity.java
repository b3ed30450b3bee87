/*
 * Shows a list of image Uris full screen, one per swipeable page, starting at a chosen index.
 * Callers go through startActivity, which packs the Uri list, start index and LoadEngine into
 * Intent extras. onCreate unpacks them and sets up a ViewPager whose adapter builds one
 * ImagePagerFragment per Uri, handing it that Uri and the engine. While pages change, the
 * action-bar title shows a "position/total" counter.
 */
package com.veldalin.gallery;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Toast;

import com.veldalin.gallery.engine.LoadEngine;
import com.veldalin.gallery.utils.BundleUtils;

import java.util.ArrayList;

public class ImageViewActivity extends AppCompatActivity {
    private ArrayList<Uri> mAllPhotos;

    public final static String EXTRA_ALL_DATA = BundleUtils.buildKey(ImageViewActivity.class, "EXTRA_ALL_DATA");
    public static final String EXTRA_PHOTO_BEGIN = BundleUtils.buildKey(ImageViewActivity.class, "EXTRA_PHOTO_BEGIN");
    public static final String EXTRA_ENGINE = BundleUtils.buildKey(ImageViewActivity.class, "EXTRA_ENGINE");

    private ViewPager mViewPager;
    private LoadEngine mLoadEngine;

    /**
     * Filled with the 1-based page number and the total; for example, position 2 of 5 photos gives
     * "3/5".
     */
    private final String actionbarTitle = "%d/%d";

    /**
     * The list goes through the Serializable overload of putExtra, which is why onCreate reads it
     * back with getSerializable; the engine is read with getParcelable, so it travels as a
     * Parcelable.
     */
    public static void startActivity(Context c, ArrayList<Uri> data, int begin, LoadEngine engine) {
        Intent intent = new Intent(c, ImageViewActivity.class);
        intent.putExtra(EXTRA_ALL_DATA, data);
        intent.putExtra(EXTRA_PHOTO_BEGIN, begin);
        intent.putExtra(EXTRA_ENGINE, engine);
        c.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Cleared so that a single photo shows no counter; updateTitle fills it in otherwise.
            actionBar.setTitle(null);
        }
        Bundle extra = getIntent().getExtras();
        mAllPhotos = (ArrayList<Uri>) extra.getSerializable(EXTRA_ALL_DATA);
        int begin = extra.getInt(EXTRA_PHOTO_BEGIN, 0);
        mLoadEngine = extra.getParcelable(EXTRA_ENGINE);

        // A missing photo list ends the activity at once, before any view is bound to it.
        if (mAllPhotos == null) {
            Toast.makeText(this, "内部错误，请稍后重试...", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        final ImagesAdapter imagesAdapter = new ImagesAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mViewPager.setAdapter(imagesAdapter);
        // The starting page is set before the listener is added, so it triggers no onPageSelected;
        // the title for it is set explicitly below.
        mViewPager.setCurrentItem(begin);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateTitle(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // With one photo the title stays empty; with several, the counter starts at begin, so
        // begin 0 of 4 shows "1/4".
        if (mAllPhotos.size() != 1) {
            updateTitle(begin);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void updateTitle(int pos) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(String.format(actionbarTitle, pos + 1, getImageCount()));
        }
    }

    Uri getImagePath(int pos) {
        return mAllPhotos.get(pos);
    }

    int getImageCount() {
        return mAllPhotos.size();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is the up arrow enabled in onCreate; it closes the viewer, and the event
        // is still passed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * FragmentStatePagerAdapter creates pages on demand and destroys off-screen fragments while
     * saving their state, so each page is a fragment rebuilt from its arguments.
     */
    class ImagesAdapter extends FragmentStatePagerAdapter {
        ImagesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            ImagePagerFragment fragment = new ImagePagerFragment();
            Bundle bundle = new Bundle();
            Uri path = getImagePath(position);
            bundle.putParcelable(ImagePagerFragment.EXTRA_URI, path);
            // Every page gets its own Uri plus the same LoadEngine through the arguments bundle,
            // which is kept when the fragment is recreated.
            bundle.putParcelable(ImagePagerFragment.EXTRA_ENGINE, mLoadEngine);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            return getImageCount();
        }
    }

}
