/*
 * Shows a cancellable dialog with a grid of candidate cover images and reports the one the user
 * taps. The constructor inflates the layout, reads the cell size from the grid's tag and posts
 * adapter creation to the grid. Each cell loads either from its URL through Picasso or, when the
 * URL is empty, from the local Cover through AsyncImageLoader. AsyncImageLoader decodes on a
 * worker thread, caches a soft reference per entry and hands the result back through a Handler.
 * Tapping a cell dismisses the dialog and then calls the SelectionListener, if one is set.
 */
package com.telvitor.core.player.ui.widget.cover;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.telvitor.core.R;
import com.telvitor.core.player.App;
import com.telvitor.core.player.utils.cache.BuildCache;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Cover;
import com.squareup.picasso.Picasso;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;

/**
 * Dialog showing a grid of found cover artworks to pick one from.
 */

public class CoverArtSelector extends Dialog implements View.OnClickListener {

    /**
     * Receives the chosen entry after the dialog is dismissed; with no listener set, a tap only
     * closes the dialog.
     */
    public interface SelectionListener {
        void onSelected(CoverArtUrlsGetter.CoverData coverData);
    }
    private SelectionListener mListener;
    private Context mContext;
    private List<CoverArtUrlsGetter.CoverData> mCovers;
    private GridView gridview;
    /**
     * Cell edge in dp, used for both width and height; stays 100 when the grid tag cannot be read
     * as an integer string.
     */
    private int columnWidth = 100;

    public CoverArtSelector(Context context,List<CoverArtUrlsGetter.CoverData> covers) {
	    super(context);

        mContext = context;

        setCancelable(true);

        mCovers = covers;

		setTitle(R.string.coverartupdate_select);
		setContentView(R.layout.coverart_selector_dialog);

	    gridview = (GridView) findViewById(R.id.coversgridview);

	    // A null tag, a non-String tag or an unparsable number throws here, is logged, and leaves
	    // the default.
	    try {
		    columnWidth = Integer.parseInt((String) gridview.getTag());
	    } catch (Exception e) {
		    e.printStackTrace();
	    }

	    // Posting runs the adapter setup from the UI message queue after the constructor has
	    // returned.
	    gridview.post(new Runnable() {
		    public void run() {
			    gridview.setAdapter(new ItemsAdapter(gridview));
		    }
	    });
    }

