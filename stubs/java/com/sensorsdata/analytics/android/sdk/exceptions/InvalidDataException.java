// Stand-in for the Sensors Analytics SDK's com.sensorsdata.analytics.android.sdk.exceptions.InvalidDataException.
package com.sensorsdata.analytics.android.sdk.exceptions;

/**
 * An event or property the analytics service would not accept.
 */
public class InvalidDataException extends Exception {
    public InvalidDataException(String message) {
        super(message);
    }
}
