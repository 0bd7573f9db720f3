/*
 * Main screen that takes an Instagram post link, loads the page with jsoup and reads its Open
 * Graph meta tags. It then either saves the shown photo as a JPEG or hands the video URL to
 * DownloadService, and afterwards offers share, repost to Instagram and delete. The link arrives
 * in the launching intent or in the "appstart" preferences and is picked up in onPostResume, which
 * starts LoadMediaTask. That task's background step fills thumbnailLink, username, videoUrl and
 * thumbnailBitmap; its UI step chooses saveAndShareImage for a photo or startVideoDownload for a
 * video. Download progress returns as "update_progress" broadcasts to progressReceiver, and the
 * string "null" in videoUrl and videoPath marks no video and no finished download.
 */
package com.norbevia.instalord;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Keeps the screen's state in plain fields that the UI thread, LoadMediaTask's background step,
 * thread-pool runnables and progressReceiver all read and write, so the last writer of a field
 * decides what the next reader sees.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Points at the last media file this screen saved: the downloaded video once progressReceiver
     * handles progress 100, or the JPEG written by saveAndShareImage. The delete handler removes
     * whichever one it holds, and the play listeners wrap it in a content Uri at click time.
     */
    File videoFile;
    File imageFile;
    File appFolder;
    /**
     * Images folder under the app's root folder on external storage; saveAndShareImage writes
     * there, and sharePhoto rebuilds the same path and recreates it if it has gone missing.
     */
    File repostFolder;
    /**
     * Videos folder, created in onCreate along with the other two; the finished video's own path
     * arrives in the "path" extra of the progress broadcast.
     */
    File mediaFolder;
    /**
     * Set by saveAndShareImage and null until a photo has been saved; sharePhoto refuses to share
     * while it is null.
     */
    String imageFileName;
    String videoFileName;
    ImageView instaImageView;
    ImageView instaVideoView;
    ImageView playButton;
    RelativeLayout logoLayout;
    RelativeLayout loadingLayout;
    TextView linkText;
    TextView progressText;
    TextView outOfText;
    RelativeLayout videoLayout;
    RelativeLayout shareLayout;
    RelativeLayout repostLayout;
    RelativeLayout deleteLayout;
    RelativeLayout startLayout;
    RelativeLayout progressLayout;
    RelativeLayout cancelLayout;
    LinearLayout optionsLayout;
    ProgressBar downloadProgressBar;
    ProgressBar loadingBar;
    Document pageDocument;
    Document videoPageDocument;
    String instagramLink;
    URL thumbnailUrl;
    String thumbnailLink;
    /**
     * The literal string "null", not a null reference, means no video. LoadMediaTask resets
     * videoUrl to it before each load, and the share and repost handlers compare against it with
     * equalsIgnoreCase. videoPath holds "null" until the progress broadcast reaches 100.
     */
    String videoUrl = "null";
    String videoPath = "null";
    /**
     * Filled from the og:description tag in loadMedia; only that method reads or writes it.
     */
    String username = "null";
    /**
     * Written by LoadMediaTask's background step and by the thread-pool runnables, and set on the
     * image view by showMedia and onPreExecute on the UI thread.
     */
    Bitmap thumbnailBitmap;
    /**
     * Snapshot of instaImageView's drawing cache. saveAndShareImage refreshes it on every save;
     * sharePhoto captures one only while it is still null, so a share reuses the bitmap captured
     * when the photo was saved.
     */
    Bitmap drawnBitmap;
    String savedPath;
    /**
     * Created lazily by onCreateDialog for id 0 and reused on later calls for that id.
     */
    private ProgressDialog progressDialog;
    private FirebaseAnalytics analytics;
    Uri imageUri;
    Uri videoUri;
    CardView shareCard;
    CardView rateCard;
    Toolbar toolbar;
    String appName;
    private AdView bannerAdView;
    AdRequest adRequest;
    AdRequest nativeAdRequest;
    NativeExpressAdView nativeAdView;
    Button feedbackButton;
    Button rateButton;
    com.mikepenz.materialdrawer.AccountHeader accountHeader;
    com.mikepenz.materialdrawer.Drawer drawer;
    /**
     * Set by the native ad's listener once an ad arrives. The code that reveals nativeAdView after
     * a save or a finished download checks it, so the ad slot stays hidden when nothing has
     * loaded.
     */
    boolean nativeAdLoaded=false;
    /**
     * Receives "update_progress" broadcasts with a "progress" extra from 0 to 100.
     * startVideoDownload registers it, and onPostResume registers it again when a download is
     * already running; it unregisters itself once it has handled progress 100 without an error.
     */
    private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A broadcast without the extra counts as 0. Both text views mirror the same value,
            // e.g. 37 gives "37%" and "37/100".
            int progress = intent.getIntExtra("progress", 0);
            downloadProgressBar.setProgress(progress);
            progressText.setText(progress + "%");
            outOfText.setText(progress + "/100");
            // Only at 100 are the "path", "thumb" and "strdata" extras read, giving the saved
            // video's path, the thumbnail link and the video URL.
            if (progress == 100) {
                try {
                    videoPath = intent.getStringExtra("path");
                    thumbnailLink = intent.getStringExtra("thumb");
                    // Replacing "null" in videoPath with a real path is what lets the share and
                    // repost handlers get past the "Please wait" toast to shareVideo.
                    videoUrl = intent.getStringExtra("strdata");
                    videoFile = new File(videoPath);

                    // shareVideo attaches this file Uri as EXTRA_STREAM; the play button builds a
                    // FileProvider Uri of its own instead.
                    videoUri = Uri.fromFile(videoFile);
                    videoLayout.setVisibility(View.VISIBLE);
                    instaVideoView.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);

                    // MINI_KIND asks the platform for a small frame from the saved file; when no
                    // frame can be decoded the call returns null and the view shows nothing.
                    Bitmap videoThumbnail = ThumbnailUtils.createVideoThumbnail(videoFile.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
                    instaVideoView.setImageBitmap(videoThumbnail);


                    playButton.setVisibility(View.VISIBLE);
                    // Replaces the listener set in bindViews with one doing the same work, now
                    // that videoFile refers to the finished download.
                    playButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // getUriForFile needs a FileProvider registered under the package name
                            // plus ".provider"; the read and write grant flags let the chosen
                            // viewer open the content Uri.
                            Uri videoUri = FileProvider.getUriForFile(getApplicationContext(),getApplicationContext().getPackageName()+".provider",videoFile);
                            Intent myIntent = new Intent();
                            myIntent.setAction(android.content.Intent.ACTION_VIEW);
                            myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            myIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            myIntent.setDataAndType(videoUri, "video/*");
                            try {
                                startActivity(myIntent);
                            } catch (android.content.ActivityNotFoundException e) {
                                Toast.makeText(getApplicationContext(), "No app found to open this file.", Toast.LENGTH_LONG).show();
                            }
                            // The start layout is hidden once playback has been requested, even
                            // when no viewer app was found.
                            startLayout.setVisibility(View.GONE);


                        }
                    });


                    optionsLayout.setVisibility(View.VISIBLE);
                    // The native ad is revealed only after its listener reported a loaded ad.
                    if(nativeAdView!=null && nativeAdLoaded) {
                        nativeAdView.setVisibility(View.VISIBLE);
                    }
                    shareCard.setVisibility(View.VISIBLE);
                    rateCard.setVisibility(View.VISIBLE);

                    /*Saving video to phone gallery*/
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(videoFile);
                    mediaScanIntent.setData(contentUri);
                    sendBroadcast(mediaScanIntent);
                    // The thumbnail is fetched on a worker thread, so the receiver never waits on
                    // the network.
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A null or malformed thumbnailLink makes new URL throw
                                // MalformedURLException, which is an IOException, so it is logged
                                // here just like a failed fetch.
                                thumbnailUrl = new URL(thumbnailLink);
                                thumbnailBitmap = BitmapFactory.decodeStream(thumbnailUrl.openConnection()
                                        .getInputStream());
                            } catch (IOException e) {
                                Log.i("", e + "");
                            }
                        }
                    });
                    logoLayout.setVisibility(View.GONE);
                    // After this, a new download needs a fresh registerReceiver call;
                    // startVideoDownload and onPostResume both make one.
                    unregisterReceiver(progressReceiver);
                } catch (Exception e) {
                    // Any failure in the block above, including a missing "path" extra, is only
                    // logged; the views stay as they were and the receiver stays registered.
                    Log.i("", e + "");
                }

            }
        }
    };


  
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is added, so the no-title and
        // full-screen settings come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
         // Used for the toolbar title and in the text added to every shared photo or video.
         appName = getResources().getString(R.string.app_name);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        //create folders
        appFolder = new File(Environment.getExternalStorageDirectory(),
                AppConstants.rootFolder + File.separator);

        // Both subfolders sit under the root folder; mkdirs also creates any missing parent
        // directories on the way.
        repostFolder = new File(Environment.getExternalStorageDirectory(),
                AppConstants.rootFolder + File.separator + AppConstants.imagesFolder + File.separator);
        mediaFolder = new File(Environment.getExternalStorageDirectory(),
                AppConstants.rootFolder + File.separator + AppConstants.videosFolder + File.separator);

        if (!appFolder.exists()) {
            appFolder.mkdirs();
        }

        if (!repostFolder.exists()) {
            repostFolder.mkdirs();
        }
        if (!mediaFolder.exists()) {
            mediaFolder.mkdirs();
        }
