/*
 * Holds an address with coordinates and converts it three ways: to a JSON string and back, to a
 * Parcel and back, and to an android.location.Location. Both serial forms carry the same three
 * fields.
 */
package eu.norvonia.db.entity;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place where leaving the car starts no parking. Preferences keep it as the JSON string of
 * toJSON.
 */
public class ExcludedLocation implements Parcelable {
    private String address;
    private double latitude;
    private double longitude;

    public ExcludedLocation(String address, double latitude, double longitude) {
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * A malformed string or a missing key is only logged; fields not yet read keep their defaults,
     * so a bad string yields a null address or 0.0 coordinates.
     */
    public ExcludedLocation(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            address = jsonObject.getString("address");
            latitude = jsonObject.getDouble("latitude");
            longitude = jsonObject.getDouble("longitude");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected ExcludedLocation(Parcel in) {
        // Reads in the order writeToParcel writes: address, latitude, longitude; changing one
        // order without the other swaps values.
        this(in.readString(), in.readDouble(), in.readDouble());
    }

    public String getAddress() {
        return address;
    }

    public Location getLocation() {
        // Only latitude and longitude are set; time, accuracy and the other fields keep Location's
        // defaults.
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    public String toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("address", address);
            jsonObject.put("latitude", latitude);
            jsonObject.put("longitude", longitude);
        } catch (JSONException e) {
            // put throws only for NaN or infinite doubles, in which case the exception is logged
            // and the JSON keeps whatever fields were already added.
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ExcludedLocation> CREATOR = new Creator<ExcludedLocation>() {
        @Override
        public ExcludedLocation createFromParcel(Parcel in) {
            return new ExcludedLocation(in);
        }

        @Override
        public ExcludedLocation[] newArray(int size) {
            return new ExcludedLocation[size];
        }
    };
}
