/*
 * Reads and writes collections and their scanned items through the app database, and sends one
 * collection to the server with Retrofit. Every method except sendCollectionToServer finishes its
 * database work on the caller's thread before returning. sendCollectionToServer does its checks
 * and reads synchronously, then enqueues the request and reports through SendCallback. The user id
 * from preferences is stamped on new collections and on each send request. A successful send marks
 * the collection and each sent item as synced.
 */
package com.ralbeto.collection;

import android.content.Context;

import com.ralbeto.database.AppDatabase;
import com.ralbeto.database.Collection;
import com.ralbeto.database.ScannedItem;
import com.ralbeto.network.ApiClient;
import com.ralbeto.network.models.CollectionRequest;
import com.ralbeto.network.models.CollectionResponse;
import com.ralbeto.utils.NetworkUtils;
import com.ralbeto.utils.PreferencesHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CollectionManager {

    private Context context;
    private AppDatabase database;
    private PreferencesHelper prefsHelper;

    public interface SendCallback {
        void onSuccess();
        void onError(String error);
    }

    public CollectionManager(Context context) {
        this.context = context;
        this.database = AppDatabase.getInstance(context);
        this.prefsHelper = new PreferencesHelper(context);
    }

    /**
     * The returned value is the id from the insert, which callers then use as the collection's id.
     */
    public long createCollection(String name, String type) {
        Collection collection = new Collection();
        collection.name = name;
        collection.type = type;
        collection.userId = prefsHelper.getUserId();
        return database.collectionDao().insert(collection);
    }

    public List<ScannedItem> getCollectionItems(long collectionId) {
        return database.scannedItemDao().getItemsByCollection(collectionId);
    }

    public void deleteItem(ScannedItem item) {
        database.scannedItemDao().delete(item);
    }

    public void clearCollection(long collectionId) {
        database.scannedItemDao().deleteByCollection(collectionId);
    }

    /**
     * Checks run in order: network availability, then whether the collection exists, then whether
     * it has items. The first failing check calls onError with a fixed message and returns before
     * any request is built.
     */
    public void sendCollectionToServer(long collectionId, SendCallback callback) {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            callback.onError("Нет подключения к интернету");
            return;
        }

        Collection collection = database.collectionDao().getCollectionById(collectionId);
        if (collection == null) {
            callback.onError("Набор не найден");
            return;
        }

        List<ScannedItem> items = database.scannedItemDao().getItemsByCollection(collectionId);
        if (items.isEmpty()) {
            callback.onError("Набор пуст");
            return;
        }

        // Codes keep the order returned by getItemsByCollection, and duplicates are sent as they
        // are.
        List<String> codes = new ArrayList<>();
        for (ScannedItem item : items) {
            codes.add(item.code);
        }

        // An empty stored URL leaves ApiClient on whatever base URL it already has.
        String serverUrl = prefsHelper.getServerUrl();
        if (!serverUrl.isEmpty()) {
            ApiClient.setBaseUrl(serverUrl);
        }

        Call<CollectionResponse> call = ApiClient.getApiService().sendCollection(
                new CollectionRequest(collection.name, collection.type, codes, prefsHelper.getUserId())
        );

        call.enqueue(new Callback<CollectionResponse>() {
            @Override
            public void onResponse(Call<CollectionResponse> call, Response<CollectionResponse> response) {
                // Success needs an HTTP 2xx status, a non-null body and success set to true. For
                // example, a 200 response whose body says success=false goes to onError. Only the
                // items list read before the request is marked synced, so items added while it was
                // in flight stay unsynced.
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    database.collectionDao().markAsSynced(collectionId, new Date());
                    for (ScannedItem item : items) {
                        database.scannedItemDao().markAsSynced(item.id);
                    }
                    callback.onSuccess();
                } else {
                    callback.onError("Ошибка отправки набора");
                }
            }

            @Override
            public void onFailure(Call<CollectionResponse> call, Throwable t) {
                // When the failure carries no message, the text ends in "null".
                callback.onError("Ошибка подключения: " + t.getMessage());
            }
        });
    }
}
