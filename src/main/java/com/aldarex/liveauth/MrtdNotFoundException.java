package com.aldarex.liveauth;

/**
 * The chip holds no eMRTD application (SELECT answered 6A82).
 */
public class MrtdNotFoundException extends Exception {
}
