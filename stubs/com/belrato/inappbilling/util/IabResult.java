package com.belrato.inappbilling.util;

/**
 * Stand-in for the billing helper's answer to a purchase (see IabHelper): paid or not.
 */
public class IabResult {

    private final boolean success;

    public IabResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
