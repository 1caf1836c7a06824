/*
 * Turns each log call into a LogItem and hands it to the SlsLogReporter to be sent asynchronously.
 * The item holds level, text, caller location, thread, optional stack trace, SDK version, UTC
 * timestamp and optional log type. Every public log method goes through one of two doSlsLog
 * overloads. These drop the record when no reporter is set or when its level's priority is below
 * curLogLevel's; otherwise they return what asyncSubmit returns. The WildSlsLogger setters can
 * replace the reporter, version, class and minimum level after construction, as
 * SlsLoggerFactory.initLogger does.
 */
package com.aliyun.itgov.sdk.common.log.impl;

import com.aliyun.itgov.sdk.common.log.service.SlsLogReporter;
import com.aliyun.itgov.sdk.common.log.service.WildSlsLogger;
import com.aliyun.itgov.sdk.common.log.util.SlsLogField;
import com.aliyun.itgov.sdk.common.log.util.SlsLogLevel;
import com.aliyun.openservices.log.common.LogItem;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class SdkSlsLoggerImpl implements WildSlsLogger {
    private String sdkVersion;
    private final MessageFormat locationFormat = new MessageFormat("{0}.{1}({2}.java:{3})");
    private SlsLogReporter slsLogReportManager;
    private final DateTimeFormatter formatter;

    private volatile SlsLogLevel curLogLevel = SlsLogLevel.INFO;
    private String timeFormat = "yyyy-MM-dd'T'HH:mm:ssZ";
    private String timeZone = "UTC";
    private Class<?> clazz;

    /**
     * Returning false skips both capturing the caller frame and adding the LOCATION field.
     * buildLogItem dereferences the frame only under this same check.
     */
    protected boolean isEnableStackTrace() {
        return true;
    }

    public SdkSlsLoggerImpl(Class<?> clazz, String sdkVersion, SlsLogReporter slsLogReportManager, SlsLogLevel logLevel) {
        this.clazz = clazz;
        this.sdkVersion = sdkVersion;
        this.slsLogReportManager = slsLogReportManager;
        // The formatter is fixed here from timeFormat and timeZone. Later changes to either field
        // do not affect timestamps.
        this.formatter = DateTimeFormat.forPattern(this.timeFormat).withZone(DateTimeZone.forID(timeZone));
        this.curLogLevel = logLevel;
    }

    public SlsLogLevel getCurLogLevel() {
        return curLogLevel;
    }

    public void setCurLogLevel(SlsLogLevel curLogLevel) {
        this.curLogLevel = curLogLevel;
    }

    @Override
    public boolean log(String logStr, String logType) {
        // No level is given, so the record is logged at INFO with the remark as its log type.
        return doSlsLog(logStr, SlsLogLevel.INFO, logType, null);
    }

    @Override
    public boolean log(SlsLogLevel slsLogLevel, String logStr, String logType) {
        // A null level is rejected here because checkLogLevel would throw when calling getPriority
        // on it.
        if (slsLogLevel == null) {
            return false;
        }
        return doSlsLog(logStr, slsLogLevel, logType, null);
    }

    @Override
    public boolean error(String logStr) {
        return doSlsLog(logStr, SlsLogLevel.ERROR, null);
    }

    protected boolean doSlsLog(String logStr, SlsLogLevel slsLogLevel, Throwable throwable) {
        if (!checkLogLevel(slsLogLevel, curLogLevel)) {
            return false;
        }
        StackTraceElement stackTraceElement = null;
        if (isEnableStackTrace()) {
            // Index 3 skips getStackTrace, this method and the public entry point such as info,
            // which lands on that method's caller. Adding another call layer between them would
            // record the wrong frame.
            stackTraceElement = Thread.currentThread().getStackTrace()[3];
        }
        // An empty message is passed, so the MESSAGE field is never added on this path.
        LogItem log = buildLogItem(slsLogLevel.getValue(), logStr,
                stackTraceElement, "", throwable);
        return slsLogReportManager.asyncSubmit(slsLogLevel, log);
    }

    protected boolean doSlsLog(String logStr, SlsLogLevel slsLogLevel, String logType, Throwable throwable) {
        if (!checkLogLevel(slsLogLevel, curLogLevel)) {
            return false;
        }
        StackTraceElement stackTraceElement = null;
        if (isEnableStackTrace()) {
            stackTraceElement = Thread.currentThread().getStackTrace()[3];
        }
        LogItem log = buildLogItem(slsLogLevel.getValue(), logStr,
                stackTraceElement, "", logType, throwable);
        return slsLogReportManager.asyncSubmit(slsLogLevel, log);
    }

    private boolean checkLogLevel(SlsLogLevel slsLogLevel, SlsLogLevel curLogLevel) {
        // The reporter is checked first, so a logger created before factory init rejects every
        // record. Otherwise a record is kept only when its level's priority is at least
        // curLogLevel's.
        return slsLogReportManager != null && slsLogLevel.getPriority() >= curLogLevel.getPriority();
    }

    @Override
    public boolean error(String logStr, Throwable e) {
        return doSlsLog(logStr, SlsLogLevel.ERROR, e);
    }

    @Override
    public boolean warn(String logStr) {
        return doSlsLog(logStr, SlsLogLevel.WARNING, null);
    }

    @Override
    public boolean info(String logStr) {
        return doSlsLog(logStr, SlsLogLevel.INFO, null);
    }

    @Override
    public boolean debug(String logStr) {
        return doSlsLog(logStr, SlsLogLevel.DEBUG, null);
    }

    @Override
    public boolean trace(String logStr) {
        return doSlsLog(logStr, SlsLogLevel.TRACE, null);
    }

    protected LogItem buildLogItem(String logLevel, String logStr,
                                   StackTraceElement stackTraceElement,
                                   String message,
                                   Throwable throwable) {
        // Delegates with a null log type, so no LOG_TYPE field is added.
        return buildLogItem(logLevel, logStr, stackTraceElement, message, null, throwable);
    }

    protected LogItem buildLogItem(String logLevel, String logStr,
                                   StackTraceElement stackTraceElement,
                                   String message, String logType,
                                   Throwable throwable) {
        LogItem logItem = new LogItem();
        logItem.PushBack(SlsLogField.LEVEL.getValue(), logLevel);
        logItem.PushBack(SlsLogField.LOG.getValue(), logStr);
        if (isEnableStackTrace()) {
            // The frame must be non-null whenever stack traces are enabled.
            int lineNumber = stackTraceElement.getLineNumber();
            String className = stackTraceElement.getClassName();
            String methodName = stackTraceElement.getMethodName();
            String classSimpleName = clazz.getSimpleName();
            String formatLocation = locationFormat.format(new Object[]{className, methodName, classSimpleName, lineNumber});
            logItem.PushBack(SlsLogField.LOCATION.getValue(), formatLocation);
        }
        // The item is built on the calling thread before the async submit, so this records the
        // caller's thread name.
        logItem.PushBack(SlsLogField.THREAD.getValue(), Thread.currentThread().getName());
        if (throwable != null) {
            logItem.PushBack(SlsLogField.THROWABLE.getValue(), getThrowableStr(throwable));
        }
        if (!StringUtils.isEmpty(sdkVersion)) {
            logItem.PushBack(SlsLogField.SDK_VERSION.getValue(), sdkVersion);
        }
        // The time is taken when the item is built, not when it is sent. With the pattern and UTC
        // zone, it has second precision and a "+0000" offset.
        DateTime dateTime = new DateTime();
        logItem.PushBack(SlsLogField.TIME.getValue(), dateTime.toString(this.formatter));
        if (!StringUtils.isEmpty(message)) {
            logItem.PushBack(SlsLogField.MESSAGE.getValue(), message);
        }
        if (!StringUtils.isEmpty(logType)) {
            logItem.PushBack(SlsLogField.LOG_TYPE.getValue(), logType);
        }
        return logItem;
    }

    /**
     * Joins the rendered lines with the platform line separator, with no trailing separator.
     */
    private String getThrowableStr(Throwable throwable) {
        if (throwable == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        boolean isFirst = true;
        String[] stacks = renderThrowable(throwable);
        for (String s : stacks) {
            if (isFirst) {
                isFirst = false;
            } else {
                sb.append(System.getProperty("line.separator"));
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Prints the stack trace into memory and splits it into lines. A RuntimeException during
     * printing is ignored, keeping the lines already written. An IOException is added as a last
     * line, and the interrupt flag is restored if the read was interrupted.
     */
    public static String[] renderThrowable(Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        try {
            throwable.printStackTrace(pw);
        } catch (RuntimeException ex) {
        }
        pw.flush();
        LineNumberReader reader = new LineNumberReader(new StringReader(sw.toString()));
        ArrayList lines = new ArrayList();
        try {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lines.add(line);
            }
        } catch (IOException ex) {
            if (ex instanceof InterruptedIOException) {
                Thread.currentThread().interrupt();
            }
            lines.add(ex.toString());
        }
        String[] tempRep = new String[lines.size()];
        lines.toArray(tempRep);
        return tempRep;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public SlsLogReporter getSlsLogReportManager() {
        return slsLogReportManager;
    }

    public DateTimeFormatter getFormatter() {
        return formatter;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public String getTimeZone() {
        return timeZone;
    }

    /**
     * Only the stored zone name changes. The formatter built in the constructor keeps the zone it
     * read then.
     */
    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public Class<?> getClazz() {
        return clazz;
    }

    @Override
    public void setCurrentClass(Class<?> clazz) {
        this.clazz = clazz;
    }

    @Override
    public void setVersion(String version) {
        this.sdkVersion = version;
    }

    @Override
    public void setSlsLogReporter(SlsLogReporter slsLogReportManager) {
        this.slsLogReportManager = slsLogReportManager;
    }

    @Override
    public void setMinLogLevel(SlsLogLevel logLevel) {
        // Takes effect on the next log call, because checkLogLevel reads this volatile field each
        // time.
        this.curLogLevel = logLevel;
    }
}
