package com.zennonix.app;

/**
 * Settings fixed when the program is built.
 */
public final class BuildSettings {
    /**
     * This build is a release build: debug-only tools (such as the problem report's generate
     * button) stay hidden unless the version is an internal one.
     */
    public static final BuildType buildType = BuildType.RELEASE;

    private BuildSettings() {
    }
}
