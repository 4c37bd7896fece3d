// Stand-in for Fabric's Kit (io.fabric.sdk.android), which Maven Central does not serve: the base
// type of the kits (Crashlytics, Answers) the app hands to Fabric. Only what the project uses.
package io.fabric.sdk.android;

public abstract class Kit {
}
