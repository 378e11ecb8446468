/*
 * Builds paths under a Vlogit folder at the root of external storage, creates those folders,
 * classifies file paths by extension and holds the video and image MIME lists that MediaLoader
 * queries with. getAppDirectory is the root that the other path builders extend; it returns a
 * StringBuilder ending in a separator for callers to append to. Named and sub directories get a
 * .nomedia file so the media scanner skips them, and createNewProjectDir picks the first free
 * projectN folder. scanMediaFile asks the media scanner to index one file.
 */
package com.cydalin.vlogit.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public final class StorageUtils {
    public static final String[] videoMimeTypes = new String[]{"video/mp4", "video/webm", "video/quicktime", "video/3gpp"};
    public static final String[] imageMimeTypes = new String[]{"image/jpg", "image/jpeg", "image/png", "image/bmp"};

    static {
        String[] audioMimeTypes = new String[]{"audio/wav", "audio/mpeg", "audio/aac", "audio/amr", "audio/ogg"};
    }

    public static String buildWebFilePath(String catalog, String relativePath, String ext){
        if (relativePath == null){
            return null;
        }

        // The file name is the MD5 hex of relativePath plus ext, placed under Vlogit/Web/catalog/;
        // ext must include its dot.
        return getNamedDirectory("Web", catalog) + AppUtils.md5Hex(relativePath) + ext;
    }

    public static StringBuilder getAppDirectory(){
        // A new builder is made on each call, so callers can append to it freely.
        StringBuilder path = new StringBuilder(Environment.getExternalStorageDirectory().getPath());
        path.append(File.separator).append("Vlogit").append(File.separator);
        File dir = new File(path.toString());
        // mkdir creates only the last level of the path.
        if (!dir.exists()){
            dir.mkdir();
        }
        return path;
    }

    public static StringBuilder getSubDirectory(String name){
        // Appends name to the app directory and ensures that folder exists with a .nomedia file.
        StringBuilder path = getAppDirectory();
        path.append(name).append(File.separator);
        if (path != null){
            StorageUtils.createDirWithNoMedia(path.toString());
            return path;
        }
        return new StringBuilder();
    }

    public static String getFileExtension(String path){
        // A null path returns an empty string; a path matching none of the checks gets .mp4.
        String ext = "";
        if (path != null){
            // The tests use contains rather than endsWith and run in this order, so "clip.mp4.jpg"
            // gives ".mp4".
            if (path.contains(".mp4")){
                ext = ".mp4";
            } else if (path.contains(".3gp")) {
                ext = ".3gp";
            } else if (path.contains(".webm")) {
                ext = ".webm";
            } else if (path.contains(".mp3")) {
                ext = ".mp3";
            } else if (path.contains(".aac")) {
                ext = ".aac";
            } else if (path.contains(".amr")) {
                ext = ".amr";
            } else if (path.contains(".bmp")) {
                ext = ".bmp";
            } else if (path.contains(".jpeg")) {
                ext = ".jpeg";
            } else if (path.contains(".jpg")) {
                ext = ".jpg";
            } else if (path.contains(".png")) {
                ext = ".png";
            } else if (path.contains(".gif")) {
                ext = ".gif";
            } else if (path.contains(".zip")) {
                ext = ".zip";
            } else {
                // unknown extensions fall back to .mp4
                ext = ".mp4";
            }
        }
        return ext;
    }

    public static boolean isImageFile(String path) {
        if (path == null) {
            return false;
        }

        // Lowercasing first lets ".PNG" match; only the suffix counts.
        path = path.toLowerCase();
        return path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".bmp");
    }

    public static boolean isVideoFile(String path) {
        if (path == null) {
            return false;
        }

        path = path.toLowerCase();
        return path.endsWith(".mp4") || path.endsWith(".3gp") || path.endsWith(".webm");
    }

    public static String buildWebPath(String catalog, String relativePath){
        if (relativePath == null){
            return null;
        }

        // Unlike buildWebFilePath, this keeps relativePath as given instead of hashing it.
        return getNamedDirectory("Web", catalog) + relativePath;
    }

    public static String createProjectDir() {
        // Creates the next free projectN folder under Vlogit/Project/ and returns its absolute
        // path.
        return createNewProjectDir(getSubDirectory("Project"));
    }

    public static String getNamedDirectory(String parent, String name){
        StringBuilder sb = getAppDirectory();
        sb.append(parent).append(File.separator);
        sb.append(name).append(File.separator);
        // Both levels are made with mkdirs and given a .nomedia file, e.g. ("Web", "x") gives
        // <external>/Vlogit/Web/x/.
        createDirWithNoMedia(sb.toString());
        return sb.toString();
    }

    private static String createNewProjectDir(StringBuilder path) {

        File tempFile;
        int index = 0;



        // Counts up from project1 and stops at the first name that does not exist; if project1 and
        // project2 exist, project3 is chosen.
        do {
            index++;
            StringBuffer sb = new StringBuffer(path);
            sb.append("project").append(index).append(File.separator);
            tempFile = new File(sb.toString());

        } while (tempFile.exists());


        // mkdirs also creates any missing parents.
        tempFile.mkdirs();
        return tempFile.getAbsolutePath();
    }

    private static boolean createDirWithNoMedia(String path){
        File file = new File(path);
        // mkdirs returns false when the folder already exists, so the result reports creation, not
        // existence; the .nomedia file is ensured either way.
        boolean retval = file.mkdirs();
        File noMediaFile = new File(file, ".nomedia");
        if (!noMediaFile.exists()){
            try {
                noMediaFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return retval;
    }

    public static String createProjectDirIn(String rootDir) {
        // Adds a separator so the project folder is made inside rootDir.
        return createNewProjectDir(new StringBuilder(rootDir).append(File.separator));
    }

    /**
     * 构建OrSQL子句
     *
     * @param columnName 字段名
     * @param values     字段值数组
     * @return 拼接表达式
     */
    public static String buildEqualsOrClause(String columnName, String[] values) {
        // Same clause as in MediaLoader: values are joined as col='a' OR col='b', and null or
        // empty input gives "1=1".
        if (columnName != null && values != null) {
            StringBuilder clause = new StringBuilder();
            boolean first = true;
            for (String value : values) {
                if (!first) {
                    clause.append(" OR ");
                }
                clause.append(columnName).append('=').append('\'').append(value).append('\'');
                first = false;
            }
            if (clause.length() > 0) {
                return clause.toString();
            }
        }

        return "1=1";
    }

    public static void scanMediaFile(Context context, String path){
        final File file = new File(path);
        // Broadcasts a media scanner request for the file's URI so the MediaStore indexes it.
        final Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(new File(path)));
        context.sendBroadcast(intent);
    }
}
