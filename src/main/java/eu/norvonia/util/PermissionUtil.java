/*
 * Checks and requests the fine and coarse location permissions together, from either a fragment or
 * an activity, under one request code.
 */
package eu.norvonia.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

public class PermissionUtil {
    /**
     * Id to identify a {@link android.Manifest.permission#ACCESS_FINE_LOCATION} permission request.
     */
    public static final int LOCATION_PERMISSION_REQUEST_CODE = 100;

    /**
     * Same text as the Manifest.permission constants; the two are always checked and requested as
     * a pair.
     */
    private static final String ACCESS_FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION";
    private static final String ACCESS_COARSE_LOCATION = "android.permission.ACCESS_COARSE_LOCATION";

    /**
     * Checks if both location permissions have been granted.
     */
    public static boolean hasLocationPermission(Context context) {
        final int fineLocationPermissionState = ActivityCompat.checkSelfPermission(context,
                ACCESS_FINE_LOCATION);
        final int coarseLocationPermissionState = ActivityCompat.checkSelfPermission(context,
                ACCESS_COARSE_LOCATION);
        // True only if both are granted; fine alone or coarse alone yields false.
        return fineLocationPermissionState == PackageManager.PERMISSION_GRANTED
                && coarseLocationPermissionState == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requests the location permissions from a fragment.
     */
    public static void requestLocationPermission(Fragment fragment) {
        // The answer reaches the fragment's onRequestPermissionsResult with code 100, so the
        // fragment must compare against LOCATION_PERMISSION_REQUEST_CODE.
        final String[] PERMISSIONS_LOCATION = {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION};
        fragment.requestPermissions(PERMISSIONS_LOCATION, LOCATION_PERMISSION_REQUEST_CODE);
    }

    /**
     * Requests the location permissions from an activity.
     */
    public static void requestLocationPermission(Activity activity) {
        // ActivityCompat delivers the answer to the activity's onRequestPermissionsResult under
        // the same code as the fragment path, so the two cannot be told apart by code.
        final String[] PERMISSIONS_LOCATION = {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION};
        ActivityCompat.requestPermissions(activity,
                PERMISSIONS_LOCATION,
                LOCATION_PERMISSION_REQUEST_CODE);
    }
}
