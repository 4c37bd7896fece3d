package com.welbetia.assetssharing;

import b.b.ab;
import b.b.x;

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
    public final x<BusToken> uploadAvatar(x<IdsToken> token,
                                          final String contentType, final byte[] assetMD5) {
        // Null MD5 stays null; otherwise it becomes uppercase hex, e.g. {0x0A, 0xFF} gives "0AFF".
        String assetMD52 = assetMD5 == null ? null : HexUtil.toHex(assetMD5);
        x<Long> regId = BusApiFactory.fetchRegId(this.getAccount());
        // Steps in order: build an API from the token, pair it with the regId to request upload
        // links, pass that result on unchanged, then require all three link fields for the
        // BusToken.
        x<BusToken> map = token
                .c((b.b.d.g_2) new BusServiceFromIdsToken(this))
                .a((ab) regId, (b.b.d.c_2) new AssetUploadUrlCombiner(contentType, assetMD52))
                .a((b.b.d.g_2) PassThroughSingle.INSTANCE)
                .c((b.b.d.g_2) UploadInfoMapper.INSTANCE);
        return map;
    }

    @Override
    public final x<BusToken> uploadAvatarWithType(x<IdsToken> token,
                                                  final String contentType, final byte[] assetMD5) {
        String assetMD52 = assetMD5 == null ? null : HexUtil.toHex(assetMD5);
        x<Long> regId = BusApiFactory.fetchRegId(this.getAccount());
        // Same order as uploadAvatar, but it uses the avatar token endpoint with a null asset
        // name, and failures reaching the last step become AssetSharingException.
        x<BusToken> map
                = token
                .c((b.b.d.g_2) new BusServiceFromTokenAvatar(this))
                .a((ab) regId, (b.b.d.c_2) new AvatarTokenCombiner(contentType, assetMD52))
                .a((b.b.d.g_2) PassThroughSingle2.INSTANCE)
                .c((b.b.d.g_2) UploadInfoFallbackMapper.INSTANCE)
                .d((b.b.d.g_2) TokenErrorMapper.INSTANCE);

        return map;
    }

    @Override
    public final x<Response<TokenResponse>> deleteAvatar2(
            x<IdsToken> token, final long regId) {
        // A fresh API is built for each token emitted.
        x<Response<TokenResponse>> map =
                token.a((b.b.d.g_2) new DeleteAvatarStep(this, regId));
        return map;
    }

    @Override
    public final b.b.b_2 uploadAvatarInfo(x<IdsToken> tokens, final long regId, AssetVariantsResponse avatars) {
        b.b.b_2 completable = tokens.b((b.b.d.g_2) new UpdateAvatarInfoStep(this, regId, avatars));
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

    /**
     * Construction fails with NullPointerException when the remote prefix is null. The prefix is
     * read once here and later used as the base URL.
     */
    AvatarServiceImpl(DataStore account, RemoteConfig remoteConfig) {
        super();

        this.account = account;
        String pref = remoteConfig.getString("global_fqdn_bus_url_prefix");
        if (pref == null) {
            throw new NullPointerException();
        }
        this.fqdnPrefix = pref;
    }
}
