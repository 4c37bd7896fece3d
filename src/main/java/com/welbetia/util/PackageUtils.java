package com.welbetia.util;

/**
 * The package name the app runs under, as the first screen found it.
 */
public final class PackageUtils {

    private static String packageName;

    private PackageUtils() {
    }

    public static void setPackageName(String name) {
        packageName = name;
    }
}
