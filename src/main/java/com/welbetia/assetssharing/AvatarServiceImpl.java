/*
 * Implements the avatar calls as RxJava chains that, for each IdsToken, build a fresh bus service
 * API against the remote-configured URL prefix and call one endpoint on it. The two upload chains
 * also wait for the local user's regId and zip it with the API before the call. They then turn the
 * returned upload links into a BusToken. Delete and info updates take the regId from the caller
 * instead.
 */
package com.welbetia.assetssharing;

import io.reactivex.SingleSource;
import io.reactivex.Single;

import com.welbetia.assetssharing.model.BusToken;
import com.welbetia.assetssharing.model.IdsToken;
import com.welbetia.assetssharing.model2.AssetVariantsResponse;
import com.welbetia.assetssharing.model2.TokenResponse;
import com.welbetia.coreconfig.RemoteConfig;
import com.welbetia.model.DataStore;

import retrofit2.Response;

public final class AvatarServiceImpl implements AvatarService {
    private final DataStore account;
    private final String fqdnPrefix;

    @Override
    public final Single<BusToken> uploadAvatar(Single<IdsToken> token,
                                          final String contentType, final byte[] assetMD5) {
        // A null MD5 stays null; otherwise, for example, {0x0A, 0xFF} becomes "0AFF".
        String assetMD5Hex = assetMD5 == null ? null : HexUtil.toHex(assetMD5);
        Single<Long> regId = BusApiFactory.fetchRegId(this.getAccount());
        // zipWith pairs the API with the regId, and the combiner's result is flattened. The links
        // are then checked field by field, so a missing token or URL fails the Single with
        // NullPointerException.
        Single<BusToken> map = token
                .map(new BusServiceFromIdsToken(this))
                .zipWith((SingleSource) regId, new AssetUploadUrlCombiner(contentType, assetMD5Hex))
                .flatMap(PassThroughSingle.INSTANCE)
                .map(UploadInfoMapper.INSTANCE);
        return map;
    }

    @Override
    public final Single<BusToken> uploadAvatarWithType(Single<IdsToken> token,
                                                  final String contentType, final byte[] assetMD5) {
        String assetMD5Hex = assetMD5 == null ? null : HexUtil.toHex(assetMD5);
        Single<Long> regId = BusApiFactory.fetchRegId(this.getAccount());
        Single<BusToken> map
                = token
                .map(new BusServiceFromTokenAvatar(this))
                .zipWith((SingleSource) regId, new AvatarTokenCombiner(contentType, assetMD5Hex))
                .flatMap(PassThroughSingle2.INSTANCE)
                .map(UploadInfoFallbackMapper.INSTANCE)
                .onErrorResumeNext(TokenErrorMapper.INSTANCE);

        return map;
    }

    @Override
    public final Single<Response<TokenResponse>> deleteAvatar2(
            Single<IdsToken> token, final long regId) {
        Single<Response<TokenResponse>> map =
                token.flatMap(new DeleteAvatarStep(this, regId));
        return map;
    }

    @Override
    public final io.reactivex.Completable uploadAvatarInfo(Single<IdsToken> tokens, final long regId, AssetVariantsResponse avatars) {
        io.reactivex.Completable completable = tokens.flatMapCompletable(new UpdateAvatarInfoStep
(this, regId, avatars));
        return completable;
    }

    @Override
    public final DataStore getAccount() {
        return this.account;
    }

    @Override
    public final String getFqdnPrefix(){
        return fqdnPrefix;
    }

    AvatarServiceImpl(DataStore account, RemoteConfig remoteConfig) {
        super();

        this.account = account;
        // A missing key makes construction throw NullPointerException, so fqdnPrefix is never null
        // afterward.
        String pref = remoteConfig.getString("global_fqdn_bus_url_prefix");
        if (pref == null) {
            throw new NullPointerException();
        }
        this.fqdnPrefix = pref;
    }
}
