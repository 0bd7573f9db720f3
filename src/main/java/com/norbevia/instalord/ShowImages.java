/*
 * A full-screen pager over the images in <external storage>/InstaLord/Images/, newest first, which
 * opens at the index given by the "pos" extra. loadImageFiles fills imageFiles; ImagePagerAdapter
 * displays that array, and the page listener and menu actions index into it by the current pager
 * item. The toolbar shows "n/total". Share sends the current file, while delete removes it and
 * rebuilds the adapter from a fresh listing. Banner and interstitial ads load on create, and the
 * interstitial is shown when leaving.
 */
package com.norbevia.instalord;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.Arrays;

public class ShowImages extends AppCompatActivity {
    Toolbar toolbar;
    File imageDir;
    /**
     * Starts as an empty array, so the title and adapter have a list even when storage is
     * unavailable.
     */
    File[] imageFiles = new File[0];
    ViewPager viewPager;
    /**
     * Index of the current page. It comes from the "pos" extra, is updated by onPageSelected, and
     * is restored after a delete.
     */
    int position;
    String currentImagePath,appName;
    ImagePagerAdapter imageAdapter;
    private AdView adView;
    InterstitialAd interstitialAd;
    AdRequest adRequest,interstitialRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_images);
        appName=getResources().getString(R.string.app_name);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        viewPager = (ViewPager) findViewById(R.id.pager);
        // Defaults to 0 when the extra is absent. For example, pos 2 with 5 images gives the title
        // "3/5".
        position = getIntent().getIntExtra("pos", 0);

        loadImageFiles();
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
            // position + 1 is evaluated before the string concatenation, which gives 1-based
            // numbering.
            getSupportActionBar().setTitle(position + 1 + "/" + imageFiles.length);
        }
        imageAdapter = new ImagePagerAdapter(this, imageFiles);
        viewPager.setAdapter(imageAdapter);
        viewPager.setCurrentItem(position, true);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


            }

            @Override
            public void onPageSelected(int p) {
                position = p;
                // Keeps currentImagePath in step with the page; share and delete still re-read it
                // from getCurrentItem().
                currentImagePath = imageFiles[viewPager.getCurrentItem()].getAbsolutePath();
                if (toolbar != null) {
                    toolbar.setTitle(position + 1 + "/" + imageFiles.length);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        adView= (AdView) findViewById(R.id.adView);
        adRequest = new AdRequest.Builder().addTestDevice(getResources().getString(R.string.test_device_id))
                .build();
        adView.loadAd(adRequest);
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
     * Refreshes imageFiles from <external storage>/InstaLord/Images/. When storage is not mounted,
     * imageDir keeps its old value, and on first use the list stays empty.
     */
    private void loadImageFiles() {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(getApplicationContext(), "Error! No SD CARD found!", Toast.LENGTH_LONG).show();
        } else {
            imageDir = new File(Environment.getExternalStorageDirectory(), AppConstants.rootFolder + "/" + AppConstants.imagesFolder + "/");
            imageDir.mkdirs();
        }
        if (imageDir != null && imageDir.isDirectory()) {
            imageFiles = imageDir.listFiles();

            // Sorts newest first by last-modified time with the reverse comparator from Commons
            // IO, so index 0 is the latest file.
            Arrays.sort(imageFiles, org.apache.commons.io.comparator.LastModifiedFileComparator.LASTMODIFIED_REVERSE);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.single_image, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home case is handled here and returns, so the switch below does not repeat it.
        if (id == android.R.id.home) {
            showInterstitialAd();
            finish();
            return true;
        }
        switch (item.getItemId()) {
            case android.R.id.home:
                showInterstitialAd();
                finish();
                break;
            case R.id.action_share:
                currentImagePath = imageFiles[viewPager.getCurrentItem()].getAbsolutePath();
                Intent share = new Intent(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_TEXT,"#"+appName);
                share.setType("image/JPEG");
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(currentImagePath)));
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(share, "Share photo using"));
                break;
            case R.id.action_delete:
                currentImagePath = imageFiles[viewPager.getCurrentItem()].getAbsolutePath();
                File file = new File(currentImagePath);
                file.delete();
                // After deleting, the list is reloaded and the activity closes when nothing is
                // left. Otherwise the old position is restored; if the last page was deleted, the
                // pager clamps it, and the title follows the clamped page.
                loadImageFiles();
                if (imageFiles.length == 0) {
                    finish();
                } else {
                    imageAdapter = new ImagePagerAdapter(this, imageFiles);
                    viewPager.setAdapter(imageAdapter);
                    viewPager.setCurrentItem(position, true);
                    currentImagePath = imageFiles[viewPager.getCurrentItem()].getAbsolutePath();
                    if (toolbar != null) {
                        toolbar.setTitle(viewPager.getCurrentItem() + 1 + "/" + imageFiles.length);
                    }
                }
                break;
        }
        // Every case still passes the item to super and returns its result.
        return super.onOptionsItemSelected(item);
    }
    private void loadInterstitialAd(){
        interstitialRequest = new AdRequest.Builder().addTestDevice(getResources().getString(R.string.test_device_id))
                .build();
        interstitialAd=new InterstitialAd(getApplicationContext());
        interstitialAd.setAdUnitId(getResources().getString(R.string.ad_interstitial));
        interstitialAd.loadAd(interstitialRequest);
    }
    /**
     * Shows the interstitial only once it has loaded; otherwise nothing is shown.
     */
    private void showInterstitialAd(){
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    @Override
    public void onBackPressed() {
        // Here super.onBackPressed closes the activity, where GallaryActivity calls finish()
        // directly instead.
        showInterstitialAd();
        super.onBackPressed();
    }
}
