/*
 * Decides whether printing is allowed from subscription state cached in PreferencesHelper, and
 * refreshes that cache from the server. checkLocal reads only the cache, the clock and the network
 * state. checkRemote asks the server for device info, writes any returned fields through
 * updateFromResponse and then reruns checkLocal; on any failure it evaluates the unchanged cache
 * instead. needsBackgroundCheck tells callers when the cached check is over a day old, and
 * getResultMessage turns a Result into text for the user.
 */
package com.ralbeto.print;

import android.content.Context;
import android.util.Log;

import com.ralbeto.network.ApiClient;
import com.ralbeto.network.models.DeviceInfoResponse;
import com.ralbeto.utils.NetworkUtils;
import com.ralbeto.utils.PreferencesHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PrintPermissionChecker {

    private static final String TAG = "PrintPermission";
    /**
     * This is 86,400,000 ms, and the 7-day limit below is 604,800,000 ms.
     */
    private static final long CHECK_INTERVAL_MS = 24L * 60 * 60 * 1000;    // 24 ч
    private static final long MAX_OFFLINE_MS = 7L * 24 * 60 * 60 * 1000;   // 7 дней

    /** Результат проверки прав на печать. */
    public enum Result {
        ALLOWED,
        NO_PERMISSION,
        TARIFF_EXPIRED,
        DATE_TAMPERED,
        NEED_INTERNET,
        CHECKING
    }

    public interface CheckCallback {
        void onResult(Result result, String message);
    }

    private final Context context;
    private final PreferencesHelper prefs;

    public PrintPermissionChecker(Context context) {
        this.context = context;
        this.prefs = new PreferencesHelper(context);
    }

    /**
     * Синхронная локальная проверка прав на печать.
     * Не выполняет сетевых запросов.
     */
    public Result checkLocal() {
        boolean permission = prefs.getPrintPermission();
        String paidTo = prefs.getPaidTo();
        String lastServerDate = prefs.getLastServerDate();
        long lastCheck = prefs.getLastTariffCheckTime();

        // Without the permission flag the answer depends only on the network. Offline gives
        // NEED_INTERNET, so the user is asked to connect before being told they lack permission.
        if (!permission) {
            if (!NetworkUtils.isNetworkAvailable(context)) {
                return Result.NEED_INTERNET;
            }
            return Result.NO_PERMISSION;
        }

        String today = todayString();

        // 1. Тариф просрочен
        if (!paidTo.isEmpty() && paidTo.compareTo(today) < 0) {
            return Result.TARIFF_EXPIRED;
        }

        // 2. Локальная дата меньше серверной
        if (!lastServerDate.isEmpty() && today.compareTo(lastServerDate) < 0) {
            return Result.DATE_TAMPERED;
        }

        // 3. Давно не было проверки тарифа и нет сети
        if (System.currentTimeMillis() - lastCheck > MAX_OFFLINE_MS) {
            if (!NetworkUtils.isNetworkAvailable(context)) {
                return Result.NEED_INTERNET;
            }
        }

        return Result.ALLOWED;
    }

    /**
     * Нужно ли запустить фоновую проверку с сервером (раз в 24 ч).
     */
    public boolean needsBackgroundCheck() {
        // True only when the last check is over 24 h old and a network is available now.
        return System.currentTimeMillis() - prefs.getLastTariffCheckTime() > CHECK_INTERVAL_MS
                && NetworkUtils.isNetworkAvailable(context);
    }

    /**
     * Асинхронная проверка с сервером. Обновляет кэш и вызывает callback.
     */
    public void checkRemote(final CheckCallback callback) {
        try {
            // Queues the request asynchronously, and the result arrives in one of the two Callback
            // methods below.
            ApiClient.getApiService().getDeviceInfo().enqueue(new Callback<DeviceInfoResponse>() {
                @Override
                public void onResponse(Call<DeviceInfoResponse> call,
                                       Response<DeviceInfoResponse> response) {
                    // Only a successful HTTP response whose body reports success updates the
                    // cache. Any other response leaves the cache as it was.
                    if (response.isSuccessful() && response.body() != null && response.body().success) {
                        DeviceInfoResponse data = response.body();
                        updateFromResponse(data);
                        Result result = checkLocal();
                        String message = getResultMessage(result);
                        if (callback != null) {
                            callback.onResult(result, message);
                        }
                    } else {
                        // Ошибка сервера — используется локальная проверка по кэшу
                        if (callback != null) {
                            // In the fallback branches, checkLocal runs only when there is a
                            // callback to receive its result.
                            Result result = checkLocal();
                            callback.onResult(result, getResultMessage(result));
                        }
                    }
                }

                @Override
                public void onFailure(Call<DeviceInfoResponse> call, Throwable t) {
                    Log.w(TAG, "Remote check failed: " + t.getMessage());
                    // При ошибке сети — используется локальная проверка по кэшу
                    if (callback != null) {
                        Result result = checkLocal();
                        callback.onResult(result, getResultMessage(result));
                    }
                }
            });
        } catch (Exception e) {
            // If building or queueing the request throws, the callback runs synchronously inside
            // checkRemote with the cached result.
            Log.e(TAG, "checkRemote error", e);
            if (callback != null) {
                Result result = checkLocal();
                callback.onResult(result, getResultMessage(result));
            }
        }
    }

    /**
     * Обновляет кэш данных устройства из ответа сервера.
     */
    public void updateFromResponse(DeviceInfoResponse data) {
        // Only fields present in the response overwrite the cache, and missing ones keep their old
        // values.
        if (data.permission != null) {
            prefs.setPrintPermission(data.permission.print);
        }
        if (data.paid_to != null) {
            prefs.setPaidTo(data.paid_to);
        }
        if (data.server_date != null) {
            prefs.setLastServerDate(data.server_date);
        }
        // Stamped on every update, even when no field was present, which restarts both the 24 h
        // and the 7-day windows.
        prefs.setLastTariffCheckTime(System.currentTimeMillis());
    }

    /**
     * Возвращает сообщение пользователю для данного результата.
     */
    public String getResultMessage(Result result) {
        // ALLOWED and CHECKING yield null, meaning there is nothing to show.
        switch (result) {
            case NO_PERMISSION:
                return "Для использования функции \"Дублирование\" необходим полный тариф. "
                        + "Оформите подписку в личном кабинете account.example";
            case TARIFF_EXPIRED:
                return "Срок действия тарифа истёк. "
                        + "Продлите подписку в личном кабинете account.example";
            case DATE_TAMPERED:
                return "Дата на устройстве установлена некорректно. "
                        + "Проверьте настройки даты и времени.";
            case NEED_INTERNET:
                return "Подключитесь к интернету для проверки тарифа.";
            case ALLOWED:
            case CHECKING:
            default:
                return null;
        }
    }

    private String todayString() {
        // Locale.US keeps the digits ASCII so the string compares correctly with cached dates. The
        // date uses the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }
}
