/*
 * Static helpers for talking to the server: they download raw bytes from an absolute URL or from a
 * path under the API root, turn them into UTF-8 text and then JSON, and encrypt strings with
 * triple DES. The JSON downloads chain downloadStreamFromApi, convertBytesToString and a
 * convertStringTo method. Each step returns null on failure, so a null at any stage falls through
 * as the final result. Nothing throws to callers; errors are printed and turned into null.
 */
package com.calmetra.api;

import android.util.Base64;
import android.util.Log;

import com.calmetra.MainActivity;
import com.calmetra.MtsApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MtsApi {
	private static final String TAG = "==Mts Api==";
	/**
	 * Fixed once at class initialisation from MtsApp.getSiteURL(); a later change to the site URL
	 * is not picked up.
	 */
	private static final String MTS_API_PATH = "https://" + MtsApp.getSiteURL() + "/api/v1/";
	
	/**
	 * Default MTS SimpleDateFormat with format of "yyyy-MM-dd'T'HH:mm:ss"
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * Converts a group of bytes into a string
	 * 
	 * @param rawData The bytes to convert
	 * 
	 * @return The converted string from the given bytes; null on failure
	 */
	public static String convertBytesToString(byte[] rawData){
		String str = null;
		try {
			// Fails only when rawData is null, giving null; invalid UTF-8 sequences are replaced,
			// not rejected.
			str = new String(rawData, "UTF-8");
		} catch(Exception e){
			e.printStackTrace();
		}
		return str;
	}
	
	/**
	 * Converts a string into a JSONArray
	 * 
	 * @param string The string to convert
	 * 
	 * @return A populated JSONArray from the given string; null on failure
	 */
	public static JSONArray convertStringToJsonArray(String string){
		JSONArray data = null;
		try {
			data = new JSONArray(string);
		} catch (JSONException e){
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		}
		return data;
	}
	
	/**
	 * Converts a string into a JSONObject
	 * 
	 * @param string The string to convert
	 * 
	 * @return A populated JSONObject from the given string; null on failure
	 */
	public static JSONObject convertStringToJsonObject(String string){
		JSONObject data = null;
		try {
			data = new JSONObject(string);
		} 
		catch (JSONException e){
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}
	
	/**
	 * Gets the MTS API path built from MtsApp.getSiteURL()
	 * 
	 * @return The MTS API path as a string
	 */
	public static String getApiPath(){
		return MTS_API_PATH;
	}
	
	/**
	 * Uses the appended MTS API path along with the given URL string to download and return information as raw data
	 * 
	 * @param URL The extension of the Mts API path to download information from
	 * 
	 * @return A byte array containing the raw data pulled from the API stream; null on failure
	 */
	public static byte[] downloadStreamFromApi(String URL){
		URL url = null;
		try {
			// The argument is appended straight after the API root, which already ends in a slash,
			// so it should not start with one.
			url = new URL(String.format("%s%s", MTS_API_PATH, URL));
		} catch (MalformedURLException mue) {
			Log.e(TAG + ":downloadStreamFromApi()", "Malformed URL");
			mue.printStackTrace();
			return null;
		}
		return downloadStream(url);
	}
	
	/**
	 * Downloads a the raw data from the given string URL and returns it as a byte array
	 * 
	 * @param URL The URL as a string to pull data from
	 * 
	 * @return Returns an array of bytes containing the raw data from the given URL; null on failure
	 */
	public static byte[] downloadStream(String URL){
		URL url = null;
		try {
			url = new URL(URL);
		} catch (MalformedURLException mue) {
			Log.e(TAG + ":downloadStream()", "Malformed URL");
			mue.printStackTrace();
			return null;
		}
		return downloadStream(url);
	}
	
	/**
	 * Downloads the raw data from the given URL and returns it as a byte array
	 * 
	 * @param url The URL of the web address to pull data from
	 * 
	 * @return Returns an array of bytes containing the raw data from the given URL; null on failure
	 */
	public static byte[] downloadStream(URL url){
		byte[] data = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStream stream = null;
		try{
			if(url != null){
				Log.i(TAG + ":Downloading Resource", url.toString());
				// A null url leaves stream null, so the read below throws and the method returns
				// null.
				stream = url.openStream();
			}
			byte[] byteChunk = new byte[4096];
			int filled = 0;
			// Reads 4096-byte chunks until read returns -1; e.g. a 10000-byte body arrives as
			// 4096, 4096 and 1808 bytes and is returned whole. data is assigned only here, so an
			// error mid-read returns null rather than a partial body.
			while (true) {
				filled = stream.read(byteChunk);
				if(filled>0){
					baos.write(byteChunk, 0, filled);
				}
				else{
					data = baos.toByteArray();
					break;
				}
			}
		}
		catch(UnknownHostException uhe){
			uhe.printStackTrace();
			// An unresolvable host also shows a dialog through MainActivity, then still returns
			// null.
			MainActivity.showOkayDialog();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			// Closed on every path, including after an exception.
			if(stream != null){
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return data;
	}
	
	/**
	 * Downloads the content at a given URL and returns it as an JSONArray
	 * 
	 * @param URL The URL extension to the Mts API path download content from
	 * 
	 * @return JSONArray of the content of that URL; null on failure
	 */
	public static JSONArray downloadStreamAsJsonArray(String URL){
		JSONArray data = null;
		byte[] rawData = downloadStreamFromApi(URL);
		// Each stage returns null on failure, which is passed straight back.
		if(rawData == null){
			return data;
		}
		String tmp = convertBytesToString(rawData);
		if(tmp == null){
			return data;
		}
		data = convertStringToJsonArray(tmp);
		return data;
	}
	
	/**
	 * Downloads and parses data from a given URL into a JSONObject
	 * 
	 * @param URL The URL extension to the Mts API path download content from
	 * 
	 * @return A JSONObject containing the downloaded data; null on failure
	 */
	public static JSONObject downloadStreamAsJsonObject(String URL){
		JSONObject data = null;
		byte[] rawData = downloadStreamFromApi(URL);
		if(rawData == null){
			return data;
		}
		String tmp = convertBytesToString(rawData);
		if(tmp == null){
			return data;
		}
		data = convertStringToJsonObject(tmp);
		return data;
	}
	
	/**
	 * Runs triple DES Electronic Code Book cipher encryption on a string an returns it as a base 64 encoded string
	 * 
	 * @param msg The string to encrypt
	 * @param keyBytes A 24-byte triple DES key
	 * 
	 * @return A string containing the encrypted and base 64 encoded data from the given string; null on failure
	 */
	public static String tripleDESEncryptToBase64(String msg, byte[] keyBytes) {
		String encodedString = null;
		byte[] rawEncData = tripleDESEncrypt(msg, keyBytes);
		if(rawEncData == null){
			return encodedString;
		}		
		// Base64.DEFAULT inserts line breaks every 76 characters and ends with a newline, so the
		// result is not a single line.
		byte[] base64Bytes = Base64.encode(rawEncData, Base64.DEFAULT);
		encodedString = new String(base64Bytes);
		return encodedString;
	}
	
	/**
	 * Runs triple DES Electronic Code Book cipher encryption on a string an returns it as a hex encoded string
	 * 
	 * @param msg The string to encrypt
	 * @param keyBytes A 24-byte triple DES key
	 * 
	 * @return A string containing the encrypted and hex encoded data from the given string; null on failure
	 */
	public static String tripleDESEncryptToHex(String msg, byte[] keyBytes) {
		StringBuilder encodedString = new StringBuilder();
		byte[] rawEncData = tripleDESEncrypt(msg, keyBytes);
		if(rawEncData == null){
			return null;
		}
		for (int i = 0; i < rawEncData.length; i++) {
			// %02x prints each byte as two unsigned hex digits: bytes 0x0a and -1 give 0aff.
			encodedString.append(String.format("%02x", rawEncData[i]));
		}
		return encodedString.toString();
	}
	
	/**
	 * Runs triple DES Electronic Code Book cipher encryption on a string an returns it as a byte array
	 * 
	 * @param msg The string to encrypt
	 * @param keyBytes A 24-byte triple DES key
	 * 
	 * @return Returns an array of bytes from the given string and TripleDES key; null on failure
	 */
	public static byte[] tripleDESEncrypt(String msg, byte[] keyBytes) {
		byte[] cipherText = null;
		try {
			SecretKey key = new SecretKeySpec(keyBytes, "DESede");
			// PKCS5 padding always adds 1–8 bytes: a 5-byte UTF-8 message gives 8 bytes of
			// ciphertext, and an 8-byte one gives 16.
			Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] plainTextBytes = msg.getBytes("UTF-8");
			cipherText = cipher.doFinal(plainTextBytes);
		} catch (Exception e) {
			// A key the cipher rejects, an unavailable cipher or a null msg all end here and
			// return null.
			e.printStackTrace();
		}
		return cipherText;
	}
}
