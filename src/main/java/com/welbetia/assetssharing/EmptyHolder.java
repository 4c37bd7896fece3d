/*
 * Declares a public final class with no fields, methods or explicit constructors.
 */
package com.welbetia.assetssharing;

public final class EmptyHolder {
}
