/*
 * Holds one immutable log line: its text, a numeric code and a timestamp, all set once in the
 * constructor.
 */
package app.ui;

public final class LogEntry {
    
    public final String text;
    public final int code;
    public final long timestamp;

    public LogEntry(int code, String text, long timestamp) {
        this.timestamp = timestamp;
        this.code = code;
        this.text = text;
    }
    
}
