/*
 * Keeps two in-memory sets of per-token block entries and one request-wide backoff, and mirrors
 * every change to storage through IDS; the blacklist is list type 1 and the backoff list is type
 * 2. Callers record a failure with addEntryToList and later ask isTokenBlocked, which returns the
 * stored error code while the entry's expiry is in the future and deletes the entry once it has
 * passed. isRequestBlocked and addRequestBackoff do the same for the single request backoff
 * string. All times are whole seconds of SystemClock.elapsedRealtime, so expiries count from
 * device boot. Every method that reads or changes the sets holds this object's monitor, and the
 * backoff length is a static value shared by all instances.
 */
package com.garrobex.ids;

import android.os.SystemClock;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/*
 * Maintain a list of blocked and backoff token with their status code and expiry date
 */
class BlockedTokenList {
    /*
     * Every entry in the lists has the following pattern :
     * 1:(Encoded token):(Error code for the token):(Block expiration time):(Attempts)
     * List type 1 is the blacklist, list type 2 is the backoff list.
     */

    Set<String> blackList;
    /**
     * Entries use the same format as the blacklist; the last field counts repeat failures and
     * selects the next delay from backOffDelays.
     */
    Set<String> backOffList;

    /**
     * Backoff lengths in seconds, indexed by the attempt counter: the first three failures wait
     * 40, the fourth 80, the fifth 160, and the sixth and later 320.
     */
    private static final int[] backOffDelays = {40, 40, 40, 80, 160, 320};

    //Default value is set to 5 minutes
    static long requestBackOffConfig;
    /**
     * Global backoff stored as "1:expiry:httpStatus", with expiry in seconds since boot; null
     * means no backoff is pending.
     */
    String requestBackOff;

    /**
     * A null set or string means nothing was stored, so an empty TreeSet or a null backoff is
     * used; given sets are kept by reference. A config of zero or less falls back to 300 seconds,
     * and because requestBackOffConfig is static, each new instance overwrites it for all.
     */
    protected BlockedTokenList(Set<String> blacklist, Set<String> backOffListSet, long tokBackOffConfig,
                               String reqBackOff) {
        // Blacklist
        if (blacklist == null) {
            Ln.t("BlockedTokenList Constructor - created new tree for BLackList");
            this.blackList = new TreeSet<String>();
        } else {
            Ln.t("BlockedTokenList Constructor - loaded from storage for BLackList");
            this.blackList = blacklist;
        }

        // BackOffList
        if (backOffListSet == null) {
            Ln.t("BlockedTokenList Constructor - created new tree for BackOffList");
            this.backOffList = new TreeSet<String>();
        } else {
            Ln.t("BlockedTokenList Constructor - loaded from storage for BackOffList");
            this.backOffList = backOffListSet;
        }

        // Token Backoff Config
        if (tokBackOffConfig > 0) {
            requestBackOffConfig = tokBackOffConfig;
            Ln.t("BlockedTokenList Constructor - loaded from storage for tokBackOffConfig");
        } else {
            Ln.t("BlockedTokenList Constructor - set requestBackOffConfig to default");
            // in seconds 5 * 60 (300)
            requestBackOffConfig = 300;
        }

        // requestBackOff
        if (reqBackOff == null) {
            Ln.t("BlockedTokenList Constructor - request BackOff empty");
            this.requestBackOff = null;
        } else {
            Ln.t("BlockedTokenList Constructor - loaded from storage for request backoff");
            this.requestBackOff = reqBackOff;
        }
    }

    /**
     * Parses a count of seconds and persists it through IDS; null, empty or non-numeric input
     * leaves the current value unchanged. Zero or negative numbers parse fine and make
     * addRequestBackoff skip adding a backoff.
     */
    final synchronized void setRequestBackOffConfig(String newRequestBackOffConfig) {
        if (newRequestBackOffConfig != null && !newRequestBackOffConfig.isEmpty()) {
            try {
                requestBackOffConfig = Long.parseLong(newRequestBackOffConfig);
                Ln.d("Set request backoff config : %d", requestBackOffConfig);
                IDS.getInstance().setReqBackOffConfig(requestBackOffConfig);
            } catch (NumberFormatException e) {
                Ln.w("Error while parsing config param : %s", newRequestBackOffConfig);
            }
        }
    }


