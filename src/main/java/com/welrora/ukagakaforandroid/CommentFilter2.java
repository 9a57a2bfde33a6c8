package com.welrora.ukagakaforandroid;

class CommentFilter2 {
    final AyaInterpreter context;
    // true while a block comment continues onto the following lines
    private boolean inComment;

    public CommentFilter2(AyaInterpreter interpreter) {
        this.context = interpreter;
        this.inComment = false;
    }

    final String stripBlockComments(String line) {
        if(line == null || line.length() <= 0) {
            return "";
        }

        StringBuffer buffer = new StringBuffer(line);

        while(true) {
            int position;
            if(this.inComment) {
                position = buffer.indexOf("*/");
                if(position != -1) {
                    buffer.delete(0, position + 2);
                    this.inComment = false;
                    continue;
                }

                buffer = new StringBuffer();
            } else {
                position = this.context.indexOfUnquoted(buffer.toString(), "/*");
                if(position != -1) {
                    int end = buffer.indexOf("*/", position + 2);
                    if(end != -1) {
                        buffer.delete(position, end + 2);
                        continue;
                    }

                    buffer.delete(position, buffer.length());
                    this.inComment = true;
                }
            }

            return buffer.toString();
        }
    }

    final String dropIfCommentLine(String line) {
        if(line != null && line.length() > 0)
            return context.trimWhitespace(line).startsWith("//") ? "" : line;
        return "";
    }

    final String stripLineComment(String line) {
        if(line == null || line.length() <= 0)
            return "";

        // Text from the first "//" onward is dropped and the rest is trimmed; a line without "//"
        // comes back untrimmed.
        int position = context.indexOfUnquoted(line, "//");
        return position == -1 ? line : context.trimWhitespace(line.substring(0, position));
    }
}
