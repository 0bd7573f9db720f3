/*
 * onCreateView loads the folder listing into files and builds a three-column grid whose adapter
 * reads that array and selectedPaths each time it draws a tile. A long press toggles a file's
 * absolute path in selectedPaths, then redraws the tiles and sets the gallery's static menu items.
 * refresh empties the selection and reads the folder again. folderName, thumbnail and open are the
 * hooks a subclass overrides to reuse the whole grid for another folder.
 */
package com.norbevia.instalord.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.norbevia.instalord.AppConstants;
import com.norbevia.instalord.GallaryActivity;
import com.norbevia.instalord.ShowImages;

import org.apache.commons.io.comparator.LastModifiedFileComparator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * IMAGES tab of the gallery: a grid of the files in <external storage>/InstaLord/Images, newest
 * first as in ShowImages. A tap opens ShowImages at the file's index; a long press selects or
 * unselects the file for GallaryActivity's delete and share.
 */
public class ImagesFragment extends Fragment {
    /**
     * Holds absolute paths, not positions, so a selection is matched by file and not by its place
     * in the list.
     */
    public List<String> selectedPaths = new ArrayList<>();
    /**
     * Starts empty so the adapter has a count before loadFiles runs; each load replaces the array
     * instead of editing it.
     */
    File[] files = new File[0];
    BaseAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        loadFiles();
        GridView gridView = new GridView(getContext());
        gridView.setNumColumns(3);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return files.length;
            }

            @Override
            public Object getItem(int position) {
                return files[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView tile = new ImageView(getContext());
                // 120 dp in pixels: at density 2.0 a tile is 240 px tall, and a selected tile's
                // frame is 240 / 12 = 20 px against 2 px when unselected.
                int size = (int) (120 * getResources().getDisplayMetrics().density);
                tile.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
                tile.setScaleType(ImageView.ScaleType.CENTER_CROP);
                tile.setImageBitmap(thumbnail(files[position]));
                // A selected tile gets an orange frame and is dimmed.
                boolean selected = selectedPaths.contains(files[position].getAbsolutePath());
                int frame = selected ? size / 12 : 2;
                tile.setPadding(frame, frame, frame, frame);
                tile.setBackgroundColor(selected ? Color.rgb(0xF7, 0x77, 0x37) : Color.DKGRAY);
                tile.setAlpha(selected ? 0.7f : 1f);
                return tile;
            }
        };
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open(position);
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                String path = files[position].getAbsolutePath();
                // remove returns false when the path was not there, which makes the same call a
                // toggle: the first long press adds, the second removes.
                if (!selectedPaths.remove(path)) {
                    selectedPaths.add(path);
                }
                // Redraws every tile so frames and dimming match the new selection, then shows or
                // hides delete and share.
                adapter.notifyDataSetChanged();
                updateMenu();
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });
        return gridView;
    }

    String folderName() {
        return AppConstants.imagesFolder;
    }

    Bitmap thumbnail(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at a quarter of the width and height, so a 1080x1080 file becomes a 270x270
        // bitmap.
        options.inSampleSize = 4;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    void open(int position) {
        Intent intent = new Intent(getContext(), ShowImages.class);
        // pos is the index in this newest-first list.
        intent.putExtra("pos", position);
        startActivity(intent);
    }

    void loadFiles() {
        // The folder is rootFolder/folderName()/ under external storage; folderName is what picks
        // the tab's folder.
        File[] list = new File(Environment.getExternalStorageDirectory(), AppConstants.rootFolder + "/" + folderName() + "/").listFiles();
        // listFiles returns null when the folder is missing or unreadable; an empty array keeps
        // getCount and the sort working.
        files = list == null ? new File[0] : list;
        // Newest modification time first, so position 0 is the latest save.
        Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
    }

    /**
     * Number of selected files.
     */
    public int getSelection() {
        return selectedPaths.size();
    }

    /**
     * Reloads the list, as after a delete, and clears the selection.
     */
    public void refresh() {
        selectedPaths.clear();
        loadFiles();
        // adapter is null until onCreateView has run, so refresh may come before the grid exists.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateMenu();
    }

    /**
     * Delete and share show while something is selected in this tab.
     */
    void updateMenu() {
        // The menu items are static on the gallery and stay null until its menu exists; shareItem
        // is taken to be set whenever deleteItem is.
        if (GallaryActivity.deleteItem != null) {
            GallaryActivity.deleteItem.setVisible(!selectedPaths.isEmpty());
            GallaryActivity.shareItem.setVisible(!selectedPaths.isEmpty());
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each tab sets the shared menu items again when it comes to the front, so they follow
        // that tab's selection and not the other tab's.
        if (isVisibleToUser) {
            updateMenu();
        }
    }
}
