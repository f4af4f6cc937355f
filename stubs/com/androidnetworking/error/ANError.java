// Stand-in for Fast Android Networking's ANError (not served): the failure of a request, with its message.
package com.androidnetworking.error;

public class ANError extends Exception {
    public ANError(String message) {
        super(message);
    }
}
