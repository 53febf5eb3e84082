/*
 * Keeps social-network access data as "key=value" lines in one file in the app's private files
 * directory. Each key is the network name, an underscore and the data type. Each write reads the
 * file, drops the lines that start with the key, puts the new line first and overwrites the file.
 * Reads return the value from the first matching line. All methods are static, share only the file
 * and take no lock between callers.
 */
package com.brivelor.cloud.storage.social;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Scanner;

/**
 * Stores social network tokens as "key=value" lines in a private file.
 */
public class TokenStore {
    private static final String FILE = "token.txt";
    private static final String TAG = "TokenStore";

    public enum DataType {
        ACCESS_TOKEN, ACCESS_EXPIRES
    };

    public static boolean set(Context context,
            KiiSocialConnect.SocialNetwork socialNetwork, DataType dataType,
            String value) {
        String tokenKeyStr = socialNetwork.toString() + "_"
                + dataType.toString();

        if (TextUtils.isEmpty(tokenKeyStr)) {
            return false;
        }

        // A value of "0" is refused just like an empty one: the call returns false and leaves any
        // stored value in place.
        if (TextUtils.isEmpty(value) || (TextUtils.equals(value, "0"))) {
            return false;
        }

        String tokenValueStr = tokenKeyStr + "=" + value;
        // Null here means the file does not exist yet; TextUtils.isEmpty treats it like "", so
        // only the new line is written.
        String tokenSet = getTokenSetWithoutSpecifiedKey(context, tokenKeyStr);
        if (!TextUtils.isEmpty(tokenSet)) {
            // The new line goes first. For example, storing abc for N_ACCESS_TOKEN over a file
            // holding N_ACCESS_EXPIRES=99 gives "N_ACCESS_TOKEN=abc\nN_ACCESS_EXPIRES=99".
            tokenValueStr = tokenValueStr + "\n" + tokenSet;
        }
        return saveTokenSet(context, tokenValueStr);
    }

    /**
     * Throws FileNotFoundException, which is an IOException, when nothing has been stored yet, and
     * returns null when no line matches.
     */
    public static String get(Context context,
            KiiSocialConnect.SocialNetwork socialNetwork, DataType dataType)
            throws IOException {
        String tokenKeyStr = socialNetwork.toString() + "_"
                + dataType.toString();
        if (TextUtils.isEmpty(tokenKeyStr)) {
            return null;
        }

        Scanner scanner = null;
        try {
            InputStream is = context.getApplicationContext()
                    .openFileInput(FILE);
            scanner = new Scanner(is);
            while (scanner.hasNextLine()) {
                String token = scanner.nextLine();
                if (token.startsWith(tokenKeyStr)) {
                    // Lines are matched by prefix and the first hit returns at once, even when
                    // getValue gives null.
                    return getValue(token, tokenKeyStr);
                }
            }
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
        return null;
    }

    public static boolean clearKeyset(Context context,
            KiiSocialConnect.SocialNetwork socialNetwork, DataType dataType) {
        String tokenKeyStr = socialNetwork.toString() + "_"
                + dataType.toString();
        String tokenSet = getTokenSetWithoutSpecifiedKey(context, tokenKeyStr);
        if (TextUtils.isEmpty(tokenSet)) {
            // When no other line is left, or the file never existed, the file is removed and true
            // is returned.
            deleteTokenStore(context);
        } else {
            return saveTokenSet(context, tokenSet);
        }
        return true;
    }

    public static void deleteTokenStore(Context context) {
        File filesDir = context.getApplicationContext().getFilesDir();
        File file = new File(filesDir, FILE);
        if (file.exists()) {
            file.delete();
        }
    }

    private static boolean saveTokenSet(Context context, String tokenSet) {
        File filesDir = context.getApplicationContext().getFilesDir();
        File file = new File(filesDir, FILE);
        PrintWriter pw = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            // Passing false opens the file to overwrite it, not to append. PrintWriter reports
            // write errors only through checkError, so true here means only that the file could be
            // opened.
            pw = new PrintWriter(new FileOutputStream(file, false));
            pw.print(tokenSet);
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException ioe) {
            return false;
        } finally {
            if (pw != null) {
                pw.close();
            }
        }
        return true;
    }

    /**
     * Compares the trimmed text before the first '=' to the key exactly and returns the trimmed
     * rest, so "N_ACCESS_TOKEN= a=b " yields "a=b". Returns null when the key differs.
     */
    private static String getValue(String token, String tokenKeyStr) {
        String value = null;
        Scanner scanner = new Scanner(token);
        scanner.useDelimiter("=");
        if (scanner.hasNext()) {
            String key = scanner.next();
            if (key.trim().equals(tokenKeyStr)) {
                value = token.substring(token.indexOf('=') + 1);
                value = value.trim();
            }
        }
        return value;
    }

    /**
     * Returns the file's lines that do not start with the key, joined by "\n" with no trailing
     * newline. Returns "" for an empty key or when every line matched, and null when the file is
     * missing.
     */
    private static String getTokenSetWithoutSpecifiedKey(Context context,
            String tokenKeyStr) {
        String tokenset = "";
        Boolean firstLine = true;

        if (TextUtils.isEmpty(tokenKeyStr)) {
            return tokenset;
        }

        Scanner scanner = null;
        try {
            InputStream is = context.getApplicationContext()
                    .openFileInput(FILE);
            scanner = new Scanner(is);
            while (scanner.hasNextLine()) {
                String token = scanner.nextLine();
                if (!token.startsWith(tokenKeyStr)) {
                    if (firstLine) {
                        tokenset = token;
                        firstLine = false;
                    } else {
                        tokenset = tokenset + "\n" + token;
                    }
                }
            }
        } catch (FileNotFoundException e) {
            return null;
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
        return tokenset;
    }
}
