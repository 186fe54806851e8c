/*
 * Runs a foreground location service that follows a customer travelling to a store for pickup and
 * reports progress for one order. onStartCommand reads a JSON extra holding store coordinates,
 * thresholds and order data. It then opens a Pusher private channel for the order and requests
 * fused location updates on the main looper. Each fix is compared with the store: inside the
 * arrival radius it PUTs an arrived status, otherwise it sends a Pusher client event or runs a
 * distance matrix lookup that may PUT an enroute status. Server responses replace the held Order,
 * are forwarded to the React Native layer, and end tracking once the order shows arrival; the
 * volatile onNetworkThread flag, shared by the main looper and HTTP threads, stops
 * updateCustomerState from starting a second status PUT while one is in flight.
 */
package com.mellavia;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.punchh.storage.PreferenceStore;
import com.punchh.rnpc.ui.MainActivity;
import com.punchh.rnpc.app.MainApplication;
import com.punchh.rnpc.config.ServerConfig;
import com.punchh.rnpc.util.JsonUtils;
import com.mellavia.helper.CustomPusherHttpAuth;
import com.mellavia.helper.DistanceMatrixWrapper;
import com.mellavia.helper.HttpServiceInteractor;
import com.mellavia.helper.MellaViaUtility;
import com.mellavia.model.Order;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.PrivateChannel;
import com.pusher.client.channel.PrivateChannelEventListener;
import com.pusher.client.channel.PusherEvent;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class LocationService extends Service {
    /**
     * Log tag, used only by the Pusher exception log in establishPusherConnection.
     */
    public final String TAG = "ACMEPICKUPANDROID";
    private FusedLocationProviderClient fusedLocationProviderClient;
    private final IBinder locationServiceBinder = new LocationServiceBinder();
    /**
     * Interval in milliseconds for both the normal and fastest fused updates; the 2000 default is
     * replaced by updateInterval from the start payload before requestLocationUpdates reads it.
     */
    int UPDATE_INTERVAL = 2 * 1000;
    /**
     * Smallest displacement in meters between delivered fixes, likewise overwritten from the start
     * payload.
     */
    private int DISPLACEMENT = 20;
    /**
     * Counts accepted fixes since the last lookup that set a new best estimate; starting at -1
     * makes the first counted fix 0, and it is compared with bestMatchIteration to throttle
     * enroute lookups.
     */
    private int UPDTAE_ITERATION_COUNTER = -1;
    /**
     * Latest fix from the fused provider; updateLocationStatus reads it for coordinates, so it is
     * null until the first result arrives.
     */
    private Location location;
    private LocationCallback locationCallback;
    private Pusher pusher;
    private String channelName;
    Context appContext;
    private PrivateChannel privateChannel;
    private Order orderData;
    /**
     * Counted fixes to wait before another lookup while enroute, set to three times the lookup
     * distance in kilometres; 0 means no lookup has finished yet.
     */
    double bestMatchIteration = 0;
    /**
     * From allow_location_before_nearby; when false, status PUTs carry coordinates only for the
     * arrived or nearby status.
     */
    private boolean enableLocationData = false;

    public LocationService() {
        super();
    }

    public Order getOrderData() {
        return orderData;
    }

    public void setOrderData(Order orderData) {
        this.orderData = orderData;
    }

    /**
     * Supplies the order id for the Pusher event names and the PUT URL; once removeLocationUpdates
     * has cleared the order it returns null and those strings contain "null".
     */
    public String getActivatedServiceOrderId() {
        if (orderData != null)
            return getOrderData().getPunchhOrderId();
        else
            return null;
    }

    /**
     * The notification's stop action delivers stopService true, which resends the current status
     * with location_service false and then tears the service down. Any other intent starts
     * tracking; a null intent, as a sticky restart can deliver, makes startLocationTracking throw
     * and stop the service in its catch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        if (intent != null && intent.getBooleanExtra("stopService", false)) {
            // Stop the service
            updateLocationStatus(false, true);
        } else {
            startLocationTracking(intent);
        }
        return START_STICKY;
    }

    /**
     * Any key missing from the locationData payload, or a failure up to starting foreground, lands
     * in the catch below and stops the service.
     */
    private void startLocationTracking(Intent intent) {
        try {
            appContext = MainApplication.getInstance();
            String locationData = intent.getStringExtra("locationData");
            JSONObject json = new JSONObject(locationData);
            JSONObject orderData = json.getJSONObject("orderData");
            channelName = orderData.getString("channel_name");
            // The Pusher connection is opened before orderData is set. The subscription callback
            // reads the order id, so it relies on setMellaViaOrderData having run by then.
            establishPusherConnection(json);
            setMellaViaOrderData(orderData);
            LatLng storeLocation = new LatLng(json.getDouble("storeLat"),
                    json.getDouble("storeLong"));
            // These must be set before requestLocationUpdates builds the request at the end of
            // this method.
            UPDATE_INTERVAL = json.getInt("updateInterval");
            DISPLACEMENT = json.getInt("displacement");
            final int nearbyMinutes = json.getInt("nearbyMinutes");
            this.enableLocationData = json.getBoolean("allow_location_before_nearby");
            // The radius arrives in yards and is converted so it can be compared with
            // SphericalUtil distances, which are in meters.
            double arrivalRadius = MellaViaUtility.getInstance(appContext)
                    .convertYardsToMeter(json.getDouble("arrivalRadius"));
            // Multiplier for the zone around the store where enroute fixes always get a lookup: a
            // 50 m radius gives 10 × 50 = 500 m, a 100 m radius gives 6 × 100 = 600 m.
            final int distanceFactor;
            if (arrivalRadius <= 75.00) {
                distanceFactor = 10;
            } else {
                distanceFactor = 6;
            }
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    super.onLocationResult(locationResult);
                    // Fixes that arrive with no order, including after removeLocationUpdates
                    // cleared it, are ignored.
                    if (getOrderData() == null) {
                    } else {
                        location = locationResult.getLastLocation();
                        // A fix without accuracy is reported as location_service false with the
                        // current status, and no distance work is done for it.
                        if (!location.hasAccuracy()) {
                            updateLocationStatus(false, false);
                        } else {

                            // Once the order shows arrival, or while a status PUT is in flight,
                            // the fix is dropped before the counter advances.
                            if (MellaViaUtility.isCustomerArrived(getOrderData()) || onNetworkThread)
                                return;
                            UPDTAE_ITERATION_COUNTER++;
                            LatLng userLocation = new LatLng(location.getLatitude(), location.getLongitude());
                            double distance = SphericalUtil.computeDistanceBetween(userLocation,
                                    storeLocation);

                            // Inside the radius, arrived is sent with 30 seconds as arrival time,
                            // which updateCustomerState sends as "0.5" minutes.
                            if (distance <= arrivalRadius) {
                                updateCustomerState("arrived", (long) distance, 30, location); // for arrived event
                            } else {
                                // Nearby orders only push coordinates over Pusher; before any
                                // matching lookup, or when the status is not enroute, every fix
                                // asks for a lookup; while enroute, lookups wait until the counter
                                // reaches bestMatchIteration or the fix is within arrivalRadius
                                // times distanceFactor.
                                if (MellaViaUtility.isCustomerNearby(getOrderData())) {
                                    triggerLocationServer(location);
                                } else if (firstTimeUserDistance == 0) {
                                    calculateDistanceMatrix(nearbyMinutes, storeLocation, location);
                                } else {
                                    if (!MellaViaUtility.isCustomerEnroute(getOrderData())) {
                                        calculateDistanceMatrix(nearbyMinutes, storeLocation, location);
                                    } else {
                                        // Example: a 4 km lookup sets bestMatchIteration to 12 and
                                        // resets the counter, so the next lookup comes 12 counted
                                        // fixes later unless the customer first enters the 50 × 10
                                        // = 500 m zone of a 50 m radius.
                                        if (bestMatchIteration <= UPDTAE_ITERATION_COUNTER || distance <= arrivalRadius*distanceFactor) {
                                            calculateDistanceMatrix(nearbyMinutes, storeLocation, location);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                @Override
                public void onLocationAvailability(
                        LocationAvailability locationAvailability) {
                    super.onLocationAvailability(locationAvailability);
                    // Each availability change resends the current status with location_service
                    // true or false and is logged as a toggle event.
                    boolean availability = locationAvailability.isLocationAvailable();
                    updateLocationStatus(availability, false);
                    String event_name = availability ? "pickup_location_on" :
                            "pickup_location_off";
                    MellaViaUtility.getInstance(appContext)
                            .logLocationToggleEvent(event_name, getOrderData());
                }
            };
            // From Android Q the location foreground type is passed; foreground is entered before
            // updates are requested.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(1, getNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(1, getNotification());
            }
            requestLocationUpdates();
        } catch (Exception e) {
            // The stack trace is printed only outside production builds.
            if (!MainApplication.getInstance().isProduction())
                e.printStackTrace();
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * Builds an Order from the JSON through MellaViaUtility; a null argument leaves the current
     * order unchanged.
     */
    private void setMellaViaOrderData(JSONObject orderData) {
        if (orderData != null) {
            MellaViaUtility utility = MellaViaUtility.getInstance(appContext);
            Order orderObj = utility.getOrderObject(orderData.toString());
            setOrderData(orderObj);
        }
    }

    /**
     * Queries a distance matrix from the fix to the store only when a geocode key is stored;
     * getGeocodeApiKey returns null when none is found, which the empty check covers, and the
     * literal text "null" is also rejected.
     */
    private void calculateDistanceMatrix(final int nearbyMinutes, LatLng storeLatLng, Location location) {
        String geocodeApiKey = getGeocodeApiKey();
        if (!TextUtils.isEmpty(geocodeApiKey) && !geocodeApiKey.equals("null")) {
            // The distance lookup runs off the main looper. Its callback is posted back to the main
            // looper, where onLocationResult reads and writes the same fields.
            new Thread(() -> {
                DistanceMatrixWrapper distanceMatrixWrapper = new DistanceMatrixWrapper(geocodeApiKey, (distance, points, duration) -> new Handler(Looper.getMainLooper()).post(() -> {
                    // A distance of "3.2 km" is read from its first token as 3.2 kilometres; a
                    // duration of "12 mins" loses lowercase letters, commas and spaces and becomes
                    // 12 minutes.
                    float distanceInKms = Float.parseFloat(distance.split(" ")[0]);
                    float durationInMinutes = Float.parseFloat(duration.replaceAll("[a-z, ]", "").trim());
                    // Keeps the smallest estimate: a first 4 km lookup sets 12; a later 3 km one
                    // sets 9 and resets the counter, while a 5 km one gives 15, which is larger,
                    // so both values stay.
                    if (bestMatchIteration == 0 || distanceInKms * 3 <= bestMatchIteration) {
                        bestMatchIteration = (distanceInKms * 3.0);
                        UPDTAE_ITERATION_COUNTER = 0;
                    }
                    // isMatchCondition decides from the order, kilometres and minutes whether to
                    // send enroute; the PUT gets meters and seconds, so 3.2 km and 12 minutes
                    // become 3200 and 720.
                    if (MellaViaUtility.isMatchCondition(getOrderData(), distanceInKms, durationInMinutes)) {
                        // Only a matching lookup sets this, so until one occurs every fix outside
                        // the radius that is not nearby asks for a lookup.
                        if (firstTimeUserDistance == 0) {
                            firstTimeUserDistance = (long) (distanceInKms * 1000);
                        }
                        // Update the customer status
                        updateCustomerState("enroute", (long) (distanceInKms * 1000), (long) (durationInMinutes * 60), location);
                    } else {
                        // Without a match the current status and coordinates go out as a Pusher
                        // client event instead.
                        triggerLocationServer(location);
                    }

                }));
                // Uses the fix passed to this method, captured by the lambda, not the field that
                // later fixes overwrite.
                LatLng origin = new LatLng(location.getLatitude(), location.getLongitude());
                distanceMatrixWrapper.evaluateDistanceMatrix(origin, storeLatLng);


            }).start();
        }
    }

    /**
     * Stops fused updates, leaves and disconnects Pusher, drops foreground, stops the service and
     * clears the order so any fix still delivered is ignored. It is reached after arrival, after a
     * stop request and from onDestroy, so one service can run it more than once.
     */
    final void removeLocationUpdates() {
        try {
            if (fusedLocationProviderClient != null)
                fusedLocationProviderClient.removeLocationUpdates(locationCallback);
            if (pusher != null) {
                pusher.unsubscribe(channelName);
                pusher.disconnect();
            }
            stopForeground(true);
            stopSelf();
            setOrderData(null);
        } catch (Exception e) {
            if (!MainApplication.getInstance().isProduction())
                e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        removeLocationUpdates();
    }

    protected Notification getNotification() {
        Intent intent = new Intent(MainApplication.getInstance(), MainActivity.class);
        // Tapping the notification opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(MainApplication.getInstance(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Intent to stop the service
        Intent stopIntent = new Intent(MainApplication.getInstance(), LocationService.class);
        // This extra routes the action back into onStartCommand's stop branch.
        stopIntent.putExtra("stopService", true);
        PendingIntent stopPendingIntent = PendingIntent.getService(MainApplication.getInstance(), 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder notificationBuilder = new Notification.Builder(MainApplication.getInstance())
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(getString(R.string.pickup_notification_title))
                .setContentText(getString(R.string.pickup_notification_message))
                .setContentIntent(pendingIntent)
                .addAction(R.drawable.notification_icon, appContext.getString(R.string.pickup_notification_stop_button), stopPendingIntent)
                .setPriority(Notification.PRIORITY_MIN)
                .setShowWhen(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true);
        // From API 26 a notification needs a channel; NotificationManager accepts creating the
        // same channel id again.
        if (Build.VERSION.SDK_INT >= 26) {
            String CHANNEL_ID = "Location Service";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Location Service",
                    NotificationManager.IMPORTANCE_NONE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
            notificationBuilder.setChannelId(CHANNEL_ID); // Channel ID
        }
        // Built through BigTextStyle, with no big text set here.
        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle(notificationBuilder);
        return bigTextStyle.build();
    }
    /**
     * Meters from the first matching lookup; 0 means none yet, which keeps onLocationResult asking
     * for lookups on each fix outside the radius that is not nearby.
     */
    long firstTimeUserDistance = 0;

    /**
     * Results are delivered on the main looper, so onLocationResult and the posted lookup results
     * run on one thread. Without fine location permission nothing is requested and the service
     * stays in the foreground without fixes.
     */
    private void requestLocationUpdates() {
        LocationRequest request = LocationRequest.create() //standard GMS LocationRequest
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(UPDATE_INTERVAL)
                .setFastestInterval(UPDATE_INTERVAL)
                .setSmallestDisplacement(DISPLACEMENT);

        int permission = ContextCompat.checkSelfPermission(MainApplication.getInstance(),
                Manifest.permission.ACCESS_FINE_LOCATION);

        if (permission == PackageManager.PERMISSION_GRANTED) {
            fusedLocationProviderClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper());
        }
    }


    /**
     * Volatile because it is set on the main looper and cleared on HTTP threads; true while a PUT
     * started by updateCustomerState is outstanding.
     */
    volatile boolean onNetworkThread = false;

    /**
     * Reads the key from the cardData preference JSON; it stays null when the preference is empty
     * or not valid JSON, or when the key is absent and getString throws into the catch.
     */
    private String getGeocodeApiKey() {
        String apiKey = null;
        String json = PreferenceStore.getInstance(getApplicationContext()).getString("cardData");
        if (!TextUtils.isEmpty(json) && JsonUtils.isValidJson(json)) {
            try {
                JSONObject jObject = new JSONObject(json);
                apiKey = jObject.getString("android_geocode_api_key");
            } catch (Exception e) {
                if (!MainApplication.getInstance().isProduction())
                    e.printStackTrace();
            }
        }
        return apiKey;
    }

    /**
     * Connects with the cluster from the start payload and an authorizer that calls the server's
     * pusher auth endpoint for private channels. With ConnectionState.ALL every state change
     * reaches the listener, and each move to CONNECTED, reconnections included, calls
     * subscribePrivateChannel again. A missing key leaves pusher null, which removeLocationUpdates
     * checks for.
     */
    private void establishPusherConnection(JSONObject jsonLocationData) {
        try {
            String pusherKey = jsonLocationData.getString("pusher_app_key");
            String pusherCluster = jsonLocationData.getString("pusher_cluster");

                CustomPusherHttpAuth authHeader = new CustomPusherHttpAuth(appContext, ServerConfig.getBaseUrl() + "/api/mobile/pusher/auth");
                PusherOptions options = new PusherOptions().setCluster(pusherCluster).setAuthorizer(authHeader);
                options.setEncrypted(true);
                pusher = new Pusher(pusherKey, options);
                pusher.connect(new ConnectionEventListener() {
                    @Override
                    public void onConnectionStateChange(ConnectionStateChange change) {
                        System.out.println("State changed to " + change.getCurrentState() +
                                " from " + change.getPreviousState());
                        if (change.getCurrentState().equals(ConnectionState.CONNECTED)) {
                            // Subscribe to the order channel
                            subscribePrivateChannel(channelName);
                        }
                    }

                    @Override
                    public void onError(String message, String code, Exception e) {
                        System.out.println("There was a problem connecting!" + message);
                    }
                }, ConnectionState.ALL);
        } catch (Exception e) {
            if (!MainApplication.getInstance().isProduction())
                Log.d(TAG, "Exception while getting pusher headers: " + e.getMessage());
        }

    }

    /**
     * Keeps the channel in privateChannel, which bindToEvents and triggerLocationServer check
     * before use. Events reaching this listener are read but not used; only the event bound on
     * success is forwarded.
     */
    private void subscribePrivateChannel(String channelName) {
        try {

            privateChannel = pusher.subscribePrivate(channelName, new PrivateChannelEventListener() {

                @Override
                public void onEvent(PusherEvent event) {
                    String eventName = event.getEventName();
                    String message = event.getData();
                }

                @Override
                public void onAuthenticationFailure(String message, Exception e) {
                }

                @Override
                public void onSubscriptionSucceeded(String channelName) {
                    // Listens for "order_" plus the order id once the authorizer call has let the
                    // subscription succeed.
                    bindToEvents("order_" + getActivatedServiceOrderId());
                }
            });
        } catch (Exception e) {
            if (!MainApplication.getInstance().isProduction())
                e.printStackTrace();
        }
    }

    /**
     * Binds only on a subscribed channel and passes each event's data unchanged to the current
     * React Native context; a failing emit is caught.
     */
    public void bindToEvents(String eventName) {
        if (privateChannel != null && privateChannel.isSubscribed()) {
            privateChannel.bind(eventName, new PrivateChannelEventListener() {
                @Override
                public void onEvent(PusherEvent pusherEvent) {
                    try {
                        String eventData = pusherEvent.getData();
                        // Emit events on react side
                        MellaViaEvents.emitUserStatusChange(((MainApplication) getApplication()).getReactNativeHost()
                                .getReactInstanceManager().getCurrentReactContext(), eventData);
                    } catch (Exception e) {
                        if (!MainApplication.getInstance().isProduction())
                            e.printStackTrace();
                    }
                }

                @Override
                public void onSubscriptionSucceeded(String name) {
                }

                @Override
                public void onAuthenticationFailure(String s, Exception e) {
                }
            });
        }
    }

    /**
     * Called on the main looper from fix and lookup handling. Example: enroute with 3200 m and 720
     * s sends distance "3.2" and arrival_time "12.0", with coordinates only when
     * enableLocationData is set or the status is arrived or nearby. A null order makes the status
     * check throw into the catch.
     */
    public void updateCustomerState(final String status, final long distance, final long arrivalTime,
                                    Location location) {
        try {
            // Only send an update when the status changes and no update is in flight, so that
            // overlapping distance lookups send it once
            if (!onNetworkThread && !status.equals(getOrderData().getCustomerStatus().getStatus())) {
                // Set before the request thread starts. It is cleared when the request ends or fails
                // to start, or in the catch block below if building the body throws.
                onNetworkThread = true;
                JSONObject jsonObject = new JSONObject();
                JSONObject user_location = new JSONObject();
                if (this.enableLocationData || status.equals("arrived") || status.equals("nearby")) {
                    user_location.put("lat", location.getLatitude());
                    user_location.put("long", location.getLongitude());
                }
                user_location.put("status", status);
                user_location.put("distance", distance / 1000.0f + "");
                user_location.put("arrival_time", arrivalTime / 60.0f + "");
                user_location.put("location_service", true);
                jsonObject.put("user_location", user_location);
                makeUpdateCustomerStateCall(jsonObject, false);
            }
        } catch (Exception e) {
            if (!MainApplication.getInstance().isProduction())
                e.printStackTrace();
            onNetworkThread = false;

        }
    }

    /**
     * Sends the PUT to the order endpoint on a new thread. Failure, response and an exception
     * before the call each clear onNetworkThread, and with stopService each ends in
     * removeLocationUpdates, so a stop request tears down after the request ends, whether it
     * succeeded or not.
     */
    public void makeUpdateCustomerStateCall(JSONObject userInfo, boolean stopService) {
        new Thread(() -> {
            try {
                HttpServiceInteractor serviceInteractor = new HttpServiceInteractor(appContext);
                serviceInteractor.putJSONObjectRequest(ServerConfig.getBaseUrl() + "/api/mobile/orders/" + getActivatedServiceOrderId(),
                        userInfo, new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                onNetworkThread = false;
                                if (stopService)
                                    removeLocationUpdates();
                            }

                            @Override
                            public void onResponse(Call call, final Response response) throws IOException {
                                try {
                                    if (response.isSuccessful() && response.body() != null) {
                                        // Only a 200 or 201 with a non-empty body replaces the
                                        // held Order, so the next fix is judged against the
                                        // server's status.
                                        if ((response.code() == 200 || response.code() == 201)) {
                                            String body = response.body().string();
                                            if (!TextUtils.isEmpty(body)) {
                                                Order orderObj = MellaViaUtility.getInstance(appContext).getOrderObject(body);
                                                setOrderData(orderObj);
                                                if (MellaViaUtility.isCustomerArrived(getOrderData())) {
                                                    // If customer has arrived then terminate
                                                    // location service
                                                    removeLocationUpdates();
                                                }
                                                // The new order is logged and the raw body is passed
                                                // to React; an emit failure is caught so the finally
                                                // block still runs its cleanup.
                                                MellaViaUtility.getInstance(appContext).logFirebaseEvent(orderObj, true);
                                                try {
                                                    MellaViaEvents.emitUserStatusChange(((MainApplication) getApplication()).getReactNativeHost()
                                                            .getReactInstanceManager().getCurrentReactContext(), body);
                                                } catch (Exception e) {
                                                    if (!MainApplication.getInstance().isProduction())
                                                        e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                } finally {
                                    // Cleared even when reading or parsing the body throws
                                    onNetworkThread = false;
                                    response.body().close();
                                    if (stopService)
                                        removeLocationUpdates();
                                }
                            }
                        });
            } catch (Exception e) {
                if (!MainApplication.getInstance().isProduction())
                    e.printStackTrace();
                // The request never went out: clear the flag, and stop as onFailure does
                onNetworkThread = false;
                if (stopService)
                    removeLocationUpdates();
            }
        }).start();
    }

    /**
     * Pushes the current position as client event "client-order_<id>"; Pusher client events need
     * the client- prefix and a private or presence channel. The status comes unchanged from the
     * held order, so nearby gives event_type "customer_nearby". Nothing is sent before the
     * subscription succeeds.
     */
    private void triggerLocationServer(Location location) {
        try {

            String status = getOrderData().getCustomerStatus().getStatus();
            if (privateChannel != null && privateChannel.isSubscribed()) {
                JSONObject triggerObject = new JSONObject();
                JSONObject customerStatus = new JSONObject();
                customerStatus.put("lat", location.getLatitude());
                customerStatus.put("long", location.getLongitude());
                customerStatus.put("status", status);
                customerStatus.put("location_service", true);
                triggerObject.put("customer_status", customerStatus);
                triggerObject.put("event_type", "customer_" + status);
                privateChannel.trigger("client-order_" + getActivatedServiceOrderId(), triggerObject.toString());
            }
        } catch (Exception e) {
            if (!MainApplication.getInstance().isProduction())
                e.printStackTrace();
        }
    }

    /**
     * Hands bound clients this service instance so they can read the order and call its public
     * methods directly.
     */
    public class LocationServiceBinder extends Binder {

        public LocationService getService() {
            return LocationService.this;
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return locationServiceBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    /**
     * Resends the order's current status unchanged with location_service set to locationStatus.
     * Coordinates are added only when locationStatus is true, a fix exists, and enableLocationData
     * is set or the status is arrived or nearby. If building the body throws while stopping,
     * tracking still stops.
     */
    private void updateLocationStatus(boolean locationStatus, boolean stopService) {
        try {
            String status = getOrderData().getCustomerStatus().getStatus();
            JSONObject jsonObject = new JSONObject();
            JSONObject user_location = new JSONObject();
            if (location != null) {
                if (locationStatus) {
                    if (this.enableLocationData || status.equals("arrived") || status.equals("nearby")) {
                        user_location.put("lat", location.getLatitude());
                        user_location.put("long", location.getLongitude());
                    }
                }
            }
            user_location.put("status", status);
            user_location.put("location_service", locationStatus);
            jsonObject.put("user_location", user_location);
            makeUpdateCustomerStateCall(jsonObject, stopService);
        } catch (Exception e) {
            // Stop the service
            if (stopService)
                removeLocationUpdates();
            if (!MainApplication.getInstance().isProduction())
                e.printStackTrace();
        }
    }

}
