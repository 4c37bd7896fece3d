package com.welbetia.wallet;

import b.b.x;

import c.c.b.i;

public final class WalletConfig {
    private final c.c.a.a_2<String> walletHomeUrl;
    private final String authUrl;
    private final String locale;
    private final String serviceId;
    private final boolean enabled;
    private final String clientInfo;
    private final x<c.e_2<String, String>> bbidToken;

    private WalletConfig(c.c.a.a_2<String> walletHomeUrl, String authUrl, String locale, String serviceId, boolean enabled, String clientInfo, x<c.e_2<String, String>> bbidToken) {
        this.walletHomeUrl = walletHomeUrl;
        this.authUrl = authUrl;
        this.locale = locale;
        this.serviceId = serviceId;
        this.enabled = enabled;
        this.clientInfo = clientInfo;
        this.bbidToken = bbidToken;
    }

    /**
     * The byte argument is ignored. This overload only exists to reach the private builder
     * constructor.
     */
    public WalletConfig(WalletConfigBuilder builder, byte b) {
        this(builder);
    }

    /**
     * Values are read once from the builder, so later assignments to builder fields do not reach
     * this config.
     */
    private WalletConfig(WalletConfigBuilder builder) {
        c.c.a.a_2<String> walletHomeUrl = builder.walletHomeUrl;
        // Each required field's name is passed to i.a when it is null. enabled is a primitive and
        // has no null case.
        if (walletHomeUrl == null) {
            i.a("walletHomeUrl");
        }
        String authUrl = builder.authUrl;
        if (authUrl == null) {
            i.a("authUrl");
        }
        String locale = builder.locale;
        if (locale == null) {
            i.a("locale");
        }
        String serviceId = builder.serviceId;
        if (serviceId == null) {
            i.a("serviceId");
        }
        boolean enabled = builder.enabled;
        String clientInfo = builder.clientInfo;
        if (clientInfo == null) {
            i.a("clientInfo");
        }
        x<c.e_2<String, String>> bbidToken = builder.bbidToken;
        if (bbidToken == null) {
            i.a("bbidToken");
        }
        this.walletHomeUrl = walletHomeUrl;
        this.authUrl = authUrl;
        this.locale = locale;
        this.serviceId = serviceId;
        this.enabled = enabled;
        this.clientInfo = clientInfo;
        this.bbidToken = bbidToken;
    }

    /**
     * Fields are public and unchecked until a WalletConfig is built from them.
     */
    public static final class WalletConfigBuilder {
        public String authUrl;
        public String serviceId;
        public String locale;
        public c.c.a.a_2<String> walletHomeUrl;
        public String clientInfo;
        public boolean enabled;
        public x<c.e_2<String, String>> bbidToken;
    }
}
