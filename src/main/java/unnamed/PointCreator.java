package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import ru.yandex.yandexmapkit.utils.Point;

public final class PointCreator implements Parcelable.Creator {

    public Object[] newArray (int size) {
        return new Point[size];
    }

    /**
     * The two reads must follow the order in which x and y were written.
     */
    public Object createFromParcel(Parcel source) {
        long x = source.readLong();
        long y = source.readLong();
        return new Point(x, y);
    }
}
