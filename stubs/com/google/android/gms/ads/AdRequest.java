/* Stand-in for the outside ad SDK: only the members the app calls; it serves no ads. */
package com.google.android.gms.ads;

public class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "B3EEABB8EE11C2BE770B684D95219ECB";
    /** what an ad server answers when it has no ad to give */
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public Builder addTestDevice(String id) { return this; }
        public AdRequest build() { return new AdRequest(); }
    }
}
