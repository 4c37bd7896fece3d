/*
 * Uploads locally pending shared photos to asset sharing and returns a single Completable for the
 * whole batch. uploadPendingPhotos reads one snapshot of the data store's recent updates and keeps
 * the photos pending for the local URI. It drops duplicates and hands each photo to doUploadPhoto,
 * one at a time. doUploadPhoto checksums the file, requests an upload token with that checksum,
 * uploads through the helper and expects exactly one UploadSuccess. It also subscribes on the main
 * thread itself so the data store hears of each result. The uploadPending flag given at
 * construction decides whether anything runs at all.
 */
package com.welbetia.assetssharing;

import io.reactivex.internal.operators.flowable.FlowableScalarXMap;
import io.reactivex.Flowable;
import io.reactivex.Scheduler;
import io.reactivex.Single;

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

public final class AssetSharingService2 {
    final DataStore bbmds;
    final AnalyticsTracker tracker;
    final AvatarService busClient;
    /**
     * When false, uploadPendingPhotos only logs and returns an already completed Completable,
     * without reading the data store.
     */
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

	/**
	 * The returned Completable completes once every pending photo has uploaded, and fails as soon
	 * as one upload fails.
	 */
	public final io.reactivex.Completable uploadPendingPhotos(Single<IdsToken> idsToken) {
    	io.reactivex.Completable result;
    	
        if (this.uploadPending) {
            AppLogger.logInfo("AssetSharingService Start uploading pending shared photo to asset sharing");
            // take(1) limits the work to the list as it stands now, so later changes to recent
            // updates are not picked up. After the filter, concatMapIterable emits each photo of
            // the list on its own, and distinct drops a photo that appears twice, judged by
            // SharedPhoto equality. An empty list yields no uploads, so the result just completes.
            Flowable pendingPhotos = TrackedObservables.fromTracked(this.bbmds.recentUpdateList())
                    .take(1L)
                    .map(new io.reactivex.functions.Function() {
					@Override
					public final Object apply(Object obj) {
						List list = (List<? extends SharedPhoto>)obj;
						kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(list, "it");
						Collection destination = new ArrayList();
						for (Object element : list) {
							// Only photos that are pending for this device's own URI are kept, in
							// list order.
							if (SharedPhotoCheckKt.isPendingSharedPhoto((SharedPhoto)element, 
									AssetSharingService2.this.bbmds.localUri())) {
								destination.add(element);
							}
						}
						return (List)destination;
					}
				})
                    .concatMapIterable(ListIdentityMapper.INSTANCE)
                    .distinct()
                    .toFlowable(io.reactivex.BackpressureStrategy.BUFFER);

            io.reactivex.functions.Function uploadMapper = new io.reactivex.functions.Function() {
					@Override
					public final Object apply(Object obj) {
						SharedPhoto photo = (SharedPhoto)obj;
						kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(photo, "it");
						return doUploadPhoto(photo, idsToken).toFlowable();
					}
				};
            io.reactivex.internal.functions.ObjectHelper.requireNonNull(uploadMapper, "mapper is null");
            io.reactivex.internal.functions.ObjectHelper.verifyPositive(2, "prefetch");

            // concatMap with a shortcut for a single known item
            Flowable uploads;
            // When the source is already known to hold at most one item, the upload mapper is
            // applied to it directly. A null scalar means the source is empty, so nothing uploads.
            if (pendingPhotos instanceof io.reactivex.internal.fuseable.ScalarCallable) {
                Object single = ((io.reactivex.internal.fuseable.ScalarCallable) pendingPhotos).call();
                uploads = single == null ? Flowable.empty() : FlowableScalarXMap.scalarXMap(single, uploadMapper);
            } else {
                // concatMap subscribes to one photo's upload at a time in list order, prefetching
                // two photos. ErrorMode.IMMEDIATE ends the whole chain on the first failed upload,
                // so later photos are not tried.
                uploads = io.reactivex.plugins.RxJavaPlugins.onAssembly(new io.reactivex.internal.operators.flowable.FlowableConcatMap(pendingPhotos, uploadMapper, 2, io.reactivex.internal.util.ErrorMode.IMMEDIATE));
            }

            // Each UploadSuccess maps to an already completed Completable, so this flatMap only
            // waits for the uploads to end. With delayErrors false, any error is passed on at
            // once.
            io.reactivex.functions.Function completeMapper = CompletableFromUploadMapper.INSTANCE;
            io.reactivex.internal.functions.ObjectHelper.requireNonNull(completeMapper, "mapper is null");
            io.reactivex.internal.functions.ObjectHelper.verifyPositive(Integer.MAX_VALUE, "maxConcurrency");
            result = io.reactivex.plugins.RxJavaPlugins.onAssembly(new io.reactivex.internal.operators.flowable.FlowableFlatMapCompletableCompletable(uploads, completeMapper, false, Integer.MAX_VALUE));
            
            kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(result, "Rxify.fromList(bbmds.rec\u2026 Completable.complete() }");
        } else {
            AppLogger.logInfo("AssetSharingService Ignore uploading pending shared photo");
            result = io.reactivex.Completable.complete();
            kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(result, "Completable.complete()");
        }
        
        
    	return result;
	}
	
