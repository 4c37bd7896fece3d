package com.welbetia.assetssharing;

import io.reactivex.SingleOnSubscribe;
import io.reactivex.Single;

final class ChallengeOnErrorFn<T, R> implements io.reactivex.functions.Function {
    public static final ChallengeOnErrorFn INSTANCE = new ChallengeOnErrorFn();

    @Override
    public final Object apply(Object error) {
        String type = "BBIDAuthN_1";
        String appliesTo = "urn:bbid:v1:APP_ID";
        Single challenge1 = Single.create((SingleOnSubscribe)(new ChallengeEmitter()));
        Single challengeThenMap = challenge1.flatMap((io.reactivex.functions.Function)(new CacheTokenMapper(type, appliesTo)));
        return challengeThenMap;
    }
}
