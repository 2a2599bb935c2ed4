/*
 * Formats each log record on one line as date, time, level name, a colon, level-based padding and
 * the message. When the record has a throwable, its stack trace follows on later lines.
 */
package com.fenvelin.libs.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Date;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

public class SingleLineLogFormatter extends SimpleFormatter {
    
    private static final String format = "{0,date} {0,time}";
    private MessageFormat formatter;
    /**
     * The Date, the argument array and the lazily made MessageFormat are reused across calls, so
     * format calls on one instance must not overlap.
     */
    Date dat = new Date();
    private Object args[] = new Object[1];
    
    @Override
    public String format(LogRecord record) {
        StringBuilder sb = new StringBuilder();
        dat.setTime(record.getMillis());
        args[0] = dat;
        StringBuffer text = new StringBuffer();
        if (formatter == null) {
            formatter = new MessageFormat(format);
        }
        // The pattern renders the record time in the default locale's date and time styles.
        formatter.format(args, text, null);
        sb.append(text);
        sb.append(" ");
        // formatMessage from the Formatter base class applies the record's parameters and resource
        // bundle to its raw message.
        String message = formatMessage(record);
        sb.append(record.getLevel().getLocalizedName());
        sb.append(": ");
        int level = record.getLevel().intValue();
        // Padding is (1000 - level) / 100 spaces. SEVERE (1000) gets 0, WARNING (900) 1, INFO
        // (800) 2, FINE (500) 5 and FINEST (300) 7. Levels above 1000 give a negative count and no
        // padding.
        int levelDelta = 1000 - level;
        level = levelDelta / 100;
        for (int i = 0; i<level; i++) {
            sb.append(" ");
        }
        sb.append(message);
        sb.append("\n");
        // The stack trace is appended after the message line's newline, and any failure while
        // printing it is ignored.
        if (record.getThrown() != null) {
            try {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                record.getThrown().printStackTrace(pw);
                pw.close();
                sb.append(sw.toString());
            } catch (Exception ex) {
            }
        }
        return sb.toString();
    }
}
