/*
 * The two HTTP verbs apiRequest can send; its name() becomes the request method.
 */
package com.zalnoza;

public enum ApiMethod {
    GET, POST
}
