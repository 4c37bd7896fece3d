package com.welbetia.assetssharing;

import b.b.x;

import com.welbetia.assetssharing.model.BusToken;
import com.welbetia.assetssharing.model.IdsToken;
import com.welbetia.assetssharing.model2.AssetVariantsResponse;
import com.welbetia.assetssharing.model2.TokenResponse;
import com.welbetia.model.DataStore;

import retrofit2.Response;

/**
 * Avatar upload, delete and info calls; each takes the token as an x and builds its API from that
 * token and getFqdnPrefix().
 */
public interface AvatarService {
    AvatarServiceCompanion Companion = new AvatarServiceCompanion((byte) 0);

    /**
     * The implementation passes the second argument on as the content type.
     */
    x<BusToken> uploadAvatar(x<IdsToken> token, String file, byte[] md5);

    x<BusToken> uploadAvatarWithType(x<IdsToken> token, String contentType, byte[] md5);

    x<Response<TokenResponse>> deleteAvatar2(x<IdsToken> token, long regId);

    b.b.b_2 uploadAvatarInfo(x<IdsToken> token, long regId, AssetVariantsResponse avatars);

    DataStore getAccount();

    String getFqdnPrefix();


    final class AvatarServiceCompanion {
        private AvatarServiceCompanion() {
        }

        /**
         * The marker value is ignored; this only forwards to the private constructor.
         */
        public AvatarServiceCompanion(byte marker) {
            this();
        }
    }

    /**
     * Declares no members.
     */
    final class AvatarServiceDefaults {
    }
}
