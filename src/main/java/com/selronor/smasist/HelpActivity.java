/*
 * Shows a help page in a WebView, loaded from a server URL kept in the "help" preferences together
 * with the saved version number and the device language. The close button posts a delayed move to
 * MainActivity, and the checkbox stores whether help pops up at startup. A background thread
 * checks whether the next numbered help page exists, then stores that version or turns the popup
 * off.
 */
package com.selronor.smasist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class HelpActivity  extends Activity {
	SharedPreferences mSettings;
	int helpNumber=0;
	private Handler h;
	/**
	 * Returns true only for HTTP 200 and false on any exception. The timeout limits only the
	 * connect step, not reading the response.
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
	Runnable mainRun = new Runnable() {
		@Override
		public void run() {
            /* インテントの作成 */
			Intent intent = new Intent(HelpActivity.this, MainActivity.class);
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Activityタイトルを非表示にする指示
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_help);
		// IntroActivity reads the "popup" flag from these same "help" preferences to decide
		// whether to open this screen.
		mSettings = getSharedPreferences("help", Context.MODE_PRIVATE);
		helpNumber = mSettings.getInt("version",0);
		boolean popup = mSettings.getBoolean("popup",true);
		final String server = mSettings.getString("server","http://docs.example/eb/");
		h = new Handler();

		// The system configuration is used, so the language follows the device, not any locale set
		// by the app.
		Resources res = Resources.getSystem();
		Configuration config = res.getConfiguration();
		Locale lc = config.locale;

		WebView wv = (WebView) findViewById(R.id.webView1);

		// For example, version 0 with an English device loads server+"help0.php?hl=en".
		wv.loadUrl(server+"help"+helpNumber+".php?hl="+lc.getLanguage());

		Button cb = (Button)findViewById(R.id.buttonClose);
		cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Goes to the main screen after 500 ms. onBackPressed removes the pending mainRun so
				// it does not fire after leaving.
				h.postDelayed(mainRun,500);
			}
		});

		final CheckBox cbox = (CheckBox)findViewById(R.id.checkBox1);
		cbox.setChecked(popup);
		cbox.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				SharedPreferences.Editor editor = mSettings.edit();
				editor.putBoolean("popup", cbox.isChecked());
				editor.commit();
			}
		});

		//ヘルプの最新バージョン番号を取得
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The check runs on a worker thread because network calls are not allowed on the
				// main thread. If the stored version is 2, it checks help3.php. On a 200 response,
				// 3 is stored and shown on the next launch.
				helpNumber++;//一つ進めてすすヘルプの最新バージョンを確認
				boolean b = isConnectedToServer(server+"help"+helpNumber+".php",500);
				SharedPreferences.Editor editor = mSettings.edit();
				if(b){
					editor.putInt("version",helpNumber);
				}else{
					// When the check fails, whether because no newer page exists or because there
					// is no network, the popup is turned off and the version goes back to 0.
					editor.putBoolean("popup",false);
					editor.putInt("version",0);
				}
				editor.commit();
			}
		}).start();

	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Removes any pending mainRun, so a close tap just before Back does not start MainActivity
		// after leaving.
		h.removeCallbacks(mainRun);
	}
}
