package com.norbevia.instalord;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * The guide: how a post is saved. Its button stores "AppIntro"=false in AppConstants.prefsName,
 * which MainActivity.shouldShowIntro reads, and closes the guide.
 */
public class AppIntroductionActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_introduction);
        findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = getSharedPreferences(AppConstants.prefsName, MODE_PRIVATE).edit();
                // False means the guide has been seen; MainActivity.shouldShowIntro reads this
                // key.
                editor.putBoolean("AppIntro", false);
                // commit() writes synchronously, so the flag is on disk before finish() hands
                // control back and MainActivity checks it.
                editor.commit();
                finish();
            }
        });
    }
}
