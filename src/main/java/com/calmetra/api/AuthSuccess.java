package com.calmetra.api;

/**
 * Result handed to the callback when signing in or registering succeeds.
 */
public class AuthSuccess {
}
