package com.garrobex.ids;

/**
 * Base of the callbacks that forward results to native code. It keeps the two native handles the
 * native side gave: the object to call and its context. The subclasses name the pair differently
 * (nativeHandle/nativeData, nativeObject/nativeContext, selfHandle/callbackHandle), so each name
 * holds the same two values.
 */
abstract class JniCallback {
    protected final long nativeHandle;
    protected final long nativeData;
    protected final long nativeObject;
    protected final long nativeContext;
    protected final long selfHandle;
    protected final long callbackHandle;

    protected JniCallback(long object, long context) {
        this.nativeHandle = object;
        this.nativeData = context;
        this.nativeObject = object;
        this.nativeContext = context;
        this.selfHandle = object;
        this.callbackHandle = context;
    }
}
