/*
 * Turns a successful delete response into the call that removes the asset from the asset server.
 * The body is read as a TokenResponse. A null body, token or asset server URL throws
 * IllegalStateException, which becomes an error inside flatMapCompletable. Otherwise a client is
 * built from the token, and deleteAvatarSuccess is called with the URL.
 */
package com.welbetia.assetssharing;

import com.welbetia.assetssharing.model2.TokenResponse;

import retrofit2.Response;

final class DeleteTokenMapper<T, R> implements io.reactivex.functions.Function {
    public static final DeleteTokenMapper INSTANCE;
    
    @Override
    public final R apply(Object obj) {
    		final Response response = (Response) obj;
    		kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(response, "response");

					Object body = response.body();
					if (body == null) {
						throw new IllegalStateException("Invalid response body from BUS");
					} else {
						TokenResponse it = (TokenResponse) body;
						String token = it.token;
						if (token == null) {
							throw new IllegalStateException("Invalid delete token response from BUS");
						} else {
							String assetUrl = it.assetServerUrl;
							if (assetUrl == null) {
								throw new IllegalStateException("Invalid delete url response from BUS");
							} else {
								AssetUploadClient client = AssetUploadHelperKt.createApi(token);
								return (R) client.api.deleteAvatarSuccess(assetUrl);
							}
						}
					}
            }
    
    DeleteTokenMapper() {
        
    }
    
    static {
        INSTANCE = new DeleteTokenMapper();
    }
}
