/*
 * Routes third-party login requests to the Facebook implementation. It keeps the Activity passed
 * to init and ignores facebookLogin until init has supplied one.
 */
package cn.garnovex.toolkit;

import android.app.Activity;
import android.content.Intent;

//一个中转的类，实现不同的第三方账号登录都从这儿去进行
public class LoginLibrary {
    static Activity mActivity;
    //初始化。
    public static void init(Activity activity){
        mActivity = activity;
        LoginLibrary_facebook.init(mActivity);
    }

    //请求facebook的登入。
    public static void facebookLogin(){
        if(mActivity == null){
            return;
        }
        LoginLibrary_facebook.facebookLogin();
    }

    /**
     * Forwards even before init; the Facebook side drops the result if no login has started yet.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        LoginLibrary_facebook.onActivityResult(requestCode,resultCode,data);
    }
}