/*App intro*/
        if (shouldShowIntro(this) == true) {
            startActivity(new Intent(this, AppIntroductionActivity.class));
        }

       //Firebase Analytics
        analytics = FirebaseAnalytics.getInstance(this);

        // The drawer header shows one profile built from the app name, the developer_email string
        // and the logo drawable.
        accountHeader = new AccountHeaderBuilder().withActivity(this).withHeaderBackground(R.drawable.navigation_cover)
                .addProfiles(new com.mikepenz.materialdrawer.model.interfaces.IProfile[]{
                        new ProfileDrawerItem().withName(getResources().getString(R.string.app_name)).withEmail(getResources().getString(R.string.developer_email)).withIcon(R.drawable.logo_cover)
                }).build();


        // withSelectedItem(-1L) leaves no item highlighted, and every item is non-selectable. Each
        // click listener returns false, leaving the drawer's own click handling to run afterwards.
        drawer = new DrawerBuilder().withActivity(this).withSelectedItem(-1L)
                .withAccountHeader(accountHeader)
                .withToolbar(toolbar)
                .addDrawerItems(
                        new PrimaryDrawerItem()
                                .withSelectable(false).withName(R.string.app_name),
                        new PrimaryDrawerItem().withSelectable(false).withName("Open Instagram").withIcon(R.drawable.ic_instagram).withOnDrawerItemClickListener(new com.mikepenz.materialdrawer.Drawer.OnDrawerItemClickListener() {
                            @Override
                            public boolean onItemClick(View view, int position, com.mikepenz.materialdrawer.model.interfaces.IDrawerItem drawerItem) {
                                // An installed Instagram app is launched directly, and this screen
                                // stays open.
                                if (isPackageInstalled("com.instagram.android")) {
                                    Intent intent = getPackageManager().getLaunchIntentForPackage("com.instagram.android");
                                    startActivity(intent);
                                } else {

                                    try {
                                        // The market URI opens the store app; when no activity
                                        // handles it, the web store page is opened instead.
                                        startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("market://details?id=com.instagram.android")));
                                    } catch (android.content.ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("http://play.google.com/store/apps/details?id=com.instagram.android")));
                                    } catch (NullPointerException e) {
                                        Toast.makeText(getApplicationContext(), "Instagram is not installed!", Toast.LENGTH_SHORT).show();
                                    }
                                    // Only the store branch closes this screen, after either the
                                    // store was opened or the toast was shown.
                                    finish();
                                }
                                return false;
                            }
                        }),
                        new PrimaryDrawerItem().withSelectable(false).withName("Gallery").withIcon(R.drawable.ic_collections_black_24dp).withOnDrawerItemClickListener(new com.mikepenz.materialdrawer.Drawer.OnDrawerItemClickListener() {
                            @Override
                            public boolean onItemClick(View view, int position, com.mikepenz.materialdrawer.model.interfaces.IDrawerItem drawerItem) {
                                // Gallery, Guide and About us each start their activity on top of
                                // this one without finishing it.
                                Intent intent = new Intent(getApplicationContext(), GallaryActivity.class);
                                startActivity(intent);
                                return false;
                            }
                        }),
                        new PrimaryDrawerItem().withSelectable(false).withName("Guide").withIcon(R.drawable.ic_info_black_24dp).withOnDrawerItemClickListener(new com.mikepenz.materialdrawer.Drawer.OnDrawerItemClickListener() {
                            @Override
                            public boolean onItemClick(View view, int position, com.mikepenz.materialdrawer.model.interfaces.IDrawerItem drawerItem) {
                                Intent intent = new Intent(getApplicationContext(), AppIntroductionActivity.class);
                                startActivity(intent);
                                return false;
                            }
                        }),
                        new PrimaryDrawerItem().withSelectable(false).withName("Recommend to friends").withIcon(R.drawable.ic_share_black_24dp).withOnDrawerItemClickListener(new com.mikepenz.materialdrawer.Drawer.OnDrawerItemClickListener() {
                            @Override
                            public boolean onItemClick(View view, int position, com.mikepenz.materialdrawer.model.interfaces.IDrawerItem drawerItem) {
                                Intent i = new Intent();
                                i.setAction(android.content.Intent.ACTION_SEND);
                                i.setType("text/plain");
                                // The share text names the app and links to its store page by this
                                // package's name, and the chooser title repeats the app name.
                                i.putExtra(android.content.Intent.EXTRA_TEXT,"Download Instagram photos and videos with "+getResources().getString(R.string.app_name)+". https://play.google.com/store/apps/details?id=" + getPackageName());
                                Intent shareIntent = Intent.createChooser(i, "Share " + getResources().getString(R.string.app_name));
                                startActivity(shareIntent);
                                return false;
                            }
                        }),
                        new PrimaryDrawerItem().withSelectable(false).withName("Rate us").withIcon(R.drawable.ic_star_black_24dp).withOnDrawerItemClickListener(new com.mikepenz.materialdrawer.Drawer.OnDrawerItemClickListener() {
                            @Override
                            public boolean onItemClick(View view, int position, com.mikepenz.materialdrawer.model.interfaces.IDrawerItem drawerItem) {
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=" + getPackageName())));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                                }
                                return false;
                            }
                        }),
                        new PrimaryDrawerItem().withSelectable(false).withName("More apps").withIcon(R.drawable.ic_apps_black_24dp).withOnDrawerItemClickListener(new com.mikepenz.materialdrawer.Drawer.OnDrawerItemClickListener() {
                            @Override
                            public boolean onItemClick(View view, int position, com.mikepenz.materialdrawer.model.interfaces.IDrawerItem drawerItem) {

                                try {
                                    // Lists the publisher's apps by the developer_account_name
                                    // string, falling back to the web store page when no app
                                    // handles market links.
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://search?q=pub:" + getString(R.string.developer_account_name))));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/developer?id=" + getString(R
                                                    .string.developer_account_name))));
                                }
                                return false;
                            }
                        }),
                        new PrimaryDrawerItem().withSelectable(false).withName("Join our community").withIcon(R.drawable.ic_forum_black_24dp).withOnDrawerItemClickListener(new com.mikepenz.materialdrawer.Drawer.OnDrawerItemClickListener() {
                            @Override
                            public boolean onItemClick(View view, int position, com.mikepenz.materialdrawer.model.interfaces.IDrawerItem drawerItem) {

                                // Opens the community page in whatever app handles the URL; no
                                // fallback is attempted.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://community.example/")));
                                return false;
                            }
                        }),
                        new PrimaryDrawerItem().withSelectable(false).withName("About us").withIcon(R.drawable.ic_info_black_24dp).withOnDrawerItemClickListener(new com.mikepenz.materialdrawer.Drawer.OnDrawerItemClickListener() {
                            @Override
                            public boolean onItemClick(View view, int position, com.mikepenz.materialdrawer.model.interfaces.IDrawerItem drawerItem) {
                                Intent intent = new Intent(getApplicationContext(), AboutUsActivity.class);
                                startActivity(intent);

                                return false;
                            }
                        })
                ).withSavedInstance(savedInstanceState).build();
        // The drawer was already built with this toolbar, so setting it as the action bar here and
        // showing a menu icon lets onOptionsItemSelected open the drawer on the home button.
        if (toolbar != null) {
            toolbar.setTitle(appName);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp);
        }


        bannerAdView = (AdView) findViewById(R.id.adView);
        // Both ad requests register the device id held in the test_device_id string as a test
        // device.
        adRequest = new AdRequest.Builder().addTestDevice(getResources().getString(R.string.test_device_id)).build();
        bannerAdView.loadAd(adRequest);
        // The banner is made visible only inside onAdLoaded, so no empty banner space appears when
        // loading fails.
        bannerAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                bannerAdView.setVisibility(View.VISIBLE);
            }
        });



        // The native ad loads now but stays hidden; it is revealed after a save or a finished
        // download, and only when nativeAdLoaded is true.
        nativeAdView = (NativeExpressAdView) findViewById(R.id.NativeadView);
        nativeAdRequest = new AdRequest.Builder().addTestDevice(getResources().getString(R.string.test_device_id)).build();
        nativeAdView.loadAd(nativeAdRequest);
        nativeAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                nativeAdLoaded=true;
            }
        });


       /* Check the app permissions*/
        checkPermissions();

