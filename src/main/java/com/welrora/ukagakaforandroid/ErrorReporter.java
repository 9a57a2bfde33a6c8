package com.welrora.ukagakaforandroid;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds reporting flags and collected messages. It starts disabled, with header and details shown.
 */
class ErrorReporter {
    final AyaEngine owner;
    private boolean enabled;
    private boolean hasErrors;
    private boolean showHeader;
    private boolean showDetails;
    private boolean pending;
    private List messages;  // List<String>

    public ErrorReporter(AyaEngine owner)
    {
        this.owner=owner;
        this.enabled=false;
        this.hasErrors=false;
        this.showHeader=true;
        this.showDetails=true;
        this.pending=false;
        this.messages=new ArrayList();
    }

    final void reset()
    {
    }

    void reportCode(int code)
    {
    }

    void reportCodeAt(int code,int line)
    {
    }

    final void report(int severity,int code,String filename)
    {
    }

    void reportWithValue(int severity,int code,String filename,int value)
    {
    }

   void reportWithText(int severity,int code,String filename,String text)
    {
    }

    void reportWithTextValue(int severity,int code,String filename,String label,int value)
    {
    }

    void reportWithTexts(int severity,int code,String filename,String label,String text2)
    {
    }

    void setDetailLevel(String filename,int line,int column,boolean showDetails)
    {
        this.showDetails = showDetails;
    }

    void appendLine(String text)
    {
    }

    void reportFlag(boolean enable,String filename)
    {
    }

    /**
     * Each line gets a "- " prefix and a trailing newline before appendLine, so "x" goes out as "-
     * x" followed by a newline.
     */
    final void logMessage(String text)
    {
        text = new StringBuilder(String.valueOf("- ")).append(text).toString();
        text = new StringBuilder(String.valueOf(text)).append("\n").toString();

        this.appendLine(text);
    }

    /**
     * Messages are kept in arrival order, duplicates included.
     */
    final void addMessage(String msg)
    {
        this.messages.add(msg);
    }
}
