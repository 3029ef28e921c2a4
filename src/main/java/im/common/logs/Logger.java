/*
 * Base for loggers: every error and info overload formats its message and ends in log, which
 * prefixes the time, level and thread name and passes the result as one line to the subclass's
 * write.
 */
package im.common.logs;

import im.common.Safe;
import im.common.ThrowableEx;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Writes log lines, each with its time and level. */
public abstract class Logger {

  protected abstract void write(String line);

  private void log(String level, String message) {
    String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    write(time + " " + level + " [" + Thread.currentThread().getName() + "] " + message);
  }

  public void error(String message) {
    log("ERROR", message);
  }

  public void error(String format, Object... args) {
    error(Safe.format(format, args));
  }

  public void error(Throwable error, String message) {
    // The stack trace follows the message after a newline, inside the same line handed to write.
    error(message + "\n" + ThrowableEx.stackTrace(error));
  }

  public void error(Throwable error, String format, Object... args) {
    error(error, Safe.format(format, args));
  }

  public void info(String message) {
    // The trailing space pads INFO to the width of ERROR so that messages line up.
    log("INFO ", message);
  }

  public void info(String format, Object... args) {
    info(Safe.format(format, args));
  }

}
