/*
 * Applies a font asset named in the view's styled XML attributes to a text view, except in the
 * layout editor preview. Each constructor calls the superclass first and then initView, which
 * reads the attribute, loads the typeface through the shared FontManager, keeps the current style
 * flags and recycles the attribute array.
 */
package com.telvitor.customElements;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.telvitor.utils.FontManager;
import com.telvitor.utils.Logger;
import com.telvitor.utils.R;

public class FontTextView extends AppCompatTextView {

	/**
	 * Instantiates a new Font text view.
	 */
	public FontTextView(Context context) {
        super(context);

        // In the layout editor preview the view keeps the superclass font and no attributes are
        // read.
        if (isInEditMode())
            return;

        initView(context, null);
    }

	private void initView(Context context, AttributeSet attrs) {
		// With null attrs, as from the one-argument constructor, no XML values are supplied, so
		// only theme or style defaults can provide the asset path.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FontTextView);

		if (a != null) {
			String fontPathAsset = a.getString(R.styleable.FontTextView_typefaceAsset);

			if (!TextUtils.isEmpty(fontPathAsset))
			{
				Typeface typeface;

				typeface = FontManager.getInstance().getFont(fontPathAsset);
                final int currentFlags;
                // The existing typeface's style is reused so that a bold or italic textStyle set
                // in XML still applies to the asset font; NORMAL is used when no typeface is set
                // yet.
                if (getTypeface() != null) {
                    currentFlags = getTypeface().getStyle();
                } else {
                    currentFlags = Typeface.NORMAL;
                }

                if (typeface != null) {
                    this.setTypeface(typeface, currentFlags);
                } else {
					// A font that cannot be loaded is only logged, and the view keeps its previous
					// typeface.
					Logger.d("FontText", String.format("Could not create a font from asset: %s", fontPathAsset));
                }
			}

			// The array is recycled only after every read from it is done.
			a.recycle();
		}
	}

	/**
	 * Instantiates a new Font text view.
	 */
	public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (isInEditMode())
            return;

        initView(context, attrs);
    }

	/**
	 * Instantiates a new Font text view.
	 */
	public FontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (isInEditMode())
            return;

        initView(context, attrs);
    }

}
