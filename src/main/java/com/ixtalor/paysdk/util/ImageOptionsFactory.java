/*
 * Builds xUtils image options that keep GIFs and scale images with FIT_XY, stretching them to fill
 * the view.
 */
package com.ixtalor.paysdk.util;

import android.widget.ImageView;

import org.xutils.image.ImageOptions;

public class ImageOptionsFactory {
    public static ImageOptions createImageOptions() {
        return new ImageOptions.Builder().setIgnoreGif(false)
                .setImageScaleType(ImageView.ScaleType.FIT_XY).build();

    }
}
