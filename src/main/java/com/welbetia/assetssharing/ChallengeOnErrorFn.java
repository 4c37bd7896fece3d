/*
 * Error-recovery function that ignores the error it receives. It returns a new Single from
 * ChallengeEmitter, flat-mapped through CacheTokenMapper with the two fixed strings below.
 */
package com.welbetia.assetssharing;

import io.reactivex.Single;

final class ChallengeOnErrorFn<T, R> implements io.reactivex.functions.Function {
    public static final ChallengeOnErrorFn INSTANCE = new ChallengeOnErrorFn();

    @Override
    public final Object apply(Object error) {
        String type = "BBIDAuthN_1";
        String appliesTo = "urn:bbid:v1:APP_ID";
        Single challenge = Single.create(new ChallengeEmitter());
        return challenge.flatMap(new CacheTokenMapper(type, appliesTo));
    }
}
