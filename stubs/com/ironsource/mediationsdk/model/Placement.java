package com.ironsource.mediationsdk.model;

/**
 * Stand-in for IronSource's placement (see com.ironsource.mediationsdk.IronSource).
 */
public class Placement {

    private final String placementName;

    /**
     * Unlike IronSource's placement, it has no reward name or amount.
     */
    public Placement(String placementName) {
        this.placementName = placementName;
    }

    public String getPlacementName() {
        return placementName;
    }
}
