/*
 * Declares the server endpoints as a Retrofit interface. ApiClient.getApiService builds its
 * implementation, and each method returns a Call that sends nothing until execute or enqueue is
 * called. Paths have no leading slash, so Retrofit resolves them under the base URL's path, which
 * ApiClient always ends with a slash. Bodies and responses go through Gson, and requests carry the
 * Authorization header only when ApiClient holds a device token.
 */
package com.ralbeto.network;

import com.ralbeto.network.models.AggregationCloseRequest;
import com.ralbeto.network.models.AggregationCloseResponse;
import com.ralbeto.network.models.AggregationDetailResponse;
import com.ralbeto.network.models.AggregationListResponse;
import com.ralbeto.network.models.AggregationSyncRequest;
import com.ralbeto.network.models.AggregationSyncResponse;
import com.ralbeto.network.models.AnnouncementsResponse;
import com.ralbeto.network.models.AuthRequest;
import com.ralbeto.network.models.AuthResponse;
import com.ralbeto.network.models.CheckCodesRequest;
import com.ralbeto.network.models.CheckCodesResponse;
import com.ralbeto.network.models.CloseDocumentRequest;
import com.ralbeto.network.models.CloseDocumentResponse;
import com.ralbeto.network.models.CollectionRequest;
import com.ralbeto.network.models.CollectionResponse;
import com.ralbeto.network.models.CreateDocumentRequest;
import com.ralbeto.network.models.CreateDocumentResponse;
import com.ralbeto.network.models.DeleteDocumentRequest;
import com.ralbeto.network.models.DeleteDocumentResponse;
import com.ralbeto.network.models.DeviceInfoResponse;
import com.ralbeto.network.models.DeviceSettingsBundle;
import com.ralbeto.network.models.DeviceSettingsResponse;
import com.ralbeto.network.models.DocumentDetailResponse;
import com.ralbeto.network.models.DocumentListResponse;
import com.ralbeto.network.models.HealthResponse;
import com.ralbeto.network.models.ItemRequest;
import com.ralbeto.network.models.ItemResponse;
import com.ralbeto.network.models.KiguSizeDeleteResponse;
import com.ralbeto.network.models.KiguSizeListResponse;
import com.ralbeto.network.models.KiguSizeUpsertRequest;
import com.ralbeto.network.models.KiguSizeUpsertResponse;
import com.ralbeto.network.models.RenameDocumentRequest;
import com.ralbeto.network.models.RenameDocumentResponse;
import com.ralbeto.network.models.SaveDocumentRequest;
import com.ralbeto.network.models.SaveDocumentResponse;
import com.ralbeto.network.models.SaveSettingsResponse;
import com.ralbeto.network.models.VerificationCreateDocumentRequest;
import com.ralbeto.network.models.VerificationCreateDocumentResponse;
import com.ralbeto.network.models.VerificationDocumentDetailResponse;
import com.ralbeto.network.models.VerificationDocumentListResponse;
import com.ralbeto.network.models.VerificationSyncRequest;
import com.ralbeto.network.models.VerificationSyncResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * A Call runs only once, so a retry needs clone(). A 401 answer from any endpoint here passes
 * through ApiClient's auth-lost handling before the caller sees it, and that handling may clear
 * the stored credentials and notify listeners.
 */
public interface ApiService {

    // === Аутентификация ===
    @POST("tsd/auth/verify")
    Call<AuthResponse> verifyAuth(@Body AuthRequest request);

    // === Health check ===
    @GET("tsd/health")
    Call<HealthResponse> checkHealth();

    // === Данные устройства ===
    @GET("tsd/me")
    Call<DeviceInfoResponse> getDeviceInfo();

    // === Объявления ===
    @GET("tsd/announcements")
    Call<AnnouncementsResponse> getAnnouncements();

    // === Синхронизация настроек ===
    @GET("tsd/settings")
    Call<DeviceSettingsResponse> getDeviceSettings();

    /**
     * Sends the whole DeviceSettingsBundle to the same path that the getter above reads. Its reply
     * is parsed as SaveSettingsResponse, not as the GET's type.
     */
    @PUT("tsd/settings")
    Call<SaveSettingsResponse> saveDeviceSettings(@Body DeviceSettingsBundle body);

