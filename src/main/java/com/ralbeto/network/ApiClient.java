package com.ralbeto.network;

import android.content.Context;
import android.util.Log;

import com.ralbeto.BuildConfig;
import com.ralbeto.R;
import com.ralbeto.utils.PreferencesHelper;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.conscrypt.Conscrypt;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds one shared Retrofit instance. Changing the base URL or token drops it, and the next
 * getApiService builds a new one.
 */
public class ApiClient {
    private static final String TAG = "ApiClient";

    private static String baseUrl = "";
    private static String deviceToken = "";
    // Volatile, and read once into a local in getApiService: another thread may drop it meanwhile.
    private static volatile Retrofit retrofit = null;
    private static Context appContext = null;
    private static boolean conscryptInstalled = false;

    /**
     * Обработчики события "сервер сообщил что токен невалиден" (HTTP 401).
     */
    public interface AuthLostListener {
        void onAuthLost();
    }

    /**
     * A copy-on-write list lets notifyAuthLost walk the listeners while they add or remove
     * themselves, even from inside onAuthLost.
     */
    private static final List<AuthLostListener> authLostListeners = new CopyOnWriteArrayList<>();
    private static volatile boolean authLostHandling = false;

    public static void addAuthLostListener(AuthLostListener l) {
        // A listener is stored once, so registering it twice still gives one call.
        if (l != null && !authLostListeners.contains(l)) authLostListeners.add(l);
    }

    public static void removeAuthLostListener(AuthLostListener l) {
        authLostListeners.remove(l);
    }

    private static void notifyAuthLost() {
        if (authLostHandling) return;   // защита от повторного входа при серии 401-ответов
        if (appContext == null) return;

        // Сначала очищаем SharedPreferences, потом вызываем listener'ы.
        try {
            PreferencesHelper prefs = new PreferencesHelper(appContext);
            // A 401 that arrives after credentials are already cleared does not run the listeners
            // again.
            if (!prefs.isAuthorized() && prefs.getDeviceToken().isEmpty()) return;  // уже очищено

            authLostHandling = true;
            android.util.Log.w(TAG, "Auth lost (HTTP 401) — clearing local credentials");

            prefs.setAuthorized(false);
            prefs.setDeviceToken("");
            // The static token is cleared too; otherwise the rebuilt client would still send the
            // old token.
            deviceToken = "";
            // Сбросим retrofit, чтобы токен не попадал в будущие запросы.
            retrofit = null;
        } catch (Exception e) {
            android.util.Log.e(TAG, "notifyAuthLost prefs update failed", e);
        }

        // Listener'ы запускаем только после обновления SharedPreferences.
        for (AuthLostListener l : authLostListeners) {
            // A failing listener does not stop the others from being called.
            try { l.onAuthLost(); } catch (Exception ignored) {}
        }

        authLostHandling = false;
    }

    // Debug: сопоставление хост → IP.
    private static final Map<String, String> DEBUG_HOSTS = new HashMap<>();
    static {
        DEBUG_HOSTS.put("a.znak.test", "10.0.2.2");
    }

    /**
     * Инициализация с Context для доступа к SharedPreferences
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Устанавливает базовый URL API
     */
    public static void setBaseUrl(String url) {
        // Null or empty means not set, and getApiService then uses a localhost placeholder. A URL
        // ending in "/api" is stored as "/api/". Without the slash, Retrofit rejects the base URL.
        if (url == null || url.isEmpty()) {
            baseUrl = "";
        } else {
            // Добавляем trailing slash если его нет
            baseUrl = url.endsWith("/") ? url : url + "/";
        }
        retrofit = null; // Сбрасываем для пересоздания клиента
    }

    /**
     * Устанавливает токен устройства для аутентификации
     */
    public static void setDeviceToken(String token) {
        deviceToken = token != null ? token : "";
        retrofit = null;
    }

    /**
     * Регистрирует Conscrypt (BoringSSL) как TLS провайдер безопасности.
     * Вызывается лениво при создании первого HTTP-клиента.
     */
    private static void installConscrypt() {
        if (conscryptInstalled) return;
        try {
            // Position 1 puts Conscrypt ahead of the platform providers. The flag is set only on
            // success, so a failed install is tried again on every client rebuild.
            Security.insertProviderAt(Conscrypt.newProvider(), 1);
            conscryptInstalled = true;
            Log.w(TAG, "Conscrypt security provider installed");
        } catch (Throwable t) {
            // Если Conscrypt не загрузился, остаётся платформенный провайдер.
            Log.e(TAG, "Failed to install Conscrypt", t);
        }
    }

