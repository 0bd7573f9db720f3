/*
 * Shows downloaded images and videos as two pages, an ImagesFragment and a VideosFragment, behind
 * a tab strip, with a banner ad and an interstitial that is shown on leaving. The toolbar's delete
 * and share actions work on the selectedPaths list of whichever page is current, and page 0 is
 * images. Delete removes each selected file and then calls refresh on that fragment. Share builds
 * an ACTION_SEND_MULTIPLE chooser of file Uris. The menu items are also published in static
 * fields.
 */
package com.norbevia.instalord;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;

import com.gigamole.navigationtabstrip.NavigationTabStrip;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.norbevia.instalord.fragments.ImagesFragment;
import com.norbevia.instalord.fragments.VideosFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GallaryActivity extends AppCompatActivity implements Animation.AnimationListener {
    ViewPager viewPager;
    ImagesFragment imagesFragment;
    VideosFragment videosFragment;
    NavigationTabStrip tabStrip;
    Toolbar toolbar;
    private AdView adView;
    InterstitialAd interstitialAd;
    AdRequest adRequest,interstitialRequest;

    /**
     * Set each time the menu is inflated, and null until onCreateOptionsMenu has run.
     */
    public static MenuItem deleteItem,shareItem;
    String appName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature and fullscreen flags are set before super.onCreate and
        // setContentView, because requestWindowFeature must come before any content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallary);
        appName=getResources().getString(R.string.app_name);
        // The fragments are kept in fields, so the menu handler can read their selectedPaths and
        // call refresh on them.
        imagesFragment=new ImagesFragment();
        videosFragment=new VideosFragment();
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabStrip= (NavigationTabStrip) findViewById(R.id.tabs);
        toolbar= (Toolbar) findViewById(R.id.toolbar);
        if(toolbar!=null){
            toolbar.setTitle("Gallery");
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        }
        // setupTabs sets the adapter first, so the strip attaches to a pager that already has both
        // pages.
        setupTabs(viewPager);
        tabStrip.setViewPager(viewPager);
        adView= (AdView) findViewById(R.id.adView);
        // Both ad requests mark the device whose id is in R.string.test_device_id as a test
        // device.
        adRequest = new AdRequest.Builder().addTestDevice(getResources().getString(R.string.test_device_id))
                .build();
        adView.loadAd(adRequest);
        // The banner is made VISIBLE only from onAdLoaded.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });
        loadInterstitialAd();

    }

    /**
     * The order of the addFragment calls fixes the page indices: 0 is images and 1 is videos. The
     * menu handler relies on this through getCurrentItem()==0.
     */
    private void setupTabs(ViewPager viewPager) {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(imagesFragment, "IMAGES");
        adapter.addFragment(videosFragment, "VIDEOS");
        viewPager.setAdapter(adapter);

    }

    /**
     * Shows the interstitial if one has loaded, then finishes without calling super.
     */
    @Override
    public void onBackPressed() {
        showInterstitialAd();
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gallary, menu);
        deleteItem=menu.findItem(R.id.action_delete);
        shareItem=menu.findItem(R.id.action_share);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home does not return, so the checks below still run, but they only match other ids.
        if (id == android.R.id.home) {
            showInterstitialAd();
            finish();
        }
        if(id == R.id.action_delete){

            // Any page other than 0 is treated as videos.
            if(viewPager.getCurrentItem()==0) {
                Log.i("images",""+imagesFragment.getSelection());
                for(int i=0;i<imagesFragment.selectedPaths.size();i++) {
                    // Entries equal to "null" in any letter case are skipped. The result of delete
                    // is not checked, and refresh reloads the fragment's list.
                    if (!imagesFragment.selectedPaths.get(i).equalsIgnoreCase("null")) {
                        File file = new File(imagesFragment.selectedPaths.get(i));
                        file.delete();
                    }
                }
                imagesFragment.refresh();
            }else{
                Log.i("images",""+videosFragment.selectedPaths);
                for(int i=0;i<videosFragment.selectedPaths.size();i++) {
                    if (!videosFragment.selectedPaths.get(i).equalsIgnoreCase("null")) {
                        File file = new File(videosFragment.selectedPaths.get(i));
                        file.delete();
                    }
                }
                videosFragment.refresh();
            }
        }
        if(id == R.id.action_share){
            if(viewPager.getCurrentItem()==0) {
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                // The share list skips the "null" entries, as the delete loop does.
                sharingIntent.putExtra(Intent.EXTRA_TEXT, "Downloaded using "+appName+" Android app");
                sharingIntent.setType("image/jpeg");
                ArrayList<Uri> uris = new ArrayList<>();
                for (String file: imagesFragment.selectedPaths) {
                    if (file.equalsIgnoreCase("null"))
                        continue;
                    File fileIn = new File(file);
                    Uri u = Uri.fromFile(fileIn);
                    uris.add(u);
                }
                sharingIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);

                startActivity(Intent.createChooser(sharingIntent, "Share images using"));
            }else{
                Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
                i.putExtra(Intent.EXTRA_TEXT, "Downloaded using "+appName+" Android app");
                // Videos are shared as video/mp4, with a read-URI grant flag added to the intent.
                i.setType("video/mp4");
                ArrayList<Uri> videoUris = new ArrayList<Uri>();
                for (String file :videosFragment.selectedPaths) {
                    if (file.equalsIgnoreCase("null"))
                        continue;
                    File fileIn = new File(file);
                    Uri u = Uri.fromFile(fileIn);
                    videoUris.add(u);
                }
                i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, videoUris);
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(i, "Share video using"));
            }
        }

        // Every id is also passed to super, and its result is returned even after the item was
        // handled here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pages and titles are kept in two parallel lists filled by addFragment, so index i gives both
     * the fragment and its tab title.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

    }

    /**
     * Loads a single interstitial when the activity is created; it is not loaded again after it is
     * shown.
     */
    private void loadInterstitialAd(){
        interstitialRequest = new AdRequest.Builder().addTestDevice(getResources().getString(R.string.test_device_id))
                .build();
        interstitialAd=new InterstitialAd(getApplicationContext());
        interstitialAd.setAdUnitId(getResources().getString(R.string.ad_interstitial));
        interstitialAd.loadAd(interstitialRequest);
    }
    /**
     * Shows the ad only if it has finished loading; otherwise leaving goes ahead without it.
     */
    private void showInterstitialAd(){
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }
}
