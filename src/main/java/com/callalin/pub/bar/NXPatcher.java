/*
 * Holds the patcher's error type: a fixed numeric code paired with a message, created only through
 * the static factories so that each code keeps one wording.
 */
package com.callalin.pub.bar;

final class NXPatcher {
    private NXPatcher() {}

    /**
     * Codes run from 1001 to 1004. Only serverFailed takes caller text, e.g. serverFailed("503")
     * gives code 1003 with "Server failed (503)".
     */
    static final class Error {
        static final int CODE_TIMED_OUT = 1001;
        static final int CODE_CONNECTION_ERROR = 1002;
        static final int CODE_SERVER_FAILED = 1003;
        static final int CODE_UNEXPECTED_NETWORK_RESPONSE = 1004;

        private final int code;
        private final String message;

        /**
         * Private, so errors come only from the factories below or from NXPatcher itself.
         */
        private Error(int code, String message) {
            this.code = code;
            this.message = message;
        }

        static Error timedOut() {
            return new Error(CODE_TIMED_OUT, "The request timed out");
        }

        static Error connectionError() {
            return new Error(CODE_CONNECTION_ERROR, "Could not connect to the server");
        }

        static Error serverFailed(String status) {
            return new Error(CODE_SERVER_FAILED, "Server failed (" + status + ")");
        }

        static Error unexpectedNetworkResponse() {
            return new Error(CODE_UNEXPECTED_NETWORK_RESPONSE, "Unexpected network response");
        }

        int getCode() {
            return code;
        }

        String getMessage() {
            return message;
        }
    }
}
