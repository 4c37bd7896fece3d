package com.welbetia.channel;

import c.c.b.j;

import com.welbetia.assetssharing.IdsTokenProvider;

final class IdsTokenSupplier
extends j
implements c.c.a.a_2 {
	public static final IdsTokenSupplier INSTANCE;

	@Override
	public final Object a() {
		// Each call starts a new token fetch. A repository calls it once, in its constructor.
		return IdsTokenProvider.fetchToken("BBIDAuthN_1", "urn:bbid:v1:bbmchannels-alaska");
	}

	static {
		IdsTokenSupplier supplier = new IdsTokenSupplier();
		INSTANCE = supplier;
	}

	IdsTokenSupplier() {
		super(0);
	}
}