    /**
     * Starts uploading one photo right away and returns the shared result. The checksum is
     * computed once and cached because both the token request and the upload read it.
     */
    private final Single<UploadSuccess> doUploadPhoto(SharedPhoto recentUpdate, Single<IdsToken> idsToken) {
    	Single<UploadSuccess> uploading;
    	AppLogger.logInfo("AssetSharingService doUploadPhoto");
        String path = recentUpdate.path;
        kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(path, "recentUpdate.path");
		Single shared = HexUtil.checksumFile(path)
            .subscribeOn(AssetSchedulers.getAssetSchedulers())
            .cache();
        
        // The upload token is requested only after the checksum is ready and carries that
        // checksum. cache() hands the helper one token however often it subscribes.
        Single uploadToken = shared
            .observeOn(AssetSchedulers.getAssetSchedulers())
            .flatMap(new UploadTokenRequester(this, idsToken))
            .cache();
        
        Flowable sharedFlowable = shared.toFlowable();
        Scheduler scheduler = AssetSchedulers.getAssetSchedulers();
        int bufferSize = Flowable.bufferSize();
        io.reactivex.internal.functions.ObjectHelper.requireNonNull(scheduler, "scheduler is null");
        io.reactivex.internal.functions.ObjectHelper.verifyPositive(bufferSize, "bufferSize");
        // The checksum is re-delivered on the asset scheduler before UploadTokenMapper passes it,
        // together with the cached token, to the upload helper.
        Flowable cachedStream = io.reactivex.plugins.RxJavaPlugins.onAssembly(new io.reactivex.internal.operators.flowable.FlowableObserveOn(sharedFlowable, scheduler, false, bufferSize))
            .flatMap(new UploadTokenMapper(recentUpdate, uploadToken));
        Class<UploadSuccess> cls = UploadSuccess.class;
        
        io.reactivex.internal.functions.ObjectHelper.requireNonNull(cls, "clazz is null");
        // Only UploadSuccess items pass through and are cast. The single operator then errors if
        // the stream ends with none or with more than one, so callers get exactly one result.
        Flowable filtered = cachedStream.filter(io.reactivex.internal.functions.Functions.isInstanceOf(cls));
        io.reactivex.internal.functions.ObjectHelper.requireNonNull(cls, "clazz is null");
        Flowable casted = filtered.map(io.reactivex.internal.functions.Functions.castFunction(cls));
        // cache() lets the subscription below and the caller's subscription share one upload
        // instead of running it twice.
        uploading = io.reactivex.plugins.RxJavaPlugins.onAssembly(new io.reactivex.internal.operators.flowable.FlowableSingleSingle(casted, null)).cache();

        Single observed = uploading.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
        io.reactivex.functions.BiConsumer callback = new UploadResultCallback(this);
        io.reactivex.internal.functions.ObjectHelper.requireNonNull(callback, "onCallback is null");
        // Subscribing here starts the upload even if the caller never subscribes.
        // UploadResultCallback reports the outcome to the data store on the main thread.
        observed.subscribe(new io.reactivex.internal.observers.BiConsumerSingleObserver(callback));

        kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(uploading, "uploading");
        
        return uploading;
        
    }
    
    
}
