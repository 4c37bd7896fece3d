// Stand-in for Fabric's InitializationCallback (io.fabric.sdk.android), which Maven Central does
// not serve.
package io.fabric.sdk.android;

public interface InitializationCallback<T> {
    InitializationCallback EMPTY = new InitializationCallback() {
    };
}
