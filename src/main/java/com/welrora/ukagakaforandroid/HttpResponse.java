package com.welrora.ukagakaforandroid;

import java.io.BufferedReader;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.regex.Matcher;

/**
 * Parses a status line plus "Name: value" header lines. statusCode keeps 500 unless the status
 * line matches and all three numbers parse.
 */
public class HttpResponse {
    String statusLine;
    String protocolVersion;
    int statusCode = 500;
    Hashtable headers;

    public HttpResponse(BufferedReader isr) {
        try {
            statusLine = isr.readLine();
        }catch(Exception e) {  }
    	parseStatusLine();
    	headers = new Hashtable();

    	while(true) {
    	    String buf = null;
    		try {
    			buf = isr.readLine();
    		}catch(Exception e) {  }

    		// A null line means end of stream, or a read that threw. Either way header parsing
    		// stops, as it does at the blank line that ends the headers.
    		if(buf == null || buf.length() == 0) {
    			break;
    		}

    		if(buf.indexOf(":") == -1) {
    			continue;
    		}

    	    String name;
    		String value;
    		try {
    		    name = buf.substring(0, buf.indexOf(":"));
    		    // Skips the colon and the one space after it, if there is one, so "Name:" gives an
    		    // empty value and the rest of the value stays as sent.
    		    value = buf.substring(buf.indexOf(":") + (buf.startsWith(" ", buf.indexOf(":")+1) ? 2 : 1));
    		}catch(Exception e) {
    		    break;
    		}

    		headers.put(name, value);
    	}
    }

    public HttpResponse(String statusLine) {
    	this(statusLine, new Hashtable(0));
    }

    public HttpResponse(String statusLine, Hashtable headers) {
    	this.statusLine = statusLine;
    	this.headers = headers;
    	parseStatusLine();
    }

    /**
     * Group 1 is joined with groups 2 and 3 as name/major.minor. If any parse fails,
     * protocolVersion stays unset.
     */
    private void parseStatusLine() {
    	if(statusLine == null) return;

    	Matcher parts = RegexPatterns.STATUS_LINE.matcher(statusLine);
    	if(parts.matches()) {
            int major;
            int minor;
    	    try {
        		major = Integer.parseInt(parts.group(2));
        		minor = Integer.parseInt(parts.group(3));
        		statusCode = Integer.parseInt(parts.group(4));

        		protocolVersion = parts.group(1) + "/" + major + "." + minor;
    	    }catch(Exception e) {  }
    	}
    }

    public int getStatusCode() {
    	return statusCode;
    }

    public String getHeader(String header) {
    	return (String)headers.get(header);
    }

	@Override
	public String toString() {
        StringBuilder messageBuilder = new StringBuilder();

    	// protocolVersion prints as "null" when the status line did not parse.
    	messageBuilder.append("Response:" + protocolVersion + " " + statusCode + "\n");
    	if(headers != null) {
    	    for(Iterator i=headers.keySet().iterator(); i.hasNext(); ) {
    	        String name = (String)i.next();
    	        messageBuilder.append(name+": "+(String)headers.get(name)+"\n");
    	    }
    	}
    	return messageBuilder.toString();
    }
}
