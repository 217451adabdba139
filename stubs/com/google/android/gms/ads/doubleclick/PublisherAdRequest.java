/* Stand-in for the outside ad SDK: only the members the app calls; it serves no ads. */
package com.google.android.gms.ads.doubleclick;

public class PublisherAdRequest {
    public static class Builder {
        public Builder addTestDevice(String id) { return this; }
        public PublisherAdRequest build() { return new PublisherAdRequest(); }
    }
}
