/*
 * Declares an empty final class with no fields or methods.
 */
package com.welbetia.analytics;

public final class ContactEvents {
}
