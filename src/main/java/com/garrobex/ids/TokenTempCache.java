package com.garrobex.ids;

import android.os.SystemClock;

/**
 * In-memory copy of the stored tokens, with one fixed slot per known appliesTo. Empty token and
 * secret with expiry 0 mean the slot holds no token.
 */
class TokenTempCache
{			
	public static final String SIP_TOKEN_NAME = "SIP_TOKEN";
	public static final String BBM_TOKEN_NAME = "BBM_TOKEN";
	public static final String CHANNEL_TOK_NAME = "CHANNELS_TOKEN";
	public static final String DREAMS_ADS_TOK_NAME = "DREAMS_ADS_TOKEN";
	public static final String DREAMS_TAG_TOK_NAME = "DREAMS_TAG_TOKEN";
	public static final String ICRS_XPLAT_TOK_NAME = "ICRS_XPLAT_TOKEN";
	public static final String GIST_XPLAT_TOK_NAME = "GIST_XPLAT_TOKEN";
	public static final String GAME_TOK_NAME = "GAME_TOKEN";
	
	/***************************************** internal token cache ********************************************************/
	
	private static class TokenInfo
	{
        final String name;
        String token;
        String secret;
		long expiry;
		
		public TokenInfo( String name )
		{
            this.name = name;

            // A slot is loaded only when token, secret and local expiry are all in storage. If any
            // one is missing, the slot starts empty.
            String lToken = IDS.getStorage().decode( IDS.getStorage().prefs.getString( this.name, null ) );
            String lSecret = null;
            long lTime = 0;

            if( lToken != null )
            {
                lSecret = IDS.getStorage().decode( IDS.getStorage().prefs.getString( this.name.concat( "_SECRET" ), null ) );

                if( lSecret != null )
                {
                    String lLocalExpiry = IDS.getStorage().decode( IDS.getStorage().prefs.getString( this.name.concat( "_LOCAL_EXPIRY" ), null ) );
                    try {
                        // A missing expiry reaches here as null, and parseLong throws
                        // NumberFormatException on null. So an absent expiry also removes the
                        // stored token.
                        lTime = Long.parseLong( lLocalExpiry );
                    } catch( final NumberFormatException e ) {
                        Ln.t( "TokenTempCache - TokenInfo [%s]- Invalid time stamp in Storage", this.name );
                        IDS.getStorage().removeToken( name );
                    }
                }
            }

            if( lToken == null || lSecret == null || lTime == 0 )
            {
                Ln.t( "TokenTempCache - TokenInfo [%s] NOT Found in Storage", this.name );
                this.token = "";
                this.secret = "";
                this.expiry = 0;

            }
            else
            {
                Ln.t( "TokenTempCache - TokenInfo [%s] Found in Storage -- Loading up", this.name );
                this.token = lToken;
                this.secret = lSecret;
                this.expiry = lTime;
            }
		}
	}
	
	/**
	 * These slots are built when the class is initialised, so the first use of TokenTempCache
	 * reads storage. IDS.getStorage() must be usable by then.
	 */
	private static final TokenInfo sipToken = new TokenInfo(SIP_TOKEN_NAME);

	private static final TokenInfo bbmToken = new TokenInfo(BBM_TOKEN_NAME);

    private static final TokenInfo channelsToken = new TokenInfo(CHANNEL_TOK_NAME);

    private static final TokenInfo dreamsAdsToken = new TokenInfo(DREAMS_ADS_TOK_NAME);

    private static final TokenInfo dreamsTagToken = new TokenInfo(DREAMS_TAG_TOK_NAME);

    private static final TokenInfo icrsToken = new TokenInfo(ICRS_XPLAT_TOK_NAME);

    private static final TokenInfo gistToken = new TokenInfo(GIST_XPLAT_TOK_NAME);

    private static final TokenInfo gameToken = new TokenInfo(GAME_TOK_NAME);

