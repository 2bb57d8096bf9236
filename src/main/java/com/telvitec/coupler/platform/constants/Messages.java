/*
 * Holds one message code, NEXT_NOT_PRESENT, whose value equals its name.
 */
package com.telvitec.coupler.platform.constants;

public class Messages {
    public static final String NEXT_NOT_PRESENT = "NEXT_NOT_PRESENT";
}
