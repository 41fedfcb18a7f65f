/*
 * Describes one storage volume by its mount point and carries its uuid, label, track count and
 * type, which callers fill in through setters after construction. Equality and hashing use only
 * the mount point, so two instances for the same path match in sets and maps whatever their other
 * fields hold. The Parcelable form writes the fields in a fixed order that CREATOR reads back in
 * the same order. getCacheDir and getUUID derive their values from the mount point and the type.
 */
package com.telvitor.storage;

import android.content.Context;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.telvitor.dashlinq.App;

import java.io.File;
import java.io.Serializable;

import tools.environment.Device;
import tools.environment.Size;

/**
 * One media storage volume (internal, SD card or USB drive), identified by its mount point.
 */
public class Storage implements Serializable, Parcelable {

    /**
     * Written to a Parcel by name() and read back with valueOf, so the constant names are part of
     * the parcel format.
     */
    public enum TYPE {INTERNAL, EXTERNAL_SD, EXTERNAL_USB}

    /** Parcelable, so a list of storages travels as an array extra (ChooseStorageDialog). */
    public static final Creator<Storage> CREATOR = new Creator<Storage>() {
        @Override
        public Storage createFromParcel(Parcel in) {
            // Reads must follow writeToParcel's order exactly: mount path, uuid, label, track
            // count, type name.
            Storage storage = new Storage(in.readString());
            storage.mUUID = in.readString();
            storage.mUserLabel = in.readString();
            storage.mTrackCount = in.readInt();
            String type = in.readString();
            // A null type was written as a null string, so it is restored as null rather than
            // passed to valueOf, which would throw.
            storage.mType = type != null ? TYPE.valueOf(type) : null;
            return storage;
        }

        @Override
        public Storage[] newArray(int size) {
            return new Storage[size];
        }
    };

    /**
     * Final because it is the storage's identity: equals and hashCode rely on it never changing.
     */
    private final File mMountPoint;
    private String mUUID;
    private String mUserLabel;
    private int mTrackCount;
    private TYPE mType;

    public Storage(String mountPoint) {
        this(new File(mountPoint));
    }

    public Storage(File mountPoint) {
        mMountPoint = mountPoint;
    }

    public Storage(Device device) {
        this(device.getMountPoint());
    }

    public File getMountPoint() {
        return mMountPoint;
    }

    /**
     * The app's cache folder on this volume (it may not exist yet): the app cache dir for the data
     * partition, else the external cache dir Android assigns on the volume, else
     * Android/data/[package]/cache under the mount point.
     */
    public File getCacheDir() {
        Context context = App.get();
        String mountPoint = mMountPoint.getAbsolutePath();
        // When the mount point is exactly the data directory, the app's private cache dir on that
        // partition is used.
        if (mountPoint.equals(Environment.getDataDirectory().getAbsolutePath())) {
            return context.getCacheDir();
        }
        for (File dir : context.getExternalCacheDirs()) {
            // The separator suffix stops a prefix match against a sibling mount: /storage/AB would
            // otherwise claim /storage/ABC/Android/.... Entries are null for volumes that are not
            // available, hence the null check.
            if (dir != null && dir.getAbsolutePath().startsWith(mountPoint + File.separator)) {
                return dir;
            }
        }
        return new File(mMountPoint, "Android/data/" + context.getPackageName() + "/cache");
    }

    /**
     * The volume's label, else the name of its mount point.
     */
    public String getTitle() {
        return TextUtils.isEmpty(mUserLabel) ? mMountPoint.getName() : mUserLabel;
    }

    /**
     * Total size, formatted.
     */
    public String getSize() {
        return Size.fromFile(mMountPoint).getTotal();
    }

    /**
     * Internal storage without a volume uuid is "local", as the local plugin names it.
     */
    public String getUUID() {
        return mUUID == null && mType == TYPE.INTERNAL ? "local" : mUUID;
    }

    public void setUUID(String UUID) {
        mUUID = UUID;
    }

    public String getUserLabel() {
        return mUserLabel;
    }

    public void setUserLabel(String userLabel) {
        mUserLabel = userLabel;
    }

    public int getTrackCount() {
        return mTrackCount;
    }

    public void setTrackCount(int trackCount) {
        mTrackCount = trackCount;
    }

    public TYPE getType() {
        return mType;
    }

    public void setType(TYPE type) {
        mType = type;
    }

    public boolean isInternal() {
        return mType == TYPE.INTERNAL;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Field order here defines the parcel format that CREATOR reads.
        out.writeString(mMountPoint.getPath());
        out.writeString(mUUID);
        out.writeString(mUserLabel);
        out.writeInt(mTrackCount);
        // The type goes as its name, or as a null string when unset.
        out.writeString(mType != null ? mType.name() : null);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Storage && mMountPoint.equals(((Storage) o).mMountPoint);
    }

    @Override
    public int hashCode() {
        return mMountPoint.hashCode();
    }

    @Override
    public String toString() {
        return "Storage{" + mMountPoint + ", type=" + mType + ", uuid=" + mUUID + ", label=" + mUserLabel + "}";
    }
}
