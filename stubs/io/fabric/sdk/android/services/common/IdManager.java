// Stand-in for Fabric's IdManager (io.fabric.sdk.android), which Maven Central does not serve: it
// keeps the ids it was given.
package io.fabric.sdk.android.services.common;

import android.content.Context;

import io.fabric.sdk.android.Kit;

import java.util.Collection;

public class IdManager {
    public final String appIdentifier;
    public final String appInstallIdentifier;
    public final Collection<Kit> kits;

    public IdManager(Context context, String appIdentifier, String appInstallIdentifier, Collection<Kit> kits) {
        this.appIdentifier = appIdentifier;
        this.appInstallIdentifier = appInstallIdentifier;
        this.kits = kits;
    }
}