    /**
     * Получает экземпляр ApiService. Пересоздаётся при смене baseUrl / токена.
     */
    public static ApiService getApiService() {
        Retrofit current = retrofit;
        if (current == null) {
            // Installed before configureTls so the TLS context comes from Conscrypt when it
            // loaded.
            installConscrypt();

            // Логирование HTTP запросов
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            // Bodies may hold credentials or personal data, so they are logged only in a debug
            // build; there only the Authorization value is hidden.
            loggingInterceptor.setLevel(BuildConfig.DEBUG
                    ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
            loggingInterceptor.redactHeader("Authorization");

            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS);

            configureTls(clientBuilder);

            // Добавляем interceptor для автоматической передачи токена в заголовке
            if (!deviceToken.isEmpty()) {
                // Added only when a token exists, so the client version header is sent only then
                // too. The lambda reads the static token on each request.
                clientBuilder.addInterceptor(chain -> {
                    Request originalRequest = chain.request();
                    Request newRequest = originalRequest.newBuilder()
                            .header("Authorization", "Bearer " + deviceToken)
                            .header("X-Tsd-Client-Version", BuildConfig.VERSION_NAME)
                            .build();
                    return chain.proceed(newRequest);
                });
            }

            // Auto-logout: при HTTP 401 очищаем учётные данные и оповещаем listener'ы.
            clientBuilder.addInterceptor(chain -> {
                Response response = chain.proceed(chain.request());
                if (response.code() == 401) notifyAuthLost();
                return response;
            });

            // Added last, so it logs the request with headers added by the earlier interceptors.
            clientBuilder.addInterceptor(loggingInterceptor);

            // Если baseUrl не установлен, используем заглушку для создания класса
            String urlToUse = baseUrl.isEmpty() ? "http://localhost/" : baseUrl;

            current = new Retrofit.Builder()
                    .baseUrl(urlToUse)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(clientBuilder.build())
                    // Callbacks on the main thread, as Retrofit does on a device by default; said
                    // outright because screens touch views from them and Retrofit only detects
                    // Android on Dalvik (not under Robolectric).
                    .callbackExecutor(new android.os.Handler(android.os.Looper.getMainLooper())::post)
                    .build();
            retrofit = current;
        }

        // Each call returns a new service proxy over the same cached Retrofit instance.
        return current.create(ApiService.class);
    }

    /**
     * Настраивает TLS: платформенный trust store плюс ISRG Root X1.
     */
    private static void configureTls(OkHttpClient.Builder clientBuilder) {
        try {
            X509TrustManager trustManager = createTrustManager();

            // If anything here fails, the builder keeps OkHttp's default TLS setup and the error
            // is only logged.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, null);

            clientBuilder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);

            Log.w(TAG, "TLS configured with custom trust store (Conscrypt=" + conscryptInstalled + ")");
        } catch (Exception e) {
            Log.e(TAG, "Failed to configure TLS", e);
        }
    }

    /**
     * Создаёт X509TrustManager с расширенным trust store.
     */
    private static X509TrustManager createTrustManager() throws Exception {
        // Получаем стандартный trust manager
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trust store.
        tmf.init((KeyStore) null);

        // Создаём кастомный KeyStore
        KeyStore customKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with nulls creates an empty store to fill by hand.
        customKeyStore.load(null, null);

        // Добавляем ISRG Root X1 если контекст доступен
        if (appContext != null) {
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                InputStream certInput = appContext.getResources()
                        .openRawResource(R.raw.isrg_root_x1);
                Certificate isrgRoot = cf.generateCertificate(certInput);
                customKeyStore.setCertificateEntry("isrg_root_x1", isrgRoot);
                certInput.close();
                Log.w(TAG, "ISRG Root X1 certificate loaded");
            } catch (Exception e) {
                Log.e(TAG, "Failed to load ISRG Root X1 cert", e);
            }
        }

        // Копируем системные сертификаты
        X509TrustManager systemTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
        // The alias is the subject name, so two certificates with the same subject share one entry
        // and the last one written wins.
        for (X509Certificate cert : systemTrustManager.getAcceptedIssuers()) {
            String alias = cert.getSubjectDN().getName();
            try {
                customKeyStore.setCertificateEntry(alias, cert);
            } catch (Exception e) {
                // Игнорируем ошибки добавления
            }
        }

        // Создаём trust manager с нашим хранилищем
        TrustManagerFactory customTmf = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        customTmf.init(customKeyStore);

        // The custom store holds ISRG Root X1 plus every platform issuer copied above.
        return (X509TrustManager) customTmf.getTrustManagers()[0];
    }
}
