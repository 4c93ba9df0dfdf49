/*
 * Reads scanned QR text, either as a URL whose query string carries token and userId, or as JSON
 * whose fields may sit under a "qrData" object. It saves the server URL, token and user id to
 * preferences, then, if the network is up, posts them to the verify endpoint. A successful reply
 * stores the device token and id and sets the authorized flag. Each handled outcome calls the
 * callback once; network outcomes arrive later through Retrofit's enqueue callback.
 */
package com.ralbeto.auth;

import android.content.Context;
import android.util.Log;

import com.ralbeto.network.ApiClient;
import com.ralbeto.network.ApiService;
import com.ralbeto.network.models.AuthRequest;
import com.ralbeto.network.models.AuthResponse;
import com.ralbeto.utils.NetworkUtils;
import com.ralbeto.utils.PreferencesHelper;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Менеджер QR-авторизации на устройстве ТСД
 */
public class AuthManager {

    private static final String TAG = "AuthManager";

    /**
     * onError receives a message meant to be shown to the user, built from the server message,
     * HTTP code or exception text.
     */
    public interface AuthCallback {
        void onSuccess();
        void onError(String error);
    }

    /**
     * Распарсить QR-код и сохранить параметры подключения
     */
    public static void parseAndSaveQR(Context context, String qrData, AuthCallback callback) {
        try {
            JSONObject json;
            if (qrData.startsWith("http://") || qrData.startsWith("https://")) {
                String[] parts = qrData.split("[?&]");
                json = new JSONObject();
                json.put("serverUrl", parts[0]);
                for (int i = 1; i < parts.length; i++) {
                    String[] kv = parts[i].split("=");
                    if (kv.length == 2) {
                        if (kv[0].equals("token")) json.put("token", kv[1]);
                        else if (kv[0].equals("userId")) json.put("userId", kv[1]);
                    }
                }
            } else {
                json = new JSONObject(qrData);
            }

            // The URL form never has "qrData", so this unwrapping only affects JSON input.
            if (json.has("qrData")) {
                json = json.getJSONObject("qrData");
            }

            // A missing field makes getString throw JSONException, which reaches the catch below
            // before anything is saved.
            String serverUrl = json.getString("serverUrl");
            String token = json.getString("token");
            String userId = json.getString("userId");

            Log.w(TAG, "Parsed QR: serverUrl=" + serverUrl + " userId=" + userId
                    + " token=" + (token.isEmpty() ? "EMPTY" : "SET"));

            // The parameters are saved before the network check, so they persist even when the
            // device is offline or verification later fails.
            PreferencesHelper prefsHelper = new PreferencesHelper(context);
            prefsHelper.setServerUrl(serverUrl);
            prefsHelper.setAuthToken(token);
            prefsHelper.setUserId(userId);

            boolean online = NetworkUtils.isNetworkAvailable(context);
            Log.w(TAG, "Network available: " + online);
            if (online) {
                // The base URL is set first and the service fetched afterwards, so the verify call
                // goes out after the scanned server URL has been applied.
                ApiClient.setBaseUrl(serverUrl);
                ApiService apiService = ApiClient.getApiService();
                AuthRequest authReq = new AuthRequest(token, userId, serverUrl);
                Log.w(TAG, "Calling POST /tsd/auth/verify ...");

                apiService.verifyAuth(authReq).enqueue(new Callback<AuthResponse>() {
                    @Override
                    public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                        Log.w(TAG, "verifyAuth response: code=" + response.code()
                                + " successful=" + response.isSuccessful());
                        if (response.isSuccessful() && response.body() != null) {
                            AuthResponse authResponse = response.body();
                            Log.w(TAG, "Response body: success=" + authResponse.success
                                    + " deviceToken=" + (authResponse.deviceToken != null ? "SET" : "NULL")
                                    + " deviceId=" + authResponse.deviceId
                                    + " message=" + authResponse.message);

                            // On success, the authorized flag is set true even when deviceToken is
                            // null or empty (that case is only logged); the token goes to both
                            // preferences and ApiClient, and deviceId is stored only when present.
                            if (authResponse.success) {
                                if (authResponse.deviceToken != null && !authResponse.deviceToken.isEmpty()) {
                                    prefsHelper.setDeviceToken(authResponse.deviceToken);
                                    ApiClient.setDeviceToken(authResponse.deviceToken);
                                    Log.w(TAG, "deviceToken saved OK");
                                } else {
                                    Log.e(TAG, "WARNING: server returned success but deviceToken is null/empty!");
                                }
                                if (authResponse.deviceId != null) {
                                    prefsHelper.setDeviceId(authResponse.deviceId);
                                }
                                prefsHelper.setAuthorized(true);
                                Log.w(TAG, "Authorization complete. isAuthorized=true, token="
                                        + (prefsHelper.getDeviceToken().isEmpty() ? "EMPTY" : "SET"));
                                callback.onSuccess();
                            } else {
                                // An explicit success=false clears the authorized flag and falls
                                // back to a fixed message when the server sent none.
                                prefsHelper.setAuthorized(false);
                                String msg = authResponse.message != null
                                        ? authResponse.message : "Ошибка авторизации";
                                Log.w(TAG, "Server returned success=false: " + msg);
                                callback.onError(msg);
                            }
                        } else {
                            String err = "";
                            // Reading the error body is best effort: any exception leaves err as
                            // "", and the user-facing message only carries the code, e.g. 401
                            // gives "Ошибка сервера: 401".
                            try { if (response.errorBody() != null) err = response.errorBody().string(); } catch (Exception ignored) {}
                            Log.e(TAG, "verifyAuth failed: code=" + response.code() + " body=" + err);
                            if (!prefsHelper.isAuthorized()) {
                                prefsHelper.setAuthorized(false);
                            }
                            callback.onError("Ошибка сервера: " + response.code());
                        }
                    }

                    @Override
                    public void onFailure(Call<AuthResponse> call, Throwable t) {
                        // A transport failure leaves the authorized flag as it was and reports
                        // only the exception message.
                        Log.e(TAG, "verifyAuth network error: " + t.getMessage(), t);
                        callback.onError("Ошибка сети: " + t.getMessage());
                    }
                });
            } else {
                // Офлайн режим - сохраняем параметры, но не авторизуемся
                Log.w(TAG, "No network - cannot verify auth");
                // Offline, the scanned parameters stay saved but no verification is attempted and
                // the authorized flag is not touched.
                callback.onError("Нет подключения к сети. Подключитесь к WiFi и повторите.");
            }
        } catch (JSONException e) {
            // This catch also covers missing serverUrl, token or userId fields, not only malformed
            // JSON.
            Log.e(TAG, "QR parse error", e);
            callback.onError("Неверный формат QR кода: " + e.getMessage());
        }
    }
}
