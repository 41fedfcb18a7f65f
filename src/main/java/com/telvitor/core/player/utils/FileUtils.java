/*
 * Static helpers for the file system: creating and deleting folders and files, deleting the files
 * behind tracks found through the media database, measuring folder size, choosing cache and
 * storage folders, converting between paths, File and Uri, moving a file by channel copy, reading
 * asset text and saving a bitmap as JPEG. Methods report failure in different ways: the nested
 * exception types, a false result or null. Track deletion goes from a category to its track IDs,
 * then to each Track record from the database, then to the file named by the track's URL and file
 * name.
 */
package com.telvitor.core.player.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.telvitor.core.media.db.CategoryInstanceUtils;
import com.telvitor.core.player.App;
import com.telvitor.core.player.Constants;
import com.telvitor.core.player.utils.cache.CompressException;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Track;
import com.telvitor.utils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

/**
 * Используется для работы с файлами
 */
public class FileUtils {

    public static final String TAG = FileUtils.class.getSimpleName();
    /**
     * Character buffer size for the asset reader.
     */
    private static final int BUFFER_SIZE_FILE_READING = 8192;

    /**
     * Thrown by writeFileOn when no file is given or an old file cannot be removed.
     */
    public static class FileException extends Exception {
        public FileException(String msg) {
            super(msg);
        }
    }

    /**
     * Thrown when mkdirs reports that a folder was not created.
     */
    public static class NotCreatedFolder extends Exception {
        public NotCreatedFolder(String s) {
            super(s);
        }
    }

    /**
     * Totals from folderSize: files counted through all subfolders and their lengths summed in
     * bytes.
     */
    public static class DirectoryInfo {
        private long countFile;
        private long sizeDirectory;

        public DirectoryInfo(long countFile, long sizeDirectory) {
            this.countFile = countFile;
            this.sizeDirectory = sizeDirectory;
        }

        public long getCountFile() {
            return countFile;
        }

        public long getSizeDirectory() {
            return sizeDirectory;
        }
    }

    /**
     * Создает каталог, если он не существует
     *
     * @param dirFile папка которую нужно создать
     * @throws FileUtils.NotCreatedFolder
     */
    public static File createFolderIfNotExists(File dirFile) throws NotCreatedFolder {
        // Only existence is checked, so an existing path of any kind is returned unchanged.
        boolean isFolderCreate = true;
        if (!dirFile.exists()) {
            // mkdirs also creates missing parent folders.
            isFolderCreate = dirFile.mkdirs();
        }

        if (!isFolderCreate) {
            throw new NotCreatedFolder("Directory not created");
        }
        return dirFile;
    }

    /**
     * Создает каталог, если он не существует
     *
     * @param dirPath путь к папке которую нужно создать
     * @throws FileUtils.NotCreatedFolder
     */
    public static File createFolderIfNotExists(String dirPath) throws NotCreatedFolder {
        return createFolderIfNotExists(new File(dirPath));
    }

    /**
     * Удаляет файл
     *
     * @param file удаляемый файл
     * @return true, если файл удален
     */
    public static boolean deleteFile(File file) {
        boolean success = false;
        // Directories and missing files give false without a log entry.
        if (file != null && !file.isDirectory() && file.exists()) {
            success = file.delete();
            if (!success) {
                Logger.e(TAG, "[file not deleted] file= " + file.getAbsolutePath());
            }
        }
        return success;
    }

    /**
     * Удаляет все внутри каталога
     *
     * @param dirFile каталог
     */
    public static void deleteFiles(File dirFile) {
        if (dirFile != null && dirFile.exists() && dirFile.isDirectory()) {
            File[] files = dirFile.listFiles();
            // Subfolders are emptied through recursion but kept, so the folder tree survives;
            // results of delete are not checked.
            for (File file : files) {
                if (file.isFile()) {
                    if (file.exists()) {
                        file.delete();
                    }
                } else {
                    deleteFiles(file);
                }
            }
        }
    }

    /**
     * Удаляет каталог ${appDataPath} вместе с содержимым
     */
    public static void deleteOldCache() {
        File oldAppDataCacheDir = new File(Constants.appDataPath);
        if (oldAppDataCacheDir.exists()) {
            deleteRecursive(oldAppDataCacheDir);
        }
    }

