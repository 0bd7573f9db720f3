/*
 * Overrides only the three hooks of ImagesFragment, so loading, sorting, selection and the grid
 * itself are inherited as they are.
 */
package com.norbevia.instalord.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.norbevia.instalord.AppConstants;

import java.io.File;

/**
 * VIDEOS tab of the gallery: the IMAGES tab over <external storage>/InstaLord/Videos, where a tap
 * plays the video as MainActivity's play button does.
 */
public class VideosFragment extends ImagesFragment {
    @Override
    String folderName() {
        return AppConstants.videosFolder;
    }

    @Override
    Bitmap thumbnail(File file) {
        // MINI_KIND asks for a small frame; when no frame can be taken the result is null and the
        // platform's play icon is used instead.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
        return bitmap != null ? bitmap : BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_media_play);
    }

    @Override
    void open(int position) {
        // The file goes out as a FileProvider content URI whose authority is the package name plus
        // ".provider", which has to match the provider the app declares.
        Uri videoUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", files[position]);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Gives the player read access to that URI for this launch.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(videoUri, "video/*");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), "No app found to open this file.", Toast.LENGTH_LONG).show();
        }
    }
}
