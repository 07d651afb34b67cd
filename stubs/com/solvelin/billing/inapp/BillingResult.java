package com.solvelin.billing.inapp;

/**
 * Part of the in-app billing stand-in (see BillingHelper): the outcome of a billing call.
 */
public class BillingResult {
    private final boolean success;
    private final String message;

    BillingResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isFailure() {
        return !success;
    }

    @Override
    public String toString() {
        return message;
    }
}
