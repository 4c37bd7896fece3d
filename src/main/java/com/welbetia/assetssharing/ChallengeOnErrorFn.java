package com.welbetia.assetssharing;

import b.b.aa;
import b.b.x;

final class ChallengeOnErrorFn<T, R> implements b.b.d.g_2 {
    public static final ChallengeOnErrorFn INSTANCE = new ChallengeOnErrorFn();

    @Override
    public final Object a(Object error) {
        String type = "BBIDAuthN_1";
        String appliesTo = "urn:bbid:v1:APP_ID";
        x challenge1 = x.a((aa)(new ChallengeEmitter()));
        x challengeThenMap = challenge1.a((b.b.d.g_2)(new CacheTokenMapper(type, appliesTo)));
        return challengeThenMap;
    }
}
