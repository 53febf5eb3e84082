/*
 * Resolves app-specific storage folders, builds uppercase hex MD5 fingerprints of file contents or
 * of file metadata, and does small file jobs: reading, copying, saving avatar images and deleting
 * thumbnails. getInternalFilesDir and getExternalFilesDir feed the thumbnail-folder check and the
 * avatar save. Most failures are caught and reported as null rather than thrown, and closeSilently
 * lets finally blocks close streams without raising new errors.
 */
package com.brivelor.cloud.storage.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * FileUtils 类主要包含与文件相关的工具方法.
 * 
 */
public class FileUtils {
    
    
    public static final String PICTURE_DIR = "pictures";
    public static final String THUMBNAIL_DIR = ".thumbnail";
    public static final String CACHE_DIR = "cache";
    public static final String LOG_DIR = ".log";
    public static final String AVATAR_DIR = "avatar";
    public static final String TMP_DIR = "tmp";  
    
    /**
     * 获取外部存储文件夹的目录.
     * 
     * @param type 文件夹的类型
     * @param context 上下文环境
     * @return 返回该文件夹的文件对象
     */
    public static File getExternalFilesDir(String type,Context context){
        // On API levels above 7 the platform lookup is tried first; it can return null, in which
        // case the path is built by hand below.
        if(Build.VERSION.SDK_INT > 7){
            File f = context.getExternalFilesDir(type);
            if(f != null){
                return f;
            }
        }
        // The fallback follows the app-specific layout, external root plus
        // /Android/data/<package>/<type>; the mkdirs result is not checked, so the returned File
        // may not exist.
        String filename = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/" + type;
        File f = new File(filename);
        if(!f.exists()){
            f.mkdirs();
        }
        return f;
    }
    
    /**
     * 获取内部存储的文件夹的目录.
     * 
     * @param type 文件夹的类型
     * @param context 上下文环境.
     * @return 返回该文件夹的文件对象
     */
    public static File getInternalFilesDir(String type,Context context){
        // getDir creates the folder when needed, so the mkdirs below only runs if it is still
        // absent.
        File f = context.getDir(type, Context.MODE_PRIVATE);
        if(!f.exists()){
            f.mkdirs();
        }
        return f;
    }
    
    /**
     * 获取文件的文件指纹.
     * @param filename 文件路径
     * @return 返回该文件的文件指纹，若获取失败则返回null.
     */
    public static String createFingerPrint(String filename) {
        String md5Value =null;
        FileInputStream fis = null;
        // Reading in 8192-byte chunks hashes large files without holding them in memory.
        byte[] buffer = new byte[8192];
        int numRead = 0;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            fis = new FileInputStream(filename);
            InputStream in = new BufferedInputStream(fis);
            // The loop ends when read returns -1 at end of stream.
            while ((numRead = in.read(buffer)) > 0)
            {
              md5.update(buffer, 0, numRead);
            }
            // The 16-byte MD5 digest becomes 32 uppercase hex characters.
            md5Value = toHexString(md5.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally{
            // Only fis is closed; the buffered wrapper holds no file handle of its own.
            closeSilently(fis);
        }
        return md5Value;
    }
    
  
     
    /**
     * 关闭可关闭的对象.
     * 用于IO等可关闭的对象使用完毕后的关闭操作。忽略close()可能抛出的异常操作。
     * 
     * @param closeable 可关闭的对象
     */
    public static void closeSilently(Closeable closeable) {
        // Null is accepted so callers can close in finally even when opening failed.
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Throwable t) {
            // do nothing
        }
    }
    
