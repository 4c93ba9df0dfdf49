/*
 * Holds the authentication result, including the device id, user id and device token.
 */
package com.ralbeto.network.models;

public class AuthResponse {
    public boolean success;
    public String message;
    public String deviceId;
    public String userId;
    public String deviceToken;
}
