/*
 * Builds launcher shortcuts that open a given class. createShortcut returns a ShortcutInfo, a
 * class available from API 25. setupShortcut instead answers a shortcut-creation request, handing
 * back the EXTRA_SHORTCUT_* extras through the activity's result.
 */
package com.telvitor.dashlinq.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.graphics.drawable.Icon;

public class ShortcutUtil {

    public static ShortcutInfo createShortcut(Context context, String shortcutId, Class<?> cls, int iconId, int labelId) {
        final ShortcutInfo shortcut = new ShortcutInfo.Builder(context, shortcutId)
                .setShortLabel(context.getString(labelId))
                .setIcon(Icon.createWithResource(context, iconId))
                .setIntent(new Intent(Intent.ACTION_PICK, null, context, cls))
                .build();

        return shortcut;
    }

    public static void setupShortcut(Activity activity, Class<?> cls, int iconId, int labelId) {
        final Intent shortcutIntent = new Intent(activity, cls);
        final Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(activity, iconId);

        // This action is set on the intent the shortcut will launch, not on the result intent.
        shortcutIntent.setAction("com.example.myShortcut");

        final Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent)
                .putExtra(Intent.EXTRA_SHORTCUT_NAME,
                        activity.getString(labelId))
                .putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

        // The caller must still finish the activity for this result to be delivered.
        activity.setResult(Activity.RESULT_OK, intent);
    }

}
