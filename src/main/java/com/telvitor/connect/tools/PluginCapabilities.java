/*
 * Plain holder for one plugin's metadata as read from its capabilities XML; the element names the
 * parser matches on are kept here as constants. All five fields start as empty strings. The icon
 * is stored as Base64 text and decoded into a Bitmap only when asked for. equals treats two
 * objects as equal when they are the same instance or when all five fields match.
 */
package com.telvitor.connect.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.Serializable;

public class PluginCapabilities implements Serializable {
    public final static String TAG = PluginCapabilities.class.getSimpleName();

    public final static String PLUGIN_VERSION = "version";
    public static final String PLUGIN_NAME = "name";
    public static final String PLUGIN_ICON = "icon";
    public static final String PLUGIN_OWNER = "owner";
    public static final String PLUGIN_CAPABILITIES = "plugin_capabilities";
    /**
     * Largest number of icon characters the parser keeps; longer icon text is cut to this length.
     */
    public static final int PLUGIN_ICON_SIZE = 66560;
    public static final String PLUGIN_PKG = "pkg";
    private String mPluginName = "";
    private String mPluginOwner = "";
    private String mPluginVersion = "";
    private String mPluginIcon = "";

    private String mPluginPkg = "";

    @Override
    public boolean equals(Object o) {
        // Object identity first; the field comparison runs only when the two references differ.
        boolean equals = super.equals(o);
        if (!equals) {
            if (o instanceof PluginCapabilities) {
                PluginCapabilities capabilities = (PluginCapabilities) o;
                // Compares name, owner, version, pkg and icon text; a difference in any one makes
                // the result false.
                equals = capabilities.getPluginName().equals(this.getPluginName()) &&
                        capabilities.getPluginOwner().equals(this.getPluginOwner()) &&
                        capabilities.getPluginVersion().equals(this.getPluginVersion()) &&
                        capabilities.getPluginPkg().equals(this.getPluginPkg()) &&
                        capabilities.getPluginIconBase64String().equals(this.getPluginIconBase64String());
            } else
                equals = false;
        }
        return equals;
    }

    public String getPluginVersion() {
        return mPluginVersion;
    }

    public void setPluginVersion(String mPluginVersion) {
        this.mPluginVersion = mPluginVersion;
    }

    public String getPluginName() {
        return mPluginName;
    }

    public void setPluginName(String pluginName) {
        this.mPluginName = pluginName;
    }

    public String getPluginOwner() {
        return mPluginOwner;
    }

    public void setPluginOwner(String pluginOwner) {
        this.mPluginOwner = pluginOwner;
    }

    public String getPluginIconBase64String() {
        return mPluginIcon;
    }

    /**
     * Decodes on every call. Base64.decode throws IllegalArgumentException on malformed text, and
     * BitmapFactory returns null when the bytes are not a decodable image.
     */
    public Bitmap getPluginIconBitmap() {
        byte[] byteArray = Base64.decode(mPluginIcon, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
    }

    public void setPluginIcon(String pluginIcon) {
        this.mPluginIcon = pluginIcon;
    }

    public String getPluginPkg() {
        return mPluginPkg;
    }

    public void setPluginPkg(String pluginPkg) {
        this.mPluginPkg = pluginPkg;
    }

    @Override
    public String toString() {

        // The icon is summarized, not printed: only its first four characters and its length
        // appear.
        String iconType = " null";
        int iconLength = -1;

        if (mPluginIcon != null) {
            iconLength = mPluginIcon.length();
            // Only icons longer than four characters show a prefix: "abcdefgh" shows "abcd", while
            // "abcd" keeps " null" with length 4. The length stays -1 only when the icon is null.
            if (mPluginIcon.length() > 4)
                iconType = mPluginIcon.substring(0, 4);
        }

        StringBuilder stringBuilder = new StringBuilder()
                .append("Plugin: ")
                .append("name= ").append(mPluginName)
                .append(" owner= ").append(mPluginOwner)
                .append(" ver. ").append(mPluginVersion)
                .append(" pkg= ").append(mPluginPkg)
                .append(" icon type= ").append(iconType)
                .append(" icon length= ").append(String.valueOf(iconLength));

        return stringBuilder.toString();
    }
}
