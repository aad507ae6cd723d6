package com.seldemex.in.webapihelper;

import android.content.Context;

import com.galrotor.in.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * Image loader settings shared by every list: previews are cached in memory and on disk, and the
 * launcher icon stands in for a preview that fails.
 */
public class GetOption {
    private static ImageLoaderConfiguration config;

    public static synchronized ImageLoaderConfiguration getConfig(Context context) {
        if (config == null) {
            config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                    .defaultDisplayImageOptions(getOption())
                    .build();
        }
        return config;
    }

    public static DisplayImageOptions getOption() {
        return builder().build();
    }

    /**
     * As getOption, with corners rounded by the given radius in pixels.
     */
    public static DisplayImageOptions getFullOption(int cornerRadius) {
        return builder().displayer(new RoundedBitmapDisplayer(cornerRadius)).build();
    }

    /**
     * True for a usable preview URL: not null, not blank and not the text "null" that a JSON null
     * reads as.
     */
    public static boolean checkNotNull(String value) {
        return value != null && value.trim().length() > 0 && !value.equals("null");
    }

    private static DisplayImageOptions.Builder builder() {
        return new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.ic_launcher)
                .cacheInMemory(true)
                .cacheOnDisk(true);
    }
}
