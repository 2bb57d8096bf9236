/*
 * Key names for flow parameters after preprocessing; the "$__" prefixed keys differ from every
 * FlowJson key, while SubParameter keeps plain names.
 */
package com.telvitec.coupler.platform.constants;

public class ProcessedFlowJson {
    public static final String VALUE = "$__value";
    public static final String SUB_PARAMS = "$__subParams";
    public static final String XPATH = "$__xpath";
    public static final String RESULT_INDEX = "$__result_index";

    public static class SubParameter {
        public static final String EXTENDED_PATH = "extended_path";
        public static final String XPATH = "xpath";
        public static final String REPLACEMENT_PATH = "replacement_path";
    }
}
