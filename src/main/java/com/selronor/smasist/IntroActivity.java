/*
 * Startup screen that asks for storage permission and then fine-location permission. Once both are
 * granted, it waits half a second and opens HelpActivity or MainActivity, based on the "popup"
 * flag in the "help" preferences, which defaults to help. onRequestPermissionsResult carries the
 * chain forward after each answer. Handler h is created only in _init, so back-press checks it for
 * null before removing any pending runnables.
 */
package com.selronor.smasist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Window;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class IntroActivity extends Activity {
	private Handler h;
	private static final int MY_PERMISSIONS_REQUEST_1 = 1001;
	private static final int MY_PERMISSIONS_REQUEST_2 = 1002;
	private static final int MY_PERMISSIONS_REQUEST_3 = 1003;
	private static final int MY_PERMISSIONS_REQUEST_4 = 1004;
	private static final int MY_PERMISSIONS_REQUEST_5 = 1005;
	private static final int MY_PERMISSIONS_REQUEST_6 = 1006;
	private static final int MY_PERMISSIONS_REQUEST_7 = 1007;
	/**
	 * Returns true only for HTTP 200. Any exception, including a connect timeout, gives false.
	 */
	public boolean isConnectedToServer(String url, int timeout) {
		try{
			HttpURLConnection connection = (HttpURLConnection)((new URL(url).openConnection()));
			connection.setConnectTimeout(timeout);
			connection.connect();

			int responseCode = connection.getResponseCode();

			if(responseCode == 200){
				return true;
			}else{
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}
	/**
	 * Checks for a connected active network before opening the connection. It allows 3 seconds to
	 * connect and returns true only for HTTP 200; no network, a bad URL, an I/O error or any other
	 * code gives false.
	 */
	public boolean isServerReachable(Context context, String url) {
		ConnectivityManager cm =
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null) {
			if (ni.isConnected()) {
				try {
					URL u = new URL(url);
					HttpURLConnection urlc =
							(HttpURLConnection) u.openConnection();
					urlc.setConnectTimeout(3 * 1000);
					urlc.connect();
					if (urlc.getResponseCode() == 200) {
						return true;
					}
				} catch (MalformedURLException e1) {
					return false;
				} catch (IOException e) {
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Both runnables finish this activity after starting the next one, so Back from there does not
	 * return to the intro screen.
	 */
	Runnable mainRun = new Runnable() {
		@Override
		public void run() {
            /* インテントの作成 */
			Intent intent = new Intent(IntroActivity.this, MainActivity.class);
            /* 次画面のアクティビティ起動 */
			startActivity(intent);
            /*現在のActivityを破棄する*/
			finish();
            /* ローディング画面から次画面へのフェード。第一引数が遷移後、第二引数が遷移前 */
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
		}
	};

	Runnable helpRun = new Runnable() {
		@Override
		public void run() {
            /* インテントの作成 */
			Intent intent = new Intent(IntroActivity.this, HelpActivity.class);
            /* 次画面のアクティビティ起動 */
			startActivity(intent);
            /*現在のActivityを破棄する*/
			finish();
            /* ローディング画面から次画面へのフェード。第一引数が遷移後、第二引数が遷移前 */
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
		}
	};
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// The permission requests form a chain. Granting request 1 (storage) leads to request 2
		// (location), or to _init if location is already granted, and granting request 2 calls
		// _init. A denial at either step ends the chain, so no next screen is opened.
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_1: {
				// An empty grantResults, which happens when the request is interrupted, is treated
				// the same as a denial.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					//権限付与されたので
					if (ContextCompat.checkSelfPermission(this,
							android.Manifest.permission.ACCESS_FINE_LOCATION)
							!= PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(this,
								new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
								MY_PERMISSIONS_REQUEST_2);
					}else{
						_init();
					}
				}
				return;
			}
			case MY_PERMISSIONS_REQUEST_2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					//権限付与されたので
					_init();
				}
				return;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Activityタイトルを非表示にする指示
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_intro);
		int permissionCheck;

		// Storage is asked for first. If it is already granted, the check moves straight to
		// location, and with both granted it goes directly to _init.
		permissionCheck = ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

			// 許可が与えられていない
			// 許可を求める
			ActivityCompat.requestPermissions(this,
					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					MY_PERMISSIONS_REQUEST_1);
		} else {

			// すでに許可を得ている。何か処理
			if (ContextCompat.checkSelfPermission(this,
					android.Manifest.permission.ACCESS_FINE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
						MY_PERMISSIONS_REQUEST_2);
			}else{
				_init();
			}
		}
	}
	/**
	 * Runs only once both permissions are granted. Since popup defaults to true, a first launch
	 * goes to help; HelpActivity may later turn the flag off.
	 */
	void _init(){/*ここから始める*/
		SharedPreferences mSettings = getSharedPreferences("help", Context.MODE_PRIVATE);
		boolean popup = mSettings.getBoolean("popup",true);


		h = new Handler();

		if(popup){
			//ヘルプ画面へ
			h.postDelayed(helpRun,500);
		}else{
			//メイン画面へ
			h.postDelayed(mainRun,500);

		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// h is still null if the user leaves while permissions are pending or denied, because
		// _init never ran.
		if(h != null){
			h.removeCallbacks(mainRun);
			h.removeCallbacks(helpRun);
		}
	}
}
