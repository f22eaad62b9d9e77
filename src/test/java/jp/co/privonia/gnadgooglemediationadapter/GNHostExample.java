package jp.co.privonia.gnadgooglemediationadapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Host example (placeholder, filled in below).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GNHostExample {
    static boolean printing = false;

    @Test
    public void run() {
    }
}
