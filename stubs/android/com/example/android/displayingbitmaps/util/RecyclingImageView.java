// Stand-in for RecyclingImageView of Android's DisplayingBitmaps sample (sample code, not served):
// an ImageView with the constructors that the layouts and the code use.
package com.example.android.displayingbitmaps.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Unlike the sample's class, no drawable is told when it is shown or detached.
 */
public class RecyclingImageView extends ImageView {
    public RecyclingImageView(Context context) {
        super(context);
    }

    public RecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
