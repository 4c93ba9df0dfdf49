/*
 * Serves as the app's main menu. It shows whether the device is linked, opens each work section
 * from a button or digit key, and can reopen the last saved screen when the app is started from
 * the launcher. The activity reads the linked state from PreferencesHelper on each resume. From
 * there it sets up ApiClient, starts a sync loop on the main-thread handler every two minutes,
 * refreshes the announcements badge and shows critical announcements in a dialog that cannot be
 * cancelled. onCreate must build the handler and syncRunnable before onResume schedules them, and
 * onPause undoes what onResume registers.
 */
package com.ralbeto;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralbeto.aggregation.AggregationActivity;
import com.ralbeto.aggregation.AggregationDocumentsActivity;
import com.ralbeto.announcements.AnnouncementsActivity;
import com.ralbeto.announcements.LinkifiedText;
import com.ralbeto.auth.QRAuthActivity;
import com.ralbeto.database.Announcement;
import com.ralbeto.database.AppDatabase;
import com.ralbeto.documents.DocumentsActivity;
import com.ralbeto.history.HistoryActivity;
import com.ralbeto.network.AnnouncementsSyncManager;
import com.ralbeto.network.ApiClient;
import com.ralbeto.network.SettingsSyncManager;
import com.ralbeto.network.SyncManager;
import com.ralbeto.network.models.DeviceInfoResponse;
import com.ralbeto.print.PrintActivity;
import com.ralbeto.print.PrintPermissionChecker;
import com.ralbeto.receiving.ReceivingDocumentsActivity;
import com.ralbeto.scanner.HardwareScannerHelper;
import com.ralbeto.scanner.ScannerActivity;
import com.ralbeto.settings.SettingsActivity;
import com.ralbeto.utils.LocaleHelper;
import com.ralbeto.utils.NetworkUtils;
import com.ralbeto.utils.PreferencesHelper;
import com.ralbeto.verification.VerificationDocumentsActivity;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";

    /**
     * 120 000 ms is two minutes; it is both the delay after the immediate first sync and the delay
     * the runnable uses to reschedule itself.
     */
    private static final long SYNC_INTERVAL_MS = 120_000L; // 2 минуты

    private PreferencesHelper prefsHelper;
    private Handler syncHandler;
    private Runnable syncRunnable;
    /**
     * Stays null until startBackgroundSync builds it while authorized, which is why syncRunnable
     * checks it before use.
     */
    private SyncManager syncManager;

    private TextView statusText;
    private Button scanQrButton;
    private View authorizedContainer;
    private Button startScanningButton;
    private Button settingsButton;

    /**
     * Set once a restore has started; tryRestoreLastScreen refuses a second restore while it is
     * true.
     */
    private boolean restoredLastScreen = false;
    /**
     * Limits the restore attempt to the first onResume of this instance, so coming back via Back
     * goes straight to the normal menu path.
     */
    private boolean firstResumeHandled = false;
    /**
     * Computed once in onCreate from the starting intent; any other entry never restores.
     */
    private boolean restoreAllowedForThisLaunch = false;

    /** Слушатель «авторизация потеряна» — показывает тост на UI thread. */
    private final ApiClient.AuthLostListener authLostListener = () -> {
        // ApiClient may report from any thread, so the toast and status refresh are posted to the
        // UI thread; updateStatus then shows the QR button if preferences no longer say
        // authorized.
        runOnUiThread(() -> {
            Toast.makeText(this, R.string.auth_lost_reauth_needed, Toast.LENGTH_LONG).show();
            updateStatus();
        });
    };

    /** Счётчик непрочитанных для бейджа в меню */
    private int announcementsUnread = 0;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale-adjusted context is handed to super, so resources for this activity resolve
        // in the chosen language.
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Restore only when app is really entered from launcher.
        restoreAllowedForThisLaunch = isLauncherEntryIntent(getIntent());

        prefsHelper = new PreferencesHelper(this);
        // Initialised before any request or setter in onResume or the sync code touches ApiClient.
        ApiClient.init(this);
        // Bound to the main looper so syncRunnable runs on the UI thread and can be cancelled with
        // removeCallbacks from onPause.
        syncHandler = new Handler(Looper.getMainLooper());

        // Включить хардверный сканер
        HardwareScannerHelper.ensureScannerEnabled(this);

        statusText = findViewById(R.id.statusText);
        scanQrButton = findViewById(R.id.scanQrButton);
        authorizedContainer = findViewById(R.id.authorizedContainer);
        startScanningButton = findViewById(R.id.startScanningButton);
        settingsButton = findViewById(R.id.settingsButton);

        scanQrButton.setOnClickListener(v -> {
            startActivity(new Intent(this, QRAuthActivity.class));
        });

        // The section buttons call the same helpers as digit keys 1–5 in onKeyDown, so both paths
        // open identical screens.
        startScanningButton.setOnClickListener(v -> openDocuments());

        findViewById(R.id.aggregationButton).setOnClickListener(v -> openAggregation());

        findViewById(R.id.verificationButton).setOnClickListener(v -> openVerification());

        findViewById(R.id.printButton).setOnClickListener(v -> checkAndOpenPrint());

        findViewById(R.id.receivingButton).setOnClickListener(v -> openReceiving());

        settingsButton.setOnClickListener(v -> {
            startActivity(new Intent(this, SettingsActivity.class));
        });

        // Sync runnable — runs every SYNC_INTERVAL_MS
        syncRunnable = new Runnable() {
            @Override
            public void run() {
                Log.w(TAG, "syncRunnable: authorized=" + prefsHelper.isAuthorized() + " syncManager=" + (syncManager != null ? "OK" : "NULL"));
                // Both checks are needed: syncManager is null until a successful
                // startBackgroundSync, and it stays set after the device is unlinked.
                if (prefsHelper.isAuthorized() && syncManager != null) {
                    Log.w(TAG, "Running scheduled sync");
                    syncManager.sync();
                }
                // Reposts itself even when it skipped the sync, so the loop keeps ticking until
                // onPause or startBackgroundSync removes it.
                syncHandler.postDelayed(this, SYNC_INTERVAL_MS);
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only whether the token is empty is logged, never its value.
        Log.w(TAG, "=== onResume === isAuthorized=" + prefsHelper.isAuthorized()
                + " token=" + (prefsHelper.getDeviceToken().isEmpty() ? "EMPTY" : "SET")
                + " serverUrl=" + prefsHelper.getServerUrl());

        // Регистрируем слушатель auth-lost пока Activity на экране.
        ApiClient.addAuthLostListener(authLostListener);

        // Восстановить последний экран после закрытия приложения
        if (!firstResumeHandled) {
            // Marked before the attempt, so even a failed restore is not retried on later resumes.
            firstResumeHandled = true;
            // Returning here skips marking the menu as the last screen, the status update and both
            // syncs; they run on the next onResume when the user comes back. Example: launcher
            // start with last screen "documents" opens DocumentsActivity and leaves this method.
            if (restoreAllowedForThisLaunch && tryRestoreLastScreen()) {
                return;
            }
        }

        // Clear last screen when on main menu
        prefsHelper.setLastScreen("main");

        // Runs before startBackgroundSync, which may clear corrupted auth and call updateStatus
        // again to switch to the logged-out view.
        updateStatus();
        startBackgroundSync();
        syncAnnouncementsAndRefreshMenu();
        maybeOfferSettingsRestore();
    }

    /**
     * Автоматическое предложение восстановить настройки с сервера.
     */
    private void maybeOfferSettingsRestore() {
        // Nothing to restore for an unlinked device.
        if (!prefsHelper.isAuthorized()) return;
        // Any exception from SettingsSyncManager is logged and swallowed so the menu still
        // finishes resuming.
        try {
            new SettingsSyncManager(this).maybeOfferRestore(this, null);
        } catch (Exception e) {
            Log.w(TAG, "maybeOfferSettingsRestore failed: " + e.getMessage());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so auth-lost toasts appear only while this
        // screen is visible.
        ApiClient.removeAuthLostListener(authLostListener);
        // Only removes pending posts of syncRunnable; nothing here touches a sync already running
        // in syncManager.
        stopBackgroundSync();
    }

    // Цифровые клавиши 1–5 открывают разделы главного меню
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Logged at warning level like the other diagnostics here.
        Log.w(TAG, "onKeyDown: keyCode=" + keyCode + " isAuthorized=" + prefsHelper.isAuthorized());
        // Keys 1–5 follow the button order: documents, aggregation, verification, print,
        // receiving.
        if (prefsHelper.isAuthorized()) {
            if (keyCode == KeyEvent.KEYCODE_1) {
                openDocuments();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_2) {
                openAggregation();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_3) {
                openVerification();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_4) {
                checkAndOpenPrint();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_5) {
                openReceiving();
                return true;
            }
        } else {
            // Когда не авторизован, клавиша 1 открывает QR-экран
            if (keyCode == KeyEvent.KEYCODE_1) {
                startActivity(new Intent(this, QRAuthActivity.class));
                return true;
            }
        }
        // Any other key falls through, including 2–5 while unlinked and digits above 5.
        return super.onKeyDown(keyCode, event);
    }

    private void openDocuments() {
        startActivity(new Intent(this, DocumentsActivity.class));
    }

    private void openAggregation() {
        startActivity(new Intent(this, AggregationDocumentsActivity.class));
    }

    private void openVerification() {
        startActivity(new Intent(this, VerificationDocumentsActivity.class));
    }

    private void openReceiving() {
        startActivity(new Intent(this, ReceivingDocumentsActivity.class));
    }

    private void checkAndOpenPrint() {
        PrintPermissionChecker checker =
                new PrintPermissionChecker(this);
        // The decision to open printing rests only on the local check.
        PrintPermissionChecker.Result result = checker.checkLocal();
        if (result == PrintPermissionChecker.Result.ALLOWED) {
            // Локальная проверка разрешила; при необходимости обновим
            // данные одной фоновой проверкой.
            if (checker.needsBackgroundCheck()) {
                // The remote check gets no callback, so its outcome cannot stop this opening; it
                // only refreshes stored permission data for later checks.
                checker.checkRemote(null);
            }
            openPrint();
        } else {
            // For any result other than ALLOWED, the checker supplies the text and the user only
            // dismisses the dialog.
            String msg = checker.getResultMessage(result);
            new AlertDialog.Builder(this)
                    .setTitle("Дублирование")
                    .setMessage(msg)
                    .setPositiveButton("\u041e\u041a", null)
                    .show();
        }
    }

    private void openPrint() {
        startActivity(new Intent(this, PrintActivity.class));
    }

    // === Announcements ===

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Added in code with an intent attached; as it is not handled in onOptionsItemSelected,
        // the framework starts HistoryActivity when it is selected.
        menu.add(R.string.history).setIntent(new Intent(this, HistoryActivity.class));
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Called again after each invalidateOptionsMenu, which is how badge and visibility changes
        // reach the toolbar.
        MenuItem item = menu.findItem(R.id.action_announcements);
        if (item != null) {
            // Пункт объявлений показываем только когда залогинен.
            boolean isAuthorized = prefsHelper.isAuthorized();
            item.setVisible(isAuthorized);
            View actionView = item.getActionView();
            if (actionView != null) {
                TextView badge = actionView.findViewById(R.id.announcementsBadge);
                if (badge != null) {
                    // Badge example: 0 hides it, 7 shows "7", 150 shows "99+".
                    if (announcementsUnread <= 0) {
                        badge.setVisibility(View.GONE);
                    } else {
                        badge.setVisibility(View.VISIBLE);
                        badge.setText(announcementsUnread > 99 ? "99+" : String.valueOf(announcementsUnread));
                    }
                }
                // Taps on a custom action view do not reach onOptionsItemSelected, so the view
                // needs its own listener to open announcements.
                actionView.setOnClickListener(v -> {
                    startActivity(new Intent(this, AnnouncementsActivity.class));
                });
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Covers selection through the normal menu path, when the action view's own listener is
        // not the one that receives the tap.
        if (item.getItemId() == R.id.action_announcements) {
            startActivity(new Intent(this, AnnouncementsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Проверить объявления и подготовить критический диалог.
     */
    private void syncAnnouncementsAndRefreshMenu() {
        if (!prefsHelper.isAuthorized()) return;
        AnnouncementsSyncManager syncManager = new AnnouncementsSyncManager(this);
        // The callback is moved to the UI thread; the unread count is replaced, not added to, and
        // the ok flag is ignored.
        syncManager.sync((ok, unread) -> runOnUiThread(() -> {
            announcementsUnread = unread;
            invalidateOptionsMenu();
            // Critical announcements are checked after every announcements sync, and only when the
            // device is authorized.
            showCriticalAnnouncementsIfAny();
        }));
    }

    /**
     * Найти ОДНО верхнее критическое непрочитанное сообщение и показать
     * без возможности закрыть. Закрыть можно только кнопкой подтверждения.
     * После нажатия — пометить как прочитанное и через небольшую паузу
     * поискать следующее.
     */
    private void showCriticalAnnouncementsIfAny() {
        // The database query runs on a new plain thread to keep it off the main thread; any
        // exception silently ends the check.
        new Thread(() -> {
            List<Announcement> critical;
            try {
                AppDatabase db = AppDatabase.getInstance(this);
                critical = db.announcementDao().getUnreadCritical();
            } catch (Exception e) { return; }
            if (critical == null || critical.isEmpty()) return;
            // Only the first row is shown; the order comes from the DAO query.
            final Announcement a = critical.get(0);
            runOnUiThread(() -> {
                // The user may have left the screen while the query ran.
                if (isFinishing() || isDestroyed()) return;
                String title = getString(R.string.announcement_severity_critical)
                        + " — " + (a.title != null ? a.title : "");
                // Используем кастомный layout с TextView, который авто-линкует ссылки.
                View dialogView = LayoutInflater.from(this)
                        .inflate(R.layout.dialog_announcement_body, null);
                TextView bodyView = dialogView.findViewById(R.id.announcementBody);
                // Body text goes through LinkifiedText so links in it become tappable.
                LinkifiedText.apply(bodyView, a.body);
                new AlertDialog.Builder(this)
                        .setTitle(title)
                        .setView(dialogView)
                        .setCancelable(false)
                        .setPositiveButton(R.string.announcement_critical_ack, (d, w) -> {
                            // Marking read, then re-querying after 200 ms, shows critical items
                            // one at a time until the query returns an empty list.
                            new AnnouncementsSyncManager(this).markRead(a.id);
                            // The acknowledged one no longer counts on the bell's badge.
                            announcementsUnread = Math.max(0, announcementsUnread - 1);
                            // Через небольшую паузу — проверить следующее
                            new Handler(Looper.getMainLooper())
                                    .postDelayed(this::showCriticalAnnouncementsIfAny, 200);
                            invalidateOptionsMenu();
                        })
                        .show();
            });
        }).start();
    }

    /**
     * Start background sync.
     * First sync runs immediately, then every SYNC_INTERVAL_MS.
     */
    private void startBackgroundSync() {
        // The token is read here as well because a linked flag without a token is treated as
        // broken state.
        boolean authorized = prefsHelper.isAuthorized();
        String token = prefsHelper.getDeviceToken();
        Log.w(TAG, "startBackgroundSync: isAuthorized=" + authorized
                + " serverUrl=" + prefsHelper.getServerUrl()
                + " token=" + (token.isEmpty() ? "EMPTY" : "SET"));
        if (authorized && token.isEmpty()) {
            // Auth state corrupted: authorized but no token → clear everything
            Log.w(TAG, "Authorized but no device token! Clearing auth state.");
            // Clearing preferences drops the linked flag, so the updateStatus call right after
            // shows the logged-out view and no sync is scheduled.
            prefsHelper.clear();
            runOnUiThread(this::updateStatus);
            Toast.makeText(this, getString(R.string.re_link_device), Toast.LENGTH_LONG).show();
            return;
        }
        if (authorized) {
            // ApiClient gets the current URL and token before SyncManager is built and its first
            // sync starts.
            initApiClient();
            try {
                // Throwable is caught so a failed construction only logs; then no sync runs and
                // the loop is not rescheduled here, while any instance from an earlier resume
                // stays in the field.
                syncManager = new SyncManager(this);
                Log.w(TAG, "SyncManager created OK");
            } catch (Throwable t) {
                Log.e(TAG, "SyncManager creation FAILED", t);
                return;
            }
            syncManager.setSyncListener((success, message) -> {
                Log.w(TAG, "Sync result: " + message);
            });
            // The first sync runs at once rather than waiting a full interval.
            syncManager.sync();
            // Schedule next sync
            syncHandler.removeCallbacks(syncRunnable);
            syncHandler.postDelayed(syncRunnable, SYNC_INTERVAL_MS);
            Log.w(TAG, "First sync started, next scheduled in " + SYNC_INTERVAL_MS + "ms");
        }
    }

    private void stopBackgroundSync() {
        syncHandler.removeCallbacks(syncRunnable);
    }

    /**
     * Called from onResume, after clearing corrupted auth and from the auth-lost listener.
     */
    private void updateStatus() {
        boolean isAuthorized = prefsHelper.isAuthorized();
        Log.w(TAG, "updateStatus: isAuthorized=" + isAuthorized
                + " token=" + (prefsHelper.getDeviceToken().isEmpty() ? "EMPTY" : "SET"));
        if (isAuthorized) {
            String deviceName = prefsHelper.getDeviceName();
            // Falls back to the user id when no device name has been stored yet.
            String displayName = deviceName.isEmpty()
                    ? prefsHelper.getUserId() : deviceName;
            statusText.setText(displayName);
            scanQrButton.setVisibility(View.GONE);
            authorizedContainer.setVisibility(View.VISIBLE);

            // Init ApiClient only (SyncManager is started in onResume via startBackgroundSync)
            initApiClient();

            // Fetch device info to get device name + print permission
            fetchDeviceInfo();
        } else {
            statusText.setText(getString(R.string.not_authorized));
            scanQrButton.setVisibility(View.VISIBLE);
            authorizedContainer.setVisibility(View.GONE);
            // The bell hides only when the menu is prepared again.
            invalidateOptionsMenu();
        }
    }

    private void initApiClient() {
        String serverUrl = prefsHelper.getServerUrl();
        String token = prefsHelper.getDeviceToken();
        // Empty values are skipped, so ApiClient keeps whatever URL or token it already had.
        if (!serverUrl.isEmpty()) ApiClient.setBaseUrl(serverUrl);
        if (!token.isEmpty()) ApiClient.setDeviceToken(token);
    }

    private void fetchDeviceInfo() {
        // Quietly skipped when offline or unlinked; the stored name stays on screen.
        if (!NetworkUtils.isNetworkAvailable(this)) return;
        String token = prefsHelper.getDeviceToken();
        if (token.isEmpty()) return;

        // enqueue is asynchronous; on Android Retrofit delivers these callbacks on the main
        // thread, so statusText is updated directly.
        ApiClient.getApiService().getDeviceInfo().enqueue(
                new Callback<DeviceInfoResponse>() {
                    @Override
                    public void onResponse(Call<DeviceInfoResponse> call,
                                           Response<DeviceInfoResponse> response) {
                        // Counts as success only with a 2xx code, a body and the body's own
                        // success flag.
                        if (response.isSuccessful() && response.body() != null
                                && response.body().success) {
                            DeviceInfoResponse info = response.body();
                            // Update device name
                            if (info.device != null && info.device.deviceName != null) {
                                // Stored so later status updates show the name even without
                                // network.
                                prefsHelper.setDeviceName(info.device.deviceName);
                                statusText.setText(info.device.deviceName);
                            }
                            // Update printing permission
                            new PrintPermissionChecker(MainActivity.this).updateFromResponse(info);
                        } else {
                            // Логируем, почему device info не загрузился
                            String errBody = "";
                            // The error body is read only for the log; any failure while reading
                            // it is ignored.
                            try { if (response.errorBody() != null) errBody = response.errorBody().string(); }
                            catch (Exception ignored) {}
                            Log.w(TAG, "fetchDeviceInfo error: code=" + response.code() + " body=" + errBody);
                        }
                    }

                    @Override
                    public void onFailure(Call<DeviceInfoResponse> call, Throwable t) {
                        Log.w(TAG, "fetchDeviceInfo failed: " + t.getMessage());
                    }
                });
    }

    /**
     * Попытаться восстановить последний открытый экран.
     * Возвращает true если recovery был запущен (caller должен return без startBackgroundSync).
     */
    private boolean tryRestoreLastScreen() {
        // After one restore, later calls always return false.
        if (restoredLastScreen) return false;
        if (!prefsHelper.isAuthorized()) return false;

        String lastScreen = prefsHelper.getLastScreen();
        // A null name or "main" means the menu itself was last, so there is nothing to reopen.
        if (lastScreen == null || "main".equals(lastScreen)) return false;

        Intent target = null;

        if ("documents".equals(lastScreen)) {
            target = new Intent(this, DocumentsActivity.class);
        } else if ("scanner".equals(lastScreen)) {
            // The scanner and aggregation screens need a saved document: a local id above 0 or a
            // non-empty aggregation id. Without one, target stays null and the normal menu path
            // runs.
            long localDocId = prefsHelper.getLastLocalDocumentId();
            if (localDocId > 0) {
                target = new Intent(this, ScannerActivity.class);
                target.putExtra("localDocumentId", localDocId);
                target.putExtra("documentName", prefsHelper.getLastDocumentName());
            }
        } else if ("verification_documents".equals(lastScreen)) {
            target = new Intent(this, VerificationDocumentsActivity.class);
        } else if ("aggregation_documents".equals(lastScreen)) {
            target = new Intent(this, AggregationDocumentsActivity.class);
        } else if ("aggregation".equals(lastScreen)) {
            String aggDocId = prefsHelper.getLastAggregationDocumentId();
            if (!aggDocId.isEmpty()) {
                target = new Intent(this, AggregationActivity.class);
                target.putExtra("documentId", aggDocId);
                target.putExtra("documentName", prefsHelper.getLastAggregationDocumentName());
            }
        }

        // Unknown screen names also leave target null, and onResume then replaces the saved name
        // with "main".
        if (target != null) {
            restoredLastScreen = true;
            startActivity(target);
            // НЕ вызываем startBackgroundSync/updateStatus — пользователь уйдёт на другой экран.
            // Когда он вернётся на MainActivity через back, восстановление повторно
            // не сработает, и startBackgroundSync будет вызван обычным путём.
            return true;
        }
        return false;
    }

    /**
     * Only an ACTION_MAIN intent with the LAUNCHER category qualifies; an intent from another
     * activity or a null intent gives false.
     */
    private boolean isLauncherEntryIntent(Intent intent) {
        if (intent == null) return false;
        if (!Intent.ACTION_MAIN.equals(intent.getAction())) return false;
        return intent.hasCategory(Intent.CATEGORY_LAUNCHER);
    }

}
