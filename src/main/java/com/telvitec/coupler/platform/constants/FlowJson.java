/*
 * Key names and fixed string values for reading a flow definition held as a Vert.x JsonObject:
 * top-level flow fields, per-node fields under nodes, parameter and masking descriptors, exception
 * handling and node options. The nested classes follow the JSON nesting, so a path such as nodes,
 * then a node, then exceptions, then an error code, then properties is spelled through Node,
 * Node.Exceptions and Node.Exceptions.Properties. Coupler.handleNodeError walks that path and
 * falls back to the flow-level exceptions object and its default_action when the node gives no
 * action for an error code.
 */
package com.telvitec.coupler.platform.constants;

public class FlowJson {
    public static final String NAME = "name";
    public static final String DEPLOYABLE_NODES = "deployable_nodes";
    public static final String DESCRIPTION = "description";
    public static final String DH_NODES = "dh_nodes";
    public static final String HEALTH_CHECK_NODES = "health_check_nodes";
    /**
     * Coupler reads this object with getJsonObject(nodeId), so it is keyed by node id and each
     * value is one node definition.
     */
    public static final String NODES = "nodes";
    public static final String VARIABLES = "variables";
    /**
     * The flow-level "exceptions" object holds default_action, and the properties that a Retry or
     * Goto default reads. Node.EXCEPTIONS uses the same key inside a node, where entries are keyed
     * by error code.
     */
    public static final String EXCEPTION = "exceptions";
    public static final String FLOW_TYPE = "flow_type";

    public static class Metadata {
        public static final String ENV_VARIABLE_NAMES = "env_variable_names";
        public static final String FLOW_DETAILS = "flowDetails";
    }

    /**
     * Inside FlowJson the simple name Exception refers to this nested class, not
     * java.lang.Exception.
     */
    public static class Exception {
        /**
         * Its value is one of the Node.Exceptions.Action strings; Coupler uses it when the node's
         * exceptions have no entry for the error code, or the entry has no action.
         */
        public static final String DEFAULT_ACTION = "default_action";
    }

    public static class Node {
        /**
         * Within a node this object is keyed by error code, and each entry holds an action and,
         * for Retry or Goto, a properties object.
         */
        public static final String EXCEPTIONS = "exceptions";
        public static final String FUNCTION = "function_name";
        public static final String FUNCTION_ID = "function_id";
        public static final String INPUT_PARAMETERS = "input_parameters";
        public static final String NAME = "name";
        public static final String OPTIONS = "options";
        public static final String OUTPUT_PARAMETERS = "output_parameters";
        public static final String METADATA = "metadata";
        public static final String NEXT = "next";

        public static class Parameter {
            public static final String MANDATORY = "mandatory";
            public static final String SCHEMA = "schema";

            /**
             * Masking.FUNCTION is "function" while Node.FUNCTION is "function_name", so the same
             * Java name maps to different JSON keys at these two levels.
             */
            public static class Masking {
                public static final String FUNCTION_ID = "function_id";
                public static final String ARGUMENTS = "arguments";
                public static final String FUNCTION = "function";
                public static final String INDEX = "index";

                public static class Arguments {
                    public static final String INDEX = "index";
                    public static final String TYPE = "type";
                    public static final String SOURCE = "source";
                    public static final String VALUE = "value";
                    public static final String SUB_PARAMS = "sub_params";
                    public static final String EXTENDED_PATH = "extended_path";

                    /**
                     * Same four key names as Parameter.SubParameters, declared again at the
                     * masking-argument depth; changing a spelling in one class does not change the
                     * other.
                     */
                    public static class SubParameters {
                        public static final String SOURCE = "source";
                        public static final String VALUE = "value";
                        public static final String EXTENDED_PATH = "extended_path";
                        public static final String REPLACEMENT_PATH = "replacement_path";
                    }
                }
            }

