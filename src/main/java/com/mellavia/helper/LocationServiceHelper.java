/*
 * Keeps one process-wide helper that starts, binds, unbinds and stops LocationService for a pickup
 * order. startLocationService compares the running service's activated order ID with the requested
 * one to decide whether to replace it. Starting happens 300 ms later on the main looper, and only
 * with a non-null payload, location permission granted and GPS on. The bound instance lives in
 * locationService, set by the ServiceConnection and cleared on disconnect or on an unbind here;
 * the stop paths use it to compare order IDs. Both a completed start and each stop path call
 * removeStoredOrderData.
 */
package com.mellavia.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.punchh.storage.PreferenceStore;
import com.punchh.rnpc.app.MainApplication;
import com.mellavia.LocationService;

import org.json.JSONObject;

public class LocationServiceHelper {
    /**
     * Volatile, so a thread that sees a non-null value without taking the lock sees a fully built
     * helper.
     */
    private  static volatile LocationServiceHelper INSTANCE;

    private Context context;

    public final String TAG = "PUNCHHPICKUPANDROID";

    private ServiceConnection boundServiceConnection;

    /**
     * Non-null only while bound, between onServiceConnected and onServiceDisconnected or an unbind
     * here.
     */
    public LocationService locationService;

    public LocationService getLocationService() {
        return locationService;
    }

    public LocationServiceHelper(Context context){
        this.context = context;
        boundServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                LocationService.LocationServiceBinder binder = (LocationService.LocationServiceBinder) service;
                locationService = binder.getService();
            }
            @Override
            public void onServiceDisconnected(ComponentName name) {
                locationService = null;
            }
        };
    }

    public static LocationServiceHelper getInstance(Context context){
        if(INSTANCE == null){
            // The second null check inside the lock keeps two racing threads from both creating a
            // helper; only the Context of the first call is kept.
            synchronized (MellaViaUtility.class){
                if(INSTANCE == null){
                    INSTANCE = new LocationServiceHelper(context);
                }
            }
        }
        return INSTANCE;
    }

    public void startLocationService(JSONObject pickupObj, String orderID){
        try {
            Boolean serviceIsActive = MellaViaUtility.getInstance(context).isLocationServiceRunning(LocationService.class);
            if (serviceIsActive) {
                // Example: a running service bound to order A with a request for order B is
                // stopped and restarted, while a request for A does nothing. If no service is
                // bound, locationService is null, so a running service is always restarted.
                if (locationService == null || TextUtils.isEmpty(locationService.getActivatedServiceOrderId()) || !locationService.getActivatedServiceOrderId().equals(orderID)) {
                    stopForceMellaViaService();
                    startForegroundLocationService(pickupObj);
                }
            } else {
                startForegroundLocationService(pickupObj);
            }
        }catch (Exception e){
            if(!MainApplication.getInstance().isProduction()) {
                e.printStackTrace();
            }
        }
    }

    private void startForegroundLocationService(JSONObject pickUpData) {
        // Runs on the main thread 300 ms later; the payload travels as the locationData extra in
        // JSON string form.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pickUpData != null && MellaViaUtility.getInstance(context).isPermissionGranted() && MellaViaUtility.getInstance(context).isGPSEnabled()) {
                    Intent serviceIntent = new Intent(context, LocationService.class);
                    serviceIntent.putExtra("locationData", pickUpData.toString());
                    // Android O and later require startForegroundService to start a service that
                    // must go to the foreground.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(serviceIntent);
                    } else {
                        context.startService(serviceIntent);
                    }
                    // Binding after the start sets locationService once onServiceConnected runs,
                    // which is asynchronous, so it stays null for a moment.
                    context.bindService(serviceIntent, boundServiceConnection, Context.BIND_AUTO_CREATE);
                    removeStoredOrderData();
                }
            }
        }, 300);
    }

    public void stopMellaViaServiceForOrder(String orderID){
        try {
            // With no bound service, locationService is null and this call throws, and the catch
            // below falls back to a forced stop. A different order ID leaves the service running.
            String activeOrderID = locationService.getActivatedServiceOrderId();
            if(orderID.equals(activeOrderID)){
                Intent serviceIntent = new Intent(context, LocationService.class);
                unbindActiveService();
                context.stopService(serviceIntent);
                removeStoredOrderData();
            }
        }
        catch (Exception e){
            if(!MainApplication.getInstance().isProduction()) {
                Log.d(TAG, "Exception: " + e.getMessage());
            }
            stopForceMellaViaService();
        }
    }

    /**
     * Takes the bound service out of the foreground and stops it, then unbinds. unbindService
     * throws if the connection is not registered; that exception is caught here, only logged, and
     * skips the null reset.
     */
    private void unbindActiveService() {
        try {
            if (locationService != null) {
                locationService.stopForeground(true);
                locationService.stopSelf();
            }
            if (boundServiceConnection != null) {
                context.unbindService(boundServiceConnection);
                // onServiceDisconnected does not run for an unbind of our own
                locationService = null;
            }
        } catch (Exception e){
            if(!MainApplication.getInstance().isProduction()) {
                Log.d(TAG, "Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Stops the service whatever order it holds. It is also the fallback in
     * stopMellaViaServiceForOrder and the first step of a restart in startLocationService.
     */
    public void stopForceMellaViaService(){
            try {
                Intent serviceIntent = new Intent(context, LocationService.class);
                unbindActiveService();
                context.stopService(serviceIntent);
                removeStoredOrderData();
            }
            catch (Exception e){
                if(!MainApplication.getInstance().isProduction()) {
                    e.printStackTrace();
                }
            }
    }

    public void removeStoredOrderData(){
        // Reaches the preference store through the application instance, not the helper's stored
        // context.
        PreferenceStore.getInstance(MainApplication.getInstance()).a("ORDER_SERVICE_PENDING");
    }
}
