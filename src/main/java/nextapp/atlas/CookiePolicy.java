package nextapp.atlas;

/**
 * Policies cover third-party cookies only.
 */
public enum CookiePolicy {
    /**
     * Block third-party cookies.
     */
    BLOCK_3RD_PARTY,
    
    /**
     * Allow third-party cookies.
     */
    ALLOW_3RD_PARTY
}
