package com.welbetia.assetssharing;

import b.b.x;

import com.welbetia.assetssharing.model.IdsToken;
import com.welbetia.model.DataStore;
import com.welbetia.network2.HttpClientFactory;
import com.welbetia.reactive.TrackedObservables;

import e.u;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import retrofit2.CallAdapter;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public final class BusApiFactory {
    /**
     * Every call builds a new client and API for one token; nothing here is cached between calls.
     */
    public static final BusServiceAPI createBusServiceApi(String serviceUrl,
                                                          IdsToken idsToken) {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(serviceUrl).addConverterFactory((Converter.Factory) GsonConverterFactory.create())
                .addCallAdapterFactory((CallAdapter.Factory) RxJava2CallAdapterFactory.create());
        e.x.a_2 clientBuilder = HttpClientFactory.newClientBuilder();
        String secret = idsToken.secret;
        // The token's secret is paired with the fixed client name "asset-client".
        com.c.a.a.b_2 auth = new com.c.a.a.b_2("asset-client", secret);
        e.b_2 authSigner = (e.b_2) (new com.c.a.a.c_2(auth));
        // These maps are created per call, so no entries are shared between APIs built for
        // different tokens.
        Map<String, com.c.a.a.a_2> map = new ConcurrentHashMap<>();
        clientBuilder.r = (e.b_2) (new com.c.a.b_2(authSigner, map));
        Map map1 = new ConcurrentHashMap();
        // The map-based interceptor is added before the X-BBID-Token one.
        e.x.a_2 okBuilder = clientBuilder.a((u) (new com.c.a.a_2(map1))).a((u) (new AuthTokenInterceptor(idsToken)));
        okBuilder.u = true;
        okBuilder.z = e.x.a_2.a("timeout", 1L, TimeUnit.MINUTES);
        // Both one-minute limits are set before the client is built.
        e.x okHttpClient = HttpClientFactory.buildClient(okBuilder.b(1L, TimeUnit.MINUTES).a(1L, TimeUnit.MINUTES));
        Object api = builder.client(okHttpClient).build().create(BusServiceAPI.class);
        return (BusServiceAPI) api;
    }

    // Waits until the local user record exists, then emits its regId.
    public static final x<Long> fetchRegId(DataStore $receiver) {
        BusApiFactory.RegIdProvider localProvider = new BusApiFactory.RegIdProvider($receiver);
        // Only the first record reporting YES is used. If the source ends before one does, the
        // result fails instead of emitting.
        x<Long> regId =
                TrackedObservables.createTracked((c.c.a.a_2) localProvider).filter((b.b.d.p) IsYesPredicate.INSTANCE).take(1L).singleOrError().c((b.b.d.g_2) RegIdExtractor.INSTANCE);
        return regId;
    }


    static final class RegIdProvider extends c.c.b.j implements c.c.a.a_2 {
        private final DataStore account;

        @Override
        public final Object a() {
            return account.getMyUser();
        }

        RegIdProvider(DataStore account) {
            super(0);
            this.account = account;
        }
    }
}
