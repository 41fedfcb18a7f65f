/*
 * Lets the user browse folders and return one: the listing starts either at the list of storage
 * mount points or at the folder of the file passed in the launching intent, and pressing select
 * hands back the current folder as the intent data with RESULT_OK. Each browseTo call cancels any
 * running scan and queues a DirectoryScanner on the background queue. When the scan finishes, it
 * posts a DirData message to the weakly referenced handler, which calls showDirectoryContents on
 * the thread that created it. Only subfolders are shown as rows, sorted by name behind an optional
 * ".." entry; plain files are only counted for the empty-folder message.
 */
package com.telvitor.dashlinq.ui.customElements.filemanager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvitor.config.Config;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.bg.AbstractBgTask;
import com.telvitor.dashlinq.bg.BGThreadQueue;
import com.telvitor.dashlinq.ui.activity.BaseStatusBarActivity;
import com.telvitor.dashlinq.ui.views.RecyclerViewScroller;
import com.telvitor.dashlinq.ui.views.statusbar.StatusBar;
import com.telvitor.input.FocusHelper;
import com.telvitor.recyclerview.RecyclerViewItemClickSupport;
import com.telvitor.storage.MediaStorageManager;
import com.telvitor.storage.Storage;
import com.telvitor.utils.CastUtility;
import com.telvitor.utils.FileUtils;
import com.telvitor.utils.ViewUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import tools.environment.Size;

public class FileManagerActivity extends BaseStatusBarActivity {

	/**
	 * Message code the scanner sends with a DirData and the handler dispatches to
	 * showDirectoryContents.
	 */
	public static final int MESSAGE_SHOW_DIRECTORY_CONTENTS = 500;

	public static final String BUNDLE_CURRENT_DIRECTORY = "current_directory";
	public static final String BUNDLE_CONTEXT_TEXT = "context_text";

	/**
	 * Rows of the folder being shown; the adapter is handed this list, so it is cleared before
	 * each new scan.
	 */
	private ArrayList<FileItem> mDirectoryEntries = new ArrayList<>();
	/**
	 * Starts as a non-null placeholder so the first browseTo(null) records it as the previous
	 * directory. A null value means the mount-point list is on screen.
	 */
	private File mCurrentDirectory = new File("");
	private TextView mFolderContentText;
	private TextView mCurrentPathText;
	private RecyclerViewScroller mRecyclerViewScroller;
	private Button mSelectButton;
	private View mBgView;
	private RecyclerView mRecyclerView;

	private final FileItemListAdapter mAdapter = new FileItemListAdapter();

	private WeakReferencedHandler mCurrentHandler;

	/**
	 * Storages whose mount points form the top-level list; also used to decide when ".." jumps
	 * back to that list.
	 */
	private Collection<Storage> mRootDirectory;
	private DirectoryScanner mDirectoryScanner;
	private String mContextText;
	public static final long SELECT_ITEM_DELAY = 500L;

	/**
	 * Folder left by the last browseTo; its name is looked up after the next listing arrives so
	 * the list scrolls back to the child just left.
	 */
	private File mPreviousDirectory;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The progress window feature has to be requested before the content view is set, or the
		// later setProgressBarIndeterminateVisibility calls have nothing to show.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.file_manager_layout);

		initStatusBar((StatusBar) findViewById(R.id.status_bar));

		mFolderContentText = (TextView) findViewById(R.id.empty_text);
		mCurrentPathText = (TextView) findViewById(R.id.current_path_text);
		mSelectButton = (Button) findViewById(R.id.button_select);
		mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		mRecyclerViewScroller = (RecyclerViewScroller) findViewById(R.id.recyclerViewScroller);
		mBgView = findViewById(R.id.bg_body);

		mAdapter.setFilter(true);
		mRecyclerView.setAdapter(mAdapter);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		mRecyclerViewScroller.attachToRecyclerView(mRecyclerView);
		mRecyclerViewScroller.setHidingEnabled(false);
		mRecyclerViewScroller.defaultConfigByVLine(Config.isVLine());

