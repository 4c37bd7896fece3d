// Stand-in for Fabric's Logger (io.fabric.sdk.android), which Maven Central does not serve.
package io.fabric.sdk.android;

public interface Logger {
}
