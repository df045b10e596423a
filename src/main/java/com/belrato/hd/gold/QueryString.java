package com.belrato.hd.gold;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds a URL query from name/value pairs, URL-encoding both; a null value is sent empty.
 */
public class QueryString {

    private final StringBuilder query = new StringBuilder();

    public void add(String name, String value) throws UnsupportedEncodingException {
        if (query.length() > 0) {
            query.append('&');
        }
        // Example: add("pid", "a b") then add("token", null) gives "pid=a+b&token=".
        query.append(URLEncoder.encode(name, "UTF-8")).append('=')
                .append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
    }

    public String getQuery() {
        return query.toString();
    }
}
