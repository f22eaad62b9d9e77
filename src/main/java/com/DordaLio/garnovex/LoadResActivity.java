/*
 * Shows a full-screen, untitled loading screen while a background task installs MultiDex and then
 * calls BaseApplication.installFinish; when the task ends, the activity finishes and the process
 * exits.
 */
package com.DordaLio.garnovex;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.multidex.MultiDex;

import cn.garnovex.toolkit.FenvoTorLog;

/**
 *	加载资源界面
 */
public class LoadResActivity extends Activity {

	/**
	 * requestWindowFeature must be called before any content is set, so it comes ahead of
	 * setContentView.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {

     	//去掉window标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        //设置全屏
        Window win = getWindow();
        final int bits = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        win.setFlags(bits, bits);

        // 设置过渡动画
        overridePendingTransition(2130771995, 2130771995);

        setContentView(R.layout.loadres);

        // The activity is passed as the Context argument, but doInBackground ignores it and uses
        // getApplication instead.
        new ProgressAsyncTask().execute(this);

    }
	
	//使Back按钮在加载界面无效
    @Override
    public void onBackPressed() {
        return;
    }

	//异步加载
	public class ProgressAsyncTask extends AsyncTask<Context, Integer, Void> {

		@Override
		protected Void doInBackground(Context... arg0) {
			// If MultiDex.install throws, installFinish is skipped; the failure is only logged and
			// onPostExecute still runs.
			try{
				//启用mutildex
				MultiDex.install(getApplication());
				((BaseApplication)getApplication()).installFinish(getApplication());
			}catch(Exception e){
				FenvoTorLog.d("Hello MultiDex", "install fail");
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if (isCancelled()) {
				return;
			}
		}		
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			 FenvoTorLog.d("Hello MultiDex", "get install finish");
			// 结束当前Activity
		    LoadResActivity.this.finish();
			// Ends the whole process, not only this activity.
			System.exit(0);
		}		
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

	}
}
