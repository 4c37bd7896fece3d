/*
 * Stateless singleton Function0 that ChannelRepository uses by default; each invoke asks
 * IdsTokenProvider for a token using two fixed strings.
 */
package com.welbetia.channel;

import kotlin.jvm.internal.Lambda;

import com.welbetia.assetssharing.IdsTokenProvider;

final class IdsTokenSupplier
extends Lambda
implements kotlin.jvm.functions.Function0 {
	public static final IdsTokenSupplier INSTANCE;

	@Override
	public final Object invoke() {
		return IdsTokenProvider.fetchToken("BBIDAuthN_1", "urn:bbid:v1:bbmchannels-alaska");
	}

	static {
		IdsTokenSupplier supplier = new IdsTokenSupplier();
		INSTANCE = supplier;
	}

	IdsTokenSupplier() {
		// Arity zero matches Function0.
		super(0);
	}
}
