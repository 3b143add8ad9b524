package com.dormelio.util.log;

/**
 * Writes one line per call: problems to standard error, information to standard output.
 */
public class LogSupport
{

    public static void log(String problem)
    {
        System.err.println(problem);
    }

    public static void message(String text)
    {
        System.out.println(text);
    }

    /**
     * The line names the source's simple class name and the method before the text.
     */
    public static void message(Object source, String method, String text)
    {
        message(source.getClass().getSimpleName() + "." + method + ": " + text);
    }
}
