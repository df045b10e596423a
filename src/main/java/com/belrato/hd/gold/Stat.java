package com.belrato.hd.gold;

/**
 * Base of every stat row: holds the row's time stamp and the separator between its fields.
 */
public class Stat {

    /**
     * A row's fields are joined by this comma, so a field value containing a comma would shift the
     * fields after it.
     */
    public static final String STATS_FIELD_SEPARATOR = ",";

    private String timeStamp;

    public String getTimeStamp() {
        return timeStamp;
    }

    protected void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }
}
