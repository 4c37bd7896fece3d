package com.welbetia.assetssharing;

import b.b.h_2;
import b.b.i_2;
import b.b.j_2;

import c.c.b.i;

import com.welbetia.assetssharing.error.AssetSharingErrors;
import com.welbetia.assetssharing.error.AssetSharingException;
import com.welbetia.assetssharing.model.BusToken;
import com.welbetia.assetssharing.model.UploadInProgress;
import com.welbetia.assetssharing.model.UploadState;
import com.welbetia.assetssharing.model.UploadSuccess;
import com.welbetia.assetssharing.model2.DirectUrlResponse;
import com.welbetia.assetssharing.model2.DirectUploadUrlResponse;
import com.welbetia.network2.HttpClientFactory;

import e.aa;
import e.ab;
import e.ac;
import e.u;
import e.v;
import e.x;

import java.io.File;
import java.io.IOException;

import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public final class AssetUploadHelperKt {
    /**
     * Builds a client whose requests all carry the given token as a bearer Authorization header,
     * through AuthInterceptor.
     */
    public static final AssetUploadClient createApi(String token) {
        i.b(token, "token");
        i.b(token, "token");
        Retrofit.Builder builder = new Retrofit.Builder().baseUrl("https://www.service.example").addConverterFactory(GsonConverterFactory.create()).addCallAdapterFactory(RxJava2CallAdapterFactory.create());
        x client = HttpClientFactory.buildClient(HttpClientFactory.newClientBuilder().a((u) new AuthInterceptor(token)));
        i.a(client, "newOkHttpClientBuilder()\u2026      .buildWithLogging()");
        Object create = builder.client(client).build().create(AssetServiceApi.class);
        i.a(create, "Retrofit.Builder()\n     \u2026etServiceApi::class.java)");
        return new AssetUploadClient((AssetServiceApi) create);
    }

    /**
     * Runs the whole upload once the token arrives. TokenUploadMapper yields progress states and
     * then UploadSuccess. A 401 or 403 anywhere in that chain surfaces as IdsTokenExpired.
     */
    public static final h_2<UploadState> uploadPhotoAsync(String feedId, String photoPath, byte[] crc32c, b.b.x<BusToken> tokenAsync) {
        i.b(feedId, "feedId");
        i.b(photoPath, "photoPath");
        i.b(crc32c, "crc32c");
        i.b(tokenAsync, "tokenAsync");
        h_2 flowable = tokenAsync.c().a((b.b.d.g_2) new TokenUploadMapper(feedId, photoPath, crc32c));
        i.a(flowable, "tokenAsync.toFlowable().\u2026        }\n            }\n}");
        return flowable;
    }

    /**
     * Fetches the download url from the token's upload-completed url and turns it into an
     * UploadSuccess for uploadId. Failed attempts are retried according to shouldRetry through
     * RetryPredicate.
     */
    public static final h_2<UploadState> completeUpload(AssetUploadClient assetApi, final String uploadId, BusToken token) {
        i.b(assetApi, "assetApi");
        i.b(uploadId, "uploadId");
        i.b(token, "token");
        String uploadCompletedUrl = token.uploadCompletedUrl;
        i.a(uploadCompletedUrl, "token.uploadCompletedUrl");
        i.b(uploadCompletedUrl, "uploadCompletedUrl");
        b.b.x single = assetApi.api.getDownloadUrl(uploadCompletedUrl).c((b.b.d.g_2) new b.b.d.g_2() {
            @Override
            public final Object a(Object o) {
                DirectUrlResponse response = (DirectUrlResponse) o;
                i.b(response, "response");
                i.a(response, "response");
                return parseUploadResult(uploadId, response);
            }
        });
        c.c.a.c_2 predicate = (c.c.a.c_2) RetryPredicate.INSTANCE;
        h_2 flowable = single.a((b.b.d.d_2) (predicate == null ? null : new BiPredicateWrapper(predicate))).c();
        i.a(flowable, "assetApi\n        .upload\u2026ry)\n        .toFlowable()");
        return flowable;
    }

    // Unwraps AssetSharingException causes; I/O errors and 5xx responses are retried up to five times.
    public static final boolean shouldRetry(int retryCount, Throwable error) {
        Throwable cause = error;
        // Only AssetSharingException wrappers are unwrapped. Any other type, including a null
        // cause at the end of the chain, stops the walk with false.
        while (!(cause instanceof HttpException)) {
            if (cause instanceof IOException) {
                return retryCount < 5;
            }
            if (!(cause instanceof AssetSharingException)) {
                return false;
            }
            cause = cause.getCause();
        }
        // Counts 0 to 4 may retry, and at 5 every error stops. For example, a 503 on count 2
        // retries, while a 404 never does.
        if (retryCount < 5) {
            int code = ((HttpException) cause).code();
            boolean z = 500 <= code && 599 >= code;
            if (z) {
                return true;
            }
        }
        return false;
    }

    /**
     * Emits progress while the file is written, then UploadInProgress at 100 on a successful
     * status. A failed status becomes an HttpException with its code and body. A null response
     * fails with a plain Throwable before any request is sent.
     */
    public static final h_2<UploadState> putPhoto(final String uploadId, final String photoPath, final byte[] crc32c, final DirectUploadUrlResponse response) {
        i.b(uploadId, "uploadId");
        i.b(photoPath, "photoPath");
        i.b(crc32c, "crc32c");
        h_2<UploadState> create = h_2.a((j_2) new j_2() {
            @Override
            public final void a(i_2 emitter) throws IOException {
                i.b(emitter, "emitter");
                if (response != null) {
                    ProgressRequestBody body = new ProgressRequestBody(uploadId, v.a("image/jpeg"), new File(photoPath), (b.b.g_2) emitter);
                    // The base64 CRC32C in x-goog-hash must describe exactly the bytes of
                    // photoPath, or the storage side can reject the PUT.
                    aa request = new aa.a_2().a(response.directUploadUrl).b("x-goog-hash", "crc32c=" + HexUtil.toBase64(crc32c)).a("PUT", body).a();
                    ac result = HttpClientFactory.buildClient(HttpClientFactory.newClientBuilder()).a(request).b();
                    if (result.a()) {
                        emitter.a(new UploadInProgress(uploadId, 100));
                    } else {
                        emitter.a((Throwable) new HttpException(Response.error(result.c, result.g)));
                    }
                } else {
                    emitter.a(new Throwable("Cannot Found URL"));
                }
                emitter.y_();
            }
        }, b.b.a_2.LATEST);
        i.a(create, "Flowable.create({ emitte\u2026kpressureStrategy.LATEST)");
        return create;
    }

    /**
     * Performs the same PUT as putPhoto, but with the caller's mime type and no progress events.
     * Errors are mapped as the "perform upload" step.
     */
    public static final b.b.b_2 putPhotoCompletable(final String photoPath, final byte[] crc32c, final DirectUploadUrlResponse response, final String mimeType) {
        i.b(photoPath, "photoPath");
        i.b(crc32c, "crc32c");
        i.b(mimeType, "mimeType");
        b.b.b_2 completable = b.b.b_2.a((b.b.e_2) new b.b.e_2() {
            @Override
            public final void a(b.b.c_2 emitter) throws IOException {
                i.b(emitter, "emitter");
                if (response != null) {
                    ab body = ab.create(v.a(mimeType), new File(photoPath));
                    aa request = new aa.a_2().a(response.directUploadUrl).b("x-goog-hash", "crc32c=" + HexUtil.toBase64(crc32c)).a("PUT", body).a();
                    ac result = HttpClientFactory.buildClient(HttpClientFactory.newClientBuilder()).a(request).b();
                    if (result.a()) {
                        emitter.a();
                    } else {
                        emitter.a((Throwable) new HttpException(Response.error(result.c, result.g)));
                    }
                } else {
                    emitter.a(new Throwable("Cannot Found URL when uploading " + photoPath));
                }
            }
        }).a((b.b.d.g_2) new MapperAdapter(AssetSharingErrors.mapToCompletableError("perform upload")));
        i.a(completable, "Completable.create({ emi\u2026ble(STEP_PERFORM_UPLOAD))");
        return completable;
    }

    /**
     * Only a null url fails. An empty string still produces UploadSuccess.
     */
    public static final UploadState parseUploadResult(String uploadId, DirectUrlResponse response) {
        String directUrl = response.directUrl;
        if (directUrl == null) {
            RuntimeException runtimeException = new RuntimeException("Download Url is empty");
            throw runtimeException;
        }
        UploadSuccess uploadSuccess = new UploadSuccess(uploadId, directUrl);
        return uploadSuccess;
    }
}
