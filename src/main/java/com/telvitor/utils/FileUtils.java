/*
 * Static helpers for Android file work: copying, moving and deleting files and directory trees,
 * measuring sizes, reading and writing text and bitmaps, and finding app-specific cache, files and
 * media database directories. The delete and size helpers walk trees with listFiles and treat a
 * null listing as empty. Cache and files roots prefer external storage and fall back to internal
 * storage. Media database paths start from the data directory given by getAppDirectory and first
 * look for a non-empty legacy location. The class keeps no mutable state, only constants. Failures
 * are reported in mixed ways: some methods return false or null, some throw IOException, and some
 * log or drop the error.
 */
package com.telvitor.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Pattern;

public final class FileUtils {

    /**
     * Размер буфера при чтении файлов с помощью BufferedReader
     */
    private static final int BUFFER_SIZE_FILE_READING = 8 * 1024;
    /**
     * Log tag for the Logger calls in deleteRecursive and moveFile.
     */
    private static final String TAG = "FileUtils";

    public static void clearFolder(String folder) {
        clearFolder(new File(folder));
    }

    /**
     * Deletes each direct child of folder but not folder itself. File.delete cannot remove a
     * non-empty directory, so only files and empty subdirectories go. Does nothing when folder is
     * missing, is not a directory, or cannot be listed.
     */
    public static void clearFolder(File folder) {
        if (folder.exists() && folder.isDirectory()) {
            File[] children = folder.listFiles();
            // listFiles returns null on an I/O error or when access is denied, so there is nothing
            // to loop over.
            if (children == null) {
                return;
            }
            for (File file : children) {
                file.delete();
            }
        }
    }


    public static boolean copy(String src, String dst) {
        return copy(new File(src), new File(dst));
    }

    /**
     * Streams src into dst in 1 KB chunks, creating or truncating dst. Any IOException, including
     * a missing src, makes it return false, and dst may then hold part of the data.
     */
    public static boolean copy(File src, File dst) {
        boolean success = true;
        try {
            InputStream in = new FileInputStream(src);
            try {
                OutputStream out = new FileOutputStream(dst);
                try {
                    // Transfer bytes from in to out
                    byte[] buf = new byte[1024];
                    int len;
                    // read returns -1 at end of stream, which ends the loop.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    // The inner finally closes out before the outer one closes in, so both streams
                    // are closed even when writing throws.
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            success = false;
        }
        return success;
    }

    public static File createFolderIfNotExists(String folder) throws FileNotFoundException {
        return createFolderIfNotExists(new File(folder));
    }

    /**
     * mkdirs also creates missing parents. A path that already exists is returned unchanged, even
     * when it is a regular file.
     */
    public static File createFolderIfNotExists(File folder) throws FileNotFoundException {
        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                throw new FileNotFoundException("Directory not created: " + folder);
            }
        }
        return folder;
    }

