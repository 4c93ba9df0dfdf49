/*
 * Bundles a token, user id and server URL into an authentication request; the constructor stores
 * each value as given.
 */
package com.ralbeto.network.models;

public class AuthRequest {
    public String token;
    public String userId;
    public String serverUrl;

    public AuthRequest(String token, String userId, String serverUrl) {
        this.token = token;
        this.userId = userId;
        this.serverUrl = serverUrl;
    }
}
