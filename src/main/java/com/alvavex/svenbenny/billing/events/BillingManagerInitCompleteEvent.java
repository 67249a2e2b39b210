package com.alvavex.svenbenny.billing.events;

/**
 * Posted on the EventBus by BillingManager when its billing handler has finished setting up.
 */
public class BillingManagerInitCompleteEvent {
    /** The handler's setup result: 0 when billing is ready. */
    public int mResponscode;
}
