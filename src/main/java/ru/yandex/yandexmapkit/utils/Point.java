/*
 * A mutable point with public long coordinates, so CoordConversion.toXY can fill a caller's
 * instance; as a Parcelable it writes x and then y.
 */
package ru.yandex.yandexmapkit.utils;

import android.os.Parcel;
import android.os.Parcelable;

import unnamed.PointCreator;

/**
 * A point on the map's zoom-23 pixel plane (see CoordConversion).
 */
public class Point implements Parcelable {

    public static final Parcelable.Creator CREATOR = new PointCreator();

    public long x;
    public long y;

    public Point() {
    }

    public Point(long x, long y) {
        this.x = x;
        this.y = y;
    }

    /**
     * No file descriptors are written, so no content flags are set.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * x then y, the order PointCreator reads them back.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(x);
        dest.writeLong(y);
    }
}
