/*
 * Carries the wallet's settings: callers fill the public fields of WalletConfigBuilder and pass it
 * to the constructor, which copies them into final fields after checking that each object-valued
 * one is set.
 */
package com.welbetia.wallet;

import io.reactivex.Single;

import kotlin.jvm.internal.Intrinsics;

public final class WalletConfig {
    /**
     * Supplier of the home URL, stored here without being invoked.
     */
    private final kotlin.jvm.functions.Function0<String> walletHomeUrl;
    private final String authUrl;
    private final String locale;
    private final String serviceId;
    private final boolean enabled;
    private final String clientInfo;
    /**
     * Stored as is; nothing here subscribes to it.
     */
    private final Single<kotlin.Pair<String, String>> bbidToken;

    private WalletConfig(kotlin.jvm.functions.Function0<String> walletHomeUrl, String authUrl, String locale, String serviceId, boolean enabled, String clientInfo, Single<kotlin.Pair<String, String>> bbidToken) {
        this.walletHomeUrl = walletHomeUrl;
        this.authUrl = authUrl;
        this.locale = locale;
        this.serviceId = serviceId;
        this.enabled = enabled;
        this.clientInfo = clientInfo;
        this.bbidToken = bbidToken;
    }

    /**
     * The byte argument is ignored; it delegates to the builder constructor.
     */
    public WalletConfig(WalletConfigBuilder builder, byte b) {
        this(builder);
    }

    public WalletConfig(WalletConfigBuilder builder) {
        kotlin.jvm.functions.Function0<String> walletHomeUrl = builder.walletHomeUrl;
        // throwUninitializedPropertyAccessException throws, so the first unset field, in this
        // order, stops construction and is named in the exception.
        if (walletHomeUrl == null) {
            Intrinsics.throwUninitializedPropertyAccessException("walletHomeUrl");
        }
        String authUrl = builder.authUrl;
        if (authUrl == null) {
            Intrinsics.throwUninitializedPropertyAccessException("authUrl");
        }
        String locale = builder.locale;
        if (locale == null) {
            Intrinsics.throwUninitializedPropertyAccessException("locale");
        }
        String serviceId = builder.serviceId;
        if (serviceId == null) {
            Intrinsics.throwUninitializedPropertyAccessException("serviceId");
        }
        // enabled is a primitive and is not checked; an unset builder leaves it false.
        boolean enabled = builder.enabled;
        String clientInfo = builder.clientInfo;
        if (clientInfo == null) {
            Intrinsics.throwUninitializedPropertyAccessException("clientInfo");
        }
        Single<kotlin.Pair<String, String>> bbidToken = builder.bbidToken;
        if (bbidToken == null) {
            Intrinsics.throwUninitializedPropertyAccessException("bbidToken");
        }
        // Fields are assigned only after every check passes.
        this.walletHomeUrl = walletHomeUrl;
        this.authUrl = authUrl;
        this.locale = locale;
        this.serviceId = serviceId;
        this.enabled = enabled;
        this.clientInfo = clientInfo;
        this.bbidToken = bbidToken;
    }

    /**
     * Plain mutable holder with no validation of its own; checks happen when a WalletConfig is
     * built from it.
     */
    public static final class WalletConfigBuilder {
        public String authUrl;
        public String serviceId;
        public String locale;
        public kotlin.jvm.functions.Function0<String> walletHomeUrl;
        public String clientInfo;
        public boolean enabled;
        public Single<kotlin.Pair<String, String>> bbidToken;
    }
}
