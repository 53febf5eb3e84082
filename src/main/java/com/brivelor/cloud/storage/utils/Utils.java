package com.brivelor.cloud.storage.utils;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Patterns;

import com.brivelor.cloud.storage.FileHolder;
import com.brivelor.cloud.storage.Kii;
import com.brivelor.cloud.storage.KiiFile;
import com.brivelor.cloud.storage.KiiObject;
import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.exception.GroupOperationException;
import com.brivelor.cloud.storage.exception.app.BadRequestException;
import com.brivelor.cloud.storage.exception.app.ConflictException;
import com.brivelor.cloud.storage.exception.app.ForbiddenException;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.exception.app.UnauthorizedException;
import com.brivelor.cloud.storage.exception.app.UndefinedException;
import com.brivelor.cloud.storage.exception.system.SystemException;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Utility methods and regular expression rules for verification.
 */
public class Utils {

    /**
     * Pattern.matches needs the whole input to match, so the missing "^" makes no difference.
     */
    private static final String USERNAME_PATTERN_REX = "[a-zA-Z0-9-_\\.]{3,64}$";
    /**
     * Only letters and digits, 4 to 64 characters. Any symbol makes the password invalid.
     */
    private static final String PASSWORD_PATTERN_REX = "^[a-zA-Z0-9]{4,64}$";
    private static final String KEY_PATTERN_REX = "^[a-zA-Z0-9._-]{1,64}$";
    private static final String COUNTRY_PATTERN_REX = "^[A-Z]{2}$";

    private static final String BUCKET_NAME_PATTERN_REX = "^[a-zA-Z0-9-_]{2,64}$";
    private static final String FILE_BUCKET_NAME_PATTERN_REX = "^[a-zA-Z0-9-_]{2,64}$";
    /**
     * The "*" means the empty string also passes as a local phone number.
     */
    private static final String LOCAL_PHONE_PATTERN_REX = "^[0-9]*$";

    /**
     * Hash code seed.
     */
    public static final int SEED = 23;

    /**
     * Prime Number.
     */
    private static final int PRIME_NUMBER = 37;

    /**
     * Returns if provided String matches bucket name rules.
     * 
     * @param bucketName
     *            String to validate.
     * @return boolean
     */
    public static boolean validateBucketName(String bucketName) {
        return Pattern.matches(BUCKET_NAME_PATTERN_REX, bucketName);
    }

    /**
     * Returns if provided String matches file bucket name rules.
     * 
     * @param fileBucketName
     *            String to validate.
     * @return boolean
     */
    public static boolean validateFileBucketName(String fileBucketName) {
        // The first pattern must match for the name to be accepted, and the two path checks are
        // applied on top of it.
        return Pattern.matches(FILE_BUCKET_NAME_PATTERN_REX, fileBucketName)
                && !fileBucketName.matches(".*\\.\\./.*")
                && !fileBucketName.matches(".*\\./.*");
    }

    /**
     * Returns if provided String matches email rules.
     * 
     * @param emailAddress
     *            String to validate.
     * @return boolean
     */
    public static boolean validateEmail(String emailAddress) {
        return Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches();
    }

    /**
     * Returns if provided String replies matching rules for local phone number.
     * 
     * @param phone
     *            String to validate.
     * @return boolean
     */
    public static boolean validateLocalPhoneNumber(String phone) {
        return Pattern.matches(LOCAL_PHONE_PATTERN_REX, phone);
    }

    /**
     * Returns if provided String replies matching rules for E164 formatted
     * global phone number(+1234567).
     * 
     * @param phone
     *            String to validate.
     * @return boolean, true if given phone number maches global mobile rule
     */
    public static boolean validatePhoneNumber(String phone) {
        // Defers entirely to the Android phone number check for the global format.
        return PhoneNumberUtils.isGlobalPhoneNumber(phone);
    }

    /**
     * Returns if provided String matching rules of regular expression
     * 
     * @param username
     *            String to validate.
     * @return boolean, true when provided username text is valid for use.
     */
    public static boolean validateUsername(String username) {
        return Pattern.matches(USERNAME_PATTERN_REX, username);
    }

    /**
     * Returns if provided String matches key name rules.
     * 
     * @param key
     *            String to validate.
     * @return boolean
     */
    public static boolean validateKey(String key) {
        return Pattern.matches(KEY_PATTERN_REX, key);
    }

    /**
     * Returns if provided String matching rules of regular expression and
     * length of characters
     * 
     * @param pw
     *            String to validate.
     * @return boolean, true when provided password text is valid for use.
     */
    public static boolean validatePassword(String pw) {
        return Pattern.matches(PASSWORD_PATTERN_REX, pw);
    }

