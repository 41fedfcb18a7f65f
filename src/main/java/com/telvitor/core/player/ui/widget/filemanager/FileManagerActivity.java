/*
 * Lets the user browse directories and return one as the activity result. browseTo records the
 * previous directory; refreshList then cancels any running scan, clears the list and queues a
 * DirectoryScanner on BGThreadQueue. The scanner lists the folder on a background task and posts a
 * DirData message to WeakReferencedHandler, which calls showDirectoryContents to build a fresh
 * adapter. Only directories become rows, headed by a ".." entry for the parent when one exists,
 * while files are just counted. onSelect returns the current directory's Uri in the launching
 * Intent.
 */
package com.telvitor.core.player.ui.widget.filemanager;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvitor.core.R;
import com.telvitor.core.player.App;
import com.telvitor.core.player.bg.AbstractBgTask;
import com.telvitor.core.player.bg.BGThreadQueue;
import com.telvitor.core.player.utils.FileUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileManagerActivity extends ListActivity {
    public static final String BUNDLE_CURRENT_DIRECTORY = "current_directory";
    public static final String BUNDLE_CONTEXT_FILE = "context_file";
    public static final String BUNDLE_CONTEXT_TEXT = "context_text";
    public static final int MESSAGE_SHOW_DIRECTORY_CONTENTS = 500;
    private ArrayList<FileItem> directoryEntries = new ArrayList<>();
    private File mCurrentDirectory = new File("");
    private File mContextFile = new File("");
    /**
     * Directory left by the last browseTo; after the next listing the row with its name is
     * selected, so going up through ".." lands on the folder just left.
     */
    private File mPreviousDirectory;
    private String mContextText;
    private WeakReferencedHandler currentHandler;
    private TextView mEmptyText;
    private TextView mCurrentPathText;
    private ListView listView;
    private DirectoryScanner mDirectoryScanner;

    private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {

        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // Fast scroll and the scroll bar are on only while rows overflow the screen, e.g. 20
            // visible of 50 enables them and 8 of 8 disables them.
            boolean scrollable = (visibleItemCount < totalItemCount);
            view.setFastScrollEnabled(scrollable);
            view.setFastScrollAlwaysVisible(scrollable);
            view.setVerticalScrollBarEnabled(scrollable);
        }

        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    };

    private void browseTo(File file) {
        // Non-directories and the directory already shown are ignored, so no rescan happens for
        // them.
        if (file.isDirectory() && !file.equals(mCurrentDirectory)) {
            mPreviousDirectory = mCurrentDirectory;
            mCurrentDirectory = file;
            refreshList();
        }
    }

    @SuppressWarnings("deprecation")
    private String getSdCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    private void refreshList() {
        // Cancelling first lets an older scan stop before it posts its listing over the new one.
        if (mDirectoryScanner != null) {
            mDirectoryScanner.forceCancel();
        }

        directoryEntries.clear();
        setProgressBarIndeterminateVisibility(true);
        mEmptyText.setVisibility(View.GONE);
        // The adapter is removed while scanning, so no stale rows stay visible until results
        // arrive.
        setListAdapter(null);

        mDirectoryScanner = new DirectoryScanner(mCurrentDirectory, currentHandler);
        BGThreadQueue.getInstance().addTask(mDirectoryScanner, true);
    }

    private void selectInList(File selectFile) {
        String text = selectFile.getName();
        FileItemListAdapter adapter = (FileItemListAdapter) getListAdapter();
        // Matches by name only, which works after going up because the folder just left is a child
        // of the new one.
        for (int i = adapter.getCount() - 1; i >= 0; i--) {
            if (((FileItem) adapter.getItem(i)).getText().equals(text)) {
                listView.setSelection(i);
                break;
            }
        }
    }

    private void showDirectoryContents(DirData dirData) {
        // Clearing the reference marks that no scan is pending, so onDestroy and the next
        // refreshList skip cancelling it.
        mDirectoryScanner = null;

        directoryEntries.ensureCapacity(dirData.listDir.size());
        // Only directory rows, including "..", are listed; listFile is used below only for its
        // count.
        directoryEntries.addAll(dirData.listDir);

        FileItemListAdapter fileList = new FileItemListAdapter(FileManagerActivity.this);
        // The typed filter is reapplied only if the ListView still has one, so a narrowed view
        // persists across folders.
        fileList.setListItems(directoryEntries, listView.hasTextFilter());
        setListAdapter(fileList);
        listView.setTextFilterEnabled(true);
        selectInList(mPreviousDirectory);


        setProgressBarIndeterminateVisibility(false);
        // For a folder with a parent, more than one entry means at least one subfolder besides
        // "..". Otherwise the empty text shows, e.g. no subfolders and 3 files gives no_folders, 3
        // and files joined by spaces.
        if (dirData.listDir.size() > 1)
            mEmptyText.setVisibility(View.GONE);
        else {
            mEmptyText.setVisibility(View.VISIBLE);
            String text = getString(R.string.no_folders) + " " + dirData.listFile.size() + " " + getString(R.string.files);
            mEmptyText.setText(text);
        }

        if (mCurrentDirectory != null && mCurrentDirectory.exists()) {
            mCurrentPathText.setText(mCurrentDirectory.getAbsolutePath() + "/");
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, which is why this comes first;
        // it enables the spinner that refreshList and showDirectoryContents toggle.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);

        // Created before browseTo below, since refreshList hands it to the scanner.
        currentHandler = new WeakReferencedHandler(this);

        setContentView(R.layout.file_list);
        listView = getListView();
        listView.setDividerHeight(0);
        mEmptyText = (TextView) findViewById(R.id.empty_text);
        mCurrentPathText = (TextView) findViewById(R.id.current_path_text);
        mCurrentPathText.setText("");
        listView.setOnCreateContextMenuListener(this);
        listView.setTextFilterEnabled(true);
        listView.requestFocus();
        listView.requestFocusFromTouch();
        listView.setFastScrollEnabled(true);
        listView.setFastScrollAlwaysVisible(true);
        listView.setOnScrollListener(mScrollListener);

        File fileSystemPath = new File("/");
        // Start in external storage if its path is known, otherwise at root
        if (!TextUtils.isEmpty(getSdCardPath()))
            fileSystemPath = new File(getSdCardPath());

        Intent data = getIntent();

        if (data != null) {
            // The Intent's data Uri overrides the storage default: a file path is reduced to its
            // folder, which is used only if it is a directory.
            File intentFile = FileUtils.getFile(data.getData());

            if (intentFile != null) {
                intentFile = FileUtils.getPathWithoutFilename(intentFile);
                if (intentFile.isDirectory()) {
                    fileSystemPath = intentFile;
                }
            }
        }

        // Saved state wins over both the Intent and the storage default, so a recreated activity
        // returns to the folder being viewed.
        if (savedInstanceState != null) {
            fileSystemPath = new File(savedInstanceState.getString(BUNDLE_CURRENT_DIRECTORY));
            mContextFile = new File(savedInstanceState.getString(BUNDLE_CONTEXT_FILE));
            mContextText = savedInstanceState.getString(BUNDLE_CONTEXT_TEXT);
        }

        browseTo(fileSystemPath);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops a running scan when the activity goes away.
        if (mDirectoryScanner != null)
            mDirectoryScanner.forceCancel();
    }

    @Override
    protected void onListItemClick(ListView parent, View view, int position,
                                   long id) {

        super.onListItemClick(parent, view, position, id);

        FileItemListAdapter flAdapter = (FileItemListAdapter) getListAdapter();
        if (flAdapter != null) {

            FileItem item = (FileItem) flAdapter.getItem(position);
            File file = item.file;

            // Only directory rows navigate; the ".." row carries the parent File, so clicking it
            // goes up.
            if (file != null && file.isDirectory()) {
                browseTo(file);
            }

        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(BUNDLE_CURRENT_DIRECTORY, mCurrentDirectory.getAbsolutePath());
        outState.putString(BUNDLE_CONTEXT_FILE, mContextFile.getAbsolutePath());
        outState.putString(BUNDLE_CONTEXT_TEXT, mContextText);
    }

    public void onSelect(View view) {
        // Returns the directory currently shown, not a clicked row.
        File selectedFile = mCurrentDirectory;

        Intent intent = getIntent();
        intent.setData(FileUtils.getUri(selectedFile));

        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // Fullscreen configuration is reapplied each time the window regains focus.
            App.get().configureActivityFullScreenMode(this);
        }
    }

    /**
     * Holds the activity weakly so a pending scan result does not keep a destroyed activity
     * reachable; messages are ignored once it is collected.
     */
    private static class WeakReferencedHandler extends Handler {

        private final WeakReference<FileManagerActivity> ref;

        WeakReferencedHandler(FileManagerActivity activity) {
            super();
            this.ref = new WeakReference<FileManagerActivity>(activity);
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            FileManagerActivity activity = ref.get();

            switch (msg.what) {

                case MESSAGE_SHOW_DIRECTORY_CONTENTS:
                    if (activity != null && msg.obj != null) {
                        DirData data = (DirData) msg.obj;
                        activity.showDirectoryContents(data);
                    }
                    break;
            }
        }
    }

    /**
     * Inner class, so it uses the activity as the context for the icon; clearData drops the
     * handler once the run ends.
     */
    class DirectoryScanner extends AbstractBgTask {
        private File currentDirectory;
        private Handler handler;

        public DirectoryScanner(File currentProgramDirectory, Handler threadHandler) {
            currentDirectory = currentProgramDirectory;
            handler = threadHandler;
        }

        private void clearData() {
            handler = null;
        }

        public boolean isCancellable() {
            return true;
        }

        public Object run() {
            DirData dirData = new DirData();
            FileItem item;
            final Drawable defaultIcon = ContextCompat.getDrawable(FileManagerActivity.this,
                    R.drawable.folder_placeholder);

            // listFiles returns null for an unreadable path or a non-directory, which yields an
            // empty listing plus ".." rather than an error.
            File[] filesAndDirs = currentDirectory.listFiles();

            if (filesAndDirs != null) {
                for (File file : filesAndDirs) {
                    // Checked per entry, so a forced cancel stops a long listing early and posts
                    // nothing.
                    if (isCancelled()) {
                        clearData();
                        return null;
                    }
                    if (file.isDirectory()) {
                        item = new FileItem(file.getName(), "", defaultIcon, false, file);
                        dirData.listDir.add(item);
                    } else if (file.isFile()) {
                        item = new FileItem(file.getName(), "", defaultIcon, false, file);
                        dirData.listFile.add(item);
                    }
                }
            }

            if (!isCancelled()) {
                // Sorted before ".." is inserted, so the parent row stays first; listFile keeps
                // the order listFiles gave.
                Collections.sort(dirData.listDir);

                if (currentDirectory.getParentFile() != null) {
                    dirData.listDir.add(0, new FileItem("..", "", defaultIcon, false, currentDirectory.getParentFile()));
                }

                // The handler was created on the UI thread in onCreate, so the message is handled
                // there, where showDirectoryContents may touch views.
                Message msg = handler.obtainMessage(MESSAGE_SHOW_DIRECTORY_CONTENTS);
                msg.obj = dirData;
                msg.sendToTarget();
            }

            clearData();
            return null;
        }
    }

    /**
     * Result of one scan: directory rows, the first being ".." when a parent exists, and file rows
     * kept for counting.
     */
    public static class DirData {
        public List<FileItem> listFile = new ArrayList<>();
        public List<FileItem> listDir = new ArrayList<>();
    }

}