    private static final TokenInfo assetToken = new TokenInfo("ASSET_TOKEN");


	/***************************************** internal helpers ********************************************************/
	

    /**
     * checks if the current token is valid (not expired)
     * @param appliesTo must be one of the claims above
     * @return true if r token exists and if it is not expired, false otherwise
     */
	static boolean isTokenValid( final String appliesTo )
	{
	    final boolean result;
        final TokenInfo tokenInfo = getTokenInfo( appliesTo );
        if( tokenInfo == null ) {
            Ln.w( "TokenTempCache - isTokenValid - No token reference found for - %s", appliesTo );
            result = false;
        }else if( tokenInfo.token.isEmpty() || tokenInfo.secret.isEmpty() ) {
            Ln.d( "TokenTempCache - isTokenValid - %s not found", tokenInfo.name );
            result = false;
        }else {
            // Expiry is in whole seconds on the elapsedRealtime clock, which is the same base
            // saveToken writes.
            long currentTime = SystemClock.elapsedRealtime()/1000;

            currentTime = tokenInfo.expiry - currentTime;
            if( currentTime > 0 ) {
                Ln.d( "TokenTempCache - isTokenValid - TOK : %s is Valid for %d", appliesTo, currentTime);
                result = true;
            }else {
                Ln.t( "TokenTempCache - isTokenValid - %s expired!", tokenInfo.name );
                // An expired token is cleared only in memory. The copy in storage stays until
                // clearToken or saveToken replaces it.
                tokenInfo.token = "";
                tokenInfo.secret = "";
                tokenInfo.expiry = 0;
                result = false;
            }
        }
	    return result;
	}
	
    /**
     * Securely store the token and secret, store an expiration time
     * @param appliesTo must be one of the claims above
     * @param token
     * @param secret
     * @param expires_in
     */
	static void saveToken( final String appliesTo, final String token, final String secret, final String expires_in )
	{
        final TokenInfo tokenInfo = getTokenInfo( appliesTo );
        if( tokenInfo == null )
        {
            Ln.w( "TokenTempCache - saveToken - %s : No reference found !", getTokenName( appliesTo ) );
        }
        else
        {
            long time = 0;
            try {
                time = Long.parseLong( expires_in );
            } catch( final NumberFormatException e ) {
                Ln.w( "TokenTempCache - saveToken - %s : exception during int conversion for expiry - %s", tokenInfo.name, expires_in );
            }
            // Both a parse failure and an explicit "0" land here. They empty the memory slot but
            // leave the stored copy untouched.
            if( time == 0 ) {
                Ln.w( "TokenTempCache - saveToken - %s : Expiry time is still 0, weird", tokenInfo.name );
                tokenInfo.token = "";
                tokenInfo.secret = "";
                tokenInfo.expiry = 0;
            }else {
                //Expire ahead of the server: 25000 sec early for long lifetimes, a quarter early otherwise
                time = ( time > 100000 ) ? ( time - 25000 ) : ( time - ( time / 4 ) );
                //Now that we have the expiry time we can calculate the corresponding elapsedTime(monotonic)
                time = time + SystemClock.elapsedRealtime()/1000;
                // For expires_in "3600", 3600 - 900 = 2700 seconds are kept. For "200000", 200000
                // - 25000 = 175000 are kept. Either is added to the current elapsed seconds.
                tokenInfo.expiry = time;
                tokenInfo.token = token;
                tokenInfo.secret = secret;

                // What is stored is the local elapsed-seconds expiry, not expires_in. The
                // constructor reads it back unchanged.
                IDS.getStorage().storeToken( tokenInfo.name, token, secret, Long.toString ( time ) );
            }
        }
    }

    /**
     * Returns the r token
     * @param appliesTo must be one of the claims above
     * @return the secured request token if exists
     */
    static String getToken( final String appliesTo ) {
        final TokenInfo tokenInfo = getTokenInfo( appliesTo );
        // This does not check expiry. An empty slot gives "", and null comes only for an unknown
        // appliesTo.
        return ( tokenInfo != null ) ? tokenInfo.token : null;
    }

