/*
 * Holds the debug flag that turns on loading and unloading timing statistics.
 */
package com.dormelio.framework.moduleloading;

import com.dormelio.util.DebugFlag;

public class MLFDebug
{
    public static final DebugFlag STATS = DebugFlag.get("mlf.stats");

}