		RecyclerViewItemClickSupport.addTo(mRecyclerView)
				.setOnItemClickListener(mListener);

		mCurrentHandler = new WeakReferencedHandler(FileManagerActivity.this);

		// Storages are read once here; storage mounted later does not appear until the activity is
		// recreated.
		mRootDirectory = MediaStorageManager.get().getAllMediaStorage();
		setCurrentPath(null);

		Intent intent = getIntent();
		File sourceFile;
		// The empty branch is deliberate: each condition in the chain reassigns sourceFile, so it
		// ends up as the intent file's containing folder only if that folder exists, is a
		// directory and is readable; otherwise it falls back to null, which means the mount-point
		// list.
		if ((intent != null)
				&& (sourceFile = FileUtils.getFile(intent.getData())) != null
				&& (sourceFile = FileUtils.getPathWithoutFilename(sourceFile)) != null
				&& sourceFile.isDirectory()
				&& sourceFile.exists()
				&& sourceFile.canRead()) {
		} else {
			sourceFile = null;
		}
		// A saved path overrides the intent path, so rotating the screen keeps the folder the user
		// reached. An empty saved path maps to null, the mount-point list.
		if (savedInstanceState != null) {
			String path = savedInstanceState.getString(BUNDLE_CURRENT_DIRECTORY, "");
			sourceFile = (TextUtils.isEmpty(path)) ? null : new File(path);

			mContextText = savedInstanceState.getString(BUNDLE_CONTEXT_TEXT);
		}
		browseTo(sourceFile);

