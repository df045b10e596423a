/*
 * Loads three JSON files from the app's assets into static fields once per process, and derives
 * server addresses and stats and ad tuning numbers from the base file. initConfigs reads the base
 * file first, then the store file, then the app file. Only after all three parse does it fill the
 * integer settings and set the completion flag. A failure in any file returns false and leaves the
 * flag unset, so the next call starts over. Fields not yet reached by a successful pass may still
 * hold null or 0, so callers should check the returned value before reading them.
 */
package com.belrato.hd.gold;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class BelratoConfigs {

	public static String BINGO_STATS_SERVER_ADDRESS;
	public static String BINGO_PAYMENT_SERVER_ADDRESS;
	public static String FALLBACK_STAT_SERVER_ADDRESS;
	public static String BINGO_STATE_SERVER_ADDRESS;
	public static JSONObject BASE_CONFIG;
	public static JSONObject APP_CONFIG;
	public static JSONObject STORE_CONFIG;
	public static int STATS_BATCH_SIZE;
	public static int STATS_DISPATCH_TIMEOUT;
	public static int MAX_STATS_QUEUE_SIZE;
	public static int MAX_STATS_FILE_SIZE;
	public static int STATS_FILE_BATCH_SIZE;
	public static int STATS_HANDLER_TIMEOUT;
	public static int ADMOB_CACHE_QUANTITY;
	/**
	 * Becomes true only at the very end of a full pass; while it is false, each call rereads and
	 * reparses all three files.
	 */
	public static boolean configInitCompleted;

	/**
	 * Returns true at once when already loaded. Returns false on the first read or parse failure
	 * of any of the three files. A missing optional key falls back to a default or null instead.
	 */
	public static boolean initConfigs(Context context){

		if(configInitCompleted)
			return true;

		// Read from the /assets directory
		try {
			InputStream is = context.getResources().getAssets().open("baseConfigPoker.json");
			// available() is taken as the whole file length, and a single read is expected to fill
			// the buffer, so the decoded string holds the complete file.
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			String json = new String(buffer, "UTF-8");
			BASE_CONFIG = new JSONObject(json);


			// This key is required: getString throws JSONException when it is absent, the outer
			// catch returns false, and the store and app files are not read.
			BINGO_STATE_SERVER_ADDRESS = BASE_CONFIG.getString("state_server_address");

			// Cleared first so that a missing secure key leaves null. The null check below then
			// falls back to the plain key rather than keeping a value from an earlier failed
			// attempt.
			BINGO_PAYMENT_SERVER_ADDRESS = null;
			BINGO_STATS_SERVER_ADDRESS = null;

			try {
				BINGO_STATS_SERVER_ADDRESS = BASE_CONFIG.getString("secure_stats_server_address");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The secure address wins. The plain key is read only when the secure one is absent or
			// an empty string, and the field stays null if both are absent.
			if(BINGO_STATS_SERVER_ADDRESS == null || BINGO_STATS_SERVER_ADDRESS.isEmpty()) {
				try {
					BINGO_STATS_SERVER_ADDRESS = BASE_CONFIG.getString("stats_server_address");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			try {
				FALLBACK_STAT_SERVER_ADDRESS = BASE_CONFIG.getString("secure_fallback_stats_server_address");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Unlike the stats and payment addresses, this one always ends non-empty because of
			// the built-in default.
			if(FALLBACK_STAT_SERVER_ADDRESS == null || FALLBACK_STAT_SERVER_ADDRESS.isEmpty()){
				FALLBACK_STAT_SERVER_ADDRESS = "https://stats-fallback.example";
			}

			try {
				BINGO_PAYMENT_SERVER_ADDRESS = BASE_CONFIG.getString("secure_payment_server_address");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(BINGO_PAYMENT_SERVER_ADDRESS == null || BINGO_PAYMENT_SERVER_ADDRESS.isEmpty()) {
				try {
					BINGO_PAYMENT_SERVER_ADDRESS = BASE_CONFIG.getString("payment_server_address");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		try {
			InputStream is = context.getResources().getAssets().open("storeConfig.json");
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			String json = new String(buffer, "UTF-8");
			STORE_CONFIG = new JSONObject(json);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		try {
			InputStream is = context.getResources().getAssets().open("app-config-a-p.json");
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			String json = new String(buffer, "UTF-8");
			APP_CONFIG = new JSONObject(json);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		// Each integer setting falls back on its own when its key is absent or not numeric. Keys
		// match case-sensitively, so the file must spell this one exactly as "stats_batch_Size".
		try {
			STATS_BATCH_SIZE = BASE_CONFIG.getInt("stats_batch_Size");
		} catch (JSONException e) {
			e.printStackTrace();
			STATS_BATCH_SIZE = 10;
		}

		try {
			STATS_DISPATCH_TIMEOUT = BASE_CONFIG.getInt("stats_dispatch_timeout");
		} catch (JSONException e){
			e.printStackTrace();
			STATS_DISPATCH_TIMEOUT = 30000;
		}

		try {
			MAX_STATS_QUEUE_SIZE = BASE_CONFIG.getInt("max_stats_queue_size");
		} catch (JSONException e){
			e.printStackTrace();
			MAX_STATS_QUEUE_SIZE = 25;
		}

		try {
			MAX_STATS_FILE_SIZE = BASE_CONFIG.getInt("max_stats_file_size");
		} catch (JSONException e){
			e.printStackTrace();
			MAX_STATS_FILE_SIZE = 20000;
		}

		try {
			STATS_FILE_BATCH_SIZE = BASE_CONFIG.getInt("stats_batch_file_size");
		} catch (JSONException e){
			e.printStackTrace();
			STATS_FILE_BATCH_SIZE = 150;
		}

		try {
			STATS_HANDLER_TIMEOUT = BASE_CONFIG.getInt("stats_handler_timeout");
		} catch (JSONException e){
			e.printStackTrace();
			STATS_HANDLER_TIMEOUT = 40000;
		}

		try {
			ADMOB_CACHE_QUANTITY = BASE_CONFIG.getInt("admob_cache_quantity");
		} catch (JSONException e) {
			e.printStackTrace();
			ADMOB_CACHE_QUANTITY = 1;
		}

		configInitCompleted = true;

		return true;
	}


}
