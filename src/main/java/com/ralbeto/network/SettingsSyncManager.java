/*
 * Keeps the terminal's settings, stored in PreferencesHelper, in step with a copy on the server.
 * buildLocalBundle reads the preferences into a DeviceSettingsBundle, and saveToServer sends it
 * with an async Retrofit call. maybeOfferRestore and fetchAndPreview both fetch the server bundle;
 * when one exists, showPreviewDialog shows it, and applyBundle writes it locally only if the user
 * confirms. The stored settingsRestorePrompted flag stops the automatic offer. It is set after
 * either dialog button, or after a successful reply that holds no settings. Listener results
 * always go through notifySave or notifyRestore, which post them to the main looper, and
 * initApiClient runs before each request so ApiClient uses the stored URL and token.
 */
package com.ralbeto.network;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ralbeto.R;
import com.ralbeto.aggregation.SsccLevel;
import com.ralbeto.network.models.DeviceSettingsBundle;
import com.ralbeto.network.models.DeviceSettingsResponse;
import com.ralbeto.network.models.SaveSettingsResponse;
import com.ralbeto.utils.NetworkUtils;
import com.ralbeto.utils.PreferencesHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Синхронизация настроек терминала с сервером.
 *
 * Настройки живут у терминала локально (PreferencesHelper) и копией хранятся
 * на сервере.
 *
 * Диалог «Загрузить настройки с сервера?» предлагается автоматически
 * ({@link #maybeOfferRestore}) до тех пор, пока не выставлен флаг
 * {@link PreferencesHelper#setSettingsRestorePrompted(boolean)}; вручную его
 * можно вызвать через {@link #fetchAndPreview}. Сохранение на сервер —
 * {@link #saveToServer}.
 */
public class SettingsSyncManager {

    private static final String TAG = "SettingsSyncMgr";

    /**
     * The message is a localized string resource: saved, save failed, or no network.
     */
    public interface SaveListener {
        void onComplete(boolean success, String message);
    }

    /**
     * applied is true only when the user pressed the apply button in the preview dialog.
     */
    public interface RestoreListener {
        void onApplied(boolean applied);
    }

    /**
     * The application context is kept so the manager does not hold an activity; dialogs and toasts
     * use the activity context passed to each method instead.
     */
    private final Context appContext;
    private final PreferencesHelper prefs;

    public SettingsSyncManager(Context context) {
        this.appContext = context.getApplicationContext();
        this.prefs = new PreferencesHelper(appContext);
    }

    /** Собрать локальный bundle (текущие настройки из SharedPreferences). */
    public DeviceSettingsBundle buildLocalBundle() {
        DeviceSettingsBundle b = new DeviceSettingsBundle();
        b.soundEnabled = prefs.isSoundEnabled();
        b.vibrationEnabled = prefs.isVibrationEnabled();
        b.flashEnabled = prefs.isFlashEnabled();
        b.cameraScanningEnabled = prefs.isCameraScanningEnabled();
        b.handheldScannerEnabled = prefs.isHandheldScannerEnabled();
        b.appLanguage = prefs.getAppLanguage();
        b.ssccLevelControlEnabled = prefs.isSsccLevelControlEnabled();
        String json = prefs.getSsccLevelsJson();
        // An empty stored JSON is sent as null, and applyBundle skips null, so a device with no
        // levels does not wipe the levels of the device that restores.
        b.ssccLevelsJson = (json == null || json.isEmpty()) ? null : json;
        return b;
    }

    /** Применить bundle в локальные предпочтения (без запроса на сервер). */
    public void applyBundle(DeviceSettingsBundle b) {
        // A null field means "not present" and leaves the local value alone; for example, a bundle
        // with only soundEnabled=false changes only the sound setting.
        if (b == null) return;
        if (b.soundEnabled != null) prefs.setSoundEnabled(b.soundEnabled);
        if (b.vibrationEnabled != null) prefs.setVibrationEnabled(b.vibrationEnabled);
        if (b.flashEnabled != null) prefs.setFlashEnabled(b.flashEnabled);
        if (b.cameraScanningEnabled != null) prefs.setCameraScanningEnabled(b.cameraScanningEnabled);
        if (b.handheldScannerEnabled != null) prefs.setHandheldScannerEnabled(b.handheldScannerEnabled);
        // An empty language string is treated like null, so it cannot overwrite the current
        // language with an empty value.
        if (b.appLanguage != null && !b.appLanguage.isEmpty()) prefs.setAppLanguage(b.appLanguage);
        if (b.ssccLevelControlEnabled != null) prefs.setSsccLevelControlEnabled(b.ssccLevelControlEnabled);
        if (b.ssccLevelsJson != null) prefs.setSsccLevelsJson(b.ssccLevelsJson);
    }

    /**
     * Тихое сохранение настроек в фоне. Callback вызывается на главном потоке.
     */
    public void saveToServer(SaveListener listener) {
        // Only the network is checked here, not authorization; without a network no request is
        // made, and the listener gets false with the no-network text.
        if (!NetworkUtils.isNetworkAvailable(appContext)) {
            notifySave(listener, false, appContext.getString(R.string.settings_sync_no_network));
            return;
        }
        initApiClient();
        DeviceSettingsBundle bundle = buildLocalBundle();
        ApiClient.getApiService().saveDeviceSettings(bundle).enqueue(new Callback<SaveSettingsResponse>() {
            @Override
            public void onResponse(Call<SaveSettingsResponse> call, Response<SaveSettingsResponse> response) {
                // Success needs all three: an HTTP 2xx, a non-null body and success=true in it; a
                // 200 with success=false still reports the save-failed text.
                boolean ok = response.isSuccessful() && response.body() != null && response.body().success;
                notifySave(listener, ok,
                        ok ? appContext.getString(R.string.settings_sync_saved)
                           : appContext.getString(R.string.settings_sync_save_failed));
            }
            @Override
            public void onFailure(Call<SaveSettingsResponse> call, Throwable t) {
                Log.w(TAG, "saveToServer failed: " + t.getMessage());
                notifySave(listener, false, appContext.getString(R.string.settings_sync_save_failed));
            }
        });
    }

    /**
     * Разовый диалог «У вас сохранённые настройки на сервере. Применить?».
     * После ответа (или если на сервере ничего нет) флаг ставится в prefs и
     * больше не всплывает автоматически (можно вызвать вручную через
     * {@link #fetchAndPreview(Context, RestoreListener)}).
     */
    public void maybeOfferRestore(Context activityContext, RestoreListener listener) {
        // The guards run in this order: already prompted, not authorized, no network. Only the
        // first depends on the stored flag; the other two return without setting it, so the offer
        // is retried later.
        if (prefs.isSettingsRestorePrompted()) {
            notifyRestore(listener, false);
            return;
        }
        if (!prefs.isAuthorized()) {
            // Без авторизации синк недоступен. Ничего не помечаем,
            // чтобы оффер показался потом, после авторизации.
            notifyRestore(listener, false);
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(appContext)) {
            // Оффер на потом, без отметки.
            notifyRestore(listener, false);
            return;
        }
        initApiClient();
        ApiClient.getApiService().getDeviceSettings().enqueue(new Callback<DeviceSettingsResponse>() {
            @Override public void onResponse(Call<DeviceSettingsResponse> call, Response<DeviceSettingsResponse> response) {
                if (!response.isSuccessful() || response.body() == null
                        || !response.body().success || !response.body().hasSettings
                        || response.body().settings == null) {
                    // Сервер не прислал настроек — больше не спрашиваем. An error status or body
                    // leaves the flag unset, so the offer is tried again later.
                    if (response.isSuccessful() && response.body() != null && response.body().success) {
                        prefs.setSettingsRestorePrompted(true);
                    }
                    notifyRestore(listener, false);
                    return;
                }
                // The dialog sets the prompted flag itself, on either button, so nothing is marked
                // here.
                showPreviewDialog(activityContext, response.body(), listener);
            }
            @Override public void onFailure(Call<DeviceSettingsResponse> call, Throwable t) {
                Log.w(TAG, "getDeviceSettings failed: " + t.getMessage());
                // Сеть упала — не ставим флаг, чтобы попробовать ещё раз при следующем заходе.
                notifyRestore(listener, false);
            }
        });
    }

    /**
     * Ручная загрузка настроек с сервера — показывает диалог с предпросмотром
     * до применения.
     */
    public void fetchAndPreview(Context activityContext, RestoreListener listener) {
        // Unlike maybeOfferRestore, this path ignores the prompted flag and authorization, and
        // never sets the flag when the server has nothing. Each failure is explained with a toast.
        if (!NetworkUtils.isNetworkAvailable(appContext)) {
            Toast.makeText(activityContext, R.string.settings_sync_no_network, Toast.LENGTH_SHORT).show();
            notifyRestore(listener, false);
            return;
        }
        initApiClient();
        ApiClient.getApiService().getDeviceSettings().enqueue(new Callback<DeviceSettingsResponse>() {
            @Override public void onResponse(Call<DeviceSettingsResponse> call, Response<DeviceSettingsResponse> response) {
                if (!response.isSuccessful() || response.body() == null
                        || !response.body().success || !response.body().hasSettings
                        || response.body().settings == null) {
                    Toast.makeText(activityContext, R.string.settings_sync_none_on_server, Toast.LENGTH_SHORT).show();
                    notifyRestore(listener, false);
                    return;
                }
                showPreviewDialog(activityContext, response.body(), listener);
            }
            @Override public void onFailure(Call<DeviceSettingsResponse> call, Throwable t) {
                Toast.makeText(activityContext, R.string.settings_sync_fetch_failed, Toast.LENGTH_SHORT).show();
                notifyRestore(listener, false);
            }
        });
    }

    // ────────────────────────── Helpers ──────────────────────────

    private void showPreviewDialog(Context ctx, DeviceSettingsResponse resp, RestoreListener listener) {
        DeviceSettingsBundle bundle = resp.settings;
        // Posting to the main looper makes the dialog build and show on the UI thread, whichever
        // thread the response callback runs on.
        Handler h = new Handler(Looper.getMainLooper());
        h.post(() -> {
            CharSequence body = renderPreview(ctx, bundle, resp.updatedAt, resp.updatedByDevice);
            // setCancelable(false) leaves the two buttons as the only way to close the dialog, so
            // the listener is not left without a result through back or an outside tap.
            new AlertDialog.Builder(ctx)
                    .setTitle(R.string.settings_sync_restore_title)
                    .setMessage(body)
                    .setPositiveButton(R.string.settings_sync_apply, (d, w) -> {
                        // The bundle is applied before the flag is set; both buttons set the flag,
                        // so the automatic offer never reappears once the user has answered.
                        applyBundle(bundle);
                        prefs.setSettingsRestorePrompted(true);
                        Toast.makeText(ctx, R.string.settings_sync_applied, Toast.LENGTH_SHORT).show();
                        notifyRestore(listener, true);
                    })
                    .setNegativeButton(R.string.settings_sync_skip, (d, w) -> {
                        prefs.setSettingsRestorePrompted(true);
                        notifyRestore(listener, false);
                    })
                    .setCancelable(false)
                    .show();
        });
    }

    /**
     * Each present setting becomes a line "• title: value". Null booleans and a null language are
     * left out, the levels line is always shown, and the device footer appears only for a
     * non-empty device name.
     */
    private CharSequence renderPreview(Context ctx, DeviceSettingsBundle b, String updatedAt, String device) {
        StringBuilder sb = new StringBuilder();
        sb.append(ctx.getString(R.string.settings_sync_preview_intro)).append("\n\n");
        appendBool(ctx, sb, R.string.sound_enabled, b.soundEnabled);
        appendBool(ctx, sb, R.string.vibration_enabled, b.vibrationEnabled);
        appendBool(ctx, sb, R.string.flash_enabled, b.flashEnabled);
        appendBool(ctx, sb, R.string.camera_scanning_enabled, b.cameraScanningEnabled);
        appendBool(ctx, sb, R.string.handheld_scanner_enabled, b.handheldScannerEnabled);
        if (b.appLanguage != null) {
            sb.append("• ").append(ctx.getString(R.string.language_setting)).append(": ")
              .append(b.appLanguage).append('\n');
        }
        appendBool(ctx, sb, R.string.sscc_level_control, b.ssccLevelControlEnabled);
        // When the levels JSON is missing or cannot be parsed, this line still appears, with the
        // "none" text as its value.
        sb.append("• ").append(ctx.getString(R.string.sscc_levels_config_title)).append(": ")
          .append(describeLevels(ctx, b.ssccLevelsJson)).append('\n');
        if (device != null && !device.isEmpty()) {
            sb.append('\n').append(ctx.getString(R.string.settings_sync_from_device, device));
        }
        return sb.toString();
    }

    private void appendBool(Context ctx, StringBuilder sb, int titleRes, Boolean v) {
        if (v == null) return;
        sb.append("• ").append(ctx.getString(titleRes)).append(": ")
          .append(ctx.getString(v ? R.string.settings_sync_on : R.string.settings_sync_off))
          .append('\n');
    }

    /**
     * Turns the levels JSON into a short list: for example, an array of two levels, digit 1 named
     * "Box" and digit 2 named "Pallet", gives "1→Box, 2→Pallet". An empty string, a null or empty
     * array, and a parse exception all give the "none" text.
     */
    private String describeLevels(Context ctx, String json) {
        if (json == null || json.isEmpty()) return ctx.getString(R.string.settings_sync_levels_none);
        try {
            SsccLevel[] arr = new Gson().fromJson(json, SsccLevel[].class);
            if (arr == null || arr.length == 0) return ctx.getString(R.string.settings_sync_levels_none);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < arr.length; i++) {
                if (i > 0) sb.append(", ");
                sb.append(arr[i].digit).append("→").append(arr[i].name);
            }
            return sb.toString();
        } catch (Exception e) {
            return ctx.getString(R.string.settings_sync_levels_none);
        }
    }

    /**
     * An empty stored URL or token leaves ApiClient's current value unchanged instead of setting
     * it to empty.
     */
    private void initApiClient() {
        String url = prefs.getServerUrl();
        String token = prefs.getDeviceToken();
        if (!url.isEmpty()) ApiClient.setBaseUrl(url);
        if (!token.isEmpty()) ApiClient.setDeviceToken(token);
    }

    private void notifySave(SaveListener listener, boolean ok, String msg) {
        if (listener == null) return;
        // Because of the post, the listener runs on the main thread later, even for early returns
        // such as no network, and never before saveToServer has returned.
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(ok, msg));
    }

    private void notifyRestore(RestoreListener listener, boolean applied) {
        if (listener == null) return;
        // Same posting rule as notifySave, so restore results also reach the caller asynchronously
        // on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> listener.onApplied(applied));
    }
}
