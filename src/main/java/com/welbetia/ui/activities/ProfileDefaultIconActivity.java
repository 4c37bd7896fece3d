/*
 * Lets the user pick one of the default avatar images stored under default_avatars in the app's
 * files directory. onCreate turns the directory listing into absolute paths, shows them in a grid
 * through AvatarAdapter, and on a tap returns the chosen path to the caller in the "file" extra
 * with RESULT_OK, then finishes. The adapter and the click handler share avatarPaths, so grid
 * positions index straight into that array.
 */
package com.welbetia.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.util.image.ImageUtil;

import java.io.File;

public final class ProfileDefaultIconActivity extends BaseActivity {
    /**
     * Absolute paths of the avatar files, in the order File.list returned them; empty when the
     * directory could not be listed.
     */
    private String[] avatarPaths;

    public ProfileDefaultIconActivity() {
        super();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File defaultImagePathDir = new File(this.getFilesDir(), "default_avatars");
        this.avatarPaths = defaultImagePathDir.list();

        // File.list gives null when the directory is missing or cannot be read, so an empty array
        // keeps getCount and the grid working with no items.
        if (this.avatarPaths==null) {
            this.avatarPaths = new String[0];
        }else{
            // list returns bare names, so each entry is prefixed in place: a name like a.png
            // becomes the directory's absolute path, a separator, then a.png.
            String absolutePathPrefix = defaultImagePathDir.getAbsolutePath() + File.separator;
            for (int i = 0; i < this.avatarPaths.length; i++) {
                this.avatarPaths[i] = absolutePathPrefix + this.avatarPaths[i];
            }
        }
        this.setContentView(R.layout.activity_profile_icon);
        setToolbarTitle((Toolbar) findViewById(R.id.main_toolbar), getResources().getString(R.string.title_activity_profile_icon));
        AvatarAdapter mAdapter = new AvatarAdapter(this);
        GridView mGridView = (GridView)this.findViewById(R.id.profile_icons_grid);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                String file = avatarPaths[pos];
                Intent chooseFile = new Intent();
                chooseFile.putExtra("file", file);
                // The caller receives the full file path, not the grid position.
                setResult(RESULT_OK, chooseFile);
                finish();
            }
        });
    }

    public final class AvatarAdapter extends BaseAdapter {
        private final Context context;

        public AvatarAdapter(Context c) {
            super();
            this.context = c;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater li = ((LayoutInflater)this.context.getSystemService("layout_inflater"));
            // A recycled row is reused as is and only its image is replaced below.
            if (convertView == null) {
                convertView = li.inflate(R.layout.list_item_profile_icon, null);
            }
            ImageView imageView = (ImageView)convertView.findViewById(R.id.profile_icon);
            // The image is decoded from disk each time a row is bound.
            imageView.setImageDrawable(ImageUtil.decodeDrawableFromFile(avatarPaths[position]));
            return convertView;
        }

        @Override
        public final int getCount() {
            return avatarPaths.length;
        }

        @Override
        public final Object getItem(int position) {
            return avatarPaths[position];
        }

        @Override
        public final long getItemId(int position) {
            // Positions serve as ids, since the array is not changed after onCreate.
            return position;
        }
    }

}
