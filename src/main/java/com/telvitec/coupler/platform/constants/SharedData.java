/*
 * Holds one shared-data key name, PIPELINE_DATA, whose value equals its name.
 */
package com.telvitec.coupler.platform.constants;

public class SharedData {
    public static final String PIPELINE_DATA = "PIPELINE_DATA";
}
