/*
 * Gives the interpreter write, log and echo methods for its output. The ready, closed, autoScroll
 * and debug flags keep their constructor values, and only setEchoEnabled changes echo. logItem
 * formats an item and passes it to writeText.
 */
package com.welrora.ukagakaforandroid;

import java.util.ArrayList;
import java.util.List;

class ScriptOutput {

    // The output operations are no-ops; only the echo flag and added lines are kept.

    final AyaInterpreter context;
    private boolean ready;
    private boolean closed;
    private boolean autoScroll;
    private boolean echo;
    private boolean debug;
    /**
     * Collects each string passed to addLine, in call order.
     */
    private List lines;

    public ScriptOutput(AyaInterpreter interpreter) {
        this.context = interpreter;
        this.ready = false;
        this.closed = false;
        this.autoScroll = true;
        this.echo = true;
        this.debug = false;
        this.lines = new ArrayList();
    }

    final void flush() {

    }

    private void writeCode(int code) {

    }

    private void writeCodes(int code, int code2) {

    }

    final void writeLine(int code, int code2, String text) {

    }

    private void writeTagged(int code, int code2, String text, int num_val) {

    }

    private void writeTaggedText(int code, int code2, String text, String text2) {

    }

    private void writeTaggedTriple(int code, int code2, String text, String text2, String text3) {

    }

    private void writeTaggedFull(int code, int code2,  String text, String text2, int num_val) {

    }

    private void writeText(String text) {

    }

    /**
     * Only the boolean is used; the text and both codes are ignored.
     */
    private void setEchoEnabled(String text, int code, int code2, boolean on) {
        this.echo = on;
    }

    private void writeFlagged(boolean flag, String text) {

    }

    /**
     * For example, "x" is passed on as "- x\n".
     */
    final void logItem(String text) {
        String line = "- " + text;
        writeText(line + "\n");
    }

    final void addLine(String text) {
        this.lines.add(text);
    }
}
