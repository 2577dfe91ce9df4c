/*
 * A mutable result holder; the no-argument constructor gives code 0 with an empty message, the
 * success value the dialog callbacks pass.
 */
package com.galvivo;

/**
 * Outcome of an SDK call: code 0 is a success.
 */
public class ResultAPI {
    public int code;
    public String message;

    public ResultAPI() {
        this(0, "");
    }

    public ResultAPI(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public boolean isSuccess() {
        return code == 0;
    }
}