    /*
     * Search and return a blocked entry in a specific list
     */
    private final String getEntryFromList(int requestId, int listType, String tokenHash, boolean remove) {
        String blockedToken = null;
        synchronized (this) {

            Set<String> currentList = null;
            // Type 1 selects the blacklist and type 2 the backoff list; any other type finds
            // nothing.
            switch (listType) {
                case 1:
                    currentList = blackList;
                    break;
                case 2:
                    currentList = backOffList;
                    break;
                default:
                    return null;
            }

            if (currentList == null || currentList.isEmpty()) {
                Ln.t("getEntryFromList - RequestId : %d list of type : %d is empty", requestId, listType);
                return null;
            }

            Iterator<String> iterator = currentList.iterator();
            String entry;
            String[] args;
            while (iterator.hasNext()) {
                entry = iterator.next();
                // Linear scan where field 1 of each entry is the encoded token, compared with
                // tokenHash as given, so callers must pass the encoded form. The first match is
                // returned, and it is deleted first when remove is set; returning right after the
                // removal means the iterator is never advanced over the changed set.
                args = entry.split(":");
                if (args != null && args[1] != null
                    && args[1].equals(tokenHash)) {
                    if (remove) { //remove the entry if found
                        Ln.d("getEntryFromList -- RequestId : %d removing entry from list :%s", requestId, entry);
                        currentList.remove(entry);
                    }
                    return entry;
                }
            }//end while
        }
        // Reached only when no entry matched, so the result is null.
        return blockedToken;
    }

     /*
      * Add Token to the list
      */
    final void addEntryToList(int requestId, int listType, String token, int errorCode) {

        synchronized (this) {

            // Entries are keyed by the encoded token, which is what getEntryFromList compares
            // against.
            String encodedToken = StringUtils.encode(token.getBytes());
            int counter = 0;
            // Blacklist entries always get 8 hours (28800 s) and an attempt count of 0; only
            // backoff entries grow their delay.
            int backoff = 60 * 60 * 8;// 8 hours default
            //Check first if the entry is already in the list, if found remove it and add the new one.
            String oldEntry = getEntryFromList(requestId, listType, encodedToken, true); //remove the entry if found
            if (listType == 2) {
                if (oldEntry != null) {
                    String[] args = oldEntry.split(":");
                    if (args != null && args[4] != null) {
                        try {
                            // Attempts are read from field 4; an unreadable value counts as 0
                            // before the increment below.
                            counter = Integer.parseInt(args[4]);
                        } catch (NumberFormatException e) {
                            Ln.w("AddToBlockedList - RequestId : %d - Exception occured while retrieving attempts for %s", requestId, TokenTempCache.getTokenName(token));
                        }
                        // Example: an old entry with attempts 2 gives counter 3 and an 80 s delay;
                        // with attempts 5 the counter stays capped at 5, giving 320 s.
                        counter += 1;
                        if (counter >= backOffDelays.length) {
                            counter = backOffDelays.length - 1; // max out at array size
                        }
                    }
                }
                backoff = backOffDelays[counter];
            }

            // Expiry is in whole seconds since boot; for example, 1000000 ms elapsed plus a 40 s
            // backoff gives 1040.
            long expirationDate = (SystemClock.elapsedRealtime() / 1000) + backoff;

            String expiration = new String();
            // Token block format 1:Token:ErrorCode:Expiry:Attempts
            expiration = "1:" + encodedToken + ":" + errorCode + ":" + expirationDate + ":" + counter;

            Ln.t("AddToBlockedList -- RequestId : %d new entry added for %s in list :%d",
                requestId, TokenTempCache.getTokenName(token), listType);
            Ln.d("AddToBlockedList -- RequestId : %d new entry to be added to list of type %d : %s",
                requestId, listType, expiration);

            // The nested lock on the same monitor is reentrant; after each add, the whole updated
            // set is saved through IDS.
            synchronized (this) {
                switch (listType) {
                    case 1:
                        blackList.add(expiration);
                        IDS.getInstance().saveBlackList(blackList);
                        break;
                    case 2:
                        backOffList.add(expiration);
                        IDS.getInstance().saveBackOffList(backOffList);
                        break;
                    default:
                        // For an unknown type, the lookup above found nothing, so nothing was
                        // removed and nothing is added.
                        Ln.w("addEntryToList - RequestId : %d - Not a valid list type : %d",
                            requestId, listType);
                        return;
                }
                Ln.t("addEntryToList - RequestId : %d - added an entry to the list: %d", requestId, listType);
            }
        }

    }


