/*
 * Value object for a fetched IDS token: a ready flag, the token and its secret. IdsTokenProvider
 * builds ready instances whose secret may be empty. The no-arg constructor gives a not-ready token
 * with empty strings. Equality and hashing cover all three fields, including the private ready
 * flag.
 */
package com.welbetia.assetssharing.model;

public final class IdsToken {
    private final boolean ready;
    public final String secret;
    public final String token;

    public IdsToken(boolean isReady, String token, String secret) {
        this.ready = isReady;
        this.token = token;
        this.secret = secret;
    }

    public IdsToken() {
        this(false, "", "");
    }

    @Override
    public final boolean equals(Object obj) {
        boolean result = false;

        if (this != obj) {
            if (obj != null) {
                if (getClass() == obj.getClass()) {
                    IdsToken idsToken = (IdsToken) obj;
                    // The ready flag is checked first, so a ready token and a not-ready token with
                    // the same strings are unequal.
                    if (this.ready != idsToken.ready) {
                        return false;
                    }

                    if (this.token != null) {
                        if (!this.token.equals(idsToken.token)) {
                            return false;
                        }
                    } else if (idsToken.token != null) {
                        return false;
                    }
                    if (this.secret != null) {
                        result = this.secret.equals(idsToken.secret);
                    } else if (idsToken.secret == null) {
                        result = true;
                    } else {
                        result = false;
                    }

                    return result;
                }
            }
        } else {
            result = true;
        }

        return result;
    }

    @Override
    public final int hashCode() {
        // The flag seeds the hash as 1 or 0; a ready token with string hashes t and s gives (31 +
        // t) * 31 + s.
        int i = 1;

        if (!this.ready) {
            i = 0;
        }

        int tokenHash;
        if (this.token != null) {
            tokenHash = this.token.hashCode();
        } else {
            tokenHash = 0;
        }

        int secretHash;
        if (this.secret != null) {
            secretHash = this.secret.hashCode();
        } else {
            secretHash = 0;
        }

        return ((i * 31) + tokenHash) * 31 + secretHash;
    }

    @Override
    public final String toString() {
        // Prints the secret alongside the token.
        return "IdsToken{isReady=" + this.ready + ", token='" + this.token + '\'' + ", secret='" + this.secret + '\'' + '}';
    }
}
