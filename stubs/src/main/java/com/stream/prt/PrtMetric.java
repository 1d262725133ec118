/*
 * Stand-in for the PRT engine's structured metric; this engine reports its metrics as maps.
 */
package com.stream.prt;

public class PrtMetric {
}
