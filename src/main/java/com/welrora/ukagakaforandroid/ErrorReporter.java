package com.welrora.ukagakaforandroid;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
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
    private String logFile;
    private int charset;
    private int lang;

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

    /**
     * Closes the log with the unload time; nothing is written after it.
     */
    final void reset()
    {
        this.appendLine(this.owner.messageTable(0, this.lang)[1] + this.now() + "\n");
        this.enabled = false;
    }

    /**
     * Writes one of the log's own lines (logMessages), e.g. 3 "Loading of dictionary file", 8
     * "...Done.".
     */
    void reportCode(int code)
    {
        this.appendLine(this.owner.messageTable(0, this.lang)[code]);
    }

    void reportCodeAt(int severity,int code)
    {
        this.write(severity, code, "", -1, "");
    }

    final void report(int severity,int code,String filename)
    {
        this.write(severity, code, filename, -1, "");
    }

    void reportWithValue(int severity,int code,String filename,int line)
    {
        this.write(severity, code, filename, line, "");
    }

   void reportWithText(int severity,int code,String filename,String text)
    {
        this.write(severity, code, filename, -1, text);
    }

    void reportWithTextValue(int severity,int code,String ref,String filename,int line)
    {
        this.write(severity, code, filename, line, ref);
    }

    void reportWithTexts(int severity,int code,String ref,String filename,String text)
    {
        this.write(severity, code, filename, -1, text.length() > 0 ? ref + " " + text : ref);
    }

    /**
     * Severity 2 is an error, 3 a warning, 4 a note; code indexes its table in the msglang
     * language. Written as "file(line) : message : ref", leaving out an empty file, a negative line
     * and an empty ref.
     */
    private void write(int severity,int code,String filename,int line,String ref)
    {
        StringBuilder sb = new StringBuilder();
        if (filename.length() > 0)
        {
            sb.append(filename);
            if (line >= 0)
                sb.append("(").append(line).append(")");
            sb.append(" : ");
        }
        sb.append(this.owner.messageTable(severity, this.lang)[code]);
        if (ref.length() > 0)
            sb.append(" : ").append(ref);
        this.appendLine(sb.append("\n").toString());
    }

    /**
     * Starts the log (aya.txt's log, charset.output, msglang, iolog): the file is begun anew with
     * the load time. Without a log file nothing is written.
     */
    void setDetailLevel(String filename,int charset,int lang,boolean showDetails)
    {
        this.showDetails = showDetails;
        this.logFile = filename;
        this.charset = charset;
        this.lang = lang;
        this.enabled = filename != null && filename.length() > 0;
        if (this.enabled)
        {
            new File(filename).delete();
            this.appendLine(this.owner.messageTable(0, lang)[0] + this.now() + "\n\n");
        }
    }

    /**
     * Appends text as it is (no newline added) to the log file in the output charset.
     */
    void appendLine(String text)
    {
        if (!this.enabled)
            return;
        byte[] bytes;
        try
        {
            bytes = text.getBytes(this.owner.charsetName(this.charset));
        }
        catch (Exception e)
        {
            bytes = text.getBytes();
        }
        try
        {
            FileOutputStream out = new FileOutputStream(this.logFile, true);
            out.write(bytes);
            out.close();
        }
        catch (Exception e) { }
    }

    /**
     * With iolog on, logs what goes in (false: the request, or load's folder) and what comes out
     * (true). A request holding one of the ignoreiolog texts is left out with its answer.
     */
    void reportFlag(boolean output,String text)
    {
        if (!output)
        {
            this.pending = this.showDetails;
            for (Iterator it = this.messages.iterator(); it.hasNext();)
                if (text.indexOf((String) it.next()) != -1)
                    this.pending = false;
        }
        if (this.pending)
            this.appendLine((output ? "// response\n" : "// request\n") + text + "\n");
    }

    private String now()
    {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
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
