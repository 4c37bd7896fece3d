/*
 * Holds the photo upload pipeline. uploadPhotoAsync waits for a token and hands it to
 * TokenUploadMapper, which builds a client with createApi and requests a direct upload URL.
 * putPhoto then PUTs the file with progress events, and completeUpload fetches the resulting
 * download URL as UploadSuccess. shouldRetry decides whether the URL request and the completion
 * call are retried. putPhotoCompletable performs the same PUT without progress and maps its errors
 * through AssetSharingErrors.
 */
package com.welbetia.assetssharing;

import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;

import kotlin.jvm.internal.Intrinsics;

import com.welbetia.assetssharing.error.AssetSharingErrors;
import com.welbetia.assetssharing.error.AssetSharingException;
import com.welbetia.assetssharing.model.BusToken;
import com.welbetia.assetssharing.model.UploadInProgress;
import com.welbetia.assetssharing.model.UploadState;
import com.welbetia.assetssharing.model.UploadSuccess;
import com.welbetia.assetssharing.model2.DirectUrlResponse;
import com.welbetia.assetssharing.model2.DirectUploadUrlResponse;
import com.welbetia.network2.HttpClientFactory;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import java.io.File;
import java.io.IOException;

import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public final class AssetUploadHelperKt {
    /**
     * Each call builds a new Retrofit instance and OkHttp client with a fixed base URL. Gson
     * handles JSON, and the calls return RxJava 2 types.
     */
    public static final AssetUploadClient createApi(String token) {
        Intrinsics.checkParameterIsNotNull(token, "token");
        Intrinsics.checkParameterIsNotNull(token, "token");
        Retrofit.Builder builder = new Retrofit.Builder().baseUrl("https://www.service.example").addConverterFactory(GsonConverterFactory.create()).addCallAdapterFactory(RxJava2CallAdapterFactory.create());
        // AuthInterceptor attaches this token as a bearer header to every request sent by this
        // client.
        OkHttpClient client = HttpClientFactory.buildClient(HttpClientFactory.newClientBuilder().addInterceptor(new AuthInterceptor(token)));
        Intrinsics.checkExpressionValueIsNotNull(client, "newOkHttpClientBuilder()\u2026      .buildWithLogging()");
        Object create = builder.client(client).build().create(AssetServiceApi.class);
        Intrinsics.checkExpressionValueIsNotNull(create, "Retrofit.Builder()\n     \u2026etServiceApi::class.java)");
        return new AssetUploadClient((AssetServiceApi) create);
    }

    /**
     * Nothing runs until subscription. When the token Single succeeds, its value is flat-mapped to
     * the per-token flow, so subscribers see that flow's progress, success and errors. A failed
     * token Single ends the stream with its own error.
     */
    public static final Flowable<UploadState> uploadPhotoAsync(String feedId, String photoPath, byte[] crc32c, io.reactivex.Single<BusToken> tokenAsync) {
        Intrinsics.checkParameterIsNotNull(feedId, "feedId");
        Intrinsics.checkParameterIsNotNull(photoPath, "photoPath");
        Intrinsics.checkParameterIsNotNull(crc32c, "crc32c");
        Intrinsics.checkParameterIsNotNull(tokenAsync, "tokenAsync");
        Flowable flowable = tokenAsync.toFlowable().flatMap(new TokenUploadMapper(feedId, photoPath, crc32c));
        Intrinsics.checkExpressionValueIsNotNull(flowable, "tokenAsync.toFlowable().\u2026        }\n            }\n}");
        return flowable;
    }

    /**
     * Calls the token's completion endpoint, maps the response to UploadSuccess for this uploadId,
     * and retries failures as shouldRetry allows.
     */
    public static final Flowable<UploadState> completeUpload(AssetUploadClient assetApi, final String uploadId, BusToken token) {
        Intrinsics.checkParameterIsNotNull(assetApi, "assetApi");
        Intrinsics.checkParameterIsNotNull(uploadId, "uploadId");
        Intrinsics.checkParameterIsNotNull(token, "token");
        String uploadCompletedUrl = token.uploadCompletedUrl;
        Intrinsics.checkExpressionValueIsNotNull(uploadCompletedUrl, "token.uploadCompletedUrl");
        Intrinsics.checkParameterIsNotNull(uploadCompletedUrl, "uploadCompletedUrl");
        io.reactivex.Single single = assetApi.api.getDownloadUrl(uploadCompletedUrl).map(new io.reactivex.functions.Function() {
            @Override
            public final Object apply(Object o) {
                DirectUrlResponse response = (DirectUrlResponse) o;
                Intrinsics.checkParameterIsNotNull(response, "response");
                Intrinsics.checkExpressionValueIsNotNull(response, "response");
                // parseUploadResult throws when directUrl is null, which fails the Single. That
                // RuntimeException is not HTTP, I/O or AssetSharingException, so shouldRetry
                // returns false and it is not retried.
                return parseUploadResult(uploadId, response);
            }
        });
        kotlin.jvm.functions.Function2 predicate = RetryPredicate.INSTANCE;
        // retry hands the predicate the running attempt count and the error. INSTANCE is a
        // non-null static, so the wrapper branch is the one taken.
        Flowable flowable = single.retry((io.reactivex.functions.BiPredicate) (predicate == null ? null : new BiPredicateWrapper(predicate))).toFlowable();
        Intrinsics.checkExpressionValueIsNotNull(flowable, "assetApi\n        .upload\u2026ry)\n        .toFlowable()");
        return flowable;
    }

    // Unwraps AssetSharingException causes; I/O errors and 5xx responses are retried up to five times.
    public static final boolean shouldRetry(int retryCount, Throwable error) {
        Throwable cause = error;
        // Walks the cause chain, peeling off each AssetSharingException layer; the first cause
        // that is not a wrapper decides the result.
        while (!(cause instanceof HttpException)) {
            if (cause instanceof IOException) {
                return retryCount < 5;
            }
            // Any other throwable ends the walk with false. This includes the null reached when a
            // wrapper has no cause.
            if (!(cause instanceof AssetSharingException)) {
                return false;
            }
            cause = cause.getCause();
        }
        // Example: a 503 with count 2 is retried, while a 404 is not. Any HTTP error is refused
        // once the count reaches 5.
        if (retryCount < 5) {
            int code = ((HttpException) cause).code();
            boolean serverError = 500 <= code && 599 >= code;
            if (serverError) {
                return true;
            }
        }
        return false;
    }

    /**
     * Emits progress while the file streams, then a 100 percent event on success, then completes.
     * It fails with an HttpException for a non-success status, with the I/O error from execute, or
     * when no upload URL was given.
     */
    public static final Flowable<UploadState> putPhoto(final String uploadId, final String photoPath, final byte[] crc32c, final DirectUploadUrlResponse response) {
        Intrinsics.checkParameterIsNotNull(uploadId, "uploadId");
        Intrinsics.checkParameterIsNotNull(photoPath, "photoPath");
        Intrinsics.checkParameterIsNotNull(crc32c, "crc32c");
        // With LATEST, only the newest progress event is kept while downstream is slow, so
        // intermediate percentages may be dropped.
        Flowable<UploadState> create = Flowable.create(new FlowableOnSubscribe() {
            @Override
            public final void subscribe(FlowableEmitter emitter) throws IOException {
                Intrinsics.checkParameterIsNotNull(emitter, "emitter");
                if (response != null) {
                    // The body receives the emitter so that its writeTo can push percentage events
                    // while execute is sending.
                    ProgressRequestBody body = new ProgressRequestBody(uploadId, MediaType.parse("image/jpeg"), new File(photoPath), (io.reactivex.Emitter) emitter);
                    // The x-goog-hash header carries the CRC32C checksum, base64-encoded, so the
                    // storage side can check the bytes it receives.
                    Request request = new Request.Builder().url(response.directUploadUrl).header("x-goog-hash", "crc32c=" + HexUtil.toBase64(crc32c)).method("PUT", body).build();
                    // execute blocks the subscribing thread. This client is built without
                    // AuthInterceptor, so no bearer header goes to the direct URL.
                    okhttp3.Response result = HttpClientFactory.buildClient(HttpClientFactory.newClientBuilder()).newCall(request).execute();
                    try {
                        if (result.isSuccessful()) {
                            emitter.onNext(new UploadInProgress(uploadId, 100));
                        } else {
                            // The status and body are wrapped in a Retrofit HttpException, so code
                            // further along, such as UnauthorizedFallback, can read the status
                            // code.
                            emitter.onError(new HttpException(Response.error(result.code(), okhttp3.ResponseBody.create(result.body().contentType(), result.body().bytes()))));
                        }
                    } finally {
                        // Closing in finally releases the connection whether the call succeeded or
                        // failed.
                        result.close();
                    }
                } else {
                    emitter.onError(new Throwable("Cannot Found URL"));
                }
                // This also runs after onError, and the emitter ignores it once the stream has
                // terminated.
                emitter.onComplete();
            }
        }, io.reactivex.BackpressureStrategy.LATEST);
        Intrinsics.checkExpressionValueIsNotNull(create, "Flowable.create({ emitte\u2026kpressureStrategy.LATEST)");
        return create;
    }

    /**
     * Makes the same signed PUT as putPhoto, but with a plain file body of the given MIME type and
     * no progress; it signals only completion or an error.
     */
    public static final io.reactivex.Completable putPhotoCompletable(final String photoPath, final byte[] crc32c, final DirectUploadUrlResponse response, final String mimeType) {
        Intrinsics.checkParameterIsNotNull(photoPath, "photoPath");
        Intrinsics.checkParameterIsNotNull(crc32c, "crc32c");
        Intrinsics.checkParameterIsNotNull(mimeType, "mimeType");
        io.reactivex.Completable completable = io.reactivex.Completable.create(new io.reactivex.CompletableOnSubscribe() {
            @Override
            public final void subscribe(io.reactivex.CompletableEmitter emitter) throws IOException {
                Intrinsics.checkParameterIsNotNull(emitter, "emitter");
                if (response != null) {
                    RequestBody body = RequestBody.create(MediaType.parse(mimeType), new File(photoPath));
                    Request request = new Request.Builder().url(response.directUploadUrl).header("x-goog-hash", "crc32c=" + HexUtil.toBase64(crc32c)).method("PUT", body).build();
                    okhttp3.Response result = HttpClientFactory.buildClient(HttpClientFactory.newClientBuilder()).newCall(request).execute();
                    try {
                        if (result.isSuccessful()) {
                            emitter.onComplete();
                        } else {
                            emitter.onError(new HttpException(Response.error(result.code(), okhttp3.ResponseBody.create(result.body().contentType(), result.body().bytes()))));
                        }
                    } finally {
                        result.close();
                    }
                } else {
                    emitter.onError(new Throwable("Cannot Found URL when uploading " + photoPath));
                }
            }
        }).onErrorResumeNext(new MapperAdapter(
AssetSharingErrors.mapToCompletableError("perform upload")));
        Intrinsics.checkExpressionValueIsNotNull(completable, "Completable.create({ emi\u2026ble(STEP_PERFORM_UPLOAD))");
        return completable;
    }

    /**
     * Success requires a non-null directUrl; otherwise this throws, failing the stream that called
     * it.
     */
    public static final UploadState parseUploadResult(String uploadId, DirectUrlResponse response) {
        String directUrl = response.directUrl;
        if (directUrl == null) {
            throw new RuntimeException("Download Url is empty");
        }
        return new UploadSuccess(uploadId, directUrl);
    }
}