    /**
     * Each byte becomes two hex digits, high nibble first: 0x3C gives indexes 3 and 12, so "3C".
     * The masks drop sign extension, so byte -1 gives "FF".
     */
    public static String toHexString(byte[] b) {  
        StringBuilder sb = new StringBuilder(b.length * 2);  
        for (int i = 0; i < b.length; i++) {  
            sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);  
            sb.append(HEX_DIGITS[b[i] & 0x0f]);  
        }  
        return sb.toString();  
    }  

    // 用于十六进制转换
    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6',  
            '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'} ;  
    
    public static int getFileSize(File file){
    	long size = file.length();
    	// Files longer than Integer.MAX_VALUE bytes report -1 rather than a truncated cast.
    	if (size > Integer.MAX_VALUE) {
			size = -1;
		}
    	return (int)size;
    }
    
    /**
     * Create a unique key for the file
     * 
     * @param fileName
     * @param kiiType
     * @param mimeType
     * @param size
     * @param localUpdateTime
     * @return
     */
    public static String createUniqueKey(String fileName, String kiiType, String mimeType,String size, String localUpdateTime){
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // The five values are joined with no separator and hashed as UTF-8; a null argument
            // becomes the text "null", and any exception returns null.
            String msg = fileName + kiiType + mimeType + size + localUpdateTime;
            md5.update(msg.getBytes("UTF-8"));
            return toHexString(md5.digest());
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Any failure, including a missing file, is logged and null is returned.
     */
    public static byte[] getFileBytes(String fileName){
        FileInputStream is = null;
        try {
            File f = new File(fileName);
            is = new FileInputStream(f);
            byte[] data = new byte[is.available()];
            is.read(data);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            closeSilently(is);
        }
        return null;
    }
    
    public static boolean isInFolder(File folder,File file){
        String rootpath = folder.getAbsolutePath();
        String filepath = file.getAbsolutePath();
        // Containment is a prefix test on absolute paths, so the folder path itself also counts as
        // inside.
        if(filepath.startsWith(rootpath)){
            return true;
        }
        return false;
    }
    
    public static boolean isInThumbnailFolder(File file,Context context){
        File thumbnailFolder = null;
        // The internal folder is checked before the external one; each lookup may create its
        // folder.
        thumbnailFolder = getInternalFilesDir(THUMBNAIL_DIR, context);
        if(isInFolder(thumbnailFolder, file)){
            return true;
        }
        thumbnailFolder = getExternalFilesDir(THUMBNAIL_DIR, context);
        if(isInFolder(thumbnailFolder, file)){
            return true;
        }
        return false;
    }
    
    public static void deleteThumbnail(Context context,String thumbnail){
        if(!TextUtils.isEmpty(thumbnail)){
            File f = new File(thumbnail);
            // Only paths under a thumbnail folder are deleted; other paths are left in place, and
            // the delete result is ignored.
            if(isInThumbnailFolder(f, context)){
                f.delete();
            }
        }
    }
    
    public static void deleteFile(String filename){
        if(!TextUtils.isEmpty(filename)){
            File f = new File(filename);
            f.delete();
        }
    }
    
    public static String saveContactPic(byte[] data,Context context){
        File dir = getInternalFilesDir(AVATAR_DIR, context);
        if(!dir.exists()){
            dir.mkdirs();
            File nomedia = new File(dir,".nomedia");
            try {
                nomedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The file is named from the current time in milliseconds, as <millis>.jpg.
        String newname = System.currentTimeMillis() + ".jpg";
        File newFile = new File(dir,newname);
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(newFile);
            fout.write(data);
        } catch (Exception e) {
            e.printStackTrace();
            // Removing the partial file means a failed write leaves nothing behind.
            newFile.delete();
            return null;
        }finally{
            try {
                // If the stream never opened, fout is null; the NullPointerException is caught
                // here. A failed write returns null.
                fout.close();
            } catch (Exception e2) {
            }
        }
        return newFile.getAbsolutePath();
    }
    
    public static String copyFile(File dest,File src){
        FileInputStream fis = null;
        FileOutputStream fos = null;
        FileChannel srcChannel = null;
        FileChannel destChannel = null;
        try {
            fis = new FileInputStream(src);
            srcChannel = fis.getChannel();
            File destFolder = dest.getParentFile();
            // A bare file name has no parent, so no folders are made and dest resolves against the
            // working directory.
            if(destFolder != null){
                destFolder.mkdirs();
            }
          
            fos = new FileOutputStream(dest);
            destChannel = fos.getChannel();
            // One transferFrom call copies srcChannel.size() bytes into dest starting at position
            // 0.
            destChannel.transferFrom(srcChannel, 0, srcChannel.size());
            
            return dest.getAbsolutePath();
        } catch (IOException e) {
            Log.w("FileUtils", "copyFile", e);
            return null;
        }finally{
            // Channels close before their streams, and because closeSilently swallows errors, each
            // of the four closes runs.
            closeSilently(srcChannel);
            closeSilently(destChannel);
            closeSilently(fis);
            closeSilently(fos);
        }
    }
    
}