/*Bind the views*/
        bindViews();


        // When a download from an earlier visit is still running, the progress panel shows at
        // once; onPostResume then reattaches the receiver and reloads the thumbnail.
        if (isServiceRunning(DownloadService.class)) {
            progressLayout.setVisibility(View.VISIBLE);
        }

    }

   //Requests the storage, network, boot and vibrate permissions if any of them is missing
    private void checkPermissions() {
        // One missing permission out of the five is enough to request all five again.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_NETWORK_STATE)
                        != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.RECEIVE_BOOT_COMPLETED)
                        != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.VIBRATE)
                        != PackageManager.PERMISSION_GRANTED)
        // Do not have the permission
        {

            // Both branches make the same request with code 1, so whether a rationale would be
            // shown does not change what happens.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                requestAppPermissions(1,
                        new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest
                                .permission.ACCESS_NETWORK_STATE,

                                android.Manifest.permission.RECEIVE_BOOT_COMPLETED, android.Manifest
                                .permission.VIBRATE});

            } else {
                requestAppPermissions(1,
                        new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest
                                .permission.ACCESS_NETWORK_STATE,

                                android.Manifest.permission.RECEIVE_BOOT_COMPLETED, android.Manifest
                                .permission.VIBRATE});
            }
        }
    }

    /**
     * The request code is 1 at every call in this class.
     */
    private void requestAppPermissions(int requestCode, final String[] requestedPermissions) {
        ActivityCompat.requestPermissions(this, requestedPermissions, requestCode);
    }
    
    @Override
    public void onBackPressed() {
// When DownloadService is running, back stops Broadcastservice; in every case the screen then
// finishes.
if(isServiceRunning(DownloadService.class)){
  stopService(new Intent(this,Broadcastservice.class));

}
    finish();
    
    }

    /**
     * Looks up every view by id and wires the click handlers. It must run after setContentView,
     * and onPostResume, the receiver and LoadMediaTask all use the views it binds.
     */
    private void bindViews() {
        instaImageView = (ImageView) findViewById(R.id.img_instaimage);
        instaVideoView = (ImageView) findViewById(R.id.img_instavideo);
        playButton = (ImageView) findViewById(R.id.start);
        logoLayout = (RelativeLayout) findViewById(R.id.img_logo);
        loadingLayout = (RelativeLayout) findViewById(R.id.loutPBar);
        linkText = (TextView) findViewById(R.id.txt_link);
        progressText = (TextView) findViewById(R.id.txt_progress);
        outOfText = (TextView) findViewById(R.id.txt_outof);
        videoLayout = (RelativeLayout) findViewById(R.id.lyout_video);
        shareLayout = (RelativeLayout) findViewById(R.id.lyout_share);
        repostLayout = (RelativeLayout) findViewById(R.id.lyout_repost);
        deleteLayout = (RelativeLayout) findViewById(R.id.lyout_delete);
        optionsLayout = (LinearLayout) findViewById(R.id.loutOption);
        startLayout = (RelativeLayout) findViewById(R.id.lyout_start);
        progressLayout = (RelativeLayout) findViewById(R.id.lyout_progress);
        cancelLayout = (RelativeLayout) findViewById(R.id.lyout_cancel);
        shareCard = (CardView) findViewById(R.id.CardViewShare);
        rateCard = (CardView) findViewById(R.id.CardViewRate);
        feedbackButton = (Button) findViewById(R.id.btn_feedbak);
        rateButton = (Button) findViewById(R.id.btn_ratenow);
        downloadProgressBar = (ProgressBar) findViewById(R.id.prog_download);
        loadingBar = (ProgressBar) findViewById(R.id.pBar);
        // Broadcastservice is started only when it is not already running, so later launches do
        // not issue a second startService.
        if(!isServiceRunning(Broadcastservice.class)) {
            startService(new Intent(this, Broadcastservice.class));
        }
        // Reads videoFile at click time, so it opens whatever file the field holds at that moment.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Uri videoUri = FileProvider.getUriForFile(getApplicationContext(),getApplicationContext().getPackageName()+".provider",videoFile);
                Intent myIntent = new Intent();
                myIntent.setAction(android.content.Intent.ACTION_VIEW);
                myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                myIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                myIntent.setDataAndType(videoUri, "video/*");
                try {
                    startActivity(myIntent);
                } catch (android.content.ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), "No app found to open this file.", Toast.LENGTH_LONG).show();
                }
                startLayout.setVisibility(View.GONE);

            }
        });


        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Broadcasts "cancel_download" and at once resets this screen to the logo view
                // without waiting for any reply.
                Intent intent = new Intent("cancel_download");
                sendBroadcast(intent);

                instaImageView.setVisibility(View.GONE);
                instaVideoView.setVisibility(View.GONE);
                videoLayout.setVisibility(View.GONE);
                progressLayout.setVisibility(View.GONE);
                logoLayout.setVisibility(View.VISIBLE);
                optionsLayout.setVisibility(View.GONE);
            }
        });
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A videoUrl of "null" means the last load found a photo; otherwise a video was
                // found, and videoPath tells whether its download has finished.
                if (videoUrl.equalsIgnoreCase("null")) {
                    sharePhoto("Share");
                }else {
                    if(videoPath.equalsIgnoreCase("null")){
                        Toast.makeText(getApplicationContext(),"Please wait while download is completed",Toast.LENGTH_LONG).show();
                    }else{
                        shareVideo("Share");



                    }

                }

            }
        });
        repostLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Repost makes the same photo-or-video decision as share, but the share methods
                // then pin the intent to the Instagram package.
                if (videoUrl.equalsIgnoreCase("null")) {
                    sharePhoto("Repost");


                } else {
                    if(videoPath.equalsIgnoreCase("null")){
                        Toast.makeText(getApplicationContext(),"Please wait while download is completed",Toast.LENGTH_LONG).show();
                    }else{
                        shareVideo("Repost");
                    }

                }
            }
        });
        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Because videoFile holds the last saved image or video, this deletes either kind;
                // with nothing saved yet it only resets the views and hides the options, ad and
                // cards.
                if (videoFile != null) {
                    videoFile.delete();
                }
                logoLayout.setVisibility(View.VISIBLE);
                instaImageView.setVisibility(View.GONE);
                instaVideoView.setVisibility(View.GONE);
                videoLayout.setVisibility(View.GONE);
                progressLayout.setVisibility(View.GONE);
                optionsLayout.setVisibility(View.GONE);
                if(nativeAdView!=null){
                    nativeAdView.setVisibility(View.GONE);
                }

                shareCard.setVisibility(View.GONE);
                rateCard.setVisibility(View.GONE);
            }
        });
        // The logo opens Instagram and closes this screen; if the app is missing it opens its
        // store listing and closes as well.
        logoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (isPackageInstalled("com.instagram.android")) {
                    Intent intent = getPackageManager().getLaunchIntentForPackage("com.instagram.android");
                    startActivity(intent);
                    finish();
                } else {
                    /*Redirect to playstore for installing Instagram*/
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.instagram.android")));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=com.instagram.android")));
                    } catch (NullPointerException e) {
                        Toast.makeText(getApplicationContext(), "Instagram is not installed!", Toast.LENGTH_SHORT).show();
                    }
                    finish();
                }

            }
        });
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id="
                                    + getPackageName())));
                }
            }
        });
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Screen height and width, the device name from getDeviceModel and the SDK level
                // are placed in the email body ahead of the request for details.
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int height = displayMetrics.heightPixels;
                int width = displayMetrics.widthPixels;
                PackageManager manager = getApplicationContext().getPackageManager();
                PackageInfo info = null;
                try {
                    info = manager.getPackageInfo(
                            getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e2) {
                    e2.printStackTrace();
                }


                String versionName = info.versionName;
                Intent email = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type limits the chooser to apps that handle email.
                email.setType("message/rfc822");
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.developer_email)});
                // The subject is the app name followed directly by the version name, with no
                // separator between them.
                email
                        .putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name) + versionName);
                email.putExtra(Intent.EXTRA_TEXT, "\n Device :" + getDeviceModel()
                        + "\n SystemVersion:" + android.os.Build.VERSION.SDK_INT
                        + "\n Display Height:" + height + "px" + "\n Display Width:"
                        + width + "px\n\n" + "Please write a detailed email about the problem so we can better assist you. A screenshot of the problem is very helpful.\n");
                startActivity(Intent.createChooser(email, "Send Email"));
            }
        });
        shareCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent();
                i.setAction(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_TEXT,"Download Instagram photos and videos with "+getResources().getString(R.string.app_name)+". https://play.google.com/store/apps/details?id=" + getPackageName());
                Intent shareIntent = Intent.createChooser(i, "Share " + getResources().getString(R.string.app_name));
                startActivity(shareIntent);

            }
        });

    }

    /**
     * Both branches attach videoUri, the file Uri set by progressReceiver, with a read grant and
     * the same text. Repost also pins the intent to the Instagram package, so the chooser lists
     * only that app's matching activities.
     */
    private void shareVideo(String sharingType) {

        if (sharingType.equalsIgnoreCase("Repost")) {
            Intent videoShareIntent = new Intent(android.content.Intent.ACTION_SEND);
            videoShareIntent.setType("video/*");
            videoShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Downloaded using " + appName + " Android app");
            videoShareIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
            videoShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            videoShareIntent.setPackage("com.instagram.android");

            startActivity(Intent.createChooser(videoShareIntent, "Share video using"));
        } else {
            Intent videoShareIntent = new Intent(android.content.Intent.ACTION_SEND);
            videoShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Downloaded using " + appName + " Android app");
            videoShareIntent.setType("video/*");
            videoShareIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
            videoShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(videoShareIntent, "Share video using"));
        }
    }

    /**
     * Works only while the image view shows a photo. It writes the bitmap again under
     * imageFileName in the images folder, overwriting the file that saveAndShareImage wrote, then
     * sends it much as shareVideo sends a video.
     */
    private void sharePhoto(String sharingtype) {
        if (instaImageView.getVisibility() == View.VISIBLE) {
            if (drawnBitmap == null) {
                // The drawing cache is captured here only when no earlier save left a bitmap
                // behind.
                instaImageView.buildDrawingCache(true);
                drawnBitmap = instaImageView.getDrawingCache(true);
            }
            repostFolder = new File(Environment.getExternalStorageDirectory() + File.separator + AppConstants.rootFolder + File.separator + AppConstants.imagesFolder + File.separator);
            if (!repostFolder.exists()) {
                repostFolder.mkdirs();
            }
            // With no file name, the toast is shown and nothing is shared.
            if (imageFileName != null) {
                imageFile = new File(repostFolder, imageFileName);
            } else {
                Toast.makeText(getApplicationContext(), "There has been a problem while sharing the " +
                        "image. Please contact us", Toast.LENGTH_LONG).show();
                return;
            }
            FileOutputStream fileOutputStream;
            try {
                // Passing false overwrites the file instead of appending, and 100 is the highest
                // JPEG quality. If writing fails, the error is only logged and imageUri keeps
                // whatever value it had before.
                fileOutputStream = new FileOutputStream(imageFile, false);
                drawnBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                fileOutputStream.close();
                imageUri = Uri.fromFile(imageFile);

            } catch (Exception e) {
                Log.i("save", "" + e);
            }
            // Repost pins the intent to the Instagram package; Share leaves the chooser open to
            // every app that accepts image/JPEG.
            if (sharingtype.equalsIgnoreCase("Repost")) {
                Intent photoShareIntent = new Intent(android.content.Intent.ACTION_SEND);
                photoShareIntent.setType("image/JPEG");
                photoShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Downloaded using " + appName + " Android app");
                photoShareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                photoShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                photoShareIntent.setPackage("com.instagram.android");

                startActivity(Intent.createChooser(photoShareIntent, "Share photo using"));
            } else {
                Intent photoShareIntent = new Intent(android.content.Intent.ACTION_SEND);
                photoShareIntent.setType("image/JPEG");
                photoShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Downloaded using " + appName + " Android app");
                photoShareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                photoShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(photoShareIntent, "Share photo using"));
            }

        } else {
            Toast.makeText(getApplicationContext(), "Select image from Instagram", Toast.LENGTH_LONG).show();
        }

    }


    /**
     * Reads from the "pref" file, which is separate from "appstart" and AppConstants.prefsName. A
     * missing key gives "0", which has no URL protocol, so the thumbnail fetch in onPostResume
     * then only logs the error.
     */
    private String getPreference(String key) {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
        return prefs.getString(key, "0");
    }


    /**
     * Runs one link load. onPreExecute resets the views, doInBackground fetches and parses on a
     * worker thread, and onPostExecute picks the photo or video path on the UI thread;
     * onPostResume creates a new instance for each load.
     */
    public class LoadMediaTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {

            return loadMedia(voids);
        }

        @Override
        protected void onPostExecute(Void voids) {
            showMedia(voids);
        }

        protected Void loadMedia(Void[] voids) {


            // Reads the link from the text view on the worker thread; onPostResume sets that text
            // just before calling execute.
            instagramLink = linkText.getText().toString();
            Log.i("Doc", "" + instagramLink);
            try {
                Log.i("Doc", "" + instagramLink);
                // A link without a video tag is a photo, whatever an earlier link was.
                videoUrl = "null";
                // jsoup fetches and parses the page. An IOException here skips the rest of the
                // block, so thumbnailLink and thumbnailBitmap keep their values from any earlier
                // load.
                pageDocument = org.jsoup.Jsoup.connect(instagramLink).get();
                Log.i("Doc", "" + pageDocument);

                // Every meta tag is scanned; when a property appears more than once, the last tag
                // wins.
                for (Element metaTag : pageDocument.select("meta")) {

                    String property = metaTag.attr("property");
                    // og:image gives the thumbnail used for both photos and videos.
                    if (property != null && property.equals("og:image")) {
                        thumbnailLink = metaTag.attr("content");
                        Log.i("src", "" + thumbnailLink);
                    }
                    if (property != null && property.equals("og:description")) {
                        username = metaTag.attr("content");
                        String userString[] = username.split(" ");
                        // Takes the sixth space-separated word of the description as the handle,
                        // minus "@". A description with fewer than six words is kept whole.
                        if (userString.length > 5)
                            username = userString[5].replace("@", "");
                        Log.i("src", "" + username);
                    }
                }
                // Fetches the same link a second time just to look for og:video:secure_url. When
                // that tag is missing, videoUrl stays "null".
                videoPageDocument = org.jsoup.Jsoup.connect(instagramLink).get();
                for (Element metaTag : videoPageDocument.select("meta")) {
                    String property = metaTag.attr("property");
                    if (property != null && property.equals("og:video:secure_url")) {
                        videoUrl = metaTag.attr("content");
                    }
                }
                // The thumbnail is downloaded within the background step, so showMedia can set it
                // without any network work on the UI thread.
                thumbnailUrl = new URL(thumbnailLink);
                thumbnailBitmap = BitmapFactory.decodeStream(thumbnailUrl.openConnection()
                        .getInputStream());

            } catch (IOException e) {
                // Only IOException is caught; a thumbnail link that is still null gives
                // MalformedURLException, a subclass of it, and ends here too.
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the UI thread after loadMedia. A photo is shown and then saved after a 700 ms
         * delay; for a video the thumbnail is set on the hidden image view and the download goes
         * to DownloadService.
         */
        protected void showMedia(Void voids) {

            try {
                logoLayout.setVisibility(View.GONE);
                if (videoUrl.equalsIgnoreCase("null")) {
                    instaImageView.setVisibility(View.VISIBLE);
                    instaVideoView.setVisibility(View.GONE);
                    instaImageView.setImageBitmap(thumbnailBitmap);
                    videoLayout.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.GONE);
                    loadingBar.setVisibility(View.GONE);
                    // The delay gives the newly visible image view a layout and draw pass before
                    // saveAndShareImage reads its drawing cache.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            saveAndShareImage();
                        }
                    }, 700);


                } else {
                    instaImageView.setVisibility(View.GONE);
                    instaImageView.setImageBitmap(thumbnailBitmap);
                    startVideoDownload();

                }
            } catch (NullPointerException e) {
                // A NullPointerException anywhere above hides the loading views and shows a toast,
                // while the logo stays hidden.
                loadingLayout.setVisibility(View.GONE);
                loadingBar.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(),
                        "Failed to load media. Please contact us"
                       , Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            // Broadcasts "close_notification" before each new load, then hides the previous result
            // and resets the progress views to zero.
            Intent intent=new Intent("close_notification");
            sendBroadcast(intent);

            instaImageView.setVisibility(View.GONE);
            videoLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);

            // The image view keeps the previous thumbnail until showMedia sets the one fetched by
            // this load.
            instaImageView.setImageBitmap(thumbnailBitmap);
            downloadProgressBar.setProgress(0);
            outOfText.setText("0/100");
            progressText.setText("0%");
        }


    }

    /**
     * For id 0, builds a horizontal progress dialog running from 0 to 100 that the user cannot
     * cancel; it is shown here as well as returned. Any other id yields null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 0:
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(this);
                }
                progressDialog.setMessage("Preparing video for repost...");
                progressDialog.setIndeterminate(false);
                progressDialog.setMax(100);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(false);
                progressDialog.show();
                dialog = progressDialog;
                break;
            default:
        }
        return dialog;
    }


    /*Downloading image*/
    String hour;
    /**
     * Together with hour, these fields hold the date parts of the last file name built;
     * saveAndShareImage and startVideoDownload each overwrite all four before use.
     */
    String minute;
    String day;
    String year;

    /**
     * Captures the visible image view as a bitmap, writes it as a JPEG into the images folder
     * under a new name and asks the media scanner to index it. On success it reveals the options,
     * the cards and a loaded native ad; on failure it shows a toast and leaves them as they were.
     */
    private void saveAndShareImage() {
        instaImageView.buildDrawingCache(true);
        drawnBitmap = instaImageView.getDrawingCache(true);
        Calendar c = Calendar.getInstance();
        SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
        SimpleDateFormat dayFormat = new SimpleDateFormat("d");
        SimpleDateFormat hourFormat = new SimpleDateFormat("h");
        SimpleDateFormat minuteFormat = new SimpleDateFormat("m");
        year = yearFormat.format(c.getTime());
        hour = hourFormat.format(c.getTime());
        day = dayFormat.format(c.getTime());
        minute = minuteFormat.format(c.getTime());
        // The name is "IMG_", a number from 0 to 99, then the year, day of month, 12-hour hour and
        // minute, none zero-padded. Day 3, hour 4 and minute 5 end the name in 345.jpg, and
        // because the parts run together, day 1 hour 12 and day 11 hour 2 both give 112.
        imageFileName = "IMG_" + new Random().nextInt(100) + year + day + hour + minute + ".jpg";
        // The saved image is stored in videoFile, so the delete handler treats it as the current
        // media file.
        videoFile = new File(repostFolder, imageFileName);
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(videoFile, false);
            drawnBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.close();

            savedPath = repostFolder.getPath();
            savedPath += imageFileName;
            // Let the media scanner add the saved image to the gallery

            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(videoFile);
            mediaScanIntent.setData(contentUri);
            sendBroadcast(mediaScanIntent);
            optionsLayout.setVisibility(View.VISIBLE);
            if(nativeAdView!=null && nativeAdLoaded) {
                nativeAdView.setVisibility(View.VISIBLE);
            }
            shareCard.setVisibility(View.VISIBLE);
            rateCard.setVisibility(View.VISIBLE);


        } catch (Exception e) {

            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Failed to save the image.", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Builds a video file name, switches from the logo to the progress panel and starts
     * DownloadService with the video URL, the file name and the thumbnail link.
     */
    private void startVideoDownload() {
        loadingLayout.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);
        Calendar c = Calendar.getInstance();
        SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
        SimpleDateFormat dayFormat = new SimpleDateFormat("d");
        SimpleDateFormat hourFormat = new SimpleDateFormat("h");
        SimpleDateFormat minuteFormat = new SimpleDateFormat("m");
        year = yearFormat.format(c.getTime());
        hour = hourFormat.format(c.getTime());
        day = dayFormat.format(c.getTime());
        minute = minuteFormat.format(c.getTime());
        // Same naming scheme as for images, with the "Video_" prefix and ".mp4"; the service
        // receives only the name, and the finished path comes back in the "path" extra.
        videoFileName = "Video_" + new Random().nextInt(100) + year + day + hour + minute + ".mp4";
        logoLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        // The receiver is registered before the service starts, so the earliest progress
        // broadcasts already reach it.
        registerReceiver(progressReceiver, new IntentFilter("update_progress"));
        Intent intent = new Intent(this, DownloadService.class);
        intent.putExtra("url", videoUrl);
        intent.putExtra("video_fname", videoFileName);
        intent.putExtra("thumb", thumbnailLink);
        startService(intent);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();


    }

    @Override
    protected void onResume() {
        super.onResume();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        finish();
    }


    @Override
    protected void onPostResume() {
        // The "appstart" preferences are read below for a pending "link" and its "flag".
        SharedPreferences sharedPreferences = getSharedPreferences("appstart", MODE_PRIVATE);
        // Allows network calls on the main thread.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            // permitAll lifts every StrictMode check on the main thread, not only the network
            // ones, from this point on.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        linkText = (TextView) findViewById(R.id.txt_link);
        // When a download is running on return to this screen, the progress panel and receiver are
        // restored and the thumbnail is fetched again from the "thumb" key of the "pref" file.
        if (isServiceRunning(DownloadService.class)) {
            logoLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
            registerReceiver(progressReceiver,new IntentFilter("update_progress"));
            // The thumbnail is fetched on a worker thread, as in the receiver.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        thumbnailUrl = new URL(getPreference("thumb"));
                        thumbnailBitmap = BitmapFactory.decodeStream(thumbnailUrl.openConnection()
                                .getInputStream());
                    } catch (MalformedURLException e) {
                        Log.i("", "" + e);
                    } catch (IOException e) {
                        Log.i("", "" + e);
                    }
                }
            });
        }
        // A launch intent with "flag" 1 takes priority over the stored link; its "link" is loaded
        // only when it differs from the shown text and no download is running.
        if (getIntent().getIntExtra("flag", 0) == 1) {

            // Comparing with linkText stops later resumes with the same intent from reloading the
            // link, because the intent extra itself is never cleared.
            if (!linkText.getText().toString().equalsIgnoreCase(getIntent().getStringExtra("link"))) {
                if(!isServiceRunning(DownloadService.class)){
                    linkText.setText(getIntent().getStringExtra("link"));
                    loadingLayout.setVisibility(View.VISIBLE);
                    loadingBar.setVisibility(View.VISIBLE);
                    new LoadMediaTask().execute();
                    // Only the stored flag in "appstart" is reset here; commit writes it
                    // synchronously before the method goes on.
                    SharedPreferences.Editor editor=sharedPreferences.edit();
                    editor.putInt("flag",0);
                    editor.commit();
                }

            }

        }else if (sharedPreferences.getInt("flag",0) == 1&& sharedPreferences.getString("link","null").contains("instagram")) {

            // Otherwise a stored flag of 1 with a stored link containing "instagram" starts the
            // same load; a missing link reads as "null" and fails that check.
            if (!linkText.getText().toString().equalsIgnoreCase(sharedPreferences.getString("link","null"))) {
                if(!isServiceRunning(DownloadService.class)){
                    linkText.setText(sharedPreferences.getString("link","null"));
                    loadingLayout.setVisibility(View.VISIBLE);
                    loadingBar.setVisibility(View.VISIBLE);
                    new LoadMediaTask().execute();
                    SharedPreferences.Editor editor=sharedPreferences.edit();
                    editor.putInt("flag",0);
                    editor.commit();
                }

            }
        }
        // The superclass call comes last, after any load has been started.
        super.onPostResume();
    }

    /**
     * Matches running services by fully qualified class name; Integer.MAX_VALUE is passed as the
     * limit so that no entry is cut off.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        switch (id) {
            // The home button opens the drawer and then falls through to the superclass, as the
            // Instagram item does; only the gallery item returns true directly.
            case android.R.id.home:
                if (drawer != null) {
                    drawer.openDrawer();
                }
                break;
            case R.id.action_gallary:
                Intent intent = new Intent(this, GallaryActivity.class);
                startActivity(intent);
                return true;

            case R.id.instagram:
                // Same launch-or-store flow as the logo click, and both branches end in finish().
                if (isPackageInstalled("com.instagram.android")) {
                    intent = getPackageManager().getLaunchIntentForPackage("com.instagram.android");
                    startActivity(intent);
                    finish();
                } else {
                    /*Redirect to playstore for installing Instagram*/
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.instagram.android")));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=com.instagram.android")));
                    } catch (NullPointerException e) {
                        Toast.makeText(getApplicationContext(), "Instagram is not installed!", Toast.LENGTH_SHORT).show();
                    }
                    finish();
                }

                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * GET_ACTIVITIES is passed to getPackageInfo. Only the exception matters here:
     * NameNotFoundException means the package is not installed.
     */
    private boolean isPackageInstalled(String packagename) {
        boolean found = true;

        PackageManager packageManager = getPackageManager();
        try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            found = false;
        }
        return found;
    }
   
    /**
     * The intro shows until "AppIntro" is stored as false in AppConstants.prefsName. A missing key
     * means it shows.
     */
    public Boolean shouldShowIntro(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                AppConstants.prefsName, Context.MODE_PRIVATE);
        return prefs.getBoolean("AppIntro", true);
    }
  
    /**
     * Builds a readable device name for the feedback email. Manufacturer "acme" with model "acme
     * x1" gives "Acme X1", and with model "Z 5" it gives "Acme Z 5", leaving the model unchanged.
     * startsWith is case-sensitive, so "Acme" with "acme x1" gives "Acme acme x1".
     */
    public static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalizeWords(model);
        } else {
            return capitalizeWords(manufacturer) + " " + model;
        }
    }
    
    /**
     * Uppercases the first letter of each whitespace-separated word and copies every other
     * character unchanged, so no letter is lowercased; null and empty input come back as they are.
     * The first letter need not be the first character, so "1x" becomes "1X".
     */
    private static String capitalizeWords(String s) {
        if (TextUtils.isEmpty(s))
            return s;
        char[] chars = s.toCharArray();
        boolean found = false;
        String result = "";
        for (int i = 0; i < chars.length; i++) {
            // found stays true until the next whitespace, so only the first letter of each word is
            // changed.
            if (!found && Character.isLetter(chars[i])) {
                result = result + Character.toUpperCase(chars[i]);
                found = true;
            } else if (Character.isWhitespace(chars[i])) { // You can add other chars here
                found = false;
                result = result + chars[i];
            } else {
                result = result + chars[i];
            }
        }
        return result;
    }
}
