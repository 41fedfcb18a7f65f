/*
 * Uploads one file to a given URL as a multipart form post and reports the outcome by broadcast.
 * The static uploadFile starts the service with the URL and absolute path. onStartCommand copies
 * the file to a sibling ending in .tmp and posts that copy in a text/plain part named file. OkHttp
 * runs the request asynchronously, and its callbacks delete the copy, broadcast done or error
 * under the result extra, and stop the service. The client lives from onCreate to onDestroy.
 */
package com.telvitor.dashlinq.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.telvitor.dashlinq.App;
import com.telvitor.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UploadFileService extends Service {
    public static final String TAG = "UploadFileService";

    /**
     * Intent action that onStartCommand acts on; intents with any other action are ignored.
     */
    public static final String ACTION_UPLOAD_FILE = "upload_file";

    public static final String EXTRA_FILE_PATH = "file_path";

    public static final String EXTRA_API_URL = "api_url";

    /**
     * Broadcast action carrying the outcome, done or error, in the result extra; notifyResult
     * sends it through the application context.
     */
    public static final String INTENT_UPLOAD_ACTION = "com.telvitor.intent.action.uploadFS";

    public static final String INTENT_UPLOAD_RESULT = "result";

    public static final String UPLOAD_RESULT_DONE = "done";

    public static final String UPLOAD_RESULT_FAIL = "error";

    /**
     * Media type of the form part, applied whatever the file contains.
     */
    private static final MediaType MEDIA_TYPE_TEXT = MediaType.parse("text/plain");

    private OkHttpClient mClient;

    /**
     * Copies in 1 KB chunks until the length measured at the start is used up or read signals end
     * of stream; a 2500-byte file takes reads of 1024, 1024 and 452 bytes. An existing destination
     * is overwritten. Both streams are closed in finally even when a read or write fails, and the
     * IOException still reaches the caller.
     */
    private static void copyFileUsingStream(File source, File dest) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(source);
            os = new FileOutputStream(dest);
            byte[] buffer = new byte[1024];
            int length;
            long copied = source.length();
            while (copied > 0) {
                length = is.read(buffer);
                if (length <= 0) {
                    break;
                }
                copied = copied - length;
                os.write(buffer, 0, length);
            }
        } finally {
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
        }
    }

    private void notifyResult(String result) {
        Intent intent = new Intent(INTENT_UPLOAD_ACTION);
        intent.putExtra(INTENT_UPLOAD_RESULT, result);

        Context context = App.get();
        context.sendBroadcast(intent);
    }

    /**
     * Only starts the service; the result arrives later as a broadcast with INTENT_UPLOAD_ACTION.
     * The file must not be null, because its absolute path is read here.
     */
    public static void uploadFile(String url, File file) {
        Context context = App.get();
        Intent intent = new Intent(context, UploadFileService.class);

        intent.setAction(ACTION_UPLOAD_FILE);
        intent.putExtra(EXTRA_API_URL, url);
        intent.putExtra(EXTRA_FILE_PATH, file.getAbsolutePath());

        context.startService(intent);
    }

    /**
     * Start-only service: binding returns no interface.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (Logger.DEBUG) {
            Logger.i(TAG, "onCreate()");
        }

        mClient = new OkHttpClient();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (Logger.DEBUG) {
            Logger.i(TAG, "onDestroy()");
        }

        if (mClient != null) {
            mClient = null;
        }
    }

    /**
     * A null intent goes to the default handling. START_NOT_STICKY keeps the system from
     * recreating the service after it is killed with no pending start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null == intent) {
            return super.onStartCommand(null, flags, startId);
        }

        if (Logger.DEBUG) {
            Logger.i(TAG, "onStartCommand: flags= "
                    + flags
                    + ", startId= "
                    + startId
                    + ", intent= "
                    + Logger.intentToString(intent));
        }

        final String action = intent.getAction();
        if (ACTION_UPLOAD_FILE.equals(action)) {
            String url = intent.getStringExtra(EXTRA_API_URL);
            String path = intent.getStringExtra(EXTRA_FILE_PATH);

            if (null != url && null != path) {
                File sourceFile = new File(path);
                // The copy sits next to the source with .tmp appended, so the source directory
                // must be writable; the copy is deleted only in the upload callbacks.
                File copyFile = new File(path + ".tmp");
                try {
                    copyFileUsingStream(sourceFile, copyFile);
                    uploadFile(url, copyFile, copyFile.getName(), MEDIA_TYPE_TEXT);
                } catch (IOException e) {
                    // When the copy fails, a log line is written, an error result is broadcast
                    // and the service stops.
                    Logger.e(TAG, "copyFileUsingStream() exception: " + e);
                    notifyResult(UPLOAD_RESULT_FAIL);
                    stopSelf();
                }
            } else {
                // Missing extras are only logged; no result is broadcast.
                Logger.e(TAG, "url or filePath is null");
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Builds a multipart form body with one part named file, posts it, and returns at once; the
     * callbacks run later on OkHttp threads. Without a client, as after onDestroy, it logs and
     * returns without broadcasting.
     */
    private void uploadFile(String url, final File file, String fileName, MediaType mediaType) {
        if (null == mClient) {
            Logger.e(TAG, "OkHttpClient is null");
            return;
        }

        try {
            final RequestBody requestBody;
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);
            builder.addFormDataPart("file", fileName, RequestBody.create(mediaType, file));
            requestBody = builder.build();

            Request.Builder builderRequest = new Request.Builder();
            builderRequest.url(url);
            builderRequest.post(requestBody);
            Request request = builderRequest.build();

            Call call = mClient.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.e(TAG, "file upload onFailure: " + e.getMessage(), e);
                    file.delete();
                    notifyResult(UPLOAD_RESULT_FAIL);
                    stopSelf();
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // The copy is deleted before the status is checked, so it is removed on both
                    // outcomes; any status outside the 2xx range counts as failure.
                    file.delete();
                    if (false == response.isSuccessful()) {
                        Logger.e(TAG, "file upload response is not successful: " + response.toString());
                        notifyResult(UPLOAD_RESULT_FAIL);
                        stopSelf();
                        return;
                    }

                    Logger.i(TAG, "file upload done.");
                    notifyResult(UPLOAD_RESULT_DONE);
                    stopSelf();
                }
            });
        } catch (Exception exc) {
            // Exceptions while building or enqueuing the request, such as from an unparsable URL,
            // are only logged; no result is broadcast.
            Logger.e(TAG, exc.getMessage(), exc);
        }
    }
}