            public static final String SOURCE = "source";
            public static final String TYPE = "type";
            public static final String VALUE = "value";
            public static final String EXTENDED_PATH = "extended_path";
            /**
             * Unlike the snake_case keys, this one has capitals and a space, and must match the
             * flow JSON exactly.
             */
            public static final String ENDPOINT_URL = "Endpoint URL";
            public static final String IS_LOG_ENABLED = "is_log_enabled";
            public static final String MASKING_TYPE = "masking_type";
            public static final String MASKING = "masking";
            public static final String SUB_PARAMS = "sub_params";

            public static class SubParameters {
                public static final String REPLACEMENT_PATH = "replacement_path";
                public static final String EXTENDED_PATH = "extended_path";
                public static final String VALUE = "value";
                public static final String SOURCE = "source";
            }

            /**
             * Values are capitalised words, so a comparison with them is case-sensitive: "String"
             * matches, "string" does not.
             */
            public static class DataType {
                public static final String DATA_TYPE_STRING = "String";
                public static final String DATA_TYPE_XML = "XML";
                public static final String DATA_TYPE_NUMBER = "Number";
                public static final String DATA_TYPE_JSON = "JSON";
                public static final String DATA_TYPE_ARRAY = "Array";
            }

            /**
             * Several values contain spaces, for example "Flow Variable", and must be matched with
             * the space included.
             */
            public static class DataSource {
                public static final String INLINE = "Inline";
                public static final String PIPELINE = "Pipeline";
                public static final String FLOW_VARIABLE = "Flow Variable";
                public static final String ENVIRONMENT_VARIABLE = "Environment Variable";
                public static final String USER_DEFINED = "User Defined";
            }
        }

        public static class Exceptions {
            public static final String ACTION = "action";
            public static final String PROPERTIES = "properties";

            /**
             * handleNodeError switches on these exact strings: Stop fails the reply and drops the
             * request state, Continue moves on with the error as the result, Retry re-invokes the
             * same node after a timer, and Goto invokes another node with retry count 0.
             */
            public static class Action {
                public static final String STOP = "Stop";
                public static final String CONTINUE = "Continue";
                public static final String RETRY = "Retry";
                public static final String GO_TO = "Goto";
            }

            public static class Properties {
                /**
                 * number_of_retries is compared with the retry_count header using a strict
                 * less-than: with 3, a failure at counts 0, 1 or 2 schedules a retry and a failure
                 * at count 3 stops. retry_interval is read as a long and passed to vertx.setTimer,
                 * so it is in milliseconds.
                 */
                public static class Retry {
                    public static final String RETRY_INTERVAL = "retry_interval";
                    public static final String NUMBER_OF_RETRIES = "number_of_retries";
                }

                public static class Goto {
                    /**
                     * Coupler reads this value with getInteger and converts it to a string, so the
                     * target must be a JSON number; 4 becomes node key "4".
                     */
                    public static final String GOTO_NODE = "goto_node";
                }
            }
        }

        public static class Options {
            public static final String HEALTH_CHECK = "health_check";
            public static final String IS_DEPLOYABLE = "is_deployable";
            public static final String LOGS = "logs";

            public static class HealthCheck {
                public static final String PARAMETERS = "parameters";
                public static final String IS_ENABLED = "is_enabled";
            }

            /**
             * These are slash-separated paths into the node or flow JSON rather than single keys;
             * NODE_PATH ends with a slash so that a node id can be appended, as in "/nodes/" + "3"
             * giving "/nodes/3".
             */
            public static class Logs {
                public static final String INPUT_LOG_LEVEL_PATH = "/options/logs/input_parameters/level";
                public static final String OUTPUT_LOG_LEVEL_PATH = "/options/logs/output_parameters/level";
                public static final String INPUT_PARAMETERS_PATH = "/input_parameters";
                public static final String OUTPUT_PARAMETERS_PATH = "/output_parameters";
                public static final String NODE_PATH = "/nodes/";
                public static final String IS_ENTRY_EXIT_LOG_ENABLED = "/options/logs/entry_exit/is_entry_exit_log_enable";
                public static final String ENTRY_EXIT_LOG_LEVEL = "/options/logs/entry_exit/level";
                public static final String NODE_LABEL = "/metadata/nodelabel";
            }
        }
    }
}
