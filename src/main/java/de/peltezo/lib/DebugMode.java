/*
 * Switch read by IRLogger: debug messages are written only when ON.
 */
package de.peltezo.lib;

public enum DebugMode {
    ON, OFF
}
