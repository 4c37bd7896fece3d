package com.welbetia.bbid;

import com.welbetia.nativeservice.NativeModel;

/**
 * The app's groups model. It is made before the service is bound: its link to the core's groups
 * channel takes the service's broker when the service connects (see NativeModel).
 */
public class BbidModelImpl extends BbidModel {

    public BbidModelImpl() {
        super(new NativeModel());
    }
}
