/*
 * A plain holder of three public fields, set and read directly with no checks.
 */
package com.subscription.app.util;

/**
 * Purchase details that Utility keeps: the item, the purchase time in seconds and the quantity.
 */
public class SubscriptionInfo {
    public String itemID;
    public long purchaseTime;
    public int quantity;
}
