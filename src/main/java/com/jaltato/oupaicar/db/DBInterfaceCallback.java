/*
 * Completion callback; DatabaseHelper.registerUser calls success, or fail with the exception
 * message, synchronously on the caller's thread.
 */
package com.jaltato.oupaicar.db;

public interface DBInterfaceCallback {
    interface DBCustomBack {
        void success();

        void fail(String msg);
    }
}
