/*
 * request_id is read from the JSON message body; Header names are delivery-header keys, and
 * Coupler parses retry_count with Integer.parseInt, so it must be numeric.
 */
package com.telvitec.coupler.platform.constants;

public class Request {
    public static final String REQUEST_ID = "request_id";

    public static class Header {
        public static final String NODE_ID = "node_id";
        public static final String FLOW_IDENTIFIER = "fullFlowName";
        public static final String RETRY_COUNT = "retry_count";
        public static final String FLOW_VERSION_ID = "flow_version_id";
        public static final String IS_LOGICAL_NODE = "is_logical_node";
    }
}
