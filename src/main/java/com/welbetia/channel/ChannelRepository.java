package com.welbetia.channel;

import b.b.d.g_2;

import c.c.b.i;

import com.welbetia.assetssharing.HeaderInterceptor;
import com.welbetia.assetssharing.model.IdsToken;
import com.welbetia.channel.remote.ChannelApi;
import com.welbetia.coreconfig.RemoteConfig;
import com.welbetia.network2.HttpClientFactory;

import e.u;
import e.x;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public final class ChannelRepository implements ChannelBase {
    final RemoteConfig config;

    private final List<String> channelIds;
    final x httpClient;
    private final b.b.x<ChannelApi> channelApi;
	private final c.c.a.a_2<b.b.x<IdsToken>> idsTokenProvider;
	private final b.b.i.b_2<Object> tokenSubject;
	private final WeakHashMap<String, Object> cache;
	private b.b.x<IdsToken> cachedIdsToken;
	private String channelsUrlPrefix;

    private ChannelRepository(RemoteConfig config) {
        this(config,
             createHttpClient(),
             (c.c.a.a_2) IdsTokenSupplier.INSTANCE);
    }
    private static x createHttpClient() {
        return HttpClientFactory.buildClient(HttpClientFactory.newClientBuilder());
	}

	private ChannelRepository(RemoteConfig config, x httpClient, c.c.a.a_2<? extends b.b.x<IdsToken>> idsTokenProvider) {
        this.config = config;
        this.httpClient = httpClient;
		this.channelsUrlPrefix = config.getString("global_fqdn_channels_url_prefix");
		this.idsTokenProvider = (c.c.a.a_2<b.b.x<IdsToken>>)idsTokenProvider;

		// the token is requested once and cached
		b.b.x<IdsToken> idsToken = this.idsTokenProvider.a().b();

		// The token is requested once, in this constructor, and kept for later use.
		cachedIdsToken = idsToken;

		tokenSubject = b.b.i.b_2.c();
        cache = new WeakHashMap<String, Object>();
		channelIds = new ArrayList<String>();

		// Each ChannelApi is bound to one token. Its client authenticates with the token secret
		// and adds the token header.
		channelApi = idsToken.c(new g_2() {
			@Override
			public final Object a(Object tokenObject) {
				try {
					IdsToken token = (IdsToken) tokenObject;
					i.b(token, "token");
					// The URL prefix is read from config again when the token arrives, not taken
					// from channelsUrlPrefix.
					String channelsUrl = ChannelRepository.this.config.getString("global_fqdn_channels_url_prefix");
					CharSequence channelsUrlChars = (CharSequence)channelsUrl;
					boolean channelsUrlIsValid;
					boolean urlIsEmpty;
					// A null or empty prefix fails the stream with IllegalStateException instead
					// of building Retrofit without a base URL.
					if(channelsUrlChars != null && channelsUrlChars.length() != 0) {
						urlIsEmpty = false;
					} else {
						urlIsEmpty = true;
					}

					channelsUrlIsValid = !urlIsEmpty;
					if(!channelsUrlIsValid) {
						throw (Throwable)(new IllegalStateException("channels url is invalid".toString()));
					} else {
						Retrofit.Builder retrofitBuilder = (new Retrofit.Builder())
								.baseUrl(channelsUrl);
						x httpClient = ChannelRepository.this.httpClient;
						i.b(httpClient, "$receiver");
						i.b(token, "token");
						i.b("Device-Alaska", "username");
						x.a_2 clientBuilder = new x.a_2(httpClient);
						// authenticate as the device user with the token secret
						clientBuilder.r = (e.b_2) new com.c.a.a.c_2(new com.c.a.a.b_2("Device-Alaska", token.secret));
						x.a_2 httpBuilder = clientBuilder.a((u)(new HeaderInterceptor(token)));
						i.a(httpBuilder, "newBuilder()\n        .au\u2026eed(withHeader)\n        }");
						return retrofitBuilder
								.client(httpBuilder.a())
								.addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(b.b.j.a_2.b()))
								.addConverterFactory(GsonConverterFactory.create())
								.build()
								.create(ChannelApi.class);
					}
				} catch (Throwable thrown) {
					// rethrow$ throws the original throwable unchecked, so checked exceptions
					// leave the mapping function unwrapped.
					throw rethrow$(thrown);
				}
			}

			private <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
				throw (T) thrown;
			}
		}).b();
		i.a(channelApi, "idsToken.map { token ->\n\u2026class.java)\n    }.cache()");
    }

    /**
     * The byte parameter is unused. It only tells this public constructor apart from the private
     * one that takes config alone.
     */
    public ChannelRepository(RemoteConfig config, byte unused) {
        this(config);
    }
}
