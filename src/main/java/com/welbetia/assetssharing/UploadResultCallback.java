/*
 * Receives the result of doUploadPhoto on the main thread. A non-null UploadSuccess is logged and
 * sent to the data store as PhotoUploaded, with its download URL and feed id. Otherwise the error
 * is logged and nothing is sent.
 */
package com.welbetia.assetssharing;

import com.zennonix.app.AppLogger;
import com.welbetia.assetssharing.model.UploadSuccess;
import com.welbetia.model.ChannelConstants;

final class UploadResultCallback<T1, T2> implements io.reactivex.functions.BiConsumer {
	final AssetSharingService2 service;

	@Override
	public final void accept(Object t1, Object t2) {
									UploadSuccess upload = (UploadSuccess)t1;
					 Throwable error = (Throwable)t2;
									if (upload != null) {
										AppLogger.logInfo("Upload succeeded for " + upload.feedId);
										this.service.bbmds.send(new ChannelConstants.ChannelKind.PhotoUploaded(upload.downloadUrl, upload.feedId));
									} else {
										AppLogger.logError(error, "Failed to upload", new Object[0]);
									}

		}
				
					UploadResultCallback(AssetSharingService2 service)
					{
						this.service = service;
					}
				}
