/*
 * Builds the Retrofit bus service API used by every avatar step, and provides the regId lookup
 * that the upload chains zip with. Each createBusServiceApi call makes a new OkHttp client with
 * digest authentication from the token's secret, a token header interceptor and one-minute
 * timeouts. Because the client is new each time, auth caches are not shared between calls.
 * fetchRegId turns the data store's user record into a Single.
 */
package com.welbetia.assetssharing;

import io.reactivex.Single;

import com.welbetia.assetssharing.model.IdsToken;
import com.welbetia.model.DataStore;
import com.welbetia.network2.HttpClientFactory;
import com.welbetia.reactive.TrackedObservables;


import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import retrofit2.CallAdapter;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public final class BusApiFactory {
    public static final BusServiceAPI createBusServiceApi(String serviceUrl,
                                                          IdsToken idsToken) {
        Retrofit.Builder builder = new Retrofit.Builder();
        // Gson decodes response bodies, and the RxJava2 adapter lets the API methods return RxJava
        // types.
        builder.baseUrl(serviceUrl).addConverterFactory((Converter.Factory) GsonConverterFactory.create())
                .addCallAdapterFactory((CallAdapter.Factory) RxJava2CallAdapterFactory.create());
        okhttp3.OkHttpClient.Builder clientBuilder = HttpClientFactory.newClientBuilder();
        String secret = idsToken.secret;
        // Digest credentials use the fixed user name "asset-client" with the token's secret as the
        // password; a server challenge is answered by the authenticator below.
        com.burgstaller.okhttp.digest.Credentials auth = new com.burgstaller.okhttp.digest.Credentials("asset-client", secret);
        okhttp3.Authenticator authSigner = new com.burgstaller.okhttp.digest.DigestAuthenticator(auth);
        Map<String, com.burgstaller.okhttp.digest.CachingAuthenticator> map = new ConcurrentHashMap<>();
        clientBuilder.authenticator(new com.burgstaller.okhttp.CachingAuthenticatorDecorator(authSigner, map));
        Map interceptorAuthCache = new ConcurrentHashMap();
        // The header interceptor runs on every request, while the digest authenticator only runs
        // when a response asks for authentication.
        okhttp3.OkHttpClient.Builder okBuilder = clientBuilder.addInterceptor(new com.burgstaller.okhttp.AuthenticationCacheInterceptor(interceptorAuthCache)).addInterceptor(new AuthTokenInterceptor(idsToken));
        okBuilder.followSslRedirects(true);
        okBuilder.writeTimeout(1L, TimeUnit.MINUTES);
        okhttp3.OkHttpClient okHttpClient = HttpClientFactory.buildClient(okBuilder.readTimeout(1L, TimeUnit.MINUTES).connectTimeout(1L, TimeUnit.MINUTES));
        Object api = builder.client(okHttpClient).build().create(BusServiceAPI.class);
        return (BusServiceAPI) api;
    }

    // Waits until the local user record exists, then emits its regId.
    public static final Single<Long> fetchRegId(DataStore dataStore) {
        BusApiFactory.RegIdProvider localProvider = new BusApiFactory.RegIdProvider(dataStore);
        // take(1) stops at the first matching record, so singleOrError sees at most one item. If
        // the source completes with no match, it emits NoSuchElementException.
        return TrackedObservables.createTracked(localProvider).filter(IsYesPredicate.INSTANCE).take(1L).singleOrError().map(RegIdExtractor.INSTANCE);
    }


    static final class RegIdProvider extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
        private final DataStore account;

        @Override
        public final Object invoke() {
            return account.getMyUser();
        }

        RegIdProvider(DataStore account) {
            super(0);
            this.account = account;
        }
    }
}
