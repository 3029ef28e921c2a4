/*
 * Checks that a push the remote turns down as not a fast-forward is a failed Result from push and
 * a ProgramError from submitEverythingAndPush.
 */
package im.common.git;

import im.common.ProgramError;
import im.common.io.Filename;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import org.junit.Test;

public class GitTests extends TestBase {
  @Test
  public void testARejectedPushIsAFailure() {
    try (TemporaryDirectory temp = TemporaryDirectory.create()) {
      Filename remoteDir = temp.path().slash("remote");
      Git remote = Git.init(remoteDir);
      remoteDir.slash("a.txt").write("a\n");
      remote.submitEverything("first");
      // The clone is taken after the first commit, so both start from the same history.
      Git clone = Git.clone(remoteDir.value(), temp.path().slash("clone"));

      // the remote moves on, so the clone's next push is not a fast-forward
      remoteDir.slash("a.txt").write("remote\n");
      remote.submitEverything("on the remote");
      clone.root().slash("a.txt").write("clone\n");
      // Now each side has a commit the other lacks, so neither can fast-forward.
      clone.submitEverything("in the clone");
      assertTrue(clone.push("master").failed());

      try {
        clone.submitEverythingAndPush("again", null);
        fail("a rejected push returned a ref");
      } catch (ProgramError expected) {
        // The message must carry the name of the rejection status.
        assertContains("REJECTED_NONFASTFORWARD", expected.getMessage());
      }
    }
  }
}
