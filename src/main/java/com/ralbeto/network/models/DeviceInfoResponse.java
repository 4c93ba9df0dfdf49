/*
 * Holds device information: the server_date and paid_to strings, plus nested device, company, user
 * and permission blocks.
 */
package com.ralbeto.network.models;

public class DeviceInfoResponse {

    public boolean success;
    public String message;

    public String server_date;

    public String paid_to;

    public Device device;
    public Company company;
    public User user;
    public Permission permission;

    public static class Device {
        public String deviceId;
        public String deviceName;
        public String connectedAt;
        public String lastActivity;
    }

    public static class Company {
        public String name;
        public String inn;
    }

    public static class User {
        public String userId;
        public String name;
        public String email;
    }

    /**
     * The only permission carried is print, a primitive boolean that reads false when not set.
     */
    public static class Permission {
        public boolean print;
    }
}
