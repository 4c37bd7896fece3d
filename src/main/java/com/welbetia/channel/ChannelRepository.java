/*
 * Builds a Retrofit client for the channels service that authenticates with a device identity
 * token. The constructor gets the token Single from a supplied provider and caches it. It then
 * maps that Single into a ChannelApi whose OkHttp client adds digest authentication and token
 * headers, and caches the result as well. As a result, the token request is subscribed to at most
 * once, and every subscriber shares one built client. The public constructor uses the default HTTP
 * client and IdsTokenSupplier.
 */
package com.welbetia.channel;

import io.reactivex.functions.Function;

import kotlin.jvm.internal.Intrinsics;

import com.welbetia.assetssharing.HeaderInterceptor;
import com.welbetia.assetssharing.model.IdsToken;
import com.welbetia.channel.remote.ChannelApi;
import com.welbetia.coreconfig.RemoteConfig;
import com.welbetia.network2.HttpClientFactory;

import okhttp3.OkHttpClient;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public final class ChannelRepository implements ChannelBase {
    final RemoteConfig config;

    private final List<String> channelIds;
    final OkHttpClient httpClient;
    private final io.reactivex.Single<ChannelApi> channelApi;
	private final kotlin.jvm.functions.Function0<io.reactivex.Single<IdsToken>> idsTokenProvider;
	private final io.reactivex.subjects.BehaviorSubject<Object> tokenSubject;
	private final WeakHashMap<String, Object> cache;
	private io.reactivex.Single<IdsToken> cachedIdsToken;
	private String channelsUrlPrefix;

    /**
     * Fills in the default HTTP client and IdsTokenSupplier.INSTANCE as the token provider.
     */
    private ChannelRepository(RemoteConfig config) {
        this(config,
             createHttpClient(),
             IdsTokenSupplier.INSTANCE);
    }
    private static OkHttpClient createHttpClient() {
        return HttpClientFactory.buildClient(HttpClientFactory.newClientBuilder());
	}

	private ChannelRepository(RemoteConfig config, OkHttpClient httpClient, kotlin.jvm.functions.Function0<? extends io.reactivex.Single<IdsToken>> idsTokenProvider) {
        this.config = config;
        this.httpClient = httpClient;
		this.channelsUrlPrefix = config.getString("global_fqdn_channels_url_prefix");
		// The cast is sound because Function0 only returns values, so anything it yields is a
		// Single of IdsToken.
		this.idsTokenProvider = (kotlin.jvm.functions.Function0<io.reactivex.Single<IdsToken>>)idsTokenProvider;

		// the token is requested once and cached
		io.reactivex.Single<IdsToken> idsToken = this.idsTokenProvider.invoke().cache();

		// This is the same cached Single that channelApi maps, so both share one token result.
		cachedIdsToken = idsToken;

		tokenSubject = io.reactivex.subjects.BehaviorSubject.create();
        cache = new WeakHashMap<String, Object>();
		channelIds = new ArrayList<String>();

		channelApi = idsToken.map(new Function() {
			@Override
			public final Object apply(Object tokenObject) {
				try {
					IdsToken token = (IdsToken) tokenObject;
					Intrinsics.checkParameterIsNotNull(token, "token");
					// Reads the base URL from config when the token arrives, rather than reusing
					// channelsUrlPrefix.
					String channelsUrl = ChannelRepository.this.config.getString("global_fqdn_channels_url_prefix");
					CharSequence channelsUrlChars = (CharSequence)channelsUrl;
					boolean channelsUrlIsValid;
					boolean urlIsEmpty;
					// A null or zero-length URL ends in IllegalStateException, which becomes the
					// error of channelApi.
					if(channelsUrlChars != null && channelsUrlChars.length() != 0) {
						urlIsEmpty = false;
					} else {
						urlIsEmpty = true;
					}

					channelsUrlIsValid = !urlIsEmpty;
					if(!channelsUrlIsValid) {
						throw new IllegalStateException("channels url is invalid");
					} else {
						Retrofit.Builder retrofitBuilder = (new Retrofit.Builder())
								.baseUrl(channelsUrl);
						OkHttpClient httpClient = ChannelRepository.this.httpClient;
						Intrinsics.checkParameterIsNotNull(httpClient, "$receiver");
						Intrinsics.checkParameterIsNotNull(token, "token");
						Intrinsics.checkParameterIsNotNull("Device-Alaska", "username");
						// newBuilder leaves the base httpClient unchanged, so only this derived
						// client carries the authenticator and interceptor.
						OkHttpClient.Builder clientBuilder = httpClient.newBuilder();
						// authenticate as the device user with the token secret
						clientBuilder.authenticator(new com.burgstaller.okhttp.digest.DigestAuthenticator(new com.burgstaller.okhttp.digest.Credentials("Device-Alaska", token.secret)));
						OkHttpClient.Builder httpBuilder = clientBuilder.addInterceptor(new HeaderInterceptor(token));
						Intrinsics.checkExpressionValueIsNotNull(httpBuilder, "newBuilder()\n        .au\u2026eed(withHeader)\n        }");
						// Calls returned by ChannelApi subscribe on the io scheduler.
						return retrofitBuilder
								.client(httpBuilder.build())
								.addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(io.reactivex.schedulers.Schedulers.io()))
								.addConverterFactory(GsonConverterFactory.create())
								.build()
								.create(ChannelApi.class);
					}
				} catch (Throwable thrown) {
					// rethrow$ relies on generic erasure to throw the original Throwable
					// unwrapped, even when it is checked.
					throw rethrow$(thrown);
				}
			}

			private <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
				throw (T) thrown;
			}
		}).cache();
		Intrinsics.checkExpressionValueIsNotNull(channelApi, "idsToken.map { token ->\n\u2026class.java)\n    }.cache()");
    }

    /**
     * The byte argument is ignored.
     */
    public ChannelRepository(RemoteConfig config, byte unused) {
        this(config);
    }
}
