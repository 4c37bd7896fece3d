/*
 * Declares the avatar operations that AvatarServiceImpl provides, plus the two accessors those
 * operations depend on. getAccount supplies the data store from which the user's regId is read,
 * and getFqdnPrefix supplies the base URL that each freshly built API uses. The upload methods
 * yield a BusToken holding an upload token and URLs, while the info upload completes without a
 * value.
 */
package com.welbetia.assetssharing;

import io.reactivex.Single;

import com.welbetia.assetssharing.model.BusToken;
import com.welbetia.assetssharing.model.IdsToken;
import com.welbetia.assetssharing.model2.AssetVariantsResponse;
import com.welbetia.assetssharing.model2.TokenResponse;
import com.welbetia.model.DataStore;

import retrofit2.Response;

/**
 * Avatar upload, delete and info calls; each takes the token as an Single and builds its API from that
 * token and getFqdnPrefix().
 */
public interface AvatarService {
    AvatarServiceCompanion Companion = new AvatarServiceCompanion((byte) 0);

    Single<BusToken> uploadAvatar(Single<IdsToken> token, String file, byte[] md5);

    Single<BusToken> uploadAvatarWithType(Single<IdsToken> token, String contentType, byte[] md5);

    Single<Response<TokenResponse>> deleteAvatar2(Single<IdsToken> token, long regId);

    io.reactivex.Completable uploadAvatarInfo(Single<IdsToken> token, long regId, AssetVariantsResponse avatars);

    DataStore getAccount();

    String getFqdnPrefix();


    final class AvatarServiceCompanion {
        private AvatarServiceCompanion() {
        }

        /**
         * Public constructor ignores its byte and delegates to the private one.
         */
        public AvatarServiceCompanion(byte marker) {
            this();
        }
    }

    final class AvatarServiceDefaults {
    }
}
