/*
 * Returns the same fixed user ID string on every call.
 */
package com.teltarix.vkm.model;

public class User {
    public static String getUserID() {
        return "qaz";
    }
}
