/*
 * Wraps the fused location provider: the constructor builds a high-accuracy request and, when the
 * context is an Activity, checks the device location settings and may show a dialog to fix them.
 * getLocation starts updates if permission is held and otherwise asks for it, and the callback
 * passes each result's latest location to the listener. Set the listener before updates arrive to
 * receive them, and call removeLocationRequest before release, since release clears the callback
 * that removal matches on.
 */
package eu.norvonia.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.location.Location;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;

import eu.norvonia.util.PermissionUtil;

public class LocationHelper {

  /**
   * Request code for the settings dialog; the Activity receives the dialog's result under this
   * code in onActivityResult.
   */
  public static final int REQUEST_CODE_LOCATION_SETTINGS = 6001;

  private FusedLocationProviderClient locationProviderClient;

  private LocationListener locationListener;

  private Context context;
  private LocationRequest locationRequest;

  private LocationCallback locationCallback;

  public interface LocationListener {
    void locationUpdated(Location location);
  }

  public LocationHelper(Context context) {
    this.context = context;
    this.locationProviderClient = LocationServices.getFusedLocationProviderClient(context);
    locationCallback = new LocationCallback() {

      @Override
      public void onLocationResult(LocationResult locationResult) {
        super.onLocationResult(locationResult);
        // Results that arrive while no listener is set are dropped, and only the last location of
        // a batch is forwarded.
        if (locationResult != null && locationListener != null) {
          locationListener.locationUpdated(locationResult.getLastLocation());
        }
      }

    };

    // Runs last so the request and the settings check use the client and context assigned above.
    createLocationRequest();
  }

  public void setLocationListener(LocationListener locationListener) {
    this.locationListener = locationListener;
  }

  private void createLocationRequest() {
    locationRequest = new LocationRequest();
    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    // Intervals are in milliseconds: updates about every 10 s, but accepted as often as every 5 s
    // when another app drives them.
    locationRequest.setInterval(10000);
    locationRequest.setFastestInterval(5000);

    LocationSettingsRequest locationSettingsRequest =
      new LocationSettingsRequest.Builder()
        .addLocationRequest(locationRequest)
        .build();

    checkIfLocationSettingsSatisfied(locationSettingsRequest);
  }

  private void checkIfLocationSettingsSatisfied(LocationSettingsRequest locationSettingsRequest) {
    // The settings check needs an Activity to host its dialog, so with any other Context it is
    // skipped entirely.
    if (context instanceof Activity) {
      Activity activity = (Activity) context;
      SettingsClient client = LocationServices.getSettingsClient(activity);
      Task<LocationSettingsResponse> settingResponse =
        client.checkLocationSettings(locationSettingsRequest);

      settingResponse.
        addOnCompleteListener(activity,
        task -> {
          try {
            // Throws ApiException when the settings do not satisfy the request; a normal return
            // means nothing needs changing.
            task.getResult(ApiException.class);
          } catch (ApiException exception) {
            switch (exception.getStatusCode()) {
              case CommonStatusCodes.RESOLUTION_REQUIRED :
                //Location Settings not satisfied. But could be fixed by showing the
                //User a dialog.
                try {
                  //Show de dialog
                  ResolvableApiException resolvable = (ResolvableApiException) exception;
                  // Shows the system dialog that lets the user turn on the needed settings.
                  resolvable.startResolutionForResult(activity,
                    REQUEST_CODE_LOCATION_SETTINGS);
                } catch (IntentSender.SendIntentException exception1) {
                  exception1.printStackTrace();
                }

                break;

              // Nothing can be done for this status, so it ends the switch without any action, as
              // does any other status code.
              case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE :
                //Location Settings not sastified. However, we have no wawy to
                //Fix the settings so we won't show the dialog.
            }
          }
        });
    }
  }

  @SuppressLint("MissingPermission")
  public void getLocation() {
    // Updates are delivered on the main looper, so the listener runs on the main thread.
    if (PermissionUtil.hasLocationPermission(context)) {
      locationProviderClient.requestLocationUpdates(locationRequest, locationCallback,
        context.getMainLooper());
    } else {
      // This branch starts no updates; they begin only on a later call made once permission is
      // granted, and a non-Activity context gets no permission request at all.
      if (context instanceof Activity) {
        PermissionUtil.requestLocationPermission((Activity) context);
      }
    }
  }

  public void removeLocationRequest() {
    locationProviderClient.removeLocationUpdates(locationCallback);
  }

  /**
   * Drops the listener, callback and context; stop updates beforehand, because removal needs the
   * callback that this clears.
   */
  public void release() {
    locationListener = null;
    locationCallback = null;
    context = null;
  }

}