    /***
     * Recursively delete everything in {@code file}.
     ***/
    public static void deleteRecursive(File file) {
        if (file != null && file.exists()) {
            // Children are removed first because File.delete fails on a non-empty directory.
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null && files.length != 0) {
                    for (File child : files) {
                        deleteRecursive(child);
                    }
                }
            }
            String fileName = file.getAbsolutePath();
            if (file.delete()) {
                Logger.d(TAG, "deleted file " + fileName);
            } else {
                Logger.e(TAG, "NOT delete file " + fileName);
            }
        }
    }

    /**
     * Deletes everything below file, and deletes file itself only when isDir is true. Descendants
     * are always called with true, so a top-level call with false empties a directory but keeps
     * it. For example, with dir/a.txt and dir/sub/b.txt it removes b.txt, sub and a.txt and leaves
     * dir.
     */
    public static void deleteSubItem(File file, boolean isDir) {
        if (file != null && file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null && files.length > 0) {
                    for (File child : files) {
                        deleteSubItem(child, true);
                    }
                }
            }
            if (isDir) {
                file.delete();
            }
        }
    }

    public static void copyDirectory(File sourceLocation, File targetLocation)
            throws FileNotFoundException {
        // Mirrors sourceLocation into targetLocation, recursing once per child name. Directories
        // are made with createFolderIfNotExists and files are copied with copy(File, File). A
        // directory that cannot be created throws FileNotFoundException and stops the walk.
        if (sourceLocation.isDirectory()) {
            createFolderIfNotExists(targetLocation);
            String[] children = sourceLocation.list();
            for (String item : children) {
                copyDirectory(new File(sourceLocation, item), new File(targetLocation, item));
            }
        } else {
            // For a single file, the target's parent is created first so FileOutputStream can open
            // the destination.
            File parent = targetLocation.getParentFile();
            createFolderIfNotExists(parent);
            FileUtils.copy(sourceLocation, targetLocation);
        }
    }

    public static File getAppCacheDir(Context context, String pgkName) {
        // Resolves to <cache root>/app/nobody/<pgkName> and creates it when missing.
        return createDefaultCacheDir(context, "app", "nobody", pgkName);
    }

    public static File getMediaDBCacheDir(Context context, String db) {
        // Returns the legacy directory when one is found non-empty, otherwise <app
        // dir>/media-db-cache/<db>. The fallback is not created here.
        File dbDir = getMediaDBDirFromOldBuild2000067(context, db);
        if (dbDir == null) {
            dbDir = new File(new File(FileUtils.getAppDirectory(context), "media-db-cache"), db);
        }
        return dbDir;
    }

    public static File getMediaDBDir(Context context, String db) {
        // Same lookup as getMediaDBCacheDir but with media-db as the fallback parent. For the same
        // db, both return the same legacy directory when one exists.
        File dbDir = getMediaDBDirFromOldBuild2000067(context, db);
        if (dbDir == null) {
            dbDir = new File(new File(getAppDirectory(context), "media-db"), db);
        }
        return dbDir;
    }

    private static File getMediaDBDirFromOldBuild2000067(Context context, String db) {
        // Stays null unless a non-empty older directory matches db. "local" maps to <app dir>/db.
        // A db containing gmusic is split on the file separator and its second segment is used, so
        // "gmusic/acct1" gives <app dir>/glinq/acct1/db. A db without a separator yields a single
        // segment, so the result stays null.
        File dbDirFromOldBuild = null;
        if (db.equals("local")) {
            File oldDbDir = new File(FileUtils.getAppDirectory(context), "db");
            if (!isEmptyMediaDBPath(oldDbDir)) {
                dbDirFromOldBuild = oldDbDir;
            }
        } else if (db.contains("gmusic")) {
            // Pattern.quote makes the separator a literal, since split takes a regular expression.
            String dbArray[] = db.split(Pattern.quote(System.getProperty("file.separator")));
            if (dbArray.length > 1) {
                String gglinqDb = "glinq" + File.separator + dbArray[1] + File.separator + "db";
                File oldDbDir = new File(FileUtils.getAppDirectory(context), gglinqDb);
                if (!isEmptyMediaDBPath(oldDbDir)) {
                    dbDirFromOldBuild = oldDbDir;
                }
            }
        }
        return dbDirFromOldBuild;
    }

    private static boolean isEmptyMediaDBPath(File path) {
        // True when path is not an existing directory or has no entries. The media DB lookups
        // reuse a legacy directory only when this is false.
        return !(path.isDirectory() && path.exists() && path.list().length != 0);
    }

    private static File createCacheDirsTree(File root, String class_name, String class_instance, String sub_path) {
        // Appends each non-empty segment in order and skips empty or null ones, so root, "app", ""
        // and "x" give root/app/x. The directory is created when missing, and the File is returned
        // either way.
        File result = root;
        if (!TextUtils.isEmpty(class_name)) {
            result = new File(result, class_name);
        }
        if (!TextUtils.isEmpty(class_instance)) {
            result = new File(result, class_instance);
        }
        if (!TextUtils.isEmpty(sub_path)) {
            result = new File(result, sub_path);
        }
        if (!result.exists()) {
            result.mkdirs();
        }
        return result;
    }

    public static File createDefaultCacheDir(Context context, String class_name, String class_instance, String sub_path) {
        File result;
        // getExternalCacheDir returns null when shared storage is unavailable, and then the
        // internal cache directory is used.
        File external_storage = context.getExternalCacheDir();
        if (external_storage == null) {
            external_storage = context.getCacheDir();
        }
        result = createCacheDirsTree(external_storage, class_name, class_instance, sub_path);
        return result;
    }

    public static File createDefaultFilesDir(Context context, String class_name, String class_instance, String sub_path) {
        File result;
        File external_storage = null;
        // Any exception from getExternalFilesDir is dropped and treated like a null result, which
        // falls back to getFilesDir under the same segment layout.
        try {
            external_storage = context.getExternalFilesDir(null);
        } catch (Exception e) {
        }
        if (external_storage == null) {
            external_storage = context.getFilesDir();
        }
        result = createCacheDirsTree(external_storage, class_name, class_instance, sub_path);
        return result;
    }

    public static Uri getUri(File file) {
        // Null in, null out; otherwise the result is a file: Uri.
        if (file != null) {
            return Uri.fromFile(file);
        }
        return null;
    }

    public static File getFile(Uri uri) {
        // Takes the path component whatever the Uri's scheme is, so for non-file Uris the result
        // need not name a real file.
        if (uri != null) {
            String filePath = uri.getPath();
            if (filePath != null) {
                return new File(filePath);
            }
        }
        return null;
    }

    public static boolean isFileExist(File file) {
        return (file != null) && file.exists() && file.isFile();
    }

    public static boolean isDirectoryExists(File directory) {
        return (directory != null) && directory.exists() && directory.isDirectory();
    }

    public static boolean isValidFile(File file) {
        // Unlike isFileExist, this does not require a regular file, only an existing path with
        // positive length.
        return (file != null)
                && file.exists()
                && file.length() > 0;
    }

    public static File getPathWithoutFilename(File file) {
        if (file != null) {
            // Directories come back unchanged. A non-existing path has isDirectory false and is
            // handled as a file.
            if (file.isDirectory()) {
                return file;
            } else {
                String filename = file.getName();
                String filepath = file.getAbsolutePath();
                // Cuts the name from the end of the absolute path, then removes one trailing
                // slash, so /a/b/c.txt gives /a/b.
                String directory = filepath.substring(0, filepath.length() - filename.length());
                if (directory.endsWith("/")) {
                    directory = directory.substring(0, directory.length() - 1);
                }
                return new File(directory);
            }
        }
        return null;
    }

    /**
     * Copies the bytes, then deletes the source only when the copy completed and both files exist.
     * Returns true only after transferFrom completes without an exception.
     */
    public static boolean moveFile(File sourceFile, File destFile) {
        FileChannel source = null;
        FileChannel destination = null;
        boolean moved = false;
        try {
            source = new FileInputStream(sourceFile).getChannel();
            try {
                // Opening the destination inside the inner try separates its FileNotFoundException
                // from one raised while opening the source, which reaches the outer catch.
                destination = new FileOutputStream(destFile).getChannel();
                destination.transferFrom(source, 0, source.size());
                moved = true;
                // The return completes after finally, which closes both channels and then deletes
                // the source because moved is now true.
                return true;
            } catch (FileNotFoundException error) {
                // The destination could not be opened, so any existing destFile is removed and the
                // move reports false.
                if (destFile.exists()) {
                    destFile.delete();
                }
                return false;
            } finally {
                try {
                    if (source != null) {
                        source.close();
                    }
                } catch (IOException error) {
                    Logger.e(TAG, error.getMessage(), error);
                }

                try {
                    if (destination != null) {
                        destination.close();
                    }
                } catch (IOException error) {
                    Logger.e(TAG, error.getMessage(), error);
                }

                // The source is removed only after a completed transfer, and only while both files
                // are present.
                if (moved && sourceFile.exists() && destFile.exists()) {
                    sourceFile.delete();
                }
            }
        } catch (FileNotFoundException error) {
            // Source could not be opened
            if (destFile.exists()) {
                destFile.delete();
            }

            if (sourceFile.exists() && destFile.exists()) {
                sourceFile.delete();
            }

            return false;
        } catch (IOException error) {
            // Reached when size or transferFrom throws. The inner finally has already closed both
            // channels, and closing a closed channel does nothing. moved stays false, so the
            // source is kept.
            try {
                if (source != null) {
                    source.close();
                }
            } catch (IOException error1) {
                Logger.e(TAG, error1.getMessage(), error1);
            }

            try {
                if (destination != null) {
                    destination.close();
                }
            } catch (IOException error1) {
                Logger.e(TAG, error1.getMessage(), error1);
            }

            return false;
        }
    }

    public static File getDefaultMediaDir() {
        // When external storage is not mounted, the file system root is returned instead.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return new File(File.separator);
        } else {
            return Environment.getExternalStorageDirectory();
        }
    }

    /**
     * Recurses into every entry that is not a file and sums counts and lengths. For example, a
     * 10-byte a.txt plus a 5-byte sub/b.txt gives 2 files and 15 bytes. A directory that cannot be
     * listed counts as 0 files and 0 bytes.
     */
    public static DirectoryInfo folderSize(File dir) {
        long filesCount = 0;
        long directorySize = 0;
        File[] files = dir.listFiles();
        if (files == null) {
            return new DirectoryInfo(filesCount, directorySize);
        }
        for (File file : files) {
            if (file.isFile()) {
                filesCount++;
                directorySize += file.length();
            } else {
                DirectoryInfo result = folderSize(file);
                directorySize += result.getSizeDirectory();
                filesCount += result.getCountFile();
            }
        }
        return new DirectoryInfo(filesCount, directorySize);
    }

    /**
     * Each line holds "|  " per depth level, then "+--" and the name, with "/" after directory
     * names. For a root holding sub/a.txt the lines are "+--root/", "|  +--sub/" and "|  |
     * +--a.txt". Entries follow listFiles order.
     */
    public static String printDirectoryTree(File folder) {
        if (!folder.isDirectory()) {
            throw new IllegalArgumentException("folder is not a Directory");
        }
        StringBuilder dump = new StringBuilder();
        printDirectoryTree(folder, 0, dump);
        return dump.toString();
    }

    private static void printDirectoryTree(File folder, int indent,
                                           StringBuilder dump) {
        if (!folder.isDirectory()) {
            throw new IllegalArgumentException("folder is not a Directory");
        }

        dump.append(getIndentString(indent));
        dump.append("+--");
        dump.append(folder.getName());
        dump.append("/");
        dump.append("\n");
        for (File file : folder.listFiles()) {
            if (file.isDirectory()) {
                printDirectoryTree(file, indent + 1, dump);
            } else {
                printFile(file, indent + 1, dump);
            }
        }

    }

    private static void printFile(File file, int indent, StringBuilder dump) {
        dump.append(getIndentString(indent));
        dump.append("+--");
        dump.append(file.getName());
        dump.append("\n");
    }

    private static String getIndentString(int indent) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < indent; i++) {
            sb.append("|  ");
        }
        return sb.toString();
    }

    /**
     * Same byte total as folderSize without the file count; a null listing adds 0.
     */
    public static long getFolderSize(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    size += file.length();
                } else
                    size += getFolderSize(file);
            }
        }
        return size;
    }

    /**
     * For a directory, walks breadth-first with a queue instead of recursing. It adds the length
     * of every child, directory entries included, so the total can differ from getFolderSize. A
     * plain file returns its own length, and null or missing input returns 0.
     */
    public static long getFileSize(File file) {
        long fSize = 0;
        if (file != null && file.exists()) {
            if (file.isDirectory()) {
                List<File> dirs = new LinkedList<>();
                dirs.add(file);
                while (!dirs.isEmpty()) {
                    File dir = dirs.remove(0);
                    // A queued directory may disappear during the walk, so it is skipped.
                    if (!dir.exists()) {
                        continue;
                    }
                    File[] listFiles = dir.listFiles();
                    if (listFiles != null && listFiles.length != 0) {
                        for (File child : listFiles) {
                            fSize += child.length();
                            if (child.isDirectory()) {
                                dirs.add(child);
                            }
                        }
                    } else {
                        continue;
                    }
                }
            } else {
                fSize = file.length();
            }
        }
        return fSize;
    }

    /**
     * Formats with SI units (powers of 1000), one decimal and the default locale: 999 gives "999
     * B", 1500 gives "1.5 kB" and 1234567 gives "1.2 MB".
     */
    public static String humanReadableByteCountSI(long bytes) {
        String result;
        String sign = (bytes < 0) ? "-" : "";
        // Math.abs(Long.MIN_VALUE) stays negative, so Long.MAX_VALUE is used in its place.
        long value = (bytes == Long.MIN_VALUE) ? Long.MAX_VALUE : Math.abs(bytes);
        // Below 1000 the raw bytes are printed, which keep their own minus sign, so sign is not
        // used.
        if (value < 1000) result = bytes + " B";
        else if (value < 999950) {
            result = String.format("%s%.1f kB", sign, value / 1e3);
        } else if ((value /= 1000) < 999950) {
            result = String.format("%s%.1f MB", sign, value / 1e3);
        } else if ((value /= 1000) < 999950) {
            result = String.format("%s%.1f GB", sign, value / 1e3);
        } else if ((value /= 1000) < 999950) {
            result = String.format("%s%.1f TB", sign, value / 1e3);
        } else if ((value /= 1000) < 999950) {
            result = String.format("%s%.1f PB", sign, value / 1e3);
        } else {
            // After four divisions value is bytes / 10^12, and dividing by 1e6 gives exabytes.
            // Long.MAX_VALUE ends as 9223372 and prints "9.2 EB".
            result = String.format("%s%.1f EB", sign, value / 1e6);
        }
        return result;
    }

    /**
     * Reads the data directory from this package's PackageInfo. If the package lookup fails, it
     * logs a warning and builds <data directory>/data/<package name> from
     * Environment.getDataDirectory.
     */
    public static File getAppDirectory(Context ctx) {
        PackageManager m = ctx.getPackageManager();
        String packageName = ctx.getPackageName();
        String appDir = null;
        try {
            PackageInfo p = m.getPackageInfo(packageName, 0);
            appDir = p.applicationInfo.dataDir;
            return new File(appDir);
        } catch (PackageManager.NameNotFoundException nameException) {
            Logger.w(FileUtils.class.getSimpleName(), "Error Package name not found ", nameException);
        }
        File builtinDir = new File(Environment.getDataDirectory(), "data");
        return new File(builtinDir, packageName);
    }

    public static String readFileToString(File file) throws FileNotFoundException {
        // Decodes with the platform default charset. A missing file throws from the Scanner
        // constructor, before the try.
        Scanner scanner = new Scanner(file, Charset.defaultCharset().name());
        try {
            // The \Z delimiter makes next() return the whole content. An empty file has no token,
            // so an empty string is returned.
            scanner.useDelimiter("\\Z");
            return scanner.hasNext() ? scanner.next() : "";
        } finally {
            scanner.close();
        }
    }

    /***
     * Сохранение файла из отображения
     *
     * @param bitmap
     * @param file
     * @return Путь к файлу
     * @throws IOException
     */
    public static File writeFileOn(Bitmap bitmap, File file) throws IOException {
        // Null arguments are reported as IOException, not NullPointerException.
        if (bitmap == null) {
            throw new IOException("[Bitmap] bitmap is null");
        }

        if (file == null) {
            throw new IOException("[File] file is null");
        }

        File parentFolder = file.getParentFile();
        if (!parentFolder.exists()) {
            boolean createDir = parentFolder.mkdirs();
            if (!createDir) {
                throw new IOException("[File] Not created folder");
            }
        }

        // An existing file is deleted first so the new image replaces it; a failed delete throws.
        if (file.exists()) {
            boolean delete = file.delete();
            if (!delete) {
                throw new IOException("[File] Not deleted cache file");
            }
        }

        FileOutputStream out = new FileOutputStream(file);
        try {
            // Always encodes JPEG at quality 100, whatever the file's extension is.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } finally {
            // Errors from flush or close are dropped, and file is still returned.
            try {
                out.flush();
                out.close();
            } catch (IOException e) {
            }
        }

        return file;
    }

    public static String readFileFromAssets(Context context, String pathFile) {
        // Reads an asset as one string. readLine drops line terminators, so lines are joined with
        // nothing between them and "a\nb" becomes "ab". An IOException is printed, and whatever
        // was read so far, possibly "", is returned.
        if (TextUtils.isEmpty(pathFile))
            throw new IllegalArgumentException("Please enter not NULL file name!");


        BufferedReader in = null;

        StringBuilder sb = new StringBuilder();
        try {

            in = new BufferedReader(new InputStreamReader(context.getAssets().open(pathFile), Charset.defaultCharset()), BUFFER_SIZE_FILE_READING);


            String line;

            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    public static void writeStringToFile(File file, String data) throws IOException {
        // Writes with the default charset and replaces any previous content, since append is
        // false.
        if (file.exists()) {
            if (file.isDirectory()) {
                throw new IOException("File '" + file + "' exists but is a directory");
            }
            if (file.canWrite() == false) {
                throw new IOException("File '" + file + "' cannot be written to");
            }
        } else {
            File parent = file.getParentFile();
            if (parent != null) {
                // mkdirs returns false when the directory already exists, so isDirectory tells
                // that case apart from a real failure.
                if (!parent.mkdirs() && !parent.isDirectory()) {
                    throw new IOException("Directory '" + parent + "' could not be created");
                }
            }
        }
        FileOutputStream fos = null;
        boolean append = false;
        fos = new FileOutputStream(file, append);
        try {
            // With null data the file is still created or truncated to zero bytes.
            if (data != null) {
                fos.write(data.getBytes(Charset.defaultCharset()));
            }
        } finally {
            fos.close();
        }
    }

    public static void copyFileFromAssets(Context context, int id, File outFile) throws IOException {

        // Reads the raw resource with the given id through Resources, not the assets folder. It
        // copies it to outFile in 1 KB chunks and overwrites any earlier content.
        InputStream in = context.getResources().openRawResource(id);
        FileOutputStream out = new FileOutputStream(outFile);
        byte[] buff = new byte[1024];
        int read = 0;

        try {
            while ((read = in.read(buff)) > 0) {
                out.write(buff, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
