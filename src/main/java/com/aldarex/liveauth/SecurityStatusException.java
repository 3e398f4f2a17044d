package com.aldarex.liveauth;

/**
 * The chip refused EXTERNAL AUTHENTICATE (6982): the MRZ information does not match the document.
 */
public class SecurityStatusException extends Exception {
}