		// In VLine mode, the select button, the scroll buttons, the body and the title are made
		// focusable so every control can be reached without touch.
		if (Config.isVLine()) {
			FocusHelper.makeFocusable(mSelectButton);
			mRecyclerViewScroller.enableFocusForScrollButtons();
			mBgView.setFocusable(true);
			if (mStatusBar != null) {
				mStatusBar.madeTitleFocusable();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mDirectoryScanner != null) {
			// Stops a scan still in progress so it does not post results after the activity is
			// gone.
			mDirectoryScanner.forceCancel();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		File currentDir = mCurrentDirectory;
		if (currentDir != null) {
			// Nothing is saved while the mount-point list is shown, so a restore then starts from
			// the intent folder instead.
			outState.putString(BUNDLE_CURRENT_DIRECTORY, currentDir.getAbsolutePath());
		}
		String s  = mContextText;
		if (s != null) {
			outState.putString(BUNDLE_CONTEXT_TEXT, s);
		}
	}

	/**
	 * Reuses the launching intent, replacing its data with the current folder's URI. At the
	 * mount-point list the select button is hidden by browseTo.
	 */
	public void onSelect(View v) {
		// OK was pressed, return the directory.
		File selectedDir = mCurrentDirectory;
		Intent intent = getIntent();
		intent.setData(FileUtils.getUri(selectedDir));
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	private RecyclerViewItemClickSupport.OnItemClickListener mListener = new RecyclerViewItemClickSupport.OnItemClickListener() {
		@Override
		public void onItemClicked(RecyclerView parent, int position, View view) {
			FileItem item = mAdapter.getItem(position);
			// Only folders, or the ".." entry whose file is null at a mount point, can be opened;
			// file rows are never listed, and a click on a plain file is ignored.
			if (item != null && (item.mFile == null || item.mFile.isDirectory())) {
				browseTo(item.mFile);
			}
		}
	};

	// ------------------------------------------------------------------------
	// Private methods
	// ------------------------------------------------------------------------

	private void browseTo(File dir) {
		// A non-null target must be a directory other than the current one. A null target always
		// rebuilds the mount-point list, with the select button and path hidden.
		if (dir != null) {
			if (!dir.isDirectory()) {
				return;
			}
			if (dir.equals(mCurrentDirectory)) {
				return;
			}
			ViewUtils.setVisibility(mSelectButton, View.VISIBLE);
			ViewUtils.setVisibility(mCurrentPathText, View.VISIBLE);
		} else {
			ViewUtils.setVisibility(mSelectButton, View.INVISIBLE);
			ViewUtils.setVisibility(mCurrentPathText, View.INVISIBLE);
		}

		// Swapping the folder before cancelling and clearing means a late message from the old
		// scan can only fill the list if the scanner has not yet seen its cancel flag.
		mPreviousDirectory = mCurrentDirectory;
		mCurrentDirectory = dir;

		if (mDirectoryScanner != null) {
			mDirectoryScanner.forceCancel();
		}

		mDirectoryEntries.clear();
		setProgressBarIndeterminateVisibility(true);
		setFolderContentText(null);
		// The adapter is cleared and notified at once so old rows are not shown while the new scan
		// runs.
		mAdapter.clearItems();
		mAdapter.notifyDataSetChanged();

		mDirectoryScanner = new DirectoryScanner(mRootDirectory, mCurrentDirectory, mCurrentHandler);
		BGThreadQueue.getInstance().addTask(mDirectoryScanner, true);
	}

	private void selectInList(File selectFile) {
		if (selectFile == null) {
			return;
		}

		String filename = selectFile.getName();
		final int size = mAdapter.getItemCount();
		// Searches from the end and scrolls to the first name match found. For example, going up
		// from /storage/x/Music to /storage/x scrolls to the "Music" row.
		for (int i = size - 1; i >= 0; i--) {
			FileItem fileItem = mAdapter.getItem(i);
			if (fileItem != null && fileItem.mFileName.equals(filename)) {
				mRecyclerView.scrollToPosition(i);
				return;
			}
		}
	}

	/**
	 * The text is cleared first, so a null or empty path leaves the label blank. If setting the
	 * full absolute path throws, only its last name segment is shown.
	 */
	private void setCurrentPath(String path) {
		if (mCurrentPathText != null) {
			mCurrentPathText.setText(null);
			if (!TextUtils.isEmpty(path)) {
				File file = new File(path);
				path = file.getAbsolutePath();

				try {
					mCurrentPathText.setText(path);
				} catch (Throwable e) {
					mCurrentPathText.setText(file.getName());
				}
			}
		}
	}

	private void setFolderContentText(final String text) {
		if (TextUtils.isEmpty(text)) {
			mFolderContentText.setVisibility(View.GONE);
		} else {
			mFolderContentText.setVisibility(View.VISIBLE);
			mFolderContentText.setText(text);
		}
	}

	private void showDirectoryContents(DirData dirData) {
		// Dropping the finished scanner means a later browseTo or onDestroy has nothing to cancel.
		mDirectoryScanner = null;

		mDirectoryEntries.ensureCapacity(dirData.mListDir.size());
		mDirectoryEntries.addAll(dirData.mListDir);
		mAdapter.setListItems(mDirectoryEntries);
		mAdapter.notifyDataSetChanged();
		selectInList(mPreviousDirectory);

		setProgressBarIndeterminateVisibility(false);
		// The message is hidden when there are real subfolders: two or more entries, or one entry
		// that is not "..". Otherwise it shows the count of files. For example, a folder holding
		// only 3 files lists just ".." and shows the no-folders text, 3 and the files text.
		if (dirData.mListDir.size() > 1) {
			setFolderContentText(null);
		} else if (dirData.mListDir.size() == 1
				&& dirData.mListDir.get(0) != null
				&& !"..".equals(dirData.mListDir.get(0).mFileName)) {
			setFolderContentText(null);
		} else {
			setFolderContentText(getString(R.string.no_folders) + " " + dirData.mListFile.size() + " " + getString(R.string.files));
		}

		// The path label ends with "/" and stays blank for the mount-point list, because there
		// mCurrentDirectory is null.
		if (mCurrentDirectory != null && mCurrentDirectory.exists()) {
			setCurrentPath(mCurrentDirectory.getAbsolutePath() + "/");
		}
	}

	// ======================================================================
	// INNER CLASSES
	// ======================================================================

	private static class FileItem implements Comparable<FileItem> {

		/**
		 * Null only for a ".." entry whose parent is the mount-point list.
		 */
		private File mFile;
		private String mFileName;
		/**
		 * Set for mount-point rows, which show the storage icon, path and usage instead of a plain
		 * folder icon.
		 */
		private boolean mIsRootItem;

		FileItem(File f, String filename, boolean rootItem) {
			mFile = f;
			mFileName = filename;
			mIsRootItem = rootItem;
		}

		@Override
		public int compareTo(FileItem item) {
			// Only the receiver's name is checked. Ordering uses case-sensitive String.compareTo,
			// so "Zeta" sorts before "alpha".
			if (mFileName == null) {
				throw new IllegalArgumentException();
			}
			return mFileName.compareTo(item.mFileName);
		}
	}

	// ------------------------------------------------------------------------
	// Weak reference handler
	// ------------------------------------------------------------------------
	private static final class WeakReferencedHandler extends Handler {
		/**
		 * Held weakly so a message still queued after the activity is destroyed does not keep it
		 * in memory; such messages are dropped when the reference is gone.
		 */
		private final WeakReference<FileManagerActivity> mRef;

		private WeakReferencedHandler(FileManagerActivity fileManagerActivity) {
			mRef = new WeakReference<FileManagerActivity>(fileManagerActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			FileManagerActivity fileManagerActivity = mRef.get();
			switch (msg.what) {
				case FileManagerActivity.MESSAGE_SHOW_DIRECTORY_CONTENTS:
					if (fileManagerActivity != null && msg.obj != null) {
						fileManagerActivity.showDirectoryContents((DirData) msg.obj);
					}
					break;
			}
		}
	}

	// ------------------------------------------------------------------------
	// Directory Scanner
	// ------------------------------------------------------------------------
	private static final class DirectoryScanner extends AbstractBgTask {
		/**
		 * Null means the scan lists the storage mount points instead of a folder's children.
		 */
		private File mCurrentDirectory;
		private Handler mHandler;
		private Collection<Storage> mRootDirs;

		@Override
		public boolean isCancellable() {
			return true;
		}

		private DirectoryScanner(Collection<Storage> rootDirArray,
								 File currentDirectory, Handler currentHandler) {
			super();
			this.mRootDirs = rootDirArray;
			this.mCurrentDirectory = currentDirectory;
			this.mHandler = currentHandler;
		}

		private void clearData() {
			// Drops the handler after the result is posted or the scan is cancelled.
			mHandler = null;
		}

		private boolean isRootDirectory(File file) {
			if (file != null && file.isDirectory()) {
				for (Storage storage : this.mRootDirs) {
					// Matches by absolute path against each storage's mount point; only
					// directories can match.
					if (storage.getMountPoint().getAbsolutePath().equals(file.getAbsolutePath())) {
						return true;
					}
				}
			}
			return false;
		}

		@Override
		public Object run() {
			DirData data = new DirData();
			File[] files;
			boolean isRoot = false;

			if (mCurrentDirectory != null) {
				files = mCurrentDirectory.listFiles();
			} else {
				isRoot = true;
				files = hashSetToArray(mRootDirs);
			}

			// An unreadable folder is listed as empty, so only ".." is shown and the progress
			// indicator still stops.
			if (files == null) {
				files = new File[0];
			}

			for (File f : files) {
				// Cancellation is checked once per entry; a cancelled scan posts nothing.
				if (this.isCancelled()) {
					clearData();
					return null;
				}

				// Entries that are neither directory nor file, such as broken links, are skipped.
				FileItem dirItem = new FileItem(f, f.getName(), isRoot);
				if (f.isDirectory()) {
					data.mListDir.add(dirItem);
				} else if (f.isFile()) {
					data.mListFile.add(dirItem);
				}
			}

			// Sorting happens before ".." is inserted, so ".." always stays at index 0.
			Collections.sort(data.mListDir);

			File parentDirectory = null;
			if (mCurrentDirectory != null) {
				parentDirectory = mCurrentDirectory.getParentFile();
				if (parentDirectory != null) {
					// At a storage's mount point, the ".." entry points to null so it returns to
					// the mount-point list instead of the real parent. At the filesystem root,
					// getParentFile is null and no ".." entry is added.
					if (isRootDirectory(mCurrentDirectory)) {
						parentDirectory = null;
					}
					// isRoot is false whenever a real folder is scanned, so ".." never gets the
					// storage styling.
					FileItem item = new FileItem(parentDirectory, "..", isRoot);
					data.mListDir.add(0, item);
				}
			}

			Message message = mHandler.obtainMessage(MESSAGE_SHOW_DIRECTORY_CONTENTS);
			message.obj = data;
			message.sendToTarget();

			clearData();

			return null;
		}

		/**
		 * Turns the storages into their mount-point files, keeping the collection's iteration
		 * order, for the top-level listing.
		 */
		private static File[] hashSetToArray(Collection<Storage> collection) {
			List<File> files = new ArrayList<File>();
			for (Storage storage : collection) {
				files.add(storage.getMountPoint());
			}

			return files.toArray(new File[files.size()]);
		}
	}

	private static class DirData {
		private final List<FileItem> mListDir;
		private final List<FileItem> mListFile;

		private DirData() {
			this.mListDir = new ArrayList<>();
			this.mListFile = new ArrayList<>();
		}
	}

	private static final class FileItemListAdapter extends RecyclerView.Adapter<FileItemHolder>
		implements Filterable {
		private IconifiedFilter mFilter;
		private List<FileItem> mItems;
		private List<FileItem> mOriginalItems;
		/**
		 * Static, so the last filter text is shared by every adapter instance in the process and
		 * reapplied by setListItems after recreation.
		 */
		private static String lastFilter;
		private boolean mIsFilter;

		private FileItemListAdapter() {
			super();

			mFilter = new IconifiedFilter();
			mItems = new ArrayList<>();
			mOriginalItems = new ArrayList<>();
		}

		private void clearItems() {
			mOriginalItems.clear();
			mItems.clear();
		}

		private void setListItems(List<FileItem> items) {
			mOriginalItems = items;
			// With filtering on, the stored filter is rerun synchronously on the caller's thread.
			// A null or empty filter returns the original list itself, not a copy.
			mItems = mIsFilter ? mFilter.synchronousFilter(lastFilter) : mOriginalItems;
		}

		@Override
		public Filter getFilter() {
			return mFilter;
		}

		public FileItem getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public int getItemCount() {
			return mItems.size();
		}

		public boolean isFiltering() {
			return mIsFilter;
		}

		public void setFilter(boolean filter) {
			mIsFilter = filter;
		}

		@Override
		public void onBindViewHolder(FileItemHolder holder, int position) {
			holder.setData(mItems.get(position));

			// The last row hides its separator so no line is drawn below the final entry.
			if (position == getItemCount() - 1) {
				ViewUtils.setVisibility(holder.mSeparatorView, View.INVISIBLE);
			} else {
				ViewUtils.setVisibility(holder.mSeparatorView, View.VISIBLE);
			}
		}

		@Override
		public FileItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			FileItemHolder holder = FileItemHolder.init(LayoutInflater.from(parent.getContext()), parent);
			if (Config.isVLine()) {
				FocusHelper.makeFocusable(holder.itemView);
			}
			return holder;
		}

		@Override
		public long getItemId(int position) {
			// Row IDs are just positions, so they change whenever the list is refiltered or
			// replaced.
			return position;
		}

		private class IconifiedFilter extends Filter {

			private List<FileItem> synchronousFilter(CharSequence filter) {
				return CastUtility.castList(performFiltering(filter).values, FileItem.class);
			}

			@Override
			protected FilterResults performFiltering(CharSequence filter) {
				FileItemListAdapter.lastFilter = filter != null ? filter.toString() : null;
				FilterResults result = new FilterResults();
				final int originalsCount = mOriginalItems.size();
				// Matching is a case-insensitive substring test in the default locale. For
				// example, "mu" keeps "Music" and "Summer" but drops "DCIM".
				if (filter != null && filter.length() != 0) {
					List<FileItem> filteredList = new ArrayList<>(originalsCount);
					int filteredCount = 0;
					String filterLowerCase = filter.toString().toLowerCase();
					final List<FileItem> originals = mOriginalItems;
					for (int i = 0; i < originalsCount; i++) {
						FileItem iconifiedText = originals.get(i);
						String str = iconifiedText.mFileName;
						if (str.toLowerCase().contains(filterLowerCase)) {
							filteredCount++;
							filteredList.add(iconifiedText);
						}
					}

					result.count = filteredCount;
					result.values = filteredList;
				} else {
					result.count = originalsCount;
					result.values = mOriginalItems;
				}

				return result;
			}

			@Override
			protected void publishResults(CharSequence constraint,
										  FilterResults results) {
				List<FileItem> filteredData = CastUtility.castList(results.values, FileItem.class);
				// Replaces mItems' contents in place and then redraws.
				mItems.clear();
				if (filteredData != null) {
					mItems.addAll(filteredData);
				}
				notifyDataSetChanged();
			}
		}
	}

	private static final class FileItemHolder extends RecyclerView.ViewHolder {
		private ImageView mIconView;
		private TextView mTextView;
		private TextView mDescriptionView;
		private TextView mExtraDataView;
		private View mSeparatorView;

		private FileItemHolder(View itemView) {
			super(itemView);

			mIconView = (ImageView) itemView.findViewById(R.id.icon);
			mTextView = (TextView) itemView.findViewById(R.id.title);
			mDescriptionView = (TextView) itemView.findViewById(R.id.descr);
			mExtraDataView = (TextView) itemView.findViewById(R.id.extra_data);
			mSeparatorView = itemView.findViewById(R.id.separator);

			// The extra-data text is sized in pixels to match the description text, so both lines
			// use the same size whatever units the layout declares.
			mExtraDataView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDescriptionView.getTextSize());
			// The play indicator in the shared row layout never applies to folders.
			itemView.findViewById(R.id.play_indicator).setVisibility(View.GONE);
		}

		public static Drawable getDefaultIcon() {
			// Both icons are loaded from the application context on every bind rather than cached.
			return ContextCompat.getDrawable(App.get(), R.drawable.folder_placeholder);
		}

		public static Drawable getIconByRootItem() {
			return ContextCompat.getDrawable(App.get(), R.drawable.ic_memory_card_60dp);
		}

		static FileItemHolder init(LayoutInflater inflater, ViewGroup parent) {
			return new FileItemHolder(inflater.inflate(R.layout.file_list_row, parent, false));
		}

		public void setData(FileItem item) {
			mTextView.setText(item == null ? "" : item.mFileName);

			// Mount-point rows get the memory-card icon, their absolute path and a "used / total"
			// label from Size.fromFile. Other rows, and a null item, get the folder icon.
			if (item != null && item.mIsRootItem) {
				mIconView.setImageDrawable(getIconByRootItem());
			} else {
				mIconView.setImageDrawable(getDefaultIcon());
			}

			if (item != null && item.mIsRootItem) {
				mDescriptionView.setText(item.mFile.getAbsolutePath());
				mDescriptionView.setVisibility(View.VISIBLE);

				Size size = Size.fromFile(item.mFile);
				String sizeLabel = String.format("%s / %s", size.getUsed(), size.getTotal());
				mExtraDataView.setText(sizeLabel);
				mExtraDataView.setVisibility(View.VISIBLE);
			} else {
				// Because holders are recycled, a row that last showed a mount point must hide
				// these views again. The visibility check skips calls when they are already gone.
				if (mDescriptionView.getVisibility() != View.GONE) {
					mDescriptionView.setVisibility(View.GONE);
				}
				if (mExtraDataView.getVisibility() != View.GONE) {
					mExtraDataView.setVisibility(View.GONE);
				}
			}
		}
	}
}
