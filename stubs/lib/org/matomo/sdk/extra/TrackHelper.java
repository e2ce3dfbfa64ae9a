// Stand-in for the analytics SDK's fluent helper (the SDK is not served here): it hands each hit
// to the tracker, which keeps it in memory.
package org.matomo.sdk.extra;

import org.matomo.sdk.Tracker;

public class TrackHelper {
    public static TrackHelper track() {
        return new TrackHelper();
    }

    public Hit event(String category, String action) {
        return new Hit("event:" + category + "/" + action);
    }

    public Hit screen(String path) {
        return new Hit("screen:" + path);
    }

    public static class Hit {
        private String hit;

        Hit(String hit) {
            this.hit = hit;
        }

        public Hit title(String title) {
            hit += " title=" + title;
            return this;
        }

        public void with(Tracker tracker) {
            tracker.track(hit);
        }
    }
}
