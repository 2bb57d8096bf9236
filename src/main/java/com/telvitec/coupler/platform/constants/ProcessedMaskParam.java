/*
 * Key names for preprocessed masking parameters: a function with a signature and script, its
 * arguments, and value, sub-parameter, xpath and result-index keys spelled the same as in
 * ProcessedFlowJson. INPUT and OUTPUT are plain strings with no "$__" prefix.
 */
package com.telvitec.coupler.platform.constants;

public class ProcessedMaskParam {
    public static final String FUNCTION = "$__fn";
    public static final String ARGS = "$__args";
    public static final String VALUE = "$__value";
    public static final String SUB_PARAMS = "$__subParams";
    public static final String XPATH = "$__xpath";
    public static final String RESULT_INDEX = "$__result_index";
    public static final String INPUT = "input";
    public static final String OUTPUT = "output";

    public static class Function {
        public static final String SIGNATURE = "$__fn_signature";
        public static final String SCRIPT = "$__fn_script";
    }

    public static class SubParameter {
        public static final String VALUE = "value";
        public static final String XPATH = "xpath";
        public static final String REPLACEMENT_PATH = "replacement_path";
    }
}
