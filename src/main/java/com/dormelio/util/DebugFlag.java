package com.dormelio.util;

/**
 * A named debug switch. It shows when the JVM system property of its name is "true", for example
 * -Dmlf.stats=true; the property is read at each call, so a flag can be switched at run time.
 */
public class DebugFlag
{
    private String name;

    private DebugFlag(String name)
    {
        this.name = name;
    }

    public static DebugFlag get(String name)
    {
        return new DebugFlag(name);
    }

    public boolean show()
    {
        return Boolean.getBoolean(name);
    }
}
