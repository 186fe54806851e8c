/*
 * Exposes to JavaScript four calls: a location-settings prompt, an order-status update over HTTP,
 * and start and stop calls for a location service. promptForEnableLocationIfNeeded stores its
 * promise in a field and asks the Play services settings client to check high-accuracy location.
 * That promise is settled either in onComplete or, when a resolution dialog is shown, later in
 * onActivityResult. Each path that settles it then sets the field back to null, so a later
 * callback finds nothing to settle. The order update and the service calls hand work to
 * HttpServiceInteractor and the LocationServiceHelper singleton, passing on the NativeMap object
 * taken from the string form of the incoming ReadableMap.
 */
package com.mellavia;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.punchh.rnpc.app.MainApplication;
import com.punchh.rnpc.config.ServerConfig;
import com.mellavia.helper.HttpServiceInteractor;
import com.mellavia.helper.LocationServiceHelper;
import com.mellavia.helper.MellaViaUtility;
import com.mellavia.model.Order;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * React Native bridge module registered as "MellaVia". It listens for activity results so that
 * the location-settings dialog started in onComplete reports back to onActivityResult.
 */
@ReactModule(name = MellaViaModule.NAME)
public class MellaViaModule extends ReactContextBaseJavaModule implements  ActivityEventListener , OnCompleteListener<LocationSettingsResponse>  {
    /**
     * Name under which the bridge registers this module, returned by getName.
     */
    public static final String NAME = "MellaVia";
    private final ReactApplicationContext reactContext;
    /**
     * Promise of the latest promptForEnableLocationIfNeeded call, read by onComplete and
     * onActivityResult; a new call overwrites any earlier one that is still pending.
     */
    private Promise promise;
    public final String TAG = "PUNCHHPICKUPANDROID";

