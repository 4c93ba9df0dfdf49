/*
 * Holds the success flag and status string of a health check.
 */
package com.ralbeto.network.models;

public class HealthResponse {
    public boolean success;
    public String status;
}
