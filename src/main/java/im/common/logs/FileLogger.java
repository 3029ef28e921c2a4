/*
 * A Logger whose write appends each line and the platform line separator to one file, whose
 * directory is created when the logger is made.
 */
package im.common.logs;

import im.common.io.Filename;

/** Appends log lines to CATEGORY.log in a directory. */
public class FileLogger extends Logger {

  public static FileLogger create(Filename directory) {
    return create(directory, "cycles");
  }

  public static FileLogger create(Filename directory, String category) {
    return new FileLogger(directory.ensureDirectory().slash(category + ".log"));
  }

  private final Filename _file;

  private FileLogger(Filename file) {
    _file = file;
  }

  /**
   * synchronized, so lines from several threads are appended one at a time.
   */
  @Override
  protected synchronized void write(String line) {
    _file.append(line + System.lineSeparator());
  }

}