     /*
      * Check the expiry date of a token
      * return success(0) if the token is not listed or its block timeout has expired
      * otherwise return the original error code before the block
      */
    final int isTokenBlocked(int requestId, int listType, String token) {
        int errorCode = 0;
        synchronized (this) {
            // Looks the entry up without removing it; removal happens below only when the entry
            // has expired.
            String encodedToken = StringUtils.encode(token.getBytes());
            String entry = getEntryFromList(requestId, listType, encodedToken, false);
            if (entry == null) {
                //Token not found in the list
                Ln.t("isTokenBlackListed - RequestId : %d Token : %s not found in the list", requestId, TokenTempCache.getTokenName(token));
                return errorCode;
            }

            String[] args = entry.split(":");
            long expiration = 0;
            try {
                // If parsing fails, expiration stays 0, so the entry counts as expired and is
                // removed.
                expiration = Long.decode(args[3]);
            } catch (NumberFormatException e) {
                Ln.w("isTokenBlocked - RequestId : %d - Exception occured while retrieving expiry for %s", requestId, TokenTempCache.getTokenName(token));
            }

            long currentTime = (SystemClock.elapsedRealtime() / 1000);
            // Example: an expiry of 1040 at a current time of 1000 leaves 40 s and returns the
            // stored code; at 1040 or later the entry is dropped and 0 is returned.
            long timeLeft = expiration - currentTime;
            if (timeLeft <= 0) {
                Ln.t("isTokenBlocked -- RequestId : %d Token block time out expired for %s", requestId, TokenTempCache.getTokenName(token));
                //Remove this entry because it has expired
                synchronized (this) {
                    switch (listType) {
                        case 1:
                            blackList.remove(entry);
                            // A list left empty is cleared in storage rather than saved.
                            if (blackList.isEmpty()) {
                                IDS.getInstance().clearBlackList();
                            } else {
                                IDS.getInstance().saveBlackList(blackList);
                            }
                            break;
                        case 2:
                            backOffList.remove(entry);
                            if (backOffList.isEmpty()) {
                                IDS.getInstance().clearBackOffList();
                            } else {
                                IDS.getInstance().saveBackOffList(backOffList);
                            }
                            break;
                        default:
                            Ln.w("removeEntryFromList - RequestId : %d - Not a valid list type : %d",
                                requestId, listType);
                            return 0;
                    }
                    Ln.t("removeEntryFromList - RequestId : %d - removed an entry from the list: %d", requestId, listType);
                }
            } else {
                //Entry is still block and not expired. -- return its block error code
                errorCode = IdsResult.IDS_BUSY; //default blocked
                try {
                    errorCode = Integer.parseInt(args[2]);
                } catch (NumberFormatException e) {
                    Ln.w("isTokenBlocked - RequestId : %d - Exception occured while retrieving error code for %s", requestId, TokenTempCache.getTokenName(token));
                }
                Ln.t("isTokenBlocked -- RequestId : %d Token block was found for %s with an error :%d, expires in %d"
                    ,requestId, TokenTempCache.getTokenName(token) , errorCode, timeLeft);
            }
        }

        // Returns 0 when the token was not listed or its block had expired; otherwise returns the
        // block's error code.
        return errorCode;
    }

