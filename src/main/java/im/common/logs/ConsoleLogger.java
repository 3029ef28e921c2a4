/*
 * A single shared Logger that prints each finished log line to standard output.
 */
package im.common.logs;

public class ConsoleLogger extends Logger {

  public static final ConsoleLogger instance = new ConsoleLogger();

  private ConsoleLogger() {
  }

  @Override
  protected void write(String line) {
    System.out.println(line);
  }

}
