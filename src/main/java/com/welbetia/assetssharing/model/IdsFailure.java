/*
 * A Throwable carrying an IDS result code and an info string, with value equality on both. The
 * token and challenge Singles use it as their error.
 */
package com.welbetia.assetssharing.model;

public final class IdsFailure extends Throwable {
    private final int resultCode;
    private final String info;

    /**
     * No message is passed to Throwable, so getMessage returns null and the details appear only in
     * these fields and in toString.
     */
    public IdsFailure(int result, String info) {
        this.resultCode = result;
        this.info = info;
    }

    @Override
    public final boolean equals(Object obj) {
        boolean result = false;

        if (this == obj) {
            result = true;
        } else {
            if (obj != null) {
                if (getClass() == obj.getClass()) {
                    IdsFailure other = (IdsFailure) obj;
                    // Expects a non-null info here and in hashCode, because both call methods on
                    // it directly.
                    result = this.resultCode == other.resultCode && this.info.equals(other.info);
                }
            }
        }

        return result;
    }

    @Override
    public final int hashCode() {
        return (this.resultCode * 31) + this.info.hashCode();
    }

    @Override
    public final String toString() {
        return "IdsFailure{result=" + this.resultCode + ", info='" + this.info + '\'' + '}';
    }
}
