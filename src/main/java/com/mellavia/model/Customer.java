package com.mellavia.model;

/**
 * Gson model of an order's customer object; nothing reads its fields yet.
 */
public class Customer {
}
