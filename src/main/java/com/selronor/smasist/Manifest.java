/*
 * Holds one permission name string, nested the same way as the platform's Manifest.permission.
 */
package com.selronor.smasist;

public final class Manifest {
    public final static class permission {
        public static final String MEDIA_CONTENT_CONTROL="android.permission.MEDIA_CONTENT_CONTROL";
    }
}