    // === Синхронизация данных ===
    @POST("tsd/collections")
    Call<CollectionResponse> sendCollection(@Body CollectionRequest request);

    /**
     * Each call posts a single ItemRequest.
     */
    @POST("tsd/items")
    Call<ItemResponse> sendItem(@Body ItemRequest request);

    // === Документы ===
    @GET("tsd/documents")
    Call<DocumentListResponse> getDocuments();

    /**
     * Retrofit URL-encodes documentId before placing it in the path, and a null id makes Retrofit
     * throw IllegalArgumentException.
     */
    @GET("tsd/documents/{documentId}")
    Call<DocumentDetailResponse> getDocumentDetail(@Path("documentId") String documentId);

    /**
     * Changes to documents go through POST with the request object as the JSON body, not through
     * the path.
     */
    @POST("tsd/documents/create")
    Call<CreateDocumentResponse> createDocument(@Body CreateDocumentRequest request);

    @POST("tsd/documents/save")
    Call<SaveDocumentResponse> saveDocument(@Body SaveDocumentRequest request);

    @POST("tsd/documents/close")
    Call<CloseDocumentResponse> closeDocument(@Body CloseDocumentRequest request);

    @POST("tsd/documents/delete")
    Call<DeleteDocumentResponse> deleteDocument(@Body DeleteDocumentRequest request);

    @POST("tsd/documents/rename")
    Call<RenameDocumentResponse> renameDocument(@Body RenameDocumentRequest request);

    /**
     * Reuses the close request and response types, so a change to CloseDocumentRequest or
     * CloseDocumentResponse affects both close and reopen.
     */
    @POST("tsd/documents/reopen")
    Call<CloseDocumentResponse> reopenDocument(@Body CloseDocumentRequest request);

    // === Записи размеров по GTIN ===
    @GET("tsd/kigu-sizes")
    Call<KiguSizeListResponse> getKiguSizes();

    /**
     * gtin goes in the path and the size record in the body. The DELETE below uses the same gtin
     * path.
     */
    @PUT("tsd/kigu-sizes/{gtin}")
    Call<KiguSizeUpsertResponse> upsertKiguSize(@Path("gtin") String gtin, @Body KiguSizeUpsertRequest request);

    /**
     * Sends no body, so the gtin path value is its only argument.
     */
    @DELETE("tsd/kigu-sizes/{gtin}")
    Call<KiguSizeDeleteResponse> deleteKiguSize(@Path("gtin") String gtin);

    // === Верификация ===
    @GET("tsd/verification/documents")
    Call<VerificationDocumentListResponse> getVerificationDocuments();

    /**
     * documentId is URL-encoded into the path here too, and it must not be null.
     */
    @GET("tsd/verification/documents/{documentId}")
    Call<VerificationDocumentDetailResponse> getVerificationDocumentDetail(@Path("documentId") String documentId);

    @POST("tsd/verification/create")
    Call<VerificationCreateDocumentResponse> createVerificationDocument(@Body VerificationCreateDocumentRequest request);

    @POST("tsd/verification/sync")
    Call<VerificationSyncResponse> syncVerification(@Body VerificationSyncRequest request);

    // === Агрегация ===
    @GET("tsd/aggregation")
    Call<AggregationListResponse> getAggregationDocuments();

    /**
     * Shares the tsd/aggregation prefix with the list getter, and only the extra id segment tells
     * the two apart.
     */
    @GET("tsd/aggregation/{documentId}")
    Call<AggregationDetailResponse> getAggregationDocument(@Path("documentId") String documentId);

    @POST("tsd/aggregation/sync")
    Call<AggregationSyncResponse> syncAggregation(@Body AggregationSyncRequest request);

    @POST("tsd/aggregation/close")
    Call<AggregationCloseResponse> closeAggregation(@Body AggregationCloseRequest request);

    /**
     * Like document reopen, this shares AggregationCloseRequest and AggregationCloseResponse with
     * close.
     */
    @POST("tsd/aggregation/reopen")
    Call<AggregationCloseResponse> reopenAggregation(@Body AggregationCloseRequest request);

    /**
     * Sends its request as the JSON body rather than as query parameters, so the URL does not grow
     * with the request.
     */
    @POST("tsd/check-codes")
    Call<CheckCodesResponse> checkCodes(@Body CheckCodesRequest request);
}
