// Stand-in for Fabric (io.fabric.sdk.android), the crash and analytics kit host that Maven Central
// does not serve. Only the members the app's start uses: it builds a Fabric from its Builder's
// fields and makes it the shared instance; the kits are held, nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.os.Handler;

import io.fabric.sdk.android.services.common.IdManager;
import io.fabric.sdk.android.services.concurrency.PriorityThreadPoolExecutor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Fabric {
    private static volatile Fabric singleton;

    public final Context context;
    public final Map<Class<? extends Kit>, Kit> kits;
    public final boolean debuggable;
    public final IdManager idManager;

    public Fabric(Context context, Map<Class<? extends Kit>, Kit> kits, PriorityThreadPoolExecutor threadPoolExecutor,
            Handler mainHandler, Logger logger, boolean debuggable, InitializationCallback callback, IdManager idManager) {
        this.context = context;
        this.kits = kits;
        this.debuggable = debuggable;
        this.idManager = idManager;
    }

    public static Map<Class<? extends Kit>, Kit> getKitMap(Collection<? extends Kit> kits) {
        HashMap<Class<? extends Kit>, Kit> map = new HashMap<>(kits.size());
        for (Kit kit : kits) {
            map.put(kit.getClass(), kit);
        }
        return map;
    }

    public static void setFabric(Fabric fabric) {
        singleton = fabric;
    }

    public static boolean isInitialized() {
        return singleton != null;
    }

    public static class Builder {
        public final Context context;
        public Kit[] kits;
        public PriorityThreadPoolExecutor threadPoolExecutor;
        public Handler handler;
        public Logger logger;
        public boolean debuggable;
        public String appInstallIdentifier;
        public String appIdentifier;
        public InitializationCallback<Fabric> initializationCallback;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }
    }
}