    /**
     * Validate displayname of Kii user.
     * 
     * @param displayname
     *            String to validate.
     * @return boolean, true when provided displayname text is valid for use.
     */
    public static boolean validateDisplayname(String displayname) {
        // Null and "" fail here. Otherwise the length must be 4 to 50 inclusive, and whitespace is
        // counted.
        if (TextUtils.isEmpty(displayname)) {
            return false;
        }
        try {
            if (displayname.length() >= 4 && displayname.length() <= 50) {
                return true;
            }
            return false;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns if provided String matching rules of regular expression and
     * length of characters
     * 
     * @param country
     *            String to validate.
     * @return boolean, true when provided country text is valid for use.
     */
    public static boolean validateCountry(String country) {
        // Exactly two upper-case ASCII letters, for example "US". Lower case "us" fails.
        return Pattern.matches(COUNTRY_PATTERN_REX, country);
    }

    /**
     * Check if KiiClient has been initialized.
     */
    public static void checkInitialize(boolean checkLogin) {

        // This is checked before the login test, so an uninitialized client always reports
        // initialization first, even when checkLogin is set.
        if (Kii.getAppId() == null) {
            throw new IllegalStateException("KiiClient is not initialized!");
        }

        if (checkLogin) {
            KiiUser user = KiiUser.getCurrentUser();
            if (user == null) {
                throw new IllegalStateException(
                        "No login user, please login first!");
            }
        }
    }

    /**
     * A string of only whitespace counts as empty. Only Map and List are checked for size, so an
     * empty Set or array returns false.
     */
    public static boolean isEmpty(Object s) {
        if (s == null) {
            return true;
        } else if (s instanceof String && ((String) s).trim().length() == 0) {
            return true;
        } else if (s instanceof Map) {
            return ((Map<?, ?>) s).isEmpty();
        } else if (s instanceof List) {
            return ((List<?>) s).isEmpty();
        } else {
            return false;
        }
    }

    /**
     * Joins the non-empty parts with a single "/" unless one side already has it. Nested arrays
     * are flattened first. For example, path("a", "/b", null, " ", new Object[]{"c"}) gives
     * "a/b/c".
     */
    public static String path(Object... paths) {
        String result = "";
        boolean first = true;
        for (Object path : paths) {
            if (path instanceof Object[]) {
                path = path((Object[]) path);
            }
            if (!isEmpty(path)) {
                if (first) {
                    result = path.toString();
                    first = false;
                } else {
                    // If the left part ends with "/" and the right part starts with one, both are
                    // kept, so the result contains "//".
                    if (!result.endsWith("/")
                            && !path.toString().startsWith("/")) {
                        result += "/";
                    }
                    result += path.toString();
                }
            }
        }
        return result;
    }

    /**
     * Turns a URI of the form kiicloud://AUTHORITY/PATH into the cloud URL
     * BASE/apps/APP_ID/AUTHORITY/PATH.
     */
    public static Uri getUFEUri(Uri kiicloudUri) {
        return Uri.parse(path(Kii.getBaseURL(), "apps", Kii.getAppId(),
                kiicloudUri.getAuthority(), kiicloudUri.getPath()));
    }

    /**
     * The KiiFile or KiiObject that the URI names: a file when its bucket is a sync: bucket.
     */
    public static FileHolder createHolderByUri(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() > 2 && segments.get(segments.size() - 3).startsWith("sync:")) {
            return KiiFile.createByUri(uri);
        }
        return KiiObject.createByUri(uri);
    }

    /**
     * Throws exceptions.
     * 
     * @param e
     *            KiiCloud exception.
     * @throws BadRequestException
     * @throws IOException
     * @throws ConflictException
     * @throws ForbiddenException
     * @throws NotFoundException
     * @throws UnauthorizedException
     * @throws UndefinedException
     */
    public static void throwException(GroupOperationException e)
            throws BadRequestException, IOException, ConflictException,
            ForbiddenException, NotFoundException, UnauthorizedException,
            UndefinedException {
        // Rethrows the cause with its own type so callers can catch the specific exception. A null
        // cause, or any other type, becomes a SystemException that wraps e.
        Throwable exp = e.getCause();
        if (exp instanceof BadRequestException) {
            throw (BadRequestException) exp;
        } else if (exp instanceof ConflictException) {
            throw (ConflictException) exp;
        } else if (exp instanceof ForbiddenException) {
            throw (ForbiddenException) exp;
        } else if (exp instanceof NotFoundException) {
            throw (NotFoundException) exp;
        } else if (exp instanceof UnauthorizedException) {
            throw (UnauthorizedException) exp;
        } else if (exp instanceof UndefinedException) {
            throw (UndefinedException) exp;
        } else if (exp instanceof IOException) {
            throw (IOException) exp;
        } else {
            throw new SystemException(SystemException.Reason.__UNKNOWN__
                    .toString(), e, SystemException.Reason.__UNKNOWN__);
        }
    }

    /**
     * Initial hash function.
     * 
     * @param aInt
     *            Hash code integer value.
     * @return <code>SEED * PRIME_NUMBER + aInt</code>
     */
    public static int hash(int aInt) {
        // Computes 23 * 37 + aInt = 851 + aInt, so hash(1) is 852.
        return SEED * PRIME_NUMBER + aInt;
    }

    /**
     * Initial hash function.
     * 
     * @param value
     *            Hash code String value.
     * @return <code>PRIME_NUMBER * SEED + value.hashCode()</code>
     */
    public static int hash(String value) {
        // A null value throws NullPointerException.
        return hash(value.hashCode());
    }
}
