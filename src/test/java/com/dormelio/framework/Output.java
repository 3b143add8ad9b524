/*
 * Captures everything that a Runnable prints to one standard stream. It swaps in a PrintStream
 * over a byte buffer and puts the old stream back afterwards.
 */
package com.dormelio.framework;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.Consumer;

/**
 * Test helper: what a run writes to standard output or standard error.
 */
public class Output
{
    public static String ofOut(Runnable run)
    {
        return capture(run, System.out, System::setOut);
    }

    public static String ofErr(Runnable run)
    {
        return capture(run, System.err, System::setErr);
    }

    private static String capture(Runnable run, PrintStream old, Consumer<PrintStream> set)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush is on so that each println reaches the buffer at once.
        set.accept(new PrintStream(bytes, true));
        try
        {
            run.run();
        }
        finally
        {
            // Restoring in finally puts the stream back even when the run throws, so later output
            // is no longer captured.
            set.accept(old);
        }
        return bytes.toString();
    }
}
