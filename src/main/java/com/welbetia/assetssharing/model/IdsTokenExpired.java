/*
 * A Throwable with a fixed message and a status code, whose equality and hash depend only on that
 * code.
 */
package com.welbetia.assetssharing.model;

public final class IdsTokenExpired extends Throwable {
    private final int statusCode;

    public IdsTokenExpired(int statusCode) {
        super("IdsToken Is Expired");
        this.statusCode = statusCode;
    }

    @Override
    public final boolean equals(Object o) {
        boolean result = false;

        if (this != o) {
            // instanceof acts here like an exact class check because the class is final.
            if (!(o instanceof IdsTokenExpired)) {
                return result;
            }
            if (!(this.statusCode == ((IdsTokenExpired) o).statusCode)) {
                return result;
            }
        }

        return true;
    }

    @Override
    public final int hashCode() {
        // The hash is the code itself, so equal codes always hash alike, as equals requires.
        return this.statusCode;
    }

    @Override
    public final String toString() {
        return "IdsTokenExpired(statusCode=" + this.statusCode + ")";
    }
}