    /**
     * Удаляет файлы рекурсивно; пустой каталог не удаляется
     * @param fileOrDirectory файл или каталог
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] file = fileOrDirectory.listFiles();
            // An empty or unlistable directory returns here without being deleted, so its parent's
            // later delete fails and logs an error.
            if (file == null || file.length <= 0)
                return;
            for (File child : file)
                deleteRecursive(child);
        }

        String fName = fileOrDirectory.getAbsolutePath();

        // A directory reaches this delete only after its children have been handled.
        if (fileOrDirectory.delete()) {
            Logger.d("[debug]", "[delete cache cover] @ " + fName);
        } else {
            Logger.e("[debug]", "[not delete cache cover] @ " + fName);
        }
    }

    /**
     * Удаляет композицию
     *
     * @param tracksID массив с ID композиций
     * @return true, если композиция удалена
     */
    public static boolean deleteTrackByTracksID(int[] tracksID) {
        IMediaDB db = App.getPlayerManager().getMediaDB();
        // A track the database cannot load is logged and skipped; the first file that fails to
        // delete stops the loop with false, leaving later tracks untouched.
        for (int trackID : tracksID) {
            Track track;
            try {
                track = db.getTrack(trackID);
            } catch (MediaDBException e) {
                Logger.e(TAG, e.getMessage(), e);
                continue;
            }
            if (!deleteTrackFile(track)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Удаляет композицию
     *
     * @param track композиция
     * @return true, если композиция удалена
     */
    public static boolean deleteTrackFile(Track track) {
        if (track == null) {
            return false;
        }
        // The track's URL serves as the folder and its file name as the child.
        File file = new File(track.getURL(), track.getFileName());

        boolean success = deleteFile(file);
        if (!success) {
            return false;
        }
        return true;
    }

    /**
     * Удаляет файл с композицией по {@param category}
     *
     * @param category категория из которого получаем информацию о композиции.
     * @return true, если композиция удалена
     */
    public static boolean deleteTracksFileByCategory(CategoryItem category) {
        // A category that is not loaded counts as success, as do types other than the four
        // handled.
        if (!CategoryInstanceUtils.isLoaded(category)) {
            return true;
        }
        switch (category.getType()) {
            case CATEGORY_TYPE_SONGS:
                // For songs the category item is the Track itself.
                return deleteTrackFile((Track) category);
            case CATEGORY_TYPE_ALBUMS:
            case CATEGORY_TYPE_ARTISTS:
            case CATEGORY_TYPE_PLAYLISTS:
                try {
                    return deleteTrackByTracksID(category.getTracks());
                } catch (MediaDBException e) {
                    Logger.e(TAG, e.getMessage(), e);
                    return false;
                }
            default:
                return true;
        }
    }

    /**
     * Получить размер каталога и кол-во файлов
     *
     * @param directory каталог
     * @return информация о каталоге и его размер
     */
    public static DirectoryInfo folderSize(File directory) {
        long length = 0;
        long countFile = 0;
        // listFiles gives null for a non-directory or on I/O error, which yields zero totals.
        // Example: a folder with a 100-byte file and a subfolder holding two 50-byte files gives 3
        // files and 200 bytes.
        File[] files = directory.listFiles();
        if (files == null) {
            return new DirectoryInfo(countFile, length);
        }
        for (File file : files) {
            if (file.isFile()) {
                length += file.length();
                ++countFile;
            } else {
                DirectoryInfo infoDir = folderSize(file);
                length += infoDir.getSizeDirectory();
                countFile += infoDir.getCountFile();
            }

        }
        return new DirectoryInfo(countFile, length);
    }

    /**
     * Путь до временного каталога приложения в {@param subFolder}
     *
     * @param subFolder подкаталог
     * @return временный каталог приложения в {@param subFolder}
     */
    public static File getAppCacheDir(String subFolder) {
        // Resolves to the cache root followed by app, nobody and subFolder.
        return createDefaultCacheDir("app", "nobody", subFolder);
    }

    public static File createDefaultCacheDir(String app, String nobody, String cache) {
        // External cache is preferred; the internal cache is used when it is null.
        File cacheDir = App.get().getExternalCacheDir();
        if (cacheDir == null)
            cacheDir = App.get().getCacheDir();

        // Null or empty parts are skipped, so three empty arguments return the cache root itself.
        if (!TextUtils.isEmpty(app))
            cacheDir = new File(cacheDir, app);
        if (!TextUtils.isEmpty(nobody))
            cacheDir = new File(cacheDir, nobody);
        if (!TextUtils.isEmpty(cache))
            cacheDir = new File(cacheDir, cache);

        if (!cacheDir.exists())
            cacheDir.mkdirs();

        return cacheDir;
    }

    /**
     * Получить {@link File} из {@link Uri}
     *
     * @param uri URI
     * @return {@link File}
     */
    public static File getFile(Uri uri) {
        File file = null;
        // Only the path part of the Uri is used; a null uri or path gives null.
        if (uri != null) {
            String path = uri.getPath();
            if (path != null) {
                file = new File(path);
            }
        }
        return file;
    }

    public static String getFileNameByFilePath(String filePath) {
        // With no slash lastIndexOf gives -1, so the whole string is returned; "a/b.mp3" gives
        // "b.mp3".
        return filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
    }

    public static String getMediaFolder() {
        // Returns the storage path with a trailing separator, or the separator alone when storage
        // is not mounted.
        File dir = getStorageDirectory();
        if (dir != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                return dir.getAbsolutePath() + File.separator;
            } else {
                return dir.getAbsolutePath() + File.separator;
            }
        }

        return File.separator;
    }

    public static String getParentFolderPathWithFilePath(String filePath, String fileName) {
        String parentFolderPath = "";
        // Example: "/music/a.mp3" with "a.mp3" gives "/music"; a path not ending in "/" plus the
        // name gives "".
        if (filePath.endsWith("/" + fileName)) {
            parentFolderPath = filePath.substring(0, filePath.length() - fileName.length() - 1);
        }
        return parentFolderPath;
    }

    /**
     * Получить путь до файла из пути до файла
     *
     * @param file файл
     * @return {@link File}
     */
    public static File getPathWithoutFilename(File file) {
        if (file != null) {
            // isDirectory checks the real file system, so a path that does not exist is handled as
            // a file.
            if (file.isDirectory())
                // no file to be split off. Return everything
                return file;
            else {
                String filename = file.getName();
                String filepath = file.getAbsolutePath();

                // Construct path without file name.
                String pathWithoutName = filepath.substring(0,
                        filepath.length() - filename.length());
                // Example: "/sdcard/a.mp3" leaves "/sdcard/", trimmed here to "/sdcard".
                if (pathWithoutName.endsWith("/")) {
                    pathWithoutName = pathWithoutName.substring(0,
                            pathWithoutName.length() - 1);
                }
                return new File(pathWithoutName);
            }
        }

        return null;
    }

    public static File getStorageDirectory() {
        // Gives null unless external storage is mounted.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? Environment.getExternalStorageDirectory() : null;
    }

    /**
     * Получить путь до файла
     *
     * @param file файл
     * @return {@link Uri}
     */
    public static Uri getUri(File file) {
        Uri uri = null;
        if (file != null) {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    public static boolean moveFile(@NonNull File srcFile, @NonNull File destFile) {
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        boolean moved = false;

        try {
            inChannel = new FileInputStream(srcFile).getChannel();
            outChannel = new FileOutputStream(destFile).getChannel();
            // The whole source is copied into the destination starting at offset 0.
            outChannel.transferFrom(inChannel, 0, inChannel.size());
            moved = true;
            // Returning here still runs finally, which closes both channels and then deletes the
            // source.
            return true;
        } catch (FileNotFoundException e) {
            // Raised when either file cannot be opened; a destination left from an earlier run is
            // removed.
            if (destFile.exists())
                destFile.delete();
            return false;
        } catch (IOException e) {
        } finally {
            try {
                if (inChannel != null)
                    inChannel.close();
                if (outChannel != null)
                    outChannel.close();
            } catch (IOException e) {
            }
            // The source is deleted only after a completed copy; a failed delete is not reported.
            if (moved && srcFile.exists())
                srcFile.delete();
        }

        return false;
    }

    /**
     * Считать файл из assets с помощью BufferedReader.
     *
     * @param context  контекст
     * @param fileName название файла
     * @return String
     */
    public static String readFileFromAssets(Context context, String fileName) {
        // Null or empty names are rejected before opening assets.
        if (TextUtils.isEmpty(fileName)) {
            throw new IllegalArgumentException("Please enter not NULL file name!");
        }

        StringBuilder result = new StringBuilder();
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(
                    new InputStreamReader(context.getAssets()
                            .open(fileName), Charset.defaultCharset()),
                    BUFFER_SIZE_FILE_READING);

            String line;
            // readLine drops line terminators and nothing is added back, so a multi-line asset
            // comes back as a single line.
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
        } catch (IOException e) {
            // On an I/O error the text read so far, possibly empty, is returned.
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result.toString();
    }

    public static File writeFileOn(Bitmap bitmap, File writeFile) throws CompressException,
            FileException, NotCreatedFolder, IOException {
        if (bitmap == null) {
            throw new CompressException("[Bitmap] bitmap is null");
        }
        if (writeFile == null) {
            throw new FileException("[File] file is null");
        }
        File writeDir = writeFile.getParentFile();

        boolean isFolderCreate = true;
        if (!writeDir.exists()) {
            isFolderCreate = writeDir.mkdirs();
        }

        if (!isFolderCreate) {
            throw new NotCreatedFolder("[File] Not created folder");
        }

        // An existing file is removed first; if that fails, nothing is written.
        if (writeFile.exists() && !writeFile.delete()) {
            throw new FileUtils.FileException("[File] Not deleted cache file");
        }

        FileOutputStream out = new FileOutputStream(writeFile);
        try {
            // JPEG at quality 100; the boolean result of compress is not checked.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } finally {
            // flush and close run even when compress throws.
            out.flush();
            out.close();
        }

        if (writeFile.exists() && Logger.DEBUG) {
            Logger.d("Write File", "save bitmap to file= " + writeFile.getAbsolutePath());
        }
        return writeFile;
    }
}
