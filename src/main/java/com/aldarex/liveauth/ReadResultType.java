/*
 * Tells whether a read ended with files or with a failure status code.
 */
package com.aldarex.liveauth;

public enum ReadResultType {
    Success,
    Failed
}