    public MellaViaModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        reactContext.addActivityEventListener(this);
    }

    @ReactMethod
    public void promptForEnableLocationIfNeeded(Promise promise){
          // With no current activity the promise is rejected; with no promise the call just returns.
          if (getCurrentActivity() == null || promise == null) {
              if (promise != null) {
                  promise.reject("ERR04", "No current activity");
              }
              return;
          }

          // Stored before the check starts because the answer arrives asynchronously, in
          // onComplete or after the dialog in onActivityResult, and both read this field.
          this.promise = promise;

          LocationRequest mLocationRequest = LocationRequest.create();
          mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

          LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                  .addLocationRequest(mLocationRequest);
          builder.setAlwaysShow(true);

          Task<LocationSettingsResponse> result = LocationServices.getSettingsClient(getCurrentActivity()).checkLocationSettings(builder.build());
          // The module itself is the listener, so success and every failure code land in
          // onComplete.
          result.addOnCompleteListener(this);
    }

    @ReactMethod
    public void updateUserStatus(ReadableMap dataMap, String orderID, Promise promise) {
        try {

             // Only the NativeMap object of the map's string form becomes the PUT body; if that
             // key is missing, getJSONObject throws and the catch below rejects.
             JSONObject jsonObject = new JSONObject(dataMap.toString());
             JSONObject nativeMap = jsonObject.getJSONObject("NativeMap");

        // The request is started from the UI thread, but OkHttp runs the Callback on its own
        // dispatcher thread, so the promise is settled off the UI thread.
        reactContext.getCurrentActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
              HttpServiceInteractor interactor = new HttpServiceInteractor(reactContext);
              // The URL is the base URL plus /api/mobile/orders/ plus the ID, so order 123 goes to
              // <base>/api/mobile/orders/123.
              interactor.putJSONObjectRequest(ServerConfig.getBaseUrl() + "/api/mobile/orders/" + orderID, nativeMap, new Callback() {
                  @Override
                  public void onFailure(Call call, IOException e) {
                      // Also reached with a null call and a null exception when
                      // putJSONObjectRequest cannot build the request.
                      promise.reject(new Throwable("Not Update"));
                  }

                  @Override
                  public void onResponse(Call call, Response response) throws IOException {

                      // Only a 200 or 201 response with a non-empty body counts as success. Every
                      // other response rejects.
                      if (response.isSuccessful() && response.body() != null && (response.code() == 200 || response.code() == 201)) {
                          // The body is read once; that one string is both the resolved value and
                          // the input to getOrderObject.
                          String responseStr = response.body().string();
                          if (!TextUtils.isEmpty(responseStr)) {
                              promise.resolve(responseStr);
                          } else {
                              promise.reject(new Throwable("Not Update"));
                          }

                          // Order parsing and the analytics event run after the promise is
                          // settled, so they do not delay the JavaScript caller.
                          Order orderData = MellaViaUtility.getInstance(reactContext).getOrderObject(responseStr);

                          // The order data reaches the service only while it is bound, and an empty
                          // answer leaves its order as it was. Otherwise only the analytics event is
                          // logged.
                          if (orderData != null && LocationServiceHelper.getInstance(reactContext).getLocationService() != null) {
                              LocationServiceHelper.getInstance(reactContext).getLocationService().setOrderData(orderData);
                          }
                          MellaViaUtility.getInstance(reactContext).logFirebaseEvent(orderData, false);
                      } else {
                          promise.reject(new Throwable("Not Update"));
                      }
                      response.body().close();
                  }
              });
          }
        });
           } catch (Exception e) {
               // Stack traces are printed only outside production; the caller gets the same
               // rejection either way.
               if(!MainApplication.getInstance().isProduction()) {
                   e.printStackTrace();
               }
         promise.reject(new Throwable("Not Update"));
     }
    }


    @ReactMethod
    public void stopMellaViaService(ReadableMap data){
        // Read before the try, so an exception from this read is not caught here.
        boolean hasActiveOrder = data.getBoolean("hasActiveOrder");
 try {
        // With an active order, only the service for that punchh_order_id is stopped, and only if
        // it matches the running one; without one, the service is stopped whatever order it holds.
        if (hasActiveOrder){
            String orderID = data.getString("punchh_order_id");
            LocationServiceHelper.getInstance(reactContext).stopMellaViaServiceForOrder(orderID);
        } else {
            LocationServiceHelper.getInstance(reactContext).stopForceMellaViaService();
        }
    }
    catch (Exception e){
     if(!MainApplication.getInstance().isProduction()) {
         Log.d(TAG, "Exception: " + e.getMessage());
     }
    }
    }

    @ReactMethod
    public void startMellaViaService(ReadableMap dataMap){
        try {
            // The order ID comes from orderData.punchh_order_id, while the service payload is the
            // NativeMap of the whole map; a missing key throws and is only logged, as this call
            // has no promise to reject.
            ReadableMap orderData = dataMap.getMap("orderData");
            String orderIDStr = orderData.getString("punchh_order_id");

             JSONObject jsonObject = new JSONObject(dataMap.toString());
             JSONObject nativeMap = jsonObject.getJSONObject("NativeMap");

            // The helper restarts the service only when no bound service already tracks this order
            // ID.
            LocationServiceHelper.getInstance(reactContext).startLocationService(nativeMap, orderIDStr);

        }catch (Exception e){
            if (!MainApplication.getInstance().isProduction()) {
                Log.d(TAG, "Exception: " + e.getMessage());
            }
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // 42 is the request code passed to startResolutionForResult in onComplete; results with
        // any other code, or with no pending promise, are ignored.
        if (requestCode == 42 && promise != null) {
            // RESULT_OK resolves, and so does a cancelled dialog if isGPSEnabled reports GPS on by
            // now; otherwise the promise rejects with ERR00.
            if (resultCode == Activity.RESULT_OK || MellaViaUtility.getInstance(getReactApplicationContext()).isGPSEnabled()) {
                promise.resolve("enabled");
            } else {
                promise.reject("ERR00", "denied");
            }
            promise = null;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

    }


    @Override
    public void onComplete(Task<LocationSettingsResponse> task) {

        String error;

        try {
            // getResult returns when the settings already satisfy the request and throws the
            // ApiException otherwise, whose status code picks the case below.
            task.getResult(ApiException.class);
            if (promise != null) {
                promise.resolve("enabled");
            }
            promise = null;
        } catch (ApiException exception) {
            switch (exception.getStatusCode()) {
                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                    // Location settings are not satisfied. But could be fixed by showing the user
                    // a dialog.
                    try {
                        // Cast to a resolvable exception.
                        ResolvableApiException resolvable = (ResolvableApiException) exception;
                        // Show the dialog by calling startResolutionForResult(),
                        // and check the result in onActivityResult().
                        resolvable.startResolutionForResult(
                                getCurrentActivity(),
                                42);
                    } catch (IntentSender.SendIntentException e) {
                        // Once the dialog cannot start, no activity result will follow, so the
                        // promise is settled here.
                        if (promise != null) {
                            promise.reject("ERR02", "Failed to show dialog", e);
                        }
                        promise = null;
                    } catch (ClassCastException e) {
                        if (promise != null) {
                            promise.reject("ERR03", "Internal error", e);
                        }
                        promise = null;
                    }
                    break;
                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                    // Location settings are not satisfied. However, we have no way to fix the
                    // settings so we won't show the dialog.
                    error = "Settings change unavailable";
                    if (promise != null) {
                        promise.reject("ERR01", error);
                    }
                    promise = null;
                    break;
                default:
                    // Any other failed check settles the promise too.
                    if (promise != null) {
                        promise.reject("ERR05", "Location settings check failed", exception);
                    }
                    promise = null;
                    break;
            }
        }
    }
}
