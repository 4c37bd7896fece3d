/*
 * Immutable holder for a token plus an upload location URL and an upload-completed URL, with
 * field-by-field equality and hashing. The no-arg constructor fills all three fields with empty
 * strings. The three-argument constructor accepts nulls, and equals and hashCode treat two nulls
 * as equal.
 */
package com.welbetia.assetssharing.model;

public final class BusToken {
    public final String token;
    public final String uploadLocationUrl;
    public final String uploadCompletedUrl;

    public BusToken(String token, String uploadLocationUrl, String uploadCompletedUrl) {
        this.token = token;
        this.uploadLocationUrl = uploadLocationUrl;
        this.uploadCompletedUrl = uploadCompletedUrl;
    }

    public BusToken() {
        this("", "", "");
    }

    @Override
    public final boolean equals(Object obj) {
        boolean result = false;
        // Identity returns true at once, and null or an object of another runtime class is
        // unequal. After that the fields are compared in order, and the first mismatch returns
        // false.
        if (this != obj) {
            if (obj != null) {
                if (getClass() == obj.getClass()) {
                    BusToken busToken = (BusToken) obj;

                    if (this.token != null) {
                        if (!this.token.equals(busToken.token)) {
                            return false;
                        }
                    } else if (busToken.token != null) {
                        return false;
                    }

                    if (this.uploadLocationUrl != null) {
                        if (!this.uploadLocationUrl.equals(busToken.uploadLocationUrl)) {
                            return false;
                        }
                    } else if (busToken.uploadLocationUrl != null) {
                        return false;
                    }

                    if (this.uploadCompletedUrl != null) {
                        // Once token and location match, the completed URL alone decides the
                        // result.
                        if (this.uploadCompletedUrl.equals(busToken.uploadCompletedUrl)) {
                            result = true;
                        }
                    } else if (busToken.uploadCompletedUrl == null) {
                        result = true;
                    }

                    return result;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int i = 0;
        int tokenHash;
        if (this.token != null) {
            tokenHash = this.token.hashCode();
        } else {
            tokenHash = 0;
        }

        if (this.uploadLocationUrl != null) {
            i = this.uploadLocationUrl.hashCode();
        }

        // Uses the 31-multiplier combination with null counted as 0; with field hashes a, b and c
        // this is 961a + 31b + c, wrapping on int overflow.
        i = (((tokenHash * 31) + i) * 31) + (this.uploadCompletedUrl != null ? this.uploadCompletedUrl.hashCode() : 0);

        return i;
    }

    @Override
    public final String toString() {
        // Prints all three fields, the token included, each wrapped in single quotes.
        return "BusToken{token='" + this.token + '\'' + ", uploadLocationUrl='" + this.uploadLocationUrl + '\'' + ", uploadCompletedUrl='" + this.uploadCompletedUrl + '\'' + '}';
    }
}
