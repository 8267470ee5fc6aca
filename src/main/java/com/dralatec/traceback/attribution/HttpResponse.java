/*
 * Holds one server answer: a body and a status made of code and message, both fixed at
 * construction. Reporter compares the code with 200, and the status's toString gives a log text
 * such as "404 Not Found".
 */
package com.dralatec.traceback.attribution;

public final class HttpResponse {

    public static final class Status {
        private final int code;
        private final String message;

        Status(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        @Override
        public String toString() {
            return code + " " + message;
        }
    }

    private final String body;
    private final Status status;

    public HttpResponse(String body, int code, String message) {
        this.body = body;
        this.status = new Status(code, message);
    }

    public String getBody() {
        return body;
    }

    public Status getStatus() {
        return status;
    }
}
