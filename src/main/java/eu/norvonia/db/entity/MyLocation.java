/*
 * Adds no fields to ExcludedLocation, so it parcels exactly the same way; its own CREATOR lets the
 * reading side get a MyLocation back, which callers can tell apart with instanceof.
 */
package eu.norvonia.db.entity;

import android.os.Parcel;

/**
 * The user's current location, offered in AddActivity as a location to exclude.
 */
public class MyLocation extends ExcludedLocation {

    public MyLocation(String address, double latitude, double longitude) {
        super(address, latitude, longitude);
    }

    protected MyLocation(Parcel in) {
        super(in);
    }

    public static final Creator<MyLocation> CREATOR = new Creator<MyLocation>() {
        @Override
        public MyLocation createFromParcel(Parcel in) {
            return new MyLocation(in);
        }

        @Override
        public MyLocation[] newArray(int size) {
            return new MyLocation[size];
        }
    };
}
