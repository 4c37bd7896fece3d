package com.zennonix.app;

/**
 * Facts about this build of the program.
 */
public final class BuildInfo {
    /**
     * The build id logged at start; the same as the version the glide cache marker names.
     */
    public static final String buildId = "3.3.7.97";

    private BuildInfo() {
    }
}
