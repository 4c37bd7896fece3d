/*
 * Runs avatar uploads, avatar deletes and shared-photo retries as a started service that queues
 * each request as a Completable and runs the tasks one at a time. onCreate fetches a cached ID
 * token and starts a first chain that uploads pending photos. When that upload ends,
 * processNextTask polls the queue, and each finished task polls again. onStartCommand only builds
 * and offers tasks, restarting the chain when an earlier one found the queue empty. The
 * collaborators are lazy and built from the app component on first use, and all queue access
 * happens on the main thread.
 */
package com.welbetia.assetssharing;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import io.reactivex.Single;

import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.assetssharing.model.IdsToken;
import com.welbetia.coreconfig.RemoteConfig;
import com.welbetia.di.AppComponent;
import com.welbetia.model.ChannelConstants;
import com.welbetia.model.DataStore;
import com.welbetia.model.SharedPhoto;
import com.welbetia.reactive.AssetSchedulers;
import com.welbetia.reactive.TrackedObservables;

import java.io.File;
import java.util.LinkedList;
import java.util.Queue;

public final class AssetSharingService extends Service {
	/**
	 * Lazily fetched app component; the other lazy fields reach it through getComponent(), so
	 * nothing is built before first use.
	 */
	private final kotlin.Lazy component = kotlin.LazyKt.lazy(ComponentFactory.INSTANCE);
	/**
	 * Main data store taken from the component; the same object is passed to both
	 * AvatarServiceImpl and the controller.
	 */
	private final kotlin.Lazy bbmds = kotlin.LazyKt.lazy(new kotlin.jvm.functions.Function0() {
        @Override
        public Object invoke() {
            return getComponent().getMainModel();
        }
    });
    private final kotlin.Lazy remoteConfig = kotlin.LazyKt.lazy(new kotlin.jvm.functions.Function0() {
        @Override
        public Object invoke() {
            return getComponent().getConfig();
        }
    });
	/**
	 * Built from the data store and remote config on first access.
	 */
	private final kotlin.Lazy repository = kotlin.LazyKt.lazy(new kotlin.jvm.functions.Function0() {
        @Override
        public Object invoke() {
            return new AvatarServiceImpl(getBbmds(), getRemoteConfig());
        }
    });
	/**
	 * The two remote-config flags are read once, when the controller is first built, and passed in
	 * as plain booleans, so they stay fixed for this service instance.
	 */
	private final kotlin.Lazy controller = kotlin.LazyKt.lazy(new kotlin.jvm.functions.Function0() {
        @Override
        public Object invoke() {
            return new AssetSharingService2(getBbmds(), getComponent().getRequestQueue(), getRepository(),
                    getRemoteConfig().getBoolean("enable_picture_sharing_in_feeds"),
                    getRemoteConfig().getBoolean("enable_avatar_asset_sharing"));
        }
    });
    /**
     * Single.never() until onCreate assigns the cached token request; onCreate runs before any
     * onStartCommand, so tasks normally share the cached one.
     */
    private Single<IdsToken> tokens = Single.never();

    /*
	 * Tasks are queued and run one after another; the service stops once the
	 * queue is empty.
	 */
	private final Queue<io.reactivex.Completable> taskQueue = new LinkedList<>();

	/** Most recent start id, so that a stop does not cover a start that came after it. */
	private int lastStartId;

	/** True once the chain has run out of tasks and no chain is draining the queue. */
	private boolean idle;

    /**
     * Returning null means clients cannot bind; the service is driven only through start intents.
     */
    @Override
	public final IBinder onBind(Intent intent) {
        return null;
    }

