/*
 * Writes a work item's log to a stream as lines of HTML-like elements, each stamped with the time
 * in milliseconds and with its text HTML-escaped. A step opens with a heading whose level follows
 * how deeply steps are nested, and closes with a process line holding the result. Every public
 * write holds one lock, so lines from the item's jobs and shell listeners don't interleave.
 */
package im.apps.cycles.jobs;

import im.common.Ensure;
import im.common.Result;
import im.common.io.Filename;
import im.common.logs.Log;
import im.common.time.Clock;

import java.io.PrintStream;
import java.util.Stack;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringEscapeUtils;

public class WorkItemLog {

  public static class Testing {
    public static WorkItemLog create() {
      return new WorkItemLog(Ensure.notNull(System.out));
    }
  }

  public static WorkItemLog create(final Filename file) {
    return new WorkItemLog(file.output());
  }

  public static WorkItemLog create(PrintStream out) {
    return new WorkItemLog(out);
  }

  private final Object _lockObject = new Object();
  private final PrintStream _out;
  /**
   * Open steps, innermost on top; beginStep pushes and endStep pops.
   */
  private final Stack<String> _steps = new Stack<String>();

  private WorkItemLog(PrintStream out) {
    _out = out;
  }

  public void addResult(final boolean success) {
    synchronized(_lockObject) {
      log("div", success ? "buildresult success" : "buildresult failure", success ? "Success" : "Failure");
    }
  }

  /** The job is done: nothing more is written. */
  public void close() {
    synchronized(_lockObject) {
      _out.close();
    }
  }

  public void beginStep(String step) {
    synchronized(_lockObject) {
      Log.info("Begin step " + step);
      _steps.push(step);
      // The heading level is the stack depth after the push: a first step writes h1, and a step
      // begun inside it writes h2.
      final String tag = "h" + _steps.size();
      log(tag, null, step);
    }
  }

  public Result endStep(Result result) {
    synchronized(_lockObject) {
      // An endStep with no open step logs "unknown" instead of throwing.
      final String step = _steps.isEmpty() ? "unknown" : _steps.pop();
      final String message = "End of step " + step + " - " + result;
      Log.info(message);
      process(message);
    }
    return result;
  }

  /**
   * Not synchronized itself; every caller holds _lockObject around it.
   */
  private void log(String tag, @Nullable String cssClass, final String content) {
    // A null cssClass leaves the class attribute out, so beginStep("Build") writes a line like <h1
    // time="...">Build</h1>.
    final String classAttribute = cssClass == null ? "" : " class=\"" + cssClass + "\"";
    _out.println("<" + tag + classAttribute + " time=\"" + Clock.now().timeInMillis() + "\">" + StringEscapeUtils
      .escapeHtml4(content) + "</" + tag + ">");
  }

  public void process(final String message) {
    synchronized(_lockObject) {
      log("pre", "process", message);
    }
  }

  public void stderr(final String message) {
    synchronized(_lockObject) {
      log("pre", "stderr", message);
    }
  }

  public void stdout(final String message) {
    synchronized(_lockObject) {
      log("pre", "stdout", message);
    }
  }
}
