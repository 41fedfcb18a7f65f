/*
 * Holds the action each of the four bar slots runs, draws each slot's icon, and turns a click on a
 * slot into the matching ILauncherActions call. checkWidgetFragment adds the fragment under TAG,
 * and getWidgetFragment finds it again so callers can change a slot with setWidget. The slot array
 * lives as long as the fragment, but the binding exists only between onCreateView and
 * onDestroyView. Every method that touches views therefore checks the binding for null first.
 */
package com.telvitor.dashlinq.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.telvitor.config.Config;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.databinding.LauncherWidgetFragmentLayoutBinding;
import com.telvitor.dashlinq.ui.listeners.ILauncherActions;
import com.telvitor.dashlinq.utils.PluginUtils;

/**
 * The bar of four quick buttons (navigation, weather, voice, player) shown where the head unit has
 * no side panel. A click goes to the hosting activity's ILauncherActions.
 */
public class WidgetFragment extends Fragment {

    public static final String TAG = "WidgetFragment";

    /**
     * Actions a slot can hold. PLAYER and PLUGIN_ICON run the same action and differ only in the
     * icon drawn.
     */
    public enum WIDGET {
        WIDGET_NAVIGATION,
        WIDGET_WEATHER,
        WIDGET_VOICE_ACTION,
        WIDGET_HOME,
        WIDGET_PLAYER,
        WIDGET_PLUGIN_ICON
    }

    /**
     * Slot names. setWidget uses the ordinal as the index into mWidgets, so this order must match
     * item0 to item3 and the four icons.
     */
    public enum WIDGETS_COUNT {
        WIDGET_FIRST,
        WIDGET_SECOND,
        WIDGET_THIRD,
        WIDGET_FOURTH
    }

    /**
     * Default slots, first to fourth. The fourth shows the current plugin's icon and opens the
     * player.
     */
    private final WIDGET[] mWidgets = {WIDGET.WIDGET_NAVIGATION, WIDGET.WIDGET_WEATHER,
            WIDGET.WIDGET_VOICE_ACTION, WIDGET.WIDGET_PLUGIN_ICON};
    private LauncherWidgetFragmentLayoutBinding mBinding;

    /**
     * The fragment is found by its tag; null when the activity shows no widget bar.
     */
    @Nullable
    public static WidgetFragment getWidgetFragment(FragmentActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(TAG);
        // A fragment under the same tag but of another class also gives null.
        return fragment instanceof WidgetFragment ? (WidgetFragment) fragment : null;
    }

    /**
     * Puts the widget bar into R.id.widgetFragmentContainer when the screen has no side panel;
     * with a side panel the container is hidden.
     */
    public static void checkWidgetFragment(Activity activity) {
        View container = activity.findViewById(R.id.widgetFragmentContainer);
        // Activities without the container, or not built on the support fragment manager, get no
        // bar.
        if (container == null || !(activity instanceof FragmentActivity)) {
            return;
        }
        if (Config.isAllowedSidePanel()) {
            container.setVisibility(View.GONE);
            return;
        }
        container.setVisibility(View.VISIBLE);
        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        // The tag check keeps repeated calls from stacking copies. commit() runs later, so a
        // lookup by tag right after this call may not find the new fragment yet.
        if (fm.findFragmentByTag(TAG) == null) {
            fm.beginTransaction().add(R.id.widgetFragmentContainer, new WidgetFragment(), TAG).commit();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mBinding = LauncherWidgetFragmentLayoutBinding.inflate(inflater, container, false);
        // Hands this fragment to the binding as its presenter.
        mBinding.setPresenter(this);
        return mBinding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Icons are redrawn on every resume, so a plugin icon that changed while the screen was
        // away is picked up.
        updateIcons();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the binding dropped, later setWidget and click calls leave the views alone.
        // mWidgets survives, so a new view shows the same slots.
        mBinding = null;
    }

    public void setWidget(WIDGETS_COUNT position, WIDGET widget) {
        // For example, setWidget(WIDGET_SECOND, WIDGET_HOME) puts home in index 1. The icon
        // changes at once if the view exists, otherwise at the next resume.
        mWidgets[position.ordinal()] = widget;
        updateIcons();
    }

    public void onClickWidget(View view) {
        // Clicks are ignored once the view is gone, or when the activity does not implement
        // ILauncherActions.
        if (mBinding == null || !(getActivity() instanceof ILauncherActions)) {
            return;
        }
        final ILauncherActions actions = (ILauncherActions) getActivity();
        // The clicked view is matched by identity to a slot, and the slot's index picks the action
        // from mWidgets. With the defaults, item3 runs onWidgetPlayerClick; a view that is none of
        // the four does nothing.
        final View[] items = {mBinding.item0, mBinding.item1, mBinding.item2, mBinding.item3};
        for (int i = 0; i < items.length; i++) {
            if (items[i] != view) {
                continue;
            }
            switch (mWidgets[i]) {
                case WIDGET_NAVIGATION:
                    actions.onWidgetNavigationClick();
                    break;
                case WIDGET_WEATHER:
                    actions.onWidgetWeatherClick();
                    break;
                case WIDGET_VOICE_ACTION:
                    actions.onWidgetVoiceActionClick();
                    break;
                case WIDGET_HOME:
                    actions.onWidgetHomeClick();
                    break;
                case WIDGET_PLAYER:
                case WIDGET_PLUGIN_ICON:
                    actions.onWidgetPlayerClick();
                    break;
            }
            return;
        }
    }

    private void updateIcons() {
        if (mBinding == null) {
            return;
        }
        final ImageView[] icons = {mBinding.widget1Icon, mBinding.widget2Icon, mBinding.widget3Icon, mBinding.widget4Icon};
        // icons[i] and mWidgets[i] share an index, so slot i's icon follows the action it runs.
        for (int i = 0; i < icons.length; i++) {
            switch (mWidgets[i]) {
                case WIDGET_NAVIGATION:
                    icons[i].setImageResource(R.drawable.ic_widget_navigation);
                    break;
                case WIDGET_WEATHER:
                    icons[i].setImageResource(R.drawable.ic_widget_weather);
                    break;
                case WIDGET_VOICE_ACTION:
                    icons[i].setImageResource(R.drawable.ic_widget_voice);
                    break;
                case WIDGET_HOME:
                    icons[i].setImageResource(R.drawable.ic_widget_home);
                    break;
                case WIDGET_PLAYER:
                    icons[i].setImageResource(R.drawable.ic_widget_player);
                    break;
                case WIDGET_PLUGIN_ICON:
                    // This slot's image comes from the current plugin rather than a fixed
                    // drawable.
                    PluginUtils.setCurrentPluginIcon(icons[i]);
                    break;
            }
        }
    }
}
