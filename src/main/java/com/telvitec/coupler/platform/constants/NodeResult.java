/*
 * Keys of each entry in a node's pipeline result array. Coupler fills output_parameters or error,
 * out-time and the status code (0 success, 1 error), and puts the final node's id under
 * last_node_index.
 */
package com.telvitec.coupler.platform.constants;

public class NodeResult {
    public static final String INPUT = "input";
    public static final String OUTPUT_PARAMETERS = "output_parameters";
    public static final String ERROR = "error";
    public static final String IN_TIME = "in-time";
    public static final String OUT_TIME = "out-time";
    public static final String NODE_EXECUTION_STATUS_CODE = "nodeExecutionStatusCode";
    public static final String LAST_NODE_INDEX = "last_node_index";
}