    /**
     * Converts dp to pixels with the display density, e.g. 100 dp at density 2.0 gives 200 pixels,
     * truncated to int.
     */
    private int dpToPix(int dp) {
	    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mContext.getResources().getDisplayMetrics());
    }

    public static class AsyncImageLoader {
        /**
         * CoverData does not override equals or hashCode, so entries are keyed by object identity;
         * access is synchronized on the map because worker threads write it.
         */
        private HashMap<CoverArtUrlsGetter.CoverData, SoftReference<Drawable>>  drawableMap;

        public AsyncImageLoader() {
            drawableMap = new HashMap<CoverArtUrlsGetter.CoverData, SoftReference<Drawable>>();
        }

        /**
         * Reads no URL: it tries the cover's stored bytes when its size is positive, then the file
         * at its full name if that gave no bitmap or threw MediaDBException. Returns null for a
         * null cover or when neither source decodes.
         */
        @SuppressWarnings({"deprecation"})
        public static Drawable loadImageFromUrl(CoverArtUrlsGetter.CoverData coverData) {
            if(coverData.getCover() != null) {
                Bitmap bitmap = null;

                Cover cover = coverData.getCover();
                if(cover.getSize() > 0) {
                    try {
                        bitmap = BuildCache.getBitMapWithArray(cover.getData());
                    } catch (MediaDBException ignored) {
                    }
                }

                if(bitmap == null && !TextUtils.isEmpty(cover.getFullName())) {
                    bitmap = BuildCache.getBitMapWithFile(cover.getFullName());
                }

                if (bitmap != null) {
                    Drawable drawable = new BitmapDrawable(App.get().getResources(), bitmap);
                    return drawable;
                }
            }

            return null;
        }

        /**
         * A live cached drawable is returned at once; otherwise a new thread decodes and this
         * returns null, and the callback later receives the drawable, possibly null. Two calls for
         * the same entry before the first finishes start two threads.
         */
        public Drawable loadDrawable(final CoverArtUrlsGetter.CoverData coverData, final ImageCallback imageCallback) {
            SoftReference<Drawable> ref;
            synchronized (drawableMap) {
                ref = drawableMap.get(coverData);
            }
            if (ref != null) {
                Drawable d = ref.get();
                if(d != null) {
                    return d;
                }
            }

            // Built without a Looper argument, it binds to the calling thread; getView runs on the
            // UI thread, so the callback may touch views.
            final Handler handler = new Handler() {
                public void handleMessage(Message message) {
                    imageCallback.imageLoaded((Drawable) message.obj, coverData);
                }
            };

            new Thread() {
                public void run() {
                    Drawable drawable = loadImageFromUrl(coverData);
                    synchronized (drawableMap) {
                        // A null result is stored too; its get() returns null, so the next lookup
                        // decodes again.
                        drawableMap.put(coverData, new SoftReference<Drawable>(drawable));
                    }
                    Message message = handler.obtainMessage(0, drawable);
                    handler.sendMessage(message);
                }
            }.start();
            return null;
        }

        public interface ImageCallback {
            void imageLoaded(Drawable imageDrawable, CoverArtUrlsGetter.CoverData coverData);
        }
    }

    private class ItemsAdapter extends BaseAdapter {

        private AsyncImageLoader asyncImageLoader;
        private GridView listView;

        public ItemsAdapter(GridView listView) {
            this.listView = listView;
            asyncImageLoader = new AsyncImageLoader();
        }

        @Override
        public int getCount() {
            return mCovers.size();
        }

        @Override
        public String getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

	        ImageView imageView;

	        if (convertView == null) {
		        imageView = new ImageView(mContext);

		        // Only new cells get their size here; the padding of 8 is in raw pixels, not dp.
		        imageView.setLayoutParams(new AbsListView.LayoutParams(dpToPix(columnWidth), dpToPix(columnWidth)));
		        imageView.setPadding(8, 8, 8, 8);
	        } else {
                imageView = (ImageView) convertView;
            }

        	imageView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

	        final CoverArtUrlsGetter.CoverData coverData = mCovers.get(position);
	        // A recycled cell takes the new entry's tag, so a late callback for its old entry no
	        // longer finds it.
	        imageView.setTag(coverData);
            String uri = coverData.getUrl();

            // Local covers carry a null URL and take the decoder branch.
            if(!TextUtils.isEmpty(uri)) {
                Picasso.with(mContext)
                        .load(uri)
                        .config(Bitmap.Config.RGB_565)
                        .placeholder(R.drawable.albums_placeholder)
                        .tag(mContext)
                        .into(imageView);
            } else {
                Drawable drawable = asyncImageLoader.loadDrawable(coverData, new AsyncImageLoader.ImageCallback() {
                    public void imageLoaded(Drawable imageDrawable, CoverArtUrlsGetter.CoverData coverData) {
                        // The cell is looked up by tag instead of capturing imageView, since it
                        // may show another position by the time decoding ends; if no cell holds
                        // this entry the image is dropped.
                        ImageView imageViewByTag = (ImageView) listView.findViewWithTag(coverData);
                        if (imageViewByTag != null) {
                            if (imageDrawable != null) {
                                imageViewByTag.setImageDrawable(imageDrawable);
                            } else {
                                imageViewByTag.setImageResource(R.drawable.albums_placeholder);
                            }
                        }
                    }
                });
                // Only a cache hit is non-null; otherwise the placeholder shows until the callback
                // replaces it.
                if (drawable != null) {
                    imageView.setImageDrawable(drawable);
                } else {
                    imageView.setImageResource(R.drawable.albums_placeholder);
                }
            }


            imageView.setClickable(true);

            imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					dismiss();

					if (mListener != null)
						mListener.onSelected(coverData);
				}
			});

	        return imageView;
        }
    }

	@Override
	public void onClick(View v) {

		// Both button ids cancel the dialog; neither calls the selection listener.
		if (v.getId() == R.id.btn_save) {
			cancel();

		} else if (v.getId() == R.id.btn_cancel) {
			cancel();
		}
	}

	public void setListener(SelectionListener listener) {
		mListener = listener;
	}
}
