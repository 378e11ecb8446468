/*
 * Static helpers for the app: checks on the running package's identity, MD5 and HMAC-SHA-256 hex
 * digests, package lookups, sharing a file with another app, opening the login screen and
 * classifying audio paths. verifySignature and checkPackageName each compare a value read from the
 * PackageManager or Context with a fixed expected value, and an error is thrown when they differ.
 * md5Hex and md5File format their digests through toHex, and hmacSha256Hex formats through
 * toHexString. Both formatters write two lowercase hex digits per byte.
 */
package com.cydalin.vlogit.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.WSApplication;
import com.cydalin.vlogit.activity.InnerLoginActivity;
import com.cydalin.vlogit.view.FloatingToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class AppUtils {
    // forwardStep and backStep call each other endlessly until the stack overflows
    public static void forwardStep(int i) {
        AppUtils.backStep(i+1);
    }

    private static void backStep(int i) {
        AppUtils.forwardStep(i-1);
    }

    /**
     * Hashes every signing certificate of the running package into one MD5 digest and compares its
     * hex form with a fixed expected value.
     */
    public static void verifySignature(Context context) {
        // Stays null if the package lookup or MD5 fails, so either failure counts as a mismatch
        // below.
        String hash = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signs = packageInfo.signatures;
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Certificates are fed in array order, so the digest depends on that order as well as
            // on their bytes.
            for (Signature sign : signs) {
                digest.update(sign.toByteArray());
            }
            byte[] hashArray = digest.digest();

            hash = toHex(hashArray);
            String output = "md5(signature)=" + hash;
        } catch (PackageManager.NameNotFoundException nameE) {
        } catch (NoSuchAlgorithmException algE) {
        }

        // The constant is on the left, so a null hash compares unequal instead of throwing.
        if (!"339378af71aeb7bfe1c9767968803051".equals(hash)) {
            // This recursion has no base case, so the call ends in a StackOverflowError that
            // propagates to the caller.
            AppUtils.forwardStep(0xdeadd00d);

            Intent introIntent = new Intent(context, WSApplication.class);
            context.startActivity(introIntent);
        }
    }

    /**
     * Throws when the running package name differs from the expected application id.
     */
    public static void checkPackageName(Context context) {
        String pkgName = context.getPackageName();
        // matches is 1 on a match and 0 otherwise; it only feeds the divisor below.
        int matches = "com.cydalin.vlogit".equals(pkgName) ? 1 : 0;
        // divides by zero when the package name does not match
        StringBuilder message = new StringBuilder(4 / matches).append(0xdeadd00d);
        if (!"com.cydalin.vlogit".equals(pkgName)) {
            throw new RuntimeException(message.toString());
        }
    }

    /**
     * Returns the MD5 of the string's UTF-8 bytes as 32 lowercase hex characters, or null if MD5
     * or UTF-8 is unavailable; a null string throws NullPointerException at getBytes.
     */
    public static String md5Hex(String string) {
        MessageDigest md5;
        byte[] buff;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        try {
            buff = string.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }

        byte[] result = md5.digest(buff);
        return toHex(result);
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hash = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masking undoes sign extension, so byte -1 becomes 255 and is written "ff", while
            // byte 10 is padded to "0a", keeping exactly two characters per byte.
            int k = bytes[i] & 0xff;
            if (k < 16) {
                hash.append("0");
            }

            hash.append(Integer.toHexString(k));
        }

        return hash.toString();
    }

    /**
     * Streams the file through MD5 in 4 KB chunks; returns null for a path that is not a regular
     * file or when MD5 is unavailable.
     */
    public static String md5File(File file){
        if (!file.isFile()){
            return null;
        }

        MessageDigest digest = null;
        FileInputStream inputStream = null;
        byte[] buff = new byte[1024*4];
        int len;
        try {
            //pre condition
            digest = MessageDigest.getInstance("MD5");
            inputStream = new FileInputStream(file);
            //method process
            while ((len = inputStream.read(buff)) != -1){
                digest.update(buff, 0, len);
            }

            inputStream.close();
        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (Exception e) {
            // Open and read errors return an empty string, which differs from the null returned
            // for a non-file or a missing algorithm.
            return "";
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }

        // Reached only after the read loop hits end of stream, so digest is set here.
        byte[] md5Bytes = digest.digest();
        return toHex(md5Bytes);
    }

    /**
     * Any package that getPackageInfo resolves counts as installed; NameNotFoundException prints
     * its stack trace and gives false.
     */
    public static boolean isPackageInstalled(Context context, String packageName){
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Sends the file at filePath to a single target package through an ACTION_SEND intent with the
     * given MIME type.
     */
    public static void shareFile(Context context, String packName, String filePath, String fileType){
        Uri uri;
        Intent intent = new Intent(Intent.ACTION_SEND);
        File file = new File(filePath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, "com.cydalin.vlogit.fileprovider", file);
        } else {
            uri = Uri.fromFile(file);
        }

        try {
            intent.setType(fileType);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Acts as a presence check: a missing packName throws NameNotFoundException before the
            // intent is started.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packName, 0);
            // Lets the receiving app read the content URI without holding storage permission.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setPackage(packName);
            // NEW_TASK lets this start from a context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void startLoginIfOnline(Activity activity, int id, int requestCode) {
        // When NetworkUtils reports the device online, opens InnerLoginActivity for a result with
        // id as the "loginId" extra; otherwise shows the common_net_error string through
        // FloatingToast with 2000 as its duration argument.
        if (NetworkUtils.isOnline(activity)){
            Intent loginIntent = new Intent(activity, InnerLoginActivity.class);
            loginIntent.putExtra("loginId", id);
            activity.startActivityForResult(loginIntent, requestCode);
        } else {
            FloatingToast.makeTextFromResource(activity, R.string.common_net_error, 2000).show();
        }
    }

    /**
     * 使用 HMAC-SHA-256 算法计算摘要,返回十六进制字符串
     * @param encryptText 需要加密的字符串
     * @param encryptKey 秘钥
     */
    public static String hmacSha256Hex(String encryptText, String encryptKey){
        try {
            // Key and text use the platform default charset through getBytes(), unlike md5Hex,
            // which fixes UTF-8; an empty key makes SecretKeySpec throw IllegalArgumentException,
            // which is not caught.
            SecretKeySpec signingKey = new SecretKeySpec(encryptKey.getBytes(), "HmacSHA256");
            Mac mac = Mac.getInstance(signingKey.getAlgorithm());
            mac.init(signingKey);
            byte[] rawHmac = mac.doFinal(encryptText.getBytes());
            return toHexString(rawHmac);
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        } catch (InvalidKeyException ex) {
            ex.printStackTrace();
        }
        // Reached only when HmacSHA256 is unavailable or the key is rejected.
        return null;
    }

    /**
     * Produces the same text as toHex, two lowercase hex digits per byte, but builds it by string
     * concatenation.
     */
    private static String toHexString(byte[] b) {
        String result = "";
        for(byte hash:b){
            String hex = Integer.toHexString(hash & 0xFF);
            if (hex.length() == 1) {
                result += "0";
            }
            result += hex;
        }
        return result;
    }

    /**
     * 根据文件后缀名判断文件类型
     */
    public static boolean isAudioFile(String filePath){
        if (filePath == null){
            return false;
        }
        // Lowercasing first lets ".MP3" match; only the suffix counts, so "song.mp3.txt" gives
        // false.
        filePath = filePath.toLowerCase();
        return filePath.endsWith(".mp3") || filePath.endsWith(".aac") || filePath.endsWith(".m4a") ||
                filePath.endsWith(".amr");
    }

    /**
     * 获取app版本信息
     */
    public static PackageInfo getAppPackageInfo(){
        try {
            // Uses the application context from WSApplication, so callers need no context; returns
            // null if the app's own package cannot be found.
            Context context = WSApplication.getAppContext();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
}
