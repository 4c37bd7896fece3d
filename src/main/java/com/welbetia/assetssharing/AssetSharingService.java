package com.welbetia.assetssharing;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import b.b.x;

import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.assetssharing.model.IdsToken;
import com.welbetia.coreconfig.RemoteConfig;
import com.welbetia.di.AppComponent;
import com.welbetia.model.ChannelConstants;
import com.welbetia.model.DataStore;
import com.welbetia.reactive.AssetSchedulers;
import com.welbetia.reactive.TrackedObservables;

import java.io.File;
import java.util.LinkedList;
import java.util.Queue;

/**
 * A started-only service: tasks from onCreate and onStartCommand run one at a time, and the
 * service stops itself when they run out or one fails.
 */
public final class AssetSharingService extends Service {
	private final c.b_2 component = c.c_2.a((c.c.a.a_2) ComponentFactory.INSTANCE);
	private final c.b_2 bbmds = c.c_2.a(new c.c.a.a_2() {
        @Override
        public Object a() {
            return getComponent().bbmds();
        }
    });
    private final c.b_2 remoteConfig = c.c_2.a(new c.c.a.a_2() {
        @Override
        public Object a() {
            return getComponent().remoteConfig();
        }
    });
	private final c.b_2 repository = c.c_2.a(new c.c.a.a_2() {
        @Override
        public Object a() {
            return new DefaultBusClient(getBbmds(), getRemoteConfig());
        }
    });
	private final c.b_2 controller = c.c_2.a(new c.c.a.a_2() {
        @Override
        public Object a() {
            // The two remote-config flags are read at the moment this controller is built.
            return new AssetSharingServiceTaskCreator(getBbmds(), getComponent().bbmTracker(), getRepository(),
                    getRemoteConfig().getBoolean("enable_picture_sharing_in_feeds"),
                    getRemoteConfig().getBoolean("enable_avatar_asset_sharing"));
        }
    });
    /**
     * Replaced in onCreate. Tasks built later in onStartCommand capture whatever this field holds
     * at that time.
     */
    private x<IdsToken> tokens = x.A_();

    /*
	 * Tasks are queued and run one after another; the service stops once the
	 * queue is empty.
	 */
	private final Queue<b.b.b_2> taskQueue = new LinkedList<>();

    /**
     * Binding is not supported. Work arrives only through start intents.
     */
    @Override
	public final IBinder onBind(Intent intent) {
        return null;
    }

	@Override
	public final void onCreate() {
		super.onCreate();
		try {
            // Pending photo uploads run first, and queue draining begins only after they finish.
            tokens = IdsTokenProvider.fetchToken("BBIDAuthN_1", "urn:bbid:v1:APP_ID_PLACEHOLDER")
                    .d((b.b.d.g_2) ChallengeOnErrorFn.INSTANCE).b();
            getController().uploadPendingPhotos(tokens)
                    .b(AssetSchedulers.getAssetSchedulers())
                    .a(b.b.a.b.a_2.a())
                    .a(new b.b.d.a_2() {
                        @Override
                        public void a() {
                            // The queue drains whether the startup upload succeeds or fails.
                            processNextTask();
                        }
                    }, new b.b.d.f_2() {
                        @Override
                        public void a(Object it) {
                            AppLogger.logError((Throwable) it, "Failed to upload pending image during startup", new Object[0]);
                            processNextTask();
                        }
                    });
		} catch (Exception e) {
			AppLogger.logError(e, "AssetSharingService Error On Create", new Object[0]);
			// Without a token or startup upload, nothing would drain the queue, so the service
			// stops.
			this.stopSelf();
		}
	}

