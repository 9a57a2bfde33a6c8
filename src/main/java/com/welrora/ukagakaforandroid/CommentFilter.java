/*
 * Removes comments from script lines before the AyaEngine parser reads them: block comments that
 * may span several lines, whole lines that start with //, and trailing // comments outside quoted
 * text. stripBlockComments keeps its state between calls, so one instance must receive a file's
 * lines in order.
 */
package com.welrora.ukagakaforandroid;

class CommentFilter {
    final AyaEngine parser;
    private boolean inBlockComment;

    public CommentFilter(AyaEngine parser) {
        this.parser = parser;
        this.inBlockComment = false;
    }

    final String stripBlockComments(String line) {
        String output = "";
        if(line != null && line.length() > 0) {
            StringBuffer stringBuffer = new StringBuffer(line);

            String foundline;

            while(true) {
                if(this.inBlockComment) {
                    // End comment
                    int endComment = stringBuffer.indexOf("*/");

                    if(endComment == -1) {
                        stringBuffer = new StringBuffer();
                        break;
                    }

                    // Closing tag found: cut through it and scan the remainder again for more
                    // comments.
                    stringBuffer.delete(0, endComment + 2);
                    this.inBlockComment = false;
                    continue;
                }

                foundline = stringBuffer.toString();

                // search comment start tag
                int startComment = this.parser.indexOfOutsideQuotes(foundline, "/*");

                if(startComment == -1) {
                    break;
                }

                // search comment end tag
                int endComment = stringBuffer.indexOf("*/", startComment + 2);

                if(endComment != -1) {
                    stringBuffer.delete(startComment, endComment + 2);
                    continue;
                }

                stringBuffer.delete(startComment, stringBuffer.length());
                this.inBlockComment = true;
                break;
            }

            output = stringBuffer.toString();
        }

        return output;
    }

    /**
     * Blanks a line whose trimmed text starts with //; any other line comes back untrimmed.
     */
    final String dropCommentLine(String line) {
        String output = "";
        if(line != null && line.length() > 0) {
            String body = this.parser.trim(line);
            if(body.startsWith("//")) {
                line = "";
            }

            output = line;
        }

        return output;
    }

    /**
     * Cuts at the first // outside quotes and trims the rest; lines without such a // come back
     * untrimmed.
     */
    final String stripTrailingComment(String line) {
        String output = "";
        if(line != null && line.length() > 0) {
            // search comment tag
            int found = this.parser.indexOfOutsideQuotes(line, "//");
            if(found != -1) {
                line = line.substring(0, found);

                line = this.parser.trim(line);
            }

            output = line;
        }

        return output;
    }
}
