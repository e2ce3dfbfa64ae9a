// Stand-in for the analytics SDK's tracker (the SDK is not served here): it keeps the visitor, the
// user and the tracked hits in memory and sends nothing.
package org.matomo.sdk;

import java.util.ArrayList;
import java.util.List;

public class Tracker {
    private final String apiUrl;
    private final int siteId;
    private String visitorId;
    private String userId;
    private final List<String> hits = new ArrayList<>();

    Tracker(String apiUrl, int siteId) {
        this.apiUrl = apiUrl;
        this.siteId = siteId;
    }

    /** A visitor id is 16 hexadecimal characters; anything else is refused. */
    public Tracker setVisitorId(String visitorId) {
        if (visitorId == null || !visitorId.matches("^[0-9a-f]{16}$")) {
            throw new IllegalArgumentException("VisitorId: " + visitorId + " is not of valid format");
        }
        this.visitorId = visitorId;
        return this;
    }

    public Tracker setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public synchronized void track(String hit) {
        hits.add(hit);
    }
}
