/*
 * Turns a latitude/longitude pair into a formatted address and caches the results in two parallel
 * static lists, keyed by the string "lat lng". The constructor looks in the cache first. On a
 * miss, it builds a request URL from the geocode server preference, fetches the JSON reply and
 * takes the first result's formatted_address. SaveAddress and LoadAddress keep the cache in a
 * private app file with one "lat lng address" line per entry, and ClearAddress empties it.
 */
package com.selronor.smasist;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

class GpsToAddress{
	/**
	 * locall holds the "lat lng" keys and localad holds the address at the same index, so every
	 * add must go to both lists to keep the indexes paired.
	 */
	static ArrayList<String> locall = new ArrayList<String>();
	static ArrayList<String> localad = new ArrayList<String>();
	double latitude = 0.0;//위도
	double longitude = 0.0;//경도
	String regionAddress=null;
	String server;
	public static void TLOG(String s)
	{
		// logging is disabled
	}

	/**
	 * Each line is the key, a space, the address and a newline, so each line has at least two
	 * spaces. LoadAddress depends on this. The file is rewritten in full on each save.
	 */
	public static void SaveAddress(String SaveName, Context context){
		try {
			final FileOutputStream fout;
			fout = context.openFileOutput(SaveName+".addr", Context.MODE_PRIVATE);

			for(int i=0;i<locall.size();i++){
				String str=locall.get(i) + " " +localad.get(i) + "\n";
				fout.write(str.getBytes());
			}
			fout.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public static void ClearAddress(){
		locall.clear();
		localad.clear();
	}
	/**
	 * Entries are appended to the current lists, so loading twice without ClearAddress creates
	 * duplicates; a lookup still uses the first match. A missing file throws
	 * FileNotFoundException, which is caught, and the lists stay unchanged.
	 */
	public static void LoadAddress(String LoadName,Context context){
		TLOG("LoadAddress");
		FileInputStream fis = null;
		try {
			fis = context.openFileInput(LoadName+".addr");
			if(fis !=null){
				InputStreamReader isr = new InputStreamReader(fis);
				String temp;
				BufferedReader bufferedReader = new BufferedReader(isr);
				do{
					temp = bufferedReader.readLine();
					if(temp ==null)break;
					TLOG("LoadAddress "+temp);
					// The split is at the second space because the key has one space inside it.
					// For example, "37.5 127.0 Seoul Station" gives key "37.5 127.0" and address
					// "Seoul Station". A line with fewer than two spaces is skipped.
					int a = temp.indexOf(" ");
					if(a!=-1){
						a = temp.indexOf(" ",a+1);
						if(a!=-1){
							locall.add(temp.substring(0,a));
							localad.add(temp.substring(a+1));
						}
					}

				}while(null != temp);
				bufferedReader.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * On a cache miss this does network I/O on the calling thread. Keys come from Double.toString
	 * and must match exactly, so 37.5 and 37.50001 are different entries.
	 */
	public GpsToAddress(double lat,double lng,Locale lc,Context context)throws Exception{
		latitude = lat;
		longitude = lng;
		server = context.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE)
				.getString("geocodeServer", "https://maps.googleapis.com/maps/api/geocode/json");
		TLOG("GpsToAddress size " + locall.size());
		if(!locall.contains(lat+" "+lng)){
			TLOG("GpsToAddress no find "+lat+" "+lng);
			// The entry is cached only after the lookup succeeds, so a network or parse exception
			// leaves both lists untouched.
			regionAddress=getRegionAddress( getJSONData(getApiAddress(lc)));
			locall.add(lat+" "+lng);
			localad.add(regionAddress);
		}else{
			TLOG("GpsToAddress find ok "+lat+" "+lng);
			for(int i=0;i<locall.size();i++){
				if(locall.get(i).equals(lat+" "+lng)){
					regionAddress=localad.get(i);
					break;
				}
			}
		}
	}

	/**
	 * With the default server, lat 37.5, lng 127.0 and a Korean locale, this gives
	 * ".../geocode/json?latlng=37.5,127.0&language=ko".
	 */
	private String getApiAddress(Locale lc){
		return server+"?latlng="+latitude+","+longitude+"&language=" + lc.getLanguage();
	}

	private String getJSONData(String url) throws Exception {
		StringBuilder jsonHtml = new StringBuilder();
		URL text = new URL(url);
		URLConnection conn = text.openConnection();
		BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
		for(;;) {
			String line = br.readLine();
			if(line == null)break;
			jsonHtml.append(line);
		}
		br.close();
		return jsonHtml.toString();

	}

	/**
	 * Only the first element of "results" is read. An empty array throws here, so the constructor
	 * fails and nothing is cached.
	 */
	private String getRegionAddress(String jsonData){
		JSONObject obj = (JSONObject)JSONValue.parse(jsonData);
		JSONArray results = (JSONArray)obj.get("results");
		obj = (JSONObject)results.get(0);
		String formatAddress = (String)obj.get("formatted_address");
		return formatAddress;
	}
	public String getAddress(){
		return regionAddress;
	}
}