    public final void processNextTask() {
        // Only one task runs at a time. The next one is polled from the completion callback of the
        // current task.
        b.b.b_2 task = taskQueue.poll();
        if (task!= null) {
            AppLogger.logInfo("AssetSharingService Executing Task; in queue: " + taskQueue.size());
            task
                    .b(AssetSchedulers.getAssetSchedulers())
                    .a(b.b.a.b.a_2.a())
                    .a(new b.b.d.a_2() {
                        @Override
                        public void a() {
                            AppLogger.logDebug("AssetSharingService Finishing Task; in queue: " + taskQueue.size());
                            processNextTask();
                        }
                    }, new b.b.d.f_2() {
                        @Override
                        public void a(Object throwable) {
                            AppLogger.logError((Throwable) throwable, "AssetSharingService Task Error", new Object[0]);
                            // A failing task stops the service, and tasks still queued behind it
                            // are not run.
                            AssetSharingService.this.stopSelf();
                        }
                    });
        } else {
            AppLogger.logInfo("AssetSharingService Completing Task; Stopping Service");
            this.stopSelf();
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
	    // The queue size is logged before this command adds a task.
	    AppLogger.logDebug("AssetSharingService Start Command " + (intent != null ? intent.getAction() : null)
                + "; in queue: " + taskQueue.size());
		try {
			String action = intent != null ? intent.getAction() : null;
			if (action != null) {
				switch (action) {
					// Tasks are only queued here. They run when the chain started in onCreate
					// reaches them.
					case "ACTION.CHANGE_AVATAR": {
						AssetSharingServiceTaskCreator taskCreator = getController();
						Object obj = intent.getExtras().get("EXTRA.IMAGE_PATH");
	                    String imagePath = obj instanceof String ? (String) obj : null;

	                    obj = intent.getExtras().get("EXTRA.MIME_TYPE");
	                    String mime = obj instanceof String ? (String) obj : null;
	                    // A missing or non-String MIME extra falls back to JPEG.
	                    if (mime == null) {
	                        mime = "image/jpeg";
	                    }
	                    b.b.b_2 upload;
	                    if (imagePath != null) {
	                        if (taskCreator.assetSharingAvatar) {
	                            // The size and start time are taken before the upload so the
	                            // tracker can report them afterwards.
	                            long length = new File(imagePath).length();
	                            AppLogger.logInfo("AssetSharingService Start Uploading using asset sharing");
	                            long startTime = System.currentTimeMillis();
	                            upload = AssetFile.load(imagePath)
	                                    .b((b.b.d.g_2) new UploadAvatarFunction(taskCreator, tokens, mime, imagePath))
	                                    .b((b.b.d.a_2) AvatarUploadCompleteAction.INSTANCE)
	                                    .c((b.b.d.f_2) AvatarUploadErrorConsumer.INSTANCE)
	                                    .b((b.b.d.f_2) new AvatarUploadTracker(taskCreator, length, startTime, mime));
	                        } else {
	                            // The legacy path is used when asset-sharing avatars are disabled
	                            // in remote config.
	                            AppLogger.logInfo("AssetSharingService Start Uploading using olympia");
	                            upload = b.b.b_2.a().a(b.b.a.b.a_2.a())
	                                    .a((b.b.f_2) b.b.b_2.a((b.b.d.a_2) new OlympiaChangeAvatarAction(taskCreator, imagePath)));
	                        }
	                    } else {
	                        upload = b.b.b_2.a();
	                    }
	                    // Every avatar upload task gets the failure toast, whichever path built
	                    // it.
	                    taskQueue.offer(
	                            upload
	                                    .a(b.b.a.b.a_2.a())
	                                    .a((b.b.d.f_2) new ThrowableConsumer(showErrorToast(R.string.label_avatar_failed_to_upload)))
	                    );
						break;
					}
					case "ACTION.DELETE_AVATAR": {
						AssetSharingServiceTaskCreator taskCreator = getController();
						b.b.b_2 delete;
						if (taskCreator.assetSharingAvatar) {
						    AppLogger.logInfo("AssetSharingService Delete avatar using asset sharing");
						    // Deleting through asset sharing first needs this user's registration
						    // id from the data store.
						    delete = AssetSharingExtensions.getMyRegId(taskCreator.bbmds)
						            .b((b.b.d.g_2) new DeleteAvatarFunction(taskCreator, tokens));
						} else {
						    AppLogger.logInfo("AssetSharingService Delete avatar using olympia");
						    delete = b.b.b_2.a().a(b.b.a.b.a_2.a())
						            .a((b.b.f_2) b.b.b_2.a((b.b.d.a_2) new OlympiaDeleteAvatarAction(taskCreator)));
						}
	                    taskQueue.offer(
	                            delete
	                                    .a(b.b.a.b.a_2.a())
	                                    .a((b.b.d.f_2) new ThrowableConsumer(showErrorToast(R.string.label_avatar_failed_to_delete)))
	                    );
						break;
					}
					case "ACTION.SHARE_PHOTO": {
						AssetSharingServiceTaskCreator taskCreator = getController();
						Object obj = intent.getExtras().get("EXTRA.IMAGE_CAPTION");
	                    final String caption = obj instanceof String ? (String) obj : null;
	                    obj = intent.getExtras().get("EXTRA.IMAGE_MD5");
	                    final String md5 = obj instanceof String ? (String) obj : null;
	                    obj = intent.getExtras().get("EXTRA.IMAGE_PATH");
	                    final String localpath = obj instanceof String ? (String) obj : null;

						AppLogger.logDebug("AssetSharingService createEntry for " + caption + " " + md5
								+ " " + localpath + " " + taskCreator.uploadPending);

						// An event is sent only when caption, MD5 and path are all present String
						// extras. The pending-upload retry below is queued either way.
						if (localpath != null && md5 != null && caption != null) {
	                        if (taskCreator.uploadPending) {
	                            taskCreator.bbmds.send(new ChannelConstants.ChannelKind.ShareAssetPhotoEvent(caption, md5, localpath));
	                        } else {
	                            taskCreator.bbmds.send(new ChannelConstants.ChannelKind.ShareAssetPhotoOlympiaEvent(caption, md5, localpath));
	                        }
						}

	                    // Retry upload for pending photos
	                    x pendingUpload;
	                    // The pending-photo check counts only when it reports true. When no true
	                    // result arrives, the value falls back to false.
	                    if (taskCreator.uploadPending) {
	                        pendingUpload = TrackedObservables.createTracked(new HasOwnPhotoCheck(taskCreator))
	                                .filter((b.b.d.p) IsTruePredicate.INSTANCE)
	                                .take(1L)
	                                .single(false);
	                    } else {
	                        pendingUpload = x.b(Boolean.valueOf(false));
	                    }
	                    // BooleanPredicate lets the retry run only on true, so a false check adds
	                    // a task that uploads nothing.
	                    taskQueue.offer(
	                            pendingUpload
	                                    .a((b.b.d.p) BooleanPredicate.INSTANCE)
	                                    .a((b.b.d.g_2) new b.b.d.g_2() {
	                                        @Override
	                                        public Object a(Object it) {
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
		} catch (Exception error) {
			AppLogger.logError(error, "AssetSharingService error onStartCommand", new Object[0]);
			this.stopSelf();
		}
		// Returns the default start mode of Service.
		return super.onStartCommand(intent, flags, startId);
	}

    private c.c.a.b_2<Throwable, c.k> showErrorToast(final int toastResource) {
       return new c.c.a.b_2<Throwable, c.k>() {
           @Override
           public c.k a(Throwable error) {
               // Throwable is caught so that a failure to show the toast never escapes the error
               // callback that calls it.
               try {
                   Toast toast = Toast.makeText(AssetSharingService.this, toastResource, Toast.LENGTH_SHORT);
                   if (toast != null) {
                       toast.show();
                   }
               } catch (Throwable e) {
                   AppLogger.logError(e, "Toast denied", new Object[0]);
               }
               return c.k.a;
           }
       };
    }

    private AppComponent getComponent() {
        return (AppComponent) component.a();
    }

    private DataStore getBbmds() {
        return (DataStore) bbmds.a();
    }

    private RemoteConfig getRemoteConfig() {
        return (RemoteConfig) remoteConfig.a();
    }

    private BusClient getRepository() {
        return (BusClient) repository.a();
    }

    private AssetSharingServiceTaskCreator getController() {
        return (AssetSharingServiceTaskCreator) controller.a();
    }
}