    /**
     * Returns the token secret and its remaining lifetime
     * @param appliesTo must be one of the claims above
     * @return the secret and remaining seconds if the token has not expired, null otherwise
     */
    static TokenParam[] getTokenParams( final String appliesTo ) {
        final TokenInfo tokenInfo = getTokenInfo( appliesTo );
        if( tokenInfo != null ) {
            long remainingSecs = SystemClock.elapsedRealtime()/1000;
            remainingSecs = tokenInfo.expiry - remainingSecs;

            // This gives null for an expired or empty slot (expiry 0). Unlike isTokenValid, it
            // does not clear an expired slot.
            if( remainingSecs > 0 ) {
                return new TokenParam[] {
                        new TokenParam( "TOKEN_SECRET", tokenInfo.secret ),
                        new TokenParam( "EXPIRES_IN", Long.toString( remainingSecs ) )
                };
            }
        }
        return null;
    }



	/**
     * Clears a request token instance from secure storage.
     * Goal here is to flush IDS storage as well as live cache.
     *
     * @param appliesTo must be one of the claims above
     */
	static void clearToken( final String appliesTo )
	{
        final TokenInfo tokenInfo = getTokenInfo( appliesTo );
        if( tokenInfo != null )
        {
            tokenInfo.expiry = 0;
            tokenInfo.token = "";
            tokenInfo.secret  = "";

            // Both the live slot and storage are flushed, so a later restart will not reload the
            // token.
            IDS.getStorage().removeToken( tokenInfo.name );

            Ln.t( "TokenTempCache - clearRPToken - %s CLEARED!", tokenInfo.name );
        }
    }

    /**
     * Returns the shortname associated with a particular token
     * @param appliesTo
     * @return the token name, or "Unknown_TOKEN"
     */
    final static String getTokenName( final String appliesTo )
    {
        String result = "Unknown_TOKEN";
        final TokenInfo tokenInfo = getTokenInfo( appliesTo );
        if( tokenInfo != null )
            result = tokenInfo.name;

        return result;
    }

	
	/**
	 * Matching is exact and case-sensitive. A null appliesTo throws NullPointerException, and an
	 * unknown one gives null, which every caller checks.
	 */
	private final static TokenInfo getTokenInfo( final String appliesTo ) 
	{		
		final TokenInfo result;
		
		if( appliesTo.equals( "urn:bbid:v1:sipalaska" ) ) {
			result = sipToken;
		}else if( appliesTo.equals( "urn:bbid:v1:bbmalaska" ) ) {
			result = bbmToken;
		}else if( appliesTo.equals( "urn:bbid:v1:bbmchannels-alaska" ) ) {
			result = channelsToken;
        }else if( appliesTo.equals( "urn:bbid:v1:dreams-ad-alaska" ) ) {
            result = dreamsAdsToken;
        }else if( appliesTo.equals( "urn:bbid:v1:dreams-tag-alaska" ) ) {
            result = dreamsTagToken;
        }else if( appliesTo.equals( "urn:bbid:v1:icrs-xplatform" ) ) {
            result = icrsToken;
        }else if( appliesTo.equals( "urn:bbid:v1:gist-xplatform" ) ) {
            result = gistToken;
        }else if( appliesTo.equals( "urn:bbid:v1:xplatform-bbmapi" ) ) {
            result = gameToken;
        }else if( appliesTo.equals( "urn:bbid:v1:APP_ID_PLACEHOLDER" ) || appliesTo.equals( "urn:bbid:v1:APP_ID" ) ) {
            result = assetToken;
        }else {
			Ln.w( "TokenTempCache - getTokenInfo - Could not get reference! - Unknown AppliesTo" );
			result = null;
		}
		
		return result;
	}

}
