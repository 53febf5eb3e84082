package com.brivelor.cloud.storage.utils;

import com.brivelor.cloud.storage.KiiClient;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class Utils {
    
    
    private static final String EMAIL_PATTERN_REX = 
        "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    /**
     * Must start with a letter; the total length is 4 to 64.
     */
    private static final String USERNAME_PATTERN_REX = "^[a-zA-Z][a-zA-Z0-9._-]{3,63}$";
    /**
     * Letters and digits only, 4 to 64 characters; symbols are rejected.
     */
    private static final String PASSWORD_PATTERN_REX = "^[a-zA-Z0-9]{4,64}$";
    private static final String COLLECTION_PATTERN_REX = "^[a-zA-Z0-9._-]{1,64}$";
    private static final String CONTAINER_PATTERN_REX = "^[a-zA-Z0-9._-]{1,64}$";
    private static final String KEY_PATTERN_REX = "^[a-zA-Z0-9._-]{1,64}$";


    /**
     * 验证邮箱地址是否合法.
     * @param email 需要验证的邮箱地址
     * @return 合法返回true,否则返回false.
     */
    public static boolean validateEmail(String email){
        // A null argument throws NullPointerException, and the same holds for every validate
        // method here.
        return Pattern.matches(EMAIL_PATTERN_REX, email);
    }
    

    /**
     * 验证用户名是否合法.
     * 用户名以英文字母开头，由4到64位的英文字母、数字以及'-','_','.'组成
     * @param username 需要验证的用户名
     * @return 合法返回true,否则返回false.
     */
    public static boolean validateUsername(String username){
        return Pattern.matches(USERNAME_PATTERN_REX, username);
    }
    
    /**
     * 验证集合名是否合法.
     * 只包含英文字母，数字，'-','_','.'组成。同时长度在1到64之间。
     * @param collection 需要验证的集合名
     * @return 合法返回true,否则返回false.
     */
    public static boolean validateCollection(String collection){
        return Pattern.matches(COLLECTION_PATTERN_REX, collection);
    }
    
    /**
     * 验证容器名是否合法.
     * 只包含英文字母，数字，'-','_','.'组成。同时长度在1到64之间。
     * @param container 需要验证的容器名
     * @return 合法返回true,否则返回false.
     */
    public static boolean validateContainer(String container){
        return Pattern.matches(CONTAINER_PATTERN_REX, container);
    }
    
    /**
     * 验证key是否合法.
     * 只包含英文字母，数字，'-','_','.'组成。同时长度在1到64之间。
     * @param key 需要验证的key
     * @return 合法返回true,否则返回false.
     */
    public static boolean validateKey(String key){
        return Pattern.matches(KEY_PATTERN_REX, key);
    }
    
    /**
     * 验证密码是否合法.
     * 密码为4到64位的英文字母和数字组成
     * @param pw 需要验证的密码
     * @return 合法返回true,否则返回false.
     */
    public static boolean validatePassword(String pw){
        return Pattern.matches(PASSWORD_PATTERN_REX, pw);
    }
    
    /**
     * check if KiiClient has been initialized and current user has login (depends on parameter) .
     * If fail, IllegalStateException will be thrown out.
     * @param needLogin
     */
    public static void checkInitialize(boolean needLogin){
    	// The app id is checked first, so an uninitialized client fails before the login check
    	// runs.
    	if(KiiClient.getAppId() == null){
    		throw new IllegalStateException("KiiClient is not initialized!");
    	}
    	if(needLogin && KiiClient.getCurrentUser() == null){
    		throw new IllegalStateException("No login user, please login first!");
    	}
    }
    
    /**
     * Check if a object is empty, including "null".
     * @param s the object to be check
     * @return true if the object is empty or null.
     */
    @SuppressWarnings("rawtypes")
    public static boolean isEmpty(Object s){
        if(s == null){
            return true;
        }
        // A string made only of whitespace counts as empty. Other types, arrays included, are
        // never empty unless null.
        if(s instanceof String && ((String) s).trim().length() == 0){
            return true;
        }
        if (s instanceof Map) {
            return ((Map) s).isEmpty();
        }
        if(s instanceof List){
            return ((List)s).isEmpty();
        }
        return false;
    }
    
    public static String encodeParams(Map<String,String> params){
        StringBuilder res = new StringBuilder("");
        if(!isEmpty(params)){
            boolean first = true;
            // The order follows the map's iteration order. Names are not encoded, only values; the
            // one-argument encode uses the platform default charset.
            for (String name : params.keySet()) {
                if(!first){
                    res.append("&");
                }
                first = false;
                res.append(name);
                res.append("=");
                res.append(URLEncoder.encode(params.get(name)));
            }
        }
        return res.toString();
    }
    
    /**
     * Generate the path with segments. If there is no "/" between two segment,
     * append "/" before append segment. e.g.
     * <code> path("a","b","c","d")</code>,  
     * The result will be "a/b/c/d"
     * 
     * @param segments the objects who's string will be appended to the path. If
     *            the object is an array, it will be processed recursive.
     * @return the generated path.
     */
    public static String path(Object... segments) {
        String path = "";
        boolean first = true;
        for (Object segment : segments) {
            // Nested arrays are flattened first, e.g. path("a", new Object[]{"b","c"}) gives
            // "a/b/c".
            if(segment instanceof Object[]){
                segment = Utils.path((Object[])segment);
            }
            // Null, blank or empty-collection segments are skipped, so they add no "//".
            if(Utils.isEmpty(segment)){
                continue;
            }
            if(first){
                path = segment.toString();
                first = false;
            }else{
                // Adds "/" only when neither side has one, so path("a/","b") gives "a/b". When
                // both sides have a slash, "a/" and "/b" give "a//b".
                if (!path.endsWith("/") && !segment.toString().startsWith("/")) {
                    path += "/";
                }
                path += segment.toString();
            }
        }

        return path;
    }
}
