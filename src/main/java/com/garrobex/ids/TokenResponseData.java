package com.garrobex.ids;

/**
 * Filled by IDS.ids_get_token_from_cache with the cached token and its params.
 */
public class TokenResponseData {
    public String token;
    public TokenParam[] params;
}
