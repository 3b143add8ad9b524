package com.dormelio.framework.imps;

/**
 * Implementations are ranked by getTier; a higher tier wins in Imps.findBest.
 */
public interface ImpsAPI
{

    /* There are 4 basic IMPS tiers. Tiers are where on a scale from "worst" to
     * "best" an implementation is found. Higher tiers take precedence over
     * lower tiers. Therefore any given tier has an acceptable range that is
     * between it's anchor value and the next anchor value, using the next
     * tier's anchor.
     */
    public static final byte IMPS_TIER_FALLBACK = 0;

    /**
     * Values from 16 up to 31 belong to the basic tier; any byte value is accepted and compared
     * numerically.
     */
    public static final byte IMPS_TIER_BASIC = 16;

    public static final byte IMPS_TIER_FULL = 32;

    public static final byte IMPS_TIER_PLATFORM = 48;

    public abstract String getProvider();

    public abstract byte getTier();

}
