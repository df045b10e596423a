package com.ironsource.mediationsdk.logger;

/**
 * Stand-in for IronSource's error (see com.ironsource.mediationsdk.IronSource).
 */
public class IronSourceError {

    private final String errorMessage;

    /**
     * Unlike IronSource's error, it carries no error code.
     */
    public IronSourceError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