    /*
     * Clear all entry in the specified list
     */
    final void clearTokenList(int listType) {

        synchronized (this) {
            Set<String> currentList = null;
            // Storage is cleared before the in-memory set; an unknown type touches neither.
            switch (listType) {
                case 1:
                    currentList = blackList;
                    IDS.getInstance().clearBlackList();
                    break;
                case 2:
                    currentList = backOffList;
                    IDS.getInstance().clearBackOffList();
                    break;
                default:
                    Ln.w("clearAllTokenInList - Not a valid list type : %d", listType);
                    return;
            }

            if (currentList != null && !currentList.isEmpty()) {
                Ln.d("CLEARING ALL the entry in the BlockedTokenList of type :%d", listType);
                currentList.clear();
            }
        }
    }

    /*
     * Check for global backoff
     * Returns the stored http status while the request backoff has not expired, otherwise 0
     */
    final synchronized int isRequestBlocked(int requestId) {
        int randomCode = 0;
        if (requestBackOff == null) {
            Ln.d("isRequestBlocked -- RequestId : %d nothing in list", requestId);
        } else {
            // Field 1 is the expiry in seconds since boot and field 2 is the HTTP status, as
            // written by addRequestBackoff.
            String[] args = requestBackOff.split(":");
            long expiration = 0;
            if (args != null && args[1] != null && args[2] != null) {
                try {
                    // An unparsable expiry stays 0, which reads as expired and clears the backoff
                    // below.
                    expiration = Long.decode(args[1]);
                } catch (NumberFormatException e) {
                    Ln.w("isRequestBlocked - RequestId : %d - Exception occured while retrieving expiry", requestId);
                }

                long currentTime = (SystemClock.elapsedRealtime() / 1000);
                long timeLeft = expiration - currentTime;

                if (timeLeft <= 0) {
                    Ln.t("isRequestBlocked -- RequestId : %d Request backoff time expired", requestId);
                } else {
                    //Entry is still block and not expired. -- return its block error code
                    try {
                        // Returning here skips the reset below, so an active backoff stays stored.
                        randomCode = Integer.parseInt(args[2]);
                        Ln.t("isRequestBlocked -- RequestId : %d backoff was found, http status %d expires in %d",
                            requestId, randomCode, timeLeft);
                        return randomCode;
                    } catch (NumberFormatException e) {
                        Ln.w("isRequestBlocked - RequestId : %d - Exception occured while retrieving http status", requestId);
                    }
                }
            } else {
                Ln.w("isRequestBlocked - RequestId : %d - Error parsing entry", requestId);
            }
            // If here then either expired or is corrupted
            requestBackOff = null;
            IDS.getInstance().clearRequestBackOff();
        }

        // 0 means no active request backoff.
        return randomCode;
    }

    /**
     * Replaces any existing backoff with one lasting requestBackOffConfig seconds from now and
     * persists it. For example, with the 300 s default, 1000 s since boot and status 503, it
     * stores "1:1300:503".
     */
    final synchronized void addRequestBackoff(int requestId, int httpStatus) {

        // Check config
        if (requestBackOffConfig > 0) {
            long expire = SystemClock.elapsedRealtime() / 1000 + (requestBackOffConfig);
            requestBackOff = new String("1:" + expire + ":" + httpStatus);
            IDS.getInstance().setRequestBackOff(requestBackOff);
            Ln.w("AddRequestBackoff -- RequestId : %d new request backoff", requestId);
        } else {
            Ln.w("AddRequestBackoff -- backoff disabled");
        }
    }
}
