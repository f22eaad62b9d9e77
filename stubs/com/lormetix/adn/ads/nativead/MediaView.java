/* Stand-in for the LormeTix SDK: the view that shows a native ad's media content. */
package com.lormetix.adn.ads.nativead;

import android.content.Context;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }
}
