/*
 * Static helpers used by the cocos2d-x activity to drive banner and interstitial ads, log
 * analytics events, open store pages and links, share or save images, and read device details.
 * initData must run first. It stores the activity and frame that most other methods use, and it
 * builds the banner and interstitial helpers. Ad calls are also gated by two init-complete flags
 * that other code sets through the setIsAdmob... setters. Until its flag is true, each gated ad
 * method does nothing or returns 0 or false. Interstitial close events flow back into native code
 * on the GL thread.
 */
package cn.jalnoro.toolkit;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.Toast;

import cn.jalnoro.toolkit.full.IInterstitialAds;
import cn.jalnoro.toolkit.full.InterstitialAdsControl;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class FunctionLibrary {

	/**
	 * Activity set by initData and used as the Context for intents, analytics, system services and
	 * package queries, so those methods need initData to have run.
	 */
	private static Cocos2dxActivity m_targetView;
	/**
	 * Frame passed to the banner helper; doShareImage also uses its Context to find the external
	 * cache directory.
	 */
	private static FrameLayout m_frameTarget;

	/**
	 * Implemented in native code and called only from the interstitial close listener, on the GL
	 * thread.
	 */
	public static native void onInterstitialClosed();


  private static AdmobBannerLibrary mAdmobBannerLib;
  private static InterstitialAdsControl mInterstitialAdsLib;
	/**
	 * Stores the activity and frame, builds the banner helper with bannerId and the interstitial
	 * control with interstitialId, then hooks the close listener. Calling it again replaces both
	 * helpers.
	 */
	public static void initData(Cocos2dxActivity targetView, FrameLayout frameTarget,String bannerId,String interstitialId) {

		m_targetView = targetView;
		m_frameTarget = frameTarget;

		/**
		 * admobbanner
		 */
		mAdmobBannerLib = new AdmobBannerLibrary(targetView,frameTarget,bannerId);
		/**
		 * interstitial ads
		 */
    mInterstitialAdsLib = new InterstitialAdsControl();
    mInterstitialAdsLib.initAdmobAds(m_targetView, interstitialId);
		mInterstitialAdsLib.setInterstitialListener(new IInterstitialAds.InterstitialAdsListener() {
			@Override
			public void onAdClosed() {
				// runOnGLThread queues the native callback on the renderer thread rather than
				// running it on the thread where the ad listener fires.
				m_targetView.runOnGLThread(
						new Runnable() {
							@Override
							public void run() {
								onInterstitialClosed();
							}
						}
				);
			}
		});
	}

	public static int getGmtTimeZone()
	{
		// getOffset is in milliseconds and includes daylight saving at the current instant, so
		// dividing by 1000 gives seconds. For example, UTC+8 gives 28800000 / 1000 = 28800.
		return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;

	}
  /**
   * Either helper is null until initData has run, so each id goes only to a helper that exists.
   * Unlike the ad methods below, this does not check the init-complete flags.
   */
  public static void setAdmobSecondaryIds(final String admobBanner, final String admobInterstitial){

    if(mAdmobBannerLib != null){
      mAdmobBannerLib.setSecondaryUnitIds(admobBanner);
    }
    if(mInterstitialAdsLib != null){
      mInterstitialAdsLib.setAdmobSecondaryId(admobInterstitial);
    }
  }

  public static void addIronSourceFullAds(final String adAppId, final String placement){

  }
  public static void setAdmobNativeAds(final String admobNative, final String admobSecondaryNative){

  }

	/**
	 * Only writes the key to the log; the two variants below do the same with the value or map
	 * appended.
	 */
	public static void doALYAnalysisByKey(final String key)
	{
		Log.e("1111", "ALYAnalysis: " + key);

	}
public static void doALYAnalysisByKey_Value(final String key,final String val)
	{
		Log.e("1111", "ALYAnalysis: " + key +val);

	}
public static void doALYAnalysisByKey_Map(final String key,final Map initials)
	{
		Log.e("1111", "ALYAnalysis: " + key +initials);

	}
  /**
   * Both flags start false, change only through the two setters below, and gate the ad methods
   * that follow.
   */
  private  static boolean mIsAdmobBannerInitComplete = false;
  private  static boolean mIsAdmobInterstitialAdsInitComplete = false;
  public static void setIsAdmobBannerInitComplete(boolean complete) {
    mIsAdmobBannerInitComplete = complete;
  }
  public static void setIsAdmobInterstitialAdsInitComplete(boolean complete) {
    mIsAdmobInterstitialAdsInitComplete = complete;
  }

  /**
   * The call is dropped, not queued, when the banner flag is false or initData has not created the
   * helper.
   */
  public static void startLoadAds(){
    if(!mIsAdmobBannerInitComplete){

			return;
		}
    /* start loading the banner ads */
    if(mAdmobBannerLib!=null){
      mAdmobBannerLib.startLoadAds();
    }
  }

  public static void onDestroy(){
    /* destroy the banner ads */
    if(!mIsAdmobBannerInitComplete){

			return;
		}
    if(mAdmobBannerLib!=null){
      mAdmobBannerLib.onDestroy();
    }
  }

  public static void setBannerIsTop(boolean isTop){
    if(!mIsAdmobBannerInitComplete){

			return;
		}
    if(mAdmobBannerLib!=null){
      mAdmobBannerLib.setBannerIsTop(isTop);
    }
  }

  public static void setBannerVisible(boolean bool){
    if(!mIsAdmobBannerInitComplete){

			return;
		}
    if(mAdmobBannerLib!=null){
      mAdmobBannerLib.setBannerVisible(bool);
    }
  }

  /**
   * Returns 0 whenever the banner is not ready, so the result is always a usable number.
   */
  public static float getBannerHeight(){
    if(!mIsAdmobBannerInitComplete){

			return 0;
		}
    if(mAdmobBannerLib!=null){
      return mAdmobBannerLib.getBannerHeight();
    }else{
      return 0;
    }
  }

  public static void setHorizontalAlignment(int type){
    if(!mIsAdmobBannerInitComplete){

			return;
		}
    if(mAdmobBannerLib!=null){
      mAdmobBannerLib.setHorizontalAlignment(type);
    }
  }


  /**
   * Each helper is forwarded to only when it exists and its own flag is set, so the banner and the
   * interstitial are paused and resumed independently.
   */
  public static void onPause(){
    if(mAdmobBannerLib!=null && mIsAdmobBannerInitComplete){
      mAdmobBannerLib.onPause();
    }
    if(mInterstitialAdsLib!=null && mIsAdmobInterstitialAdsInitComplete){
      mInterstitialAdsLib.onPause();
    }
  }

  public static void onResume(){
    if(mAdmobBannerLib!=null && mIsAdmobBannerInitComplete){
      mAdmobBannerLib.onResume();
    }
    if(mInterstitialAdsLib!=null && mIsAdmobInterstitialAdsInitComplete){
      mInterstitialAdsLib.onResume();
    }
  }

  /**
   * The admob_admred argument is not used; the interstitial control decides what to show.
   */
  public static void doShowFullAd(boolean admob_admred){
    if(!mIsAdmobInterstitialAdsInitComplete){

			return;
		}
    if(mInterstitialAdsLib != null){
      mInterstitialAdsLib.showAds();
    }
  }

  public static void doRequestFullAd(){
    if(!mIsAdmobInterstitialAdsInitComplete){

			return;
		}
    if(mInterstitialAdsLib != null){
      mInterstitialAdsLib.requestAds();
    }
  }

	/**
	 * Reports whether an interstitial is loaded. Returns false before init completes or when no
	 * control exists.
	 */
	public static boolean isFullAdFinished(){
    if(!mIsAdmobInterstitialAdsInitComplete){

			return false;
		}
		if(mInterstitialAdsLib != null){
      return mInterstitialAdsLib.isAdsLoaded();
    }else{
      return false;
    }
	}

  public static void showAppWall() {

  }

	/**
	 * Always returns the empty string, after logging it.
	 */
	public static String getCurrentCountry() {

		 String mCurrentCountry = "";

		Log.e("1111", "mCurrentCountry: " + mCurrentCountry);
		return mCurrentCountry;
	}
	/**
	 * Returns the external storage root when storage is mounted, and the empty string when it is
	 * not mounted or its path is null.
	 */
	public static String getScreenshotsPath() {

		String targetPath = "";

		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){

			targetPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			if ( targetPath == null ) {
				targetPath = "";
			}

		}

		return targetPath;
	}



	/**
	 * Downloads into a Signature folder under external storage, named after the last path segment
	 * of the URL; for example, a URL ending in /img/a.png saves as <root>/Signature/a.png. Any
	 * existing file with that name is deleted first. On failure it returns a code instead of a
	 * path: 0 for a malformed URL, 1 for FileNotFoundException, 2 for other IO errors. The two
	 * narrower catches must stay ahead of IOException because both are its subclasses.
	 */
	public static String downloadUrl(String toDownload) throws Exception {

		String tempPath = Environment.getExternalStorageDirectory() + "/Signature/";
		File temp = new File(tempPath);

		if (!temp.exists()) {
			// mkdir creates only the last directory level, so it relies on the storage root
			// already existing.
			temp.mkdir();
		}

		String[] strings = toDownload.split("/");
		String targetFileName = tempPath + strings[strings.length-1];

		File file = new File(targetFileName);

		if (file.exists()) {
			file.delete();
		}

		byte[] buffer = new byte[1024];
		int read;

		try {
			URL url = new URL(toDownload);
			InputStream input = url.openStream();
			try {
				// The nested finally blocks close the output before the input, and each one runs
				// even if the copy throws.
				OutputStream output = new FileOutputStream(file);
				try {
					while ((read = input.read(buffer)) != -1) {
						output.write(buffer, 0, read);
					}
				} finally {
					output.close();
				}
			} finally {
				input.close();
			}

		} catch (MalformedURLException e) {
			targetFileName = "0";
		} catch (FileNotFoundException e) {
			targetFileName = "1";
		} catch (IOException e) {
			targetFileName = "2";
		}

		Log.e("downloadUrl", targetFileName);
		return targetFileName;
	}

	/**
	 * Copies targetFile into DCIM/Screenshots under external storage as fileName, asks the media
	 * scanner to index it, then deletes the source. Returns false only when storage is not mounted
	 * or its path is null. A missing source, or an exception during the copy, still returns true.
	 */
	public static boolean copyToPhoto(final String targetFile,final String fileName) {

		String targetPath = null;

		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){

			targetPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			if ( targetPath == null ) {
				return false;
			}

			targetPath += "/DCIM/Screenshots/";
		}

		if ( targetPath != null ) {
			File oldPath = new File(targetPath);
			if ( !oldPath.exists()) {
				oldPath.mkdirs();
			}
		} else {
			return false;
		}

		try {
			File oldfile = new File(targetFile);

			if (oldfile.exists()) {
				InputStream inStream = new FileInputStream(targetFile);
				try {
					FileOutputStream fs = new FileOutputStream(targetPath + fileName);
					try {
						byte[] buffer = new byte[inStream.available()];
						int byteread = inStream.read(buffer);

						fs.write(buffer, 0, byteread);
					} finally {
						fs.close();
					}
				} finally {
					inStream.close();
				}

				// Below API 19 a scan broadcast is sent; from API 19 on, MediaScannerConnection
				// scans the single path directly.
				if (Build.VERSION.SDK_INT < 19) {

					Intent intent = new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
							Uri.fromFile(new File( targetPath + fileName)));

					m_targetView.sendBroadcast(intent);
				} else {
					MediaScannerConnection.scanFile(m_targetView, new String[]{
							targetPath + fileName }, null, null);
				}

				oldfile.delete();
			}

		}
		catch (Exception e) {
		}

		return true;
	}

	/**
	 * Opens this app's store details page; any failure, such as having no store app, is ignored.
	 */
	public static void doRate() {
		try {
			String url = "market://details?id=" + m_targetView.getPackageName();
			Intent myIntent = new Intent(Intent.ACTION_VIEW);
			myIntent.setData(Uri.parse(url));
			m_targetView.startActivity(myIntent);
		} catch (Exception localException1) {
		}
	}

	public static void doEventByName(String eventName) {
		MobclickAgent.onEvent(m_targetView, eventName);
	}

	/**
	 * Sends an empty attribute map along with the numeric value.
	 */
	public static void doEventVaule(String eventName, int evalue) {
		MobclickAgent.onEventValue(m_targetView, eventName, new HashMap(), evalue);

	}

    public static void doEventPageStart(String pageName) {
        MobclickAgent.onPageStart(pageName);
    }

    public static void doEventPageEnd(String pageName) {
        MobclickAgent.onPageEnd(pageName);
    }

	/**
	 * If packageName is installed, the app is launched; otherwise its store page opens. The scan
	 * over installed packages stops at the first match.
	 */
	public static void doOpenStoreUrl(String packageName) {
		PackageManager manager = m_targetView.getPackageManager();
		boolean found = false;
		List<PackageInfo> appList = manager.getInstalledPackages(0);

		for (int i = 0; i < appList.size(); i++) {
			PackageInfo info = appList.get(i);
			if (info != null) {
				if (info.packageName.equals(packageName)) {
					found = true;
					break;
				}
			}
		}

		if (!found) {
			try {
				try {
					// isGooglePlayServicesAvailable returns true whenever m_targetView is set, and
					// m_targetView was already dereferenced above, so the web store page is the
					// branch taken. The other two branches also open store pages.
					if (isGooglePlayServicesAvailable()) {
						m_targetView.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
					} else {
						m_targetView.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
					}
				} catch (ActivityNotFoundException anfe) {
					m_targetView.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
				}
			} catch (Exception ex) {

			}
		} else {

			try {
				// getLaunchIntentForPackage may return null for a package with no launcher
				// activity; any exception from starting the intent is caught and printed.
				Intent intent = m_targetView.getPackageManager().getLaunchIntentForPackage(packageName);
				m_targetView.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	private static boolean isGooglePlayServicesAvailable() {
		return m_targetView != null;
	}

	/**
	 * Opens a store search for apps from the given publisher name.
	 */
	public static void doListDeveloperApps(String deveName)
	{
		try {
			String url = "market://search?q=pub:" + deveName;
			Intent myIntent = new Intent(Intent.ACTION_VIEW);
			myIntent.setData(Uri.parse(url));
			m_targetView.startActivity(myIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void doSendEmail() {
	}

	/**
	 * Returns quietly before initData; otherwise starts the vibration on the UI thread for ms
	 * milliseconds.
	 */
	public static void doShake(final int ms) {
		if (m_targetView == null)
			return;
		m_targetView.runOnUiThread(new Runnable() {
			public void run() {
				Vibrator localVibrator = (Vibrator) m_targetView.getSystemService("vibrator");
				localVibrator.vibrate(ms);
				Log.e("111", "shake" + ms);
			}
		});
	}

    /**
     * True for non-system apps, meaning those whose flags lack FLAG_SYSTEM.
     */
    public static boolean filterApp(ApplicationInfo info) {
        return (info.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
    }

	/**
	 * Lists user-installed apps as package;label pairs joined by commas, with spaces removed from
	 * labels, e.g. com.a.b;MyGame,com.c.d;Notes. Skips packages with no versionName and system
	 * apps, and returns the empty string when none remain. Labels are not escaped, so a ; or ,
	 * inside one ends up in the output.
	 */
	public static String GetInstallApps() {
		Log.e("111", "GetInstallApps");
		String ret = "";
		final PackageManager pm = m_targetView.getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(0);
		for (int i = 0; i < packages.size(); i++) {
			PackageInfo packageInfo = packages.get(i);

			if (packageInfo.versionName == null) {
				continue;
			}

            // skip system apps
            if (!filterApp(packageInfo.applicationInfo)) {
                continue;
            }

			String name = packageInfo.applicationInfo.loadLabel(
					m_targetView.getPackageManager()).toString().replaceAll(" ", "");

			if (ret.length() == 0) {
				ret = packageInfo.packageName + ";" + name;
			} else {
				ret = ret + ',' + packageInfo.packageName + ';' + name;
			}
		}
		return ret;
	}

	/**
	 * An imagePath containing / is treated as a full path and copied to share.png in the external
	 * cache. Otherwise it is treated as a file name under DCIM/Screenshots, and nothing is shared
	 * if storage is not mounted. The resulting path goes to a share chooser with the text and
	 * subject.
	 */
	public static void doShareImage(String imagePath, String text,
			String subject) {
		String sharePath = null;

		if (imagePath != null && imagePath.contains("/")) {
			File externalCacheDir = m_frameTarget.getContext()
					.getExternalCacheDir();
			File tempFile = new File(externalCacheDir, "share.png");
			Log.d("share file type is", tempFile.getAbsolutePath());

			try {
				FileInputStream inputStream = new FileInputStream(imagePath);
				try {
					FileOutputStream outputStream = new FileOutputStream(tempFile);
					try {
						byte[] buf = new byte[1024];
						int read;
						while ((read = inputStream.read(buf, 0, 1024)) != -1) {
							outputStream.write(buf, 0, read);
						}

						outputStream.flush();
					} finally {
						outputStream.close();
					}
				} finally {
					inputStream.close();
				}
			} catch (Exception e) {
				Log.e("ERROR", String.valueOf(e.getMessage()));
			}

			// This path is used even if the copy above failed, because the exception is only
			// logged.
			sharePath = tempFile.getPath();
		} else {
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){

				String targetPath = null;

				targetPath = Environment.getExternalStorageDirectory().getAbsolutePath();
				if ( targetPath.isEmpty() ) {
					return;
				}

				targetPath += "/DCIM/Screenshots/";
				sharePath = targetPath + imagePath;
			}
		}

		if ( sharePath != null && !sharePath.isEmpty()) {
			try {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The file URI carries a read-grant flag so the receiving app can open it.
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(sharePath))).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.putExtra(Intent.EXTRA_TEXT, text);
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				intent.setType("image/*");
				m_targetView.startActivity(Intent.createChooser(intent, "Share"));

			} catch (Exception e) {
				Log.e("ERROR", String.valueOf(e.getMessage()));
			}
		}
	}

	/**
	 * Returns the first available of three prefixed identifiers: wifi plus the MAC with colons
	 * removed (a:b:c gives wifiabc), imei plus the telephony device id, or sn plus the SIM serial.
	 * Any exception, such as a missing permission, ends the search and returns the empty string,
	 * as does finding none.
	 */
	public static String GetDeviceIdentify() {
			try{
				String deviceId = new String();
				WifiManager wifiMng = (WifiManager)
						m_targetView.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiMng.getConnectionInfo();
				if(wifiInfo != null){
					String macAddress = wifiInfo.getMacAddress();
					if(macAddress != null && macAddress.length() > 0){
						deviceId = "wifi" + macAddress;
						deviceId = deviceId.replaceAll(":", "");
						Log.e("111", "deviceId:"+deviceId);
						return deviceId.toString();
					}
				}
				TelephonyManager tm = (TelephonyManager)
						m_targetView.getSystemService(Context.TELEPHONY_SERVICE);
				String imei = tm.getDeviceId();
				if(imei != null && imei.length() > 0){
					String imeiString = "imei" + imei;
					Log.e("111", "deviceId:"+imeiString);
					return imeiString.toString();
				}
				String iccid = tm.getSimSerialNumber();
				if(iccid != null && iccid.length() > 0){
					String iccidString = "sn" + iccid;
					Log.e("111", "deviceId:"+iccidString);
					return iccidString.toString();
				}

			} catch (Exception e) {
			}
		return "";
	}

	/**
	 * Returns 0 for every key.
	 */
	public static String GetOnlineParam(String key) {
		return "0";
	}

	/**
	 * The toast is posted to the UI thread, while the log line is written immediately on the
	 * caller's thread.
	 */
	public static void alert(final String message) {
		if (m_targetView == null) {
			return;
		}

		m_targetView.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(m_targetView, message, Toast.LENGTH_SHORT).show();
			}
		});

		Log.i("HelloAlert", message);
	}

	public static void openWebUrl(final String webUrl) {
		try {
			if (m_targetView != null) {
				Uri uri = Uri.parse(webUrl);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				m_targetView.startActivity(intent);
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Falls back to 1.0 when the engine helper throws.
	 */
	public static String getCurVersionName() {
		String versionName = "1.0";
		try {
			versionName = Cocos2dxHelper.getVersion();
		} catch (Exception e) {

		}

		return versionName;
	}

	/**
	 * Falls back to 1 when the lookup throws, including before initData when m_targetView is null.
	 */
	public static int getCurVersionCode() {
		int versionCode = 1;
		try {
			String pkName = m_targetView.getPackageName();
			versionCode = m_targetView.getPackageManager().getPackageInfo(
					pkName, 0).versionCode;
		} catch (Exception e) {

		}

		return versionCode;
	}
}