	@Override
	public final void onCreate() {
		super.onCreate();
		// Any exception while setting up the token or the startup chain is logged and stops the
		// service.
		try {
            // cache() subscribes to the fetch only once and replays its outcome, after the error
            // recovery, to every task that subscribes to tokens.
            tokens = IdsTokenProvider.fetchToken("BBIDAuthN_1", "urn:bbid:v1:APP_ID_PLACEHOLDER")
                    .onErrorResumeNext(ChallengeOnErrorFn.INSTANCE).cache();
            // The startup upload runs on the asset scheduler, and its end, success or failure, is
            // observed on the main thread, where processNextTask starts draining the queue.
            getController().uploadPendingPhotos(tokens)
                    .subscribeOn(AssetSchedulers.getAssetSchedulers())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new io.reactivex.functions.Action() {
                        @Override
                        public void run() {
                            processNextTask();
                        }
                    }, new io.reactivex.functions.Consumer() {
                        @Override
                        public void accept(Object it) {
                            // A failed startup upload still goes on to the queued tasks instead of
                            // stopping the service.
                            AppLogger.logError((Throwable) it, "Failed to upload pending image during startup", new Object[0]);
                            processNextTask();
                        }
                    });
		} catch (Exception e) {
			AppLogger.logError(e, "AssetSharingService Error On Create", new Object[0]);
			this.stopSelf();
		}
	}

    /**
     * Polls one task and subscribes to it; its completion callback calls this method again, so
     * tasks run strictly in offer order, one at a time. This must run on the main thread, which
     * the observeOn calls below ensure, because onStartCommand offers to the same LinkedList
     * there.
     */
    public final void processNextTask() {
        io.reactivex.Completable task = taskQueue.poll();
        if (task!= null) {
            AppLogger.logInfo("AssetSharingService Executing Task; in queue: " + taskQueue.size());
            task
                    .subscribeOn(AssetSchedulers.getAssetSchedulers())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new io.reactivex.functions.Action() {
                        @Override
                        public void run() {
                            AppLogger.logDebug("AssetSharingService Finishing Task; in queue: " + taskQueue.size());
                            processNextTask();
                        }
                    }, new io.reactivex.functions.Consumer() {
                        @Override
                        public void accept(Object throwable) {
                            // A failed task stops the service with stopSelf(), which ignores start
                            // ids, and this chain runs none of the remaining queued tasks.
                            AppLogger.logError((Throwable) throwable, "AssetSharingService Task Error", new Object[0]);
                            AssetSharingService.this.stopSelf();
                        }
                    });
        } else {
            AppLogger.logInfo("AssetSharingService Completing Task; Stopping Service");
            // Setting idle lets the next onStartCommand start a new chain. stopSelf(lastStartId)
            // stops the service only if lastStartId is the newest start id the system has
            // delivered, so a start still on its way keeps the service alive.
            idle = true;
            this.stopSelf(lastStartId);
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
	    // Recorded before anything else, so processNextTask always stops with the newest id.
	    lastStartId = startId;
	    AppLogger.logDebug("AssetSharingService Start Command " + (intent != null ? intent.getAction() : null)
                + "; in queue: " + taskQueue.size());
		try {
			String action = intent != null ? intent.getAction() : null;
			// A null intent or action queues nothing but still reaches the idle check below; a
			// restarted chain then finds the queue empty and stops again.
			if (action != null) {
				switch (action) {
					// Tasks are only queued here. They run when the chain started in onCreate
					// reaches them, or in a new chain if that one has already run out.
					case "ACTION.CHANGE_AVATAR": {
						AssetSharingService2 taskCreator = getController();
						// getExtras() is null when the intent has no extras, and the resulting
						// NullPointerException is caught below and stops the service; a missing or
						// non-String path leaves imagePath null.
						Object extra = intent.getExtras().get("EXTRA.IMAGE_PATH");
	                    String imagePath = extra instanceof String ? (String) extra : null;

	                    extra = intent.getExtras().get("EXTRA.MIME_TYPE");
	                    String mime = extra instanceof String ? (String) extra : null;
	                    // A missing or non-String MIME type falls back to JPEG.
	                    if (mime == null) {
	                        mime = "image/jpeg";
	                    }
	                    io.reactivex.Completable upload;
	                    if (imagePath != null) {
	                        // shareEnabled chooses between the asset-sharing flow and sending an
	                        // event through the data store.
	                        if (taskCreator.shareEnabled) {
	                            // File.length() returns 0 for a missing file. The size and start
	                            // time are taken now, when the intent arrives, so any time
	                            // measured from startTime also includes the task's wait in the
	                            // queue.
	                            long length = new File(imagePath).length();
	                            AppLogger.logInfo("AssetSharingService Start Uploading using asset sharing");
	                            long startTime = System.currentTimeMillis();
	                            // The file checksum feeds HashToUploadTokenMapper, which builds
	                            // the upload Completable with the shared tokens; doOnSubscribe and
	                            // doFinally bracket the upload, so the reset runs on completion,
	                            // error or disposal.
	                            upload = HexUtil.checksumFile(imagePath)
	                                    .flatMapCompletable(new HashToUploadTokenMapper(taskCreator, tokens, mime, imagePath))
	                                    .doFinally(ResetUploadFlagAction.INSTANCE)
	                                    .doOnSubscribe(SetUploadFlagHandler.INSTANCE)
	                                    .doOnEvent(new UploadResultLogger(taskCreator, length, startTime, mime));
	                        } else {
	                            AppLogger.logInfo("AssetSharingService Start Uploading using olympia");
	                            // complete().observeOn(main) moves SendEventAction onto the main
	                            // thread even though the task is subscribed on the asset
	                            // scheduler.
	                            upload = io.reactivex.Completable.complete().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
	                                    .andThen((io.reactivex.CompletableSource) io.reactivex.Completable.fromAction(new SendEventAction(taskCreator, imagePath)));
	                        }
	                    } else {
	                        // Without an image path the task completes at once and only advances
	                        // the queue.
	                        upload = io.reactivex.Completable.complete();
	                    }
	                    // The error toast is shown on the main thread, but doOnError passes the
	                    // error on, so processNextTask still stops the service after a failed
	                    // upload.
	                    taskQueue.offer(
	                            upload
	                                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
	                                    .doOnError(new ConsumerAdapter(showErrorToast(R.string.label_avatar_failed_to_upload)))
	                    );
						break;
					}
					case "ACTION.DELETE_AVATAR": {
						AssetSharingService2 taskCreator = getController();
						io.reactivex.Completable delete;
						if (taskCreator.shareEnabled) {
						    AppLogger.logInfo("AssetSharingService Delete avatar using asset sharing");
						    // Fetches the registration ID from the data store, then runs
						    // DeleteAvatarFlow with the shared tokens.
						    delete = BusApiFactory.fetchRegId(taskCreator.bbmds)
						            .flatMapCompletable(new DeleteAvatarFlow(taskCreator, tokens));
						} else {
						    AppLogger.logInfo("AssetSharingService Delete avatar using olympia");
						    // Same main-thread hop as the upload path, here to clear the upload
						    // state.
						    delete = io.reactivex.Completable.complete().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
						            .andThen((io.reactivex.CompletableSource) io.reactivex.Completable.fromAction(new ClearUploadStateAction(taskCreator)));
						}
	                    taskQueue.offer(
	                            delete
	                                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
	                                    .doOnError(new ConsumerAdapter(showErrorToast(R.string.label_avatar_failed_to_delete)))
	                    );
						break;
					}
					case "ACTION.SHARE_PHOTO": {
						AssetSharingService2 taskCreator = getController();
						Object extra = intent.getExtras().get("EXTRA.IMAGE_CAPTION");
	                    final String caption = extra instanceof String ? (String) extra : null;
	                    extra = intent.getExtras().get("EXTRA.IMAGE_MD5");
	                    final String md5 = extra instanceof String ? (String) extra : null;
	                    extra = intent.getExtras().get("EXTRA.IMAGE_PATH");
	                    final String localpath = extra instanceof String ? (String) extra : null;

						AppLogger.logDebug("AssetSharingService createEntry for " + caption + " " + md5
								+ " " + localpath + " " + taskCreator.uploadPending);

						// The event is sent only when caption, MD5 and path are all present, and
						// uploadPending picks which of the two event kinds is sent.
						if (localpath != null && md5 != null && caption != null) {
	                        if (taskCreator.uploadPending) {
	                            taskCreator.bbmds.send(new ChannelConstants.ChannelKind.ShareAssetPhotoEvent(caption, md5, localpath));
	                        } else {
	                            taskCreator.bbmds.send(new ChannelConstants.ChannelKind.ShareAssetPhotoOlympiaEvent(caption, md5, localpath));
	                        }
						}

	                    // Retry upload for pending photos
	                    Single pendingUpload;
	                    // The pending-photo check is waited for (until it reports true) only when this
	                    // share sent a photo whose file is there; otherwise the value is false. The wait
	                    // also ends once this share's photo is no longer pending: the startup pass may
	                    // have uploaded it already.
	                    if (taskCreator.uploadPending && localpath != null && md5 != null && caption != null && new java.io.File(localpath).exists()) {
	                        // Emits the check's result, which is true when this photo has left
	                        // Pending or HasOwnPhotoCheck reports true; filter and take(1) keep
	                        // the first true, and single(false) yields false if the source ends
	                        // without one.
	                        pendingUpload = TrackedObservables.createTracked(new kotlin.jvm.functions.Function0<Boolean>() {
	                                    @Override
	                                    public Boolean invoke() {
	                                        for (SharedPhoto photo : taskCreator.bbmds.recentUpdateList().get()) {
	                                            if (localpath.equals(photo.path) && photo.status != SharedPhoto.Status.Pending) {
	                                                return true;
	                                            }
	                                        }
	                                        return (Boolean) new HasOwnPhotoCheck(taskCreator).invoke();
	                                    }
	                                })
	                                .filter(IsTruePredicate.INSTANCE)
	                                .take(1L)
	                                .single(false);
	                    } else {
	                        pendingUpload = Single.just(false);
	                    }
	                    // filter turns false into an empty Maybe, so the task completes without
	                    // uploading; only true reaches uploadPendingPhotos, which reuses the
	                    // shared tokens.
	                    taskQueue.offer(
	                            pendingUpload
	                                    .filter(BooleanPredicate.INSTANCE)
	                                    .flatMapCompletable(new io.reactivex.functions.Function() {
	                                        @Override
	                                        public Object apply(Object it) {
	                                            return getController().uploadPendingPhotos(tokens);
	                                        }
	                                    })
	                    );
						break;
					}
					default:
						break;
				}
			}
			// Only a chain that has already found the queue empty sets idle. Restarting here lets
			// the task just offered run; a chain still in progress picks it up itself.
			if (idle) {
				idle = false;
				processNextTask();
			}
		} catch (Exception error) {
			// Errors while building a task, such as missing extras, are logged and stop the
			// service without a start id.
			AppLogger.logError(error, "AssetSharingService error onStartCommand", new Object[0]);
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Builds an error callback that shows the given string resource as a short toast; any
     * Throwable from creating or showing the toast is only logged, so it never replaces the
     * stream's own error.
     */
    private kotlin.jvm.functions.Function1<Throwable, kotlin.Unit> showErrorToast(final int toastResource) {
       return new kotlin.jvm.functions.Function1<Throwable, kotlin.Unit>() {
           @Override
           public kotlin.Unit invoke(Throwable error) {
               try {
                   Toast toast = Toast.makeText(AssetSharingService.this, toastResource, Toast.LENGTH_SHORT);
                   if (toast != null) {
                       toast.show();
                   }
               } catch (Throwable e) {
                   AppLogger.logError(e, "Toast denied", new Object[0]);
               }
               return kotlin.Unit.INSTANCE;
           }
       };
    }

    /**
     * Each getter casts the value of its lazy field, and the first call builds that value.
     */
    private AppComponent getComponent() {
        return (AppComponent) component.getValue();
    }

    private DataStore getBbmds() {
        return (DataStore) bbmds.getValue();
    }

    private RemoteConfig getRemoteConfig() {
        return (RemoteConfig) remoteConfig.getValue();
    }

    private AvatarService getRepository() {
        return (AvatarService) repository.getValue();
    }

    private AssetSharingService2 getController() {
        return (AssetSharingService2) controller.getValue();
    }
}
