/*
 * A Gson data model of one order. Each field is bound to a snake_case JSON key through
 * @SerializedName, and the getters and setters only read and write those fields. MellaViaUtility
 * builds it from an HTTP response body and reads the order id, store number and the status strings
 * inside the order and customer statuses to decide pickup eligibility and to name analytics
 * events.
 */
package com.mellavia.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Order {

    @SerializedName("event_type")
    @Expose
    private String eventType;
    @SerializedName("order_id")
    @Expose
    private String orderId;
    /**
     * Absent keys leave this long and claimedUserId at 0, while object and string fields stay
     * null.
     */
    @SerializedName("user_id")
    @Expose
    private long userId;
    @SerializedName("claimed_user_id")
    @Expose
    private long claimedUserId;
    /**
     * Compared exactly with each stored location's store_number to choose the pickup location's
     * coordinates and radius.
     */
    @SerializedName("store_number")
    @Expose
    private String storeNumber;
    @SerializedName("user_name")
    @Expose
    private String userName;
    @SerializedName("handoff_mode")
    @Expose
    private String handoffMode;
    @SerializedName("ready_time")
    @Expose
    private String readyTime;
    @SerializedName("punchh_order_id")
    @Expose
    private String punchhOrderId;
    /**
     * Its status must be in_progress, ready or delayed for pickup tracking to start.
     */
    @SerializedName("order_status")
    @Expose
    private OrderStatus orderStatus;
    /**
     * Typed as Object, so Gson fills it with whatever structure the JSON holds, such as maps,
     * lists or primitives.
     */
    @SerializedName("vehicle_details")
    @Expose
    private Object vehicleDetails;
    @SerializedName("customer")
    @Expose
    private Customer customer;
    /**
     * The status string inside is compared with enroute, nearby, arrived and claimed, and it also
     * forms the analytics event suffix.
     */
    @SerializedName("customer_status")
    @Expose
    private CustomerStatus customerStatus;
    @SerializedName("contextual_arrival_info")
    @Expose
    private String contextualArrivalInfo;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
    
    public String getHandoffMode() {
        return handoffMode;
    }

    public void setHandoffMode(String handoffMode) {
        this.handoffMode = handoffMode;
    }

    public String getReadyTime() {
        return readyTime;
    }

    public void setReadyTime(String readyTime) {
        this.readyTime = readyTime;
    }

    public String getPunchhOrderId() {
        return punchhOrderId;
    }

    public void setPunchhOrderId(String punchhOrderId) {
        this.punchhOrderId = punchhOrderId;
    }

    public OrderStatus getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(OrderStatus orderStatus) {
        this.orderStatus = orderStatus;
    }

    public Object getVehicleDetails() {
        return vehicleDetails;
    }

    public void setVehicleDetails(Object vehicleDetails) {
        this.vehicleDetails = vehicleDetails;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public CustomerStatus getCustomerStatus() {
        return customerStatus;
    }

    public void setCustomerStatus(CustomerStatus customerStatus) {
        this.customerStatus = customerStatus;
    }

    public String getContextualArrivalInfo() {
        return contextualArrivalInfo;
    }

    public void setContextualArrivalInfo(String contextualArrivalInfo) {
        this.contextualArrivalInfo = contextualArrivalInfo;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public long getClaimedUserId() {
        return claimedUserId;
    }

    public void setClaimedUserId(long claimedUserId) {
        this.claimedUserId = claimedUserId;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getStoreNumber() {
        return storeNumber;
    }

    public void setStoreNumber(String storeNumber) {
        this.storeNumber = storeNumber;
    }

}
