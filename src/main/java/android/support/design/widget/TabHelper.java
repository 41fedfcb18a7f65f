/*
 * Fades a tab's custom view by applying one alpha to its title's text, hint and link colors and to
 * its icon image.
 */
package android.support.design.widget;

import android.support.design.R;
import com.google.android.material.tabs.TabLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvitor.utils.Utils;

public class TabHelper {

    /**
     * The tab must have a custom view, because the result of getCustomView is used without a null
     * check; alpha is expected in the range 0 to 1.
     */
    public static void setAlpha(TabLayout.Tab tab, float alpha) {
        final View view = tab.getCustomView();

        // Converts to the 0 to 255 color alpha; the cast truncates, so 0.5 gives 127.5 and then
        // 127.
        final int alphaInt = (int) (alpha * 255);

        final TextView title = (TextView) view.findViewById(R.id.title);
        // A missing title is skipped, and only the color alphas change, not the view's own alpha.
        if (title != null) {
            title.setTextColor(title.getTextColors().withAlpha(alphaInt));
            title.setHintTextColor(title.getHintTextColors().withAlpha(alphaInt));
            title.setLinkTextColor(title.getLinkTextColors().withAlpha(alphaInt));
        }

        final ImageView image = (ImageView) view.findViewById(com.telvitor.utils.R.id.icon);
        Utils.setImageViewAlpha(image, alpha);
    }

}
