/* Stand-in for the LormeTix SDK: a native ad image, by URL. */
package com.lormetix.adn.ads.nativead;

public class Image {
    private final String url;

    public Image(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
