/*
 * Stand-in for the PRT engine's network states.
 */
package com.stream.prt;

public enum NetworkState {
    ETHERNET,
    WIFI,
    MOBILE,
    DISCONNECTED,
    UNKNOWN
}
