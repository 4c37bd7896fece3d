package com.zennonix.ap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in, in tests, for the native platform library behind Platform's native methods (not part
 * of this build): a device where that library can't start a lookup. Use with
 * {@code @Config(shadows = ShadowPlatform.class)}.
 */
@Implements(Platform.class)
public class ShadowPlatform {

    /** The public IP lookup can't be started: a negative answer, and no callback. */
    @Implementation
    protected static int getPublicIp(Platform.PublicIpCallback callback) {
        return -1;
    }
}
