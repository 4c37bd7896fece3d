package com.welbetia.assetssharing;

import b.b.x;

import com.zennonix.app.AppLogger;
import com.welbetia.assetssharing.error.AssetSharingErrors;
import com.welbetia.assetssharing.model.BusToken;

/**
 * Runs one upload once the upload token arrives, using the token, the url fields it carries, and
 * the parent's path and mime type.
 */
final class UploadTokenFlowMapper<T, R> implements b.b.d.g_2 {
    
    final HashToUploadTokenMapper parent;
    final byte[] crc32;

    @Override
    public final R a(Object o) {
        BusToken token = (BusToken) o;
        c.c.b.i.b(token, "token");
        AssetSharingService2 service = this.parent.service;
        x idsToken = this.parent.idsToken;
        String path = this.parent.path;
        byte[] crc32 = this.crc32;
        String mimeType = this.parent.mimeType;
        String tokenValue = token.token;
        c.c.b.i.a(tokenValue, "uploadToken.token");
        // The token value authorizes every call made through client below.
        AssetUploadClient client = AssetUploadHelperKt.createApi(tokenValue);
        AppLogger.logInfo("AssetSharingService Upload Token Retrieved, retrieve upload url");
        String uploadLocationUrl = token.uploadLocationUrl;
        c.c.b.i.a(uploadLocationUrl, "uploadToken.uploadLocationUrl");
        // The upload url is fetched from uploadLocationUrl, and UploadUrlMapper then puts the file
        // there.
        b.b.b_2 upload = client
        		.requestUploadUrl(uploadLocationUrl)
						.b((b.b.d.g_2)(new UploadUrlMapper(service, token, path, crc32, mimeType, idsToken)));
        String uploadCompletedUrl = token.uploadCompletedUrl;
        c.c.b.i.a(uploadCompletedUrl, "uploadToken.uploadCompletedUrl");
        c.c.b.i.b(uploadCompletedUrl, "uploadCompletedUrl");
        // Confirms the upload at uploadCompletedUrl. Failures in this step are labelled "upload
        // completed" for analytics.
        x completed = client.api.uploadAvatarSuccess(uploadCompletedUrl).d((b.b.d.g_2)(new FunctionAdapter(AssetSharingErrors.mapToSingleError("upload completed"))));
        c.c.b.i.a(completed, "api.uploadAvatarSuccess(\u2026e(STEP_UPLOAD_COMPLETED))");
        b.b.d.f_2 onSubscribe = (b.b.d.f_2) UploadSucceededHandler.INSTANCE;
        b.b.e.b.b_2.a(onSubscribe, "onSubscribe is null");
        
        // Joins the file upload, the confirmation with RetrieveDownloadUrlFunction storing the
        // avatar info, and UploadCompletedAction.
        return (R) upload
                .a((b.b.f_2) b.b.h.a_2.a(new b.b.e.e.e.c_2(completed, onSubscribe))
                		.b((b.b.d.g_2)(new MapperAdapter((c.c.a.b_2)(new RetrieveDownloadUrlFunction(service, idsToken))))))
                .a(b.b.a.b.a_2.a())
                .a((b.b.f_2) b.b.b_2.a((b.b.d.a_2) (new UploadCompletedAction(service, token, path, crc32, mimeType, idsToken))));
    }

    UploadTokenFlowMapper(HashToUploadTokenMapper parent, byte[] crc32) {
        this.parent = parent;
        this.crc32 = crc32;
    }
}
