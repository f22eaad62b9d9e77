/*
 * Loads remote images into ImageViews. displayWithListener serves a bitmap from the full-size LRU
 * cache when it can; otherwise it downloads on a three-thread pool and hands display and callback
 * to UiThread.runOnUiThread. The view's tag holds the most recently requested URL, so showBitmap
 * drops results meant for a view that has since been given another URL. showScaledBitmap shrinks
 * bitmaps larger than the view and keeps the shrunk copies in a second, smaller cache keyed by URL
 * and target size.
 */
package com.tornerel.tax.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.tornerel.tax.log.LogUtil;
import com.tornerel.tax.status.LoadResult;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

public class ImageLoader {
    public static final int maxWidth = 1920;
    public static final int maxHeight = 1080;
    public static final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * One eighth of the maximum heap in bytes; both caches measure entries by getByteCount, so the
     * units match. For example, a 256 MB heap gives a 32 MB budget.
     */
    public static final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8L);
    public static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(cacheSize) {
        @Override
        public int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /**
     * One sixteenth of the full-size budget, for example 2 MB when cacheSize is 32 MB.
     */
    public static final LruCache<String, Bitmap> scaledCache = new LruCache<String, Bitmap>(cacheSize / 16) {
        @Override
        public int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public static Bitmap getCachedBitmap(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        return memoryCache.get(url);
    }

    public static void display(ImageView view, String url) {
        displayWithListener(view, url, null);
    }

    /**
     * An empty URL only reports EMPTY_URL and leaves the view and its tag untouched. The view may
     * be null, in which case only the listener sees the result.
     */
    public static void displayWithListener(final ImageView view, final String url, final LoadCallback listener) {
        if (TextUtils.isEmpty(url)) {
            UiThread.runOnUiThread(() -> {
                if (listener != null) {
                    listener.onResult(null, LoadResult.EMPTY_URL);
                }
            });
            return;
        }
        // The tag is set before the cache lookup and the download, so showBitmap can tell whether
        // this request is still the latest one for the view.
        if (view != null) {
            view.setTag(url);
        }
        final Bitmap cached = getCachedBitmap(url);
        if (cached != null) {
            UiThread.runOnUiThread(() -> {
                showBitmap(view, url, cached);
                if (listener != null) {
                    listener.onResult(cached, LoadResult.SUCCESS);
                }
            });
            return;
        }

        executor.execute(() -> {
            Bitmap bitmap = null;
            // Stays in place when downloadBitmap returns null, which happens for a non-2xx
            // response, a failed bounds decode, a failed reset or a failed decode.
            LoadResult result = LoadResult.NETWORK_RESP_NOT_SUCCESS;
            try {
                bitmap = downloadBitmap(url);
                if (bitmap != null) {
                    result = LoadResult.SUCCESS;
                    // Bitmaps of a quarter of the budget or more are not cached. With a 32 MB
                    // budget the limit is 8 MB, and a 1920x1080 RGB_565 bitmap at 4,147,200 bytes
                    // fits under it.
                    if (bitmap.getByteCount() < cacheSize / 4) {
                        memoryCache.put(url, bitmap);
                    }
                }
            } catch (Exception e) {
                LogUtil.w("adsdk", "load image error: " + e);
                // Any exception other than SSLException, including a malformed URL, is reported as
                // a connection exception.
                result = e instanceof SSLException ? LoadResult.NETWORK_SSL_EXCEPTION : LoadResult.NETWORK_CONNECTION_EXCEPTION;
            }
            final Bitmap finalBitmap = bitmap;
            final LoadResult finalResult = result;
            // Runs on failure too, so the listener always hears back; showBitmap ignores a null
            // bitmap.
            UiThread.runOnUiThread(() -> {
                showBitmap(view, url, finalBitmap);
                if (listener != null) {
                    listener.onResult(finalBitmap, finalResult);
                }
            });
        });
    }

    public static Bitmap getBitmapForView(String url, ImageView view) {
        if (view == null) {
            return getCachedBitmap(url);
        }
        int targetWidth = view.getWidth();
        int targetHeight = view.getHeight();
        // A view that has not been laid out reports zero size, so 512x512 is used instead.
        if (targetWidth <= 0 || targetHeight <= 0) {
            targetWidth = 512;
            targetHeight = 512;
        }
        return getScaledBitmap(url, targetWidth, targetHeight);
    }

    /**
     * Returns null unless the URL is already cached, and never caps targets above 512. When no
     * shrinking is needed it returns a mutable copy rather than the cached instance. For example,
     * a 1024x768 bitmap with target 800x600 is capped to 512x512, giving ratios 0.5 and 0.667 and
     * scale 0.5, so the result is 512x384.
     */
    public static Bitmap getScaledBitmap(String url, int targetWidth, int targetHeight) {
        Bitmap bitmap = getCachedBitmap(url);
        if (bitmap == null) {
            return null;
        }
        int maxSize = 512;
        targetWidth = Math.min(targetWidth, maxSize);
        targetHeight = Math.min(targetHeight, maxSize);
        float widthRatio = (float) targetWidth / (float) bitmap.getWidth();
        float heightRatio = (float) targetHeight / (float) bitmap.getHeight();
        float scale = Math.min(widthRatio, heightRatio);
        if (scale >= 1.0f) {
            return bitmap.copy(bitmap.getConfig(), true);
        }
        int scaledWidth = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int scaledHeight = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
    }

    public static Bitmap downloadBitmap(String url) throws Exception {
        HttpURLConnection connection = null;
        BufferedInputStream inputStream = null;
        try {
            URL requestUrl = new URL(url);
            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(requestUrl.openConnection());
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(6000);
            connection.setInstanceFollowRedirects(true);
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.connect();

            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                return null;
            }

            inputStream = new BufferedInputStream(connection.getInputStream());
            // Allows reset after the bounds pass. If that pass reads past 128 KiB, the reset
            // throws and the method returns null.
            inputStream.mark(128 * 1024);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);
            int width = options.outWidth;
            int height = options.outHeight;
            if (width <= 0 || height <= 0) {
                LogUtil.w("adsdk", "decode bounds failed");
                return null;
            }

            try {
                inputStream.reset();
            } catch (Exception e) {
                LogUtil.w("adsdk", "stream reset failed" + e);
                return null;
            }
            options.inJustDecodeBounds = false;
            // As the arguments are passed, width is compared with maxHeight (1080) and height with
            // maxWidth (1920).
            options.inSampleSize = calculateInSampleSize(width, height, maxHeight, maxWidth);
            // Uses 2 bytes per pixel and has no alpha, which halves memory compared with
            // ARGB_8888.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = true;

            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            if (bitmap == null) {
                LogUtil.w("adsdk", "bitmap decode failed");
                return null;
            }
            return bitmap;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Doubles the divisor until both integer-divided sides fit. For 4000x3000 with limits 1080 and
     * 1920, 4000/2=2000 is still too wide and 4000/4=1000 fits, so the result is 4.
     */
    public static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        while (width / inSampleSize > reqWidth || height / inSampleSize > reqHeight) {
            inSampleSize <<= 1;
        }
        return Math.max(1, inSampleSize);
    }

    public static void showBitmap(ImageView view, String url, Bitmap bitmap) {
        if (view == null || bitmap == null) {
            return;
        }
        Object tag = view.getTag();
        // Drops results for a view whose tag now names another URL, such as a recycled list row.
        if (!(tag instanceof String) || !TextUtils.equals((String) tag, url)) {
            return;
        }

        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();
        if (viewWidth > 0 && viewHeight > 0) {
            showScaledBitmap(view, url, bitmap, viewWidth, viewHeight);
        } else {
            // View has no size yet: retry after layout, falling back to a default size
            view.post(() -> {
                // The tag is checked again because the view may have been reassigned before the
                // posted task ran. If the view still has no measured size, 1080x1920 is used.
                Object postTag = view.getTag();
                if (postTag instanceof String && TextUtils.equals((String) postTag, url)) {
                    int measuredWidth = view.getMeasuredWidth();
                    int measuredHeight = view.getMeasuredHeight();
                    if (measuredWidth > 0 && measuredHeight > 0) {
                        showScaledBitmap(view, url, bitmap, measuredWidth, measuredHeight);
                    } else {
                        showScaledBitmap(view, url, bitmap, 1080, 1920);
                    }
                }
            });
        }
    }

    public static void showScaledBitmap(ImageView view, String url, Bitmap bitmap, int targetWidth, int targetHeight) {
        // A bitmap that already fits is shown unscaled and is not added to scaledCache.
        if (bitmap.getWidth() <= targetWidth && bitmap.getHeight() <= targetHeight) {
            view.setImageBitmap(bitmap);
            return;
        }

        // The key includes the target size, so views of different sizes showing the same URL get
        // separate scaled entries.
        String scaledKey = url + "_" + targetWidth + "x" + targetHeight;
        Bitmap cachedScaled = scaledCache.get(scaledKey);
        if (cachedScaled != null && !cachedScaled.isRecycled()) {
            view.setImageBitmap(cachedScaled);
            return;
        }

        float scale = Math.min((float) targetWidth / (float) bitmap.getWidth(), (float) targetHeight / (float) bitmap.getHeight());
        // A non-positive target size gives a scale of zero or less, and the original bitmap is
        // shown.
        if (scale <= 0.0f || scale >= 1.0f) {
            view.setImageBitmap(bitmap);
            return;
        }
        int scaledWidth = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int scaledHeight = Math.max(1, Math.round(bitmap.getHeight() * scale));
        final Bitmap scaledBitmap;
        try {
            scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
        } catch (OutOfMemoryError outOfMemoryError) {
            view.setImageBitmap(bitmap);
            return;
        }
        scaledCache.put(scaledKey, scaledBitmap);
        view.setImageBitmap(scaledBitmap);
    }

    /**
     * Called from within UiThread.runOnUiThread with the bitmap, or null, and the LoadResult.
     */
    public interface LoadCallback {

        void onResult(Bitmap bitmap, LoadResult result);
    }
}
