/*
 * Static logging front end that sends error and info messages to one global logger and keeps a
 * separate map of loggers by category. The global logger starts as the console logger; toDirectory
 * swaps it for a file logger, and toDefault swaps it back. Category loggers are read through
 * loggerFor, which falls back to whatever global logger is current at the time of the call. All
 * state is static, so a change made anywhere affects every later caller.
 */
package im.common.logs;

import im.common.Habitat;
import im.common.ThrowableEx;
import im.common.collections.MapEx;
import im.common.io.Filename;

import java.util.HashMap;
import java.util.Map;

public final class Log {

  /**
   * Category name to logger; categories that were never registered are not stored here.
   */
  private static final Map<String, Logger> _categoryLogger = new HashMap<String, Logger>();
  private static Logger _logger = ConsoleLogger.instance;

  public static void error(String message) {
    _logger.error(message);
  }

  public static void error(String format, Object... args) {
    _logger.error(format, args);
  }

  public static void error(Throwable error, String message) {
    _logger.error(error, message);
  }

  public static void error(Throwable error, String format, Object... args) {
    _logger.error(error, format, args);
  }

  public static void info(String message) {
    _logger.info(message);
  }

  public static void info(String format, Object... args) {
    _logger.info(format, args);
  }

  public static Logger loggerFor(String category) {
    // The global logger is passed as the default, so an unregistered category logs wherever the
    // global logger does.
    return MapEx.getDefault(_categoryLogger, category, _logger);
  }

  public static void stackTrace(Throwable theError) {
    // Any throwable from formatting or logging is swallowed, so reporting an error from inside a
    // catch block cannot raise a second one.
    try {
      error(ThrowableEx.stackTrace(theError));
    } catch (Throwable t) {
      // do nothing
    }
  }

  public static void toDefault() {
    _logger = ConsoleLogger.instance;
  }

  public static void toDefault(String category) {
    _categoryLogger.put(category, ConsoleLogger.instance);
  }

  public static void toDirectory(Filename directory) {
    // When Habitat reports a debugger, output stays on the console and the directory is ignored.
    if (Habitat.isUnderDebugger()) {
      toDefault();
    } else {
      _logger = FileLogger.create(directory);
    }
  }

  public static void toDirectory(String category, Filename directory) {
    if (Habitat.isUnderDebugger()) {
      toDefault(category);
    } else {
      _categoryLogger.put(category, FileLogger.create(directory, category));
    }
  }

  private Log() {
  }

}
