package com.brivelor.cloud.storage.social;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Scanner;

/** 
 * This Class if for saving the access tokens of each account <br/>
 */
public class TokenStore {

	public enum DataType{
		ACCESS_TOKEN,
		ACCESS_EXPIRES
	}
	
	/**
	 * Text file in the app's private files dir, with one "KEY=value" line per entry, where KEY is
	 * network_type.
	 */
	private final static String FILENAME = "token.txt";
	
	/** Save and associate the given {@code token} to the key with {@code socialNetwork}_{@code datatype}. <br/>
	 * @param context Provide a valid Application context to open the file.
	 * @param socialNetwork The type of social network. see {@link KiiSocialConnect.SocialNetwork}
	 * @param type The type of saving Data. See {@link DataType}
	 * @param token Access token
	 * @return true if the value was written, false if the token is empty or "0" or writing failed.
	 * */
	public static boolean set(Context context, 
			KiiSocialConnect.SocialNetwork socialNetwork, DataType type, String token){
		
		String key = socialNetwork.toString() + "_" + type.toString();
		
		if(TextUtils.isEmpty(key)) return false;
		// Empty or "0" values are never written, so a zero expiry stays absent rather than stored.
		if(TextUtils.isEmpty(token) || TextUtils.equals(token, "0")) return false;  
		String data = key + "=" + token;
		// Every other line is kept and the new entry goes first, so the file is rewritten whole
		// with at most one line for this key.
		String others = readOtherEntries(context, key);
		if(!TextUtils.isEmpty(others)) data += "\n" + others;
				
		return writeToken(context, data);
	}

	/** 
	 * Provide a valid Application context to open the file. get the access token of the given {@code socialNetwork} <br/>
	 * @param context Provide a valid Application context to open the file.
	 * @param socialNetwork The type of social network. see {@link KiiSocialConnect.SocialNetwork}
	 * @param type The type of saving Data. See {@link DataType}
	 * @return The access token of the given {@code socialNetwork}. If The access token is not saved , returns null.
	 */
	public static String get(Context context, KiiSocialConnect.SocialNetwork socialNetwork, DataType type)
			throws IOException {
		String key = socialNetwork.toString() + "_" + type.toString();
		if(TextUtils.isEmpty(key)) return null;
		Scanner sc = null;
		try {
			// A missing file surfaces as FileNotFoundException, an IOException, not as null.
			sc = new Scanner(context.getApplicationContext().openFileInput(FILENAME));
			while (sc.hasNextLine()) {
				String line = sc.nextLine();
				// Prefix match, so the first line starting with the key wins, even if its key is
				// longer.
				if (line.startsWith(key)) {
					return parseToken(line, key);
				}
			}
		// SUPPRESS CHECKSTYLE: IGNORE 1 LINES		
		} finally {
			if (sc != null)
				sc.close();
		}
		return null;
	}
	
	/** 
	 * It will delete the token of the given socialNetwork <br/>
	 * @param context Provide a valid Application context to open the file.
	 * @param socialNetwork The type of social network. see {@link KiiSocialConnect.SocialNetwork}
	 * @param type The type of saving Data. See {@link DataType}
	 * @return If after successfully deleted , it will return true and false if failed. */
	public static boolean clearKeyset(Context context, KiiSocialConnect.SocialNetwork socialNetwork, DataType type) {
		String key = socialNetwork.toString() + "_" + type.toString();	
		String others = readOtherEntries(context, key);
		// If no other entry remains, or the file is missing, the whole file is deleted instead of
		// being rewritten empty.
		if(TextUtils.isEmpty(others)) {
			deleteTokenStore(context);
			return true;
		}
		else return writeToken(context, others);
	}

	
	/** 
	 * It will delete the entire token file of the user. <br/>
	 * @param context Provide a valid Application context to open the file.
	 * It will not throws any exception. if there is no such file , it will be ignored.*/
	public static void deleteTokenStore(Context context) {
		File file = new File(context.getApplicationContext().getFilesDir(), FILENAME);
		if (file.exists()) file.delete();
	}

	
	// SUPPRESS CHECKSTYLE: IGNORE 1 LINES
	private static boolean writeToken(Context context, String data){
		boolean result = true;
		PrintWriter out = null;
		File file = new File(context.getApplicationContext().getFilesDir(), FILENAME);
		try {
			if(!file.exists()) file.createNewFile();
			// Append is false: each write replaces the full file content.
			out = new PrintWriter(new FileOutputStream(file, false));
			out.print(data);
		} catch (FileNotFoundException e) {
			result = false;
		} catch (IOException e1) {
			result = false;
		} finally { if (out != null) out.close(); }
		
		
		return result;
	}
	
	
	private static String parseToken(String s, String key) {
	
		String at = null;
		Scanner sc = new Scanner(s);
		sc.useDelimiter("=");
		// The key ends at the first "="; the value is all that follows, "=" signs included.
		if (sc.hasNext() && sc.next().trim().equals(key)) {
			at = s.substring(s.indexOf('=') + 1).trim();
		}
		return at;
	}

	private static String readOtherEntries(Context context, String key){
	
		Scanner sc = null;
		String data = "";
		Boolean first = true;
		if(TextUtils.isEmpty(key)) return data;
		
		try {
			sc = new Scanner(context.getApplicationContext().openFileInput(FILENAME));
			String temp;
			while (sc.hasNextLine()) {
				temp = sc.nextLine();
				// Keeps every line that does not start with the key, joined by "\n" with no
				// trailing newline.
				if (!temp.startsWith(key)) {
					if(first) {
						first = false;
						data = temp;
					}
					else 
						data += "\n" + temp;	
				}
			}
		}catch (FileNotFoundException e) {
			// null means no file, and "" means the file holds only this key's lines or nothing.
			data = null;
		} finally {// SUPPRESS CHECKSTYLE: IGNORE 5 LINES.
			if(sc !=null) sc.close();
		}
		return data;
	}		
}
