/*
 * Value object carrying a progress count, the source it belongs to and an optional description;
 * its fields are set only by the constructors and have no setters.
 */
package com.dormelio.framework.moduleloading;

/**
 * Event describing the progress state of anything that needs progress
 */
public class ProgressEvent
{

    private int progress;

    private String description;

    private ProgressSrc src;

    public ProgressEvent(int progress, ProgressSrc src)
    {
        this.progress = progress;
        this.src = src;
    }

    public ProgressEvent(int progress, ProgressSrc src, String description)
    {
        this(progress, src);
        this.description = description;
    }

    public int getProgress()
    {
        return this.progress;
    }

    public String getProgressDescription()
    {
        // Null when built with the two-argument constructor; toString leaves it out.
        return description;
    }

    public ProgressSrc getProgressSrc()
    {
        return src;
    }

    @Override
    public String toString()
    {
        return "ProgressEvent [progress = " + progress + " src = " + src + "]";
    }

}
