package com.welbetia.assetssharing;

import b.b.e.e.b.v;
import b.b.h_2;
import b.b.w;
import b.b.x;

import com.zennonix.app.AppLogger;
import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.assetssharing.model.IdsToken;
import com.welbetia.assetssharing.model.UploadSuccess;
import com.welbetia.model.DataStore;
import com.welbetia.model.SharedPhoto;
import com.welbetia.reactive.AssetSchedulers;
import com.welbetia.reactive.TrackedObservables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Uploads the user's pending shared photos. The upload runs only when uploadPending was true at
 * construction.
 */
public final class AssetSharingService2 {
    final DataStore bbmds;
    final AnalyticsTracker tracker;
    final AvatarService busClient;
    final boolean uploadPending;
    final boolean shareEnabled;

    public AssetSharingService2(DataStore dataStore, 
    		AnalyticsTracker analyticsTracker, 
    		AvatarService avatarService, 
    		boolean isPendingAsset, 
    		boolean isAvatarEnabled) {
		super();
		this.bbmds = dataStore;
		this.tracker = analyticsTracker;
		this.busClient = avatarService;
		this.uploadPending = isPendingAsset;
		this.shareEnabled = isAvatarEnabled;
	}

	public final b.b.b_2 uploadPendingPhotos(x<IdsToken> idsToken) {
    	b.b.b_2 result;
    	
        // uploadPending is fixed by the constructor. When it is false, every call completes at
        // once without reading the data store.
        if (this.uploadPending) {
            AppLogger.logInfo("AssetSharingService Start uploading pending shared photo to asset sharing");
            // take(1) reads one snapshot of the recent update list, so later list changes do not
            // start more uploads from this call. distinct then drops a photo that appears twice in
            // that snapshot.
            h_2 pendingPhotos = TrackedObservables.fromTracked(this.bbmds.recentUpdateList())
                    .take(1L)
                    .map(new b.b.d.g_2() {
					@Override
					public final Object a(Object obj) {
						List list = (List<? extends SharedPhoto>)obj;
						c.c.b.i.b(list, "it");
						Collection destination = new ArrayList();
						for (Object element : list) {
							Object next = element;
							// Keeps only photos that isPendingSharedPhoto accepts for the current
							// user's uri. An empty list yields no uploads.
							if (SharedPhotoCheckKt.isPendingSharedPhoto((SharedPhoto)next, 
									AssetSharingService2.this.bbmds.myUri())) {
								destination.add(next);
							}
						}
						return (List)destination;
					}
				})
                    .concatMapIterable(ListIdentityMapper.INSTANCE)
                    .distinct()
                    .toFlowable(((b.b.a_2)null).BUFFER);

            b.b.d.g_2 uploadMapper = new b.b.d.g_2() {
					@Override
					public final Object a(Object obj) {
						SharedPhoto photo = (SharedPhoto)obj;
						c.c.b.i.b(photo, "it");
						return doUploadPhoto(photo, idsToken).c();
					}
				};
            b.b.e.b.b_2.a(uploadMapper, "mapper is null");
            b.b.e.b.b_2.a(2, "prefetch");

            // concatMap with a shortcut for a single known item
            h_2 uploads;
            if (pendingPhotos instanceof b.b.e.c.g_2) {
                Object single = ((b.b.e.c.g_2) pendingPhotos).call();
                // A known single source uploads that one photo directly, and a null item yields an
                // empty stream.
                uploads = single == null ? h_2.b() : v.a(single, uploadMapper);
            } else {
                // Photos are uploaded one after another, in snapshot order.
                uploads = b.b.h.a_2.a(new b.b.e.e.b.c_2(pendingPhotos, uploadMapper, b.b.e.j.i.a));
            }

            b.b.d.g_2 completeMapper = CompletableFromUploadMapper.INSTANCE;
            b.b.e.b.b_2.a(completeMapper, "mapper is null");
            b.b.e.b.b_2.a(Integer.MAX_VALUE, "maxConcurrency");
            // Each UploadSuccess is mapped to an already-complete result, so the returned result
            // carries no data. It only signals that the uploads ended.
            result = b.b.h.a_2.a(new b.b.e.e.b.j(uploads, completeMapper));
            
            c.c.b.i.a((Object) result, "Rxify.fromList(bbmds.rec\u2026 Completable.complete() }");
        } else {
            AppLogger.logInfo("AssetSharingService Ignore uploading pending shared photo");
            result = b.b.b_2.a();
            c.c.b.i.a((Object) result, "Completable.complete()");
        }
        
        
    	return result;
	}
	
    /**
     * Starts one upload for recentUpdate and returns its result. UploadResultCallback also sends
     * PhotoUploaded or logs the failure.
     */
    private final x<UploadSuccess> doUploadPhoto(SharedPhoto recentUpdate, x<IdsToken> idsToken) {
    	x<UploadSuccess> uploading;
    	AppLogger.logInfo("AssetSharingService doUploadPhoto");
        String path = recentUpdate.path;
        c.c.b.i.a((Object) path, "recentUpdate.path");
		// The checksum of the file at path feeds both the upload-token request and the upload
		// itself, so both describe the same file contents.
		x shared = HexUtil.checksumFile(path)
            .b(AssetSchedulers.getAssetSchedulers())
            .b();
        
        x uploadToken = shared
            .a(AssetSchedulers.getAssetSchedulers())
            .a((b.b.d.g_2) new UploadTokenRequester(this, idsToken))
            .b();
        
        h_2 sharedFlowable = shared.c();
        w scheduler = AssetSchedulers.getAssetSchedulers();
        int bufferSize = h_2.a();
        b.b.e.b.b_2.a(scheduler, "scheduler is null");
        b.b.e.b.b_2.a(bufferSize, "bufferSize");
        h_2 cachedStream = b.b.h.a_2.a(new b.b.e.e.b.o(sharedFlowable, scheduler, bufferSize))
            .a((b.b.d.g_2) new UploadTokenMapper(recentUpdate, uploadToken));
        Class<UploadSuccess> cls = UploadSuccess.class;
        
        b.b.e.b.b_2.a(cls, "clazz is null");
        // Only UploadSuccess values pass, and other emissions from the upload stream are dropped
        // before the cast.
        h_2 filtered = cachedStream.a(b.b.e.b.a_2.b(cls));
        b.b.e.b.b_2.a(cls, "clazz is null");
        h_2 casted = filtered.b(b.b.e.b.a_2.a(cls));
        uploading = b.b.h.a_2.a(new b.b.e.e.b.x(casted)).b();

        x observed = uploading.a(b.b.a.b.a_2.a());
        b.b.d.b_2 callback = new UploadResultCallback(this);
        b.b.e.b.b_2.a(callback, "onCallback is null");
        observed.a(new b.b.e.d.d_2(callback));
        c.c.b.i.a((Object) uploading, "uploading");
        
        return uploading;
        
    }
    
    
}
