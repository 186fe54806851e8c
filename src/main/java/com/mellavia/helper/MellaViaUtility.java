/*
 * Brings together the location permission, GPS and running-service checks, the order-status tests
 * and the analytics logging used for order pickup, and runs a flow that starts location tracking.
 * A push payload's "o" value goes to the preference store's a method with the key
 * ORDER_SERVICE_PENDING. Later, checkForPickupAction reads that key and, if user data is stored,
 * calls getActiveOrder. That method fetches the order over HTTP and, if it qualifies, merges it
 * with stored card metadata into the JSON that startLocationService hands to
 * LocationServiceHelper. The helper's stored order data is removed after any non-empty successful
 * response.
 */
package com.mellavia.helper;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.punchh.storage.PreferenceStore;
import com.punchh.rnpc.app.MainApplication;
import com.punchh.rnpc.config.ServerConfig;
import com.punchh.rnpc.e.b_2;
import com.mellavia.LocationService;
import com.mellavia.model.Order;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class MellaViaUtility {
    private Context reactContext;
    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile MellaViaUtility INSTANCE;
    public MellaViaUtility(Context context) {
        this.reactContext = context;
    }

    /**
     * Creates the shared instance lazily, and the context from the first call is kept for good.
     * For example, getInstance(a) followed by getInstance(b) returns the object built with a both
     * times.
     */
    public static MellaViaUtility getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (MellaViaUtility.class) {
                if (INSTANCE == null) {
                    INSTANCE = new MellaViaUtility(context);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Returns the raw checkSelfPermission result for fine location, either PERMISSION_GRANTED or
     * PERMISSION_DENIED.
     */
    public int getPermission() {
        return ActivityCompat.checkSelfPermission(reactContext, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public boolean isPermissionGranted() {
        return getPermission() == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isGPSEnabled() {
        LocationManager locationManager = (LocationManager) reactContext.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Scans every running service and returns the foreground flag of the first one whose class
     * name matches. A match running in the background counts as false, and so does no match at
     * all.
     */
    public boolean isLocationServiceRunning(Class<?> serviceClass) {
        ActivityManager activityManager = (ActivityManager) reactContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return service.foreground;
            }
        }
        return false;
    }

    /**
     * A null order gives false, but a non-null order must carry a customer status with a status
     * string; the same holds for the next two checks.
     */
    public static boolean isCustomerEnroute(Order order) {
        return order != null && order.getCustomerStatus().getStatus().equals("enroute");
    }

    public static boolean isCustomerNearby(Order order) {
        return order != null && order.getCustomerStatus().getStatus().equals("nearby");
    }

    public static boolean isCustomerArrived(Order order) {
        return order != null && order.getCustomerStatus().getStatus().equals("arrived");
    }

    /**
     * Both lists must match: the order status must be in_progress, ready or delayed, and the
     * customer status must be enroute, nearby or claimed. For example, ready plus arrived gives
     * false. Switching on a null string throws, so the order and both statuses must be non-null.
     */
    public boolean hasOrderPickupEligible(Order order) {
        boolean isOrderEligible = false;
        boolean isCustomerStatusEligible = false;

        switch (order.getOrderStatus().getStatus()) {
            case "in_progress":
            case "ready":
            case "delayed":
                isOrderEligible = true;
                break;
            default:
                isOrderEligible = false;
                break;
        }

        switch (order.getCustomerStatus().getStatus()) {
            case "enroute":
            case "nearby":
            case "claimed":
                isCustomerStatusEligible = true;
                break;
            default:
                isCustomerStatusEligible = false;
                break;
        }

        return isCustomerStatusEligible && isOrderEligible;
    }

    public Order getOrderObject(String orderData) {
        return new Gson().fromJson(orderData, Order.class);
    }

    /**
     * Parses the stored card data only if it is non-empty and passes b_2.b. Otherwise, or if
     * parsing throws, it returns null, which startLocationService then fails on and catches.
     */
    private JSONObject getMetaData() {
        String cardData = PreferenceStore.getInstance(reactContext).getString("cardData");
        if (!TextUtils.isEmpty(cardData) && b_2.b(cardData)) {
            try {
                return new JSONObject(cardData);
            } catch (Exception e) {
                if(!MainApplication.getInstance().isProduction()) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Payloads without an "o" key are ignored. The value is what getActiveOrder later uses as the
     * order id in its request path.
     */
    public void onMessageReceived(Map<String, String> data) {
        if (data != null && data.containsKey("o")) {
            PreferenceStore.getInstance(MainApplication.getInstance()).a("ORDER_SERVICE_PENDING", data.get("o"));
        }
    }

    /**
     * Needs both stored user data and a non-empty pending value, and swallows any exception,
     * printing it only outside production.
     */
    public void checkForPickupAction() {
        try {
            if (isUserLoggedIn() && !TextUtils.isEmpty(PreferenceStore.getInstance(MainApplication.getInstance()).getString("ORDER_SERVICE_PENDING"))) {
                getActiveOrder(PreferenceStore.getInstance(MainApplication.getInstance()).getString("ORDER_SERVICE_PENDING"));
            }
        } catch (Exception e) {
            if(!MainApplication.getInstance().isProduction()) {
                e.printStackTrace();
            }
        }

    }

    private boolean isUserLoggedIn() {
        return !TextUtils.isEmpty(PreferenceStore.getInstance(reactContext).getString("userData"));
    }

    /**
     * Sends the request only when the tracking service is not already in the foreground, fine
     * location is granted and GPS is on. Otherwise nothing happens.
     */
    private void getActiveOrder(String orderID) {
        if (!isLocationServiceRunning(LocationService.class) && isPermissionGranted() && isGPSEnabled()) {
            HttpServiceInteractor httpServiceInteractor = new HttpServiceInteractor(reactContext);
            httpServiceInteractor.getJSONObjectRequest(ServerConfig.getBaseUrl() + "/api/mobile/orders/" + orderID, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        if (null != response.body() && response.code() == 200) {
                            // string() consumes the body, so the text is read once and is both
                            // parsed and passed on as orderData.
                            String responseData = response.body().string();
                            if (!TextUtils.isEmpty(responseData)) {
                                Order order = getOrderObject(responseData);
                                if (null != order && hasOrderPickupEligible(order)) {
                                    startLocationService(responseData, order.getStoreNumber(), getMetaData(), orderID);
                                }
                                // Runs for every non-empty successful response, whether or not the
                                // order qualified.
                                LocationServiceHelper.getInstance(reactContext).removeStoredOrderData();
                            }
                        }
                    }
                    response.body().close();
                }
            });
        }
    }

    /**
     * Reads the pusher settings and the locations list from the metadata, then picks the location
     * whose store_number equals the order's. Null metadata, a missing key or no matching store
     * throws inside the try, so the service is not started.
     */
    private void startLocationService(String orderData, String storeNumber, JSONObject metaData, String orderID) {
        try {
            boolean allowLocationBeforeNearby = metaData.getBoolean("allow_location_before_nearby");
            String pickupPusherAppKey = metaData.getString("pickup_pusher_app_key");
            String pickupPusherCluster = metaData.getString("pickup_pusher_cluster");
            JSONObject pickupLocation = getMellaViaLocation(metaData.getJSONArray("locations"), storeNumber);

            JSONObject location_extra =  pickupLocation.getJSONObject("location_extra");
            if (null != pickupLocation && null != location_extra) {
                JSONObject pickup = location_extra.getJSONObject("pickup");
                // Fixed tracking values, passed through unchanged as updateInterval and
                // displacement rather than read from metadata.
                int updateInterval = 5000;
                int displacement = 30;


                JSONObject locationData = new JSONObject();
                locationData.put("orderData", new JSONObject(orderData));
                locationData.put("pusher_app_key", pickupPusherAppKey);
                locationData.put("pusher_cluster", pickupPusherCluster);
                locationData.put("allow_location_before_nearby", allowLocationBeforeNearby);
                locationData.put("updateInterval", updateInterval);
                locationData.put("displacement", displacement);
                // nearby_minutes, arrival_radius, latitude and longitude are copied as strings,
                // not converted to numbers.
                locationData.put("nearbyMinutes", pickup.getString("nearby_minutes"));
                locationData.put("arrivalRadius", pickup.getString("arrival_radius"));
                locationData.put("storeLat", pickupLocation.getString("latitude"));
                locationData.put("storeLong", pickupLocation.getString("longitude"));

                LocationServiceHelper.getInstance(reactContext).startLocationService(locationData, orderID);
            }

        } catch (Exception e) {
            if(!MainApplication.getInstance().isProduction()) {
                e.printStackTrace();
            }
        }

    }
    /**
     * Linear search that returns the first matching entry. It returns null when nothing matches,
     * or when an entry is not an object or lacks store_number, because the exception ends the
     * search.
     */
    private JSONObject getMellaViaLocation(JSONArray locations, String storeNumber) {
        try {
            for (int i = 0; i < locations.length(); i++) {
                JSONObject jsonObjects = locations.getJSONObject(i);
                if(jsonObjects.getString("store_number").equals(storeNumber)) {
                    return jsonObjects;
                }
            }
        } catch (Exception e) {
            if(!MainApplication.getInstance().isProduction()) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * The event name is the customer status with "auto_" or "manual_" in front, so an automatic
     * "nearby" status is logged as "auto_nearby", with order_id as the only parameter.
     */
    public void logFirebaseEvent(Order order, boolean isAutomatic) {
        if (order != null) {
            try {
                String orderStatus = order.getCustomerStatus().getStatus();
                String orderId = order.getOrderId();

                Bundle params = new Bundle();
                params.putString("order_id", orderId);
                String event;
                if (isAutomatic) {
                    event = "auto_" + orderStatus;
                } else {
                    event = "manual_" + orderStatus;
                }
                FirebaseAnalytics.getInstance(reactContext).logEvent(event, params);
            } catch (Exception e) {
                if(!MainApplication.getInstance().isProduction()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Logs the caller's event name unchanged, with the order id as its parameter, and skips null
     * orders.
     */
    public void logLocationToggleEvent(String eventName, Order order) {
        if (order != null) {
            try {
                String orderId = order.getOrderId();

                Bundle params = new Bundle();
                params.putString("order_id", orderId);
                FirebaseAnalytics.getInstance(reactContext).logEvent(eventName, params);
            } catch (Exception e) {
                if(!MainApplication.getInstance().isProduction()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * One yard is 0.9144 metres, so 100 yards gives 91.44.
     */
    public double convertYardsToMeter(double yards) {
        return 0.9144 * yards;
    }

}
