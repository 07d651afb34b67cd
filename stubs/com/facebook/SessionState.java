package com.facebook;

/**
 * Stand-in for the Facebook SDK's SessionState (not the real library).
 */
public enum SessionState {
    /**
     * Lacks the SDK's OPENING and token-loaded or token-updated states.
     */
    CREATED, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
