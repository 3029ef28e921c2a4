/*
 * Wraps a JGit repository handle and its working directory, and turns git operations into calls
 * that log what they do, then either return a Result or ValueResult or throw ProgramError in place
 * of the library's checked exceptions. Instances come only from the static init, open and clone
 * factories, and each keeps its handle and root for its whole life. Merge, push and pull with a
 * branch name first compare currentBranch with the expected name and throw on a mismatch.
 * Composite calls chain: resetAndPull runs resetAndCheckout (clean, hard reset, checkout) and
 * returns its failure before any pull. Config keys are dot-delimited, with two or three parts
 * mapped to section, optional subsection and name.
 */
package im.common.git;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.Result;
import im.common.Safe;
import im.common.StringEx;
import im.common.ValueResult;
import im.common.collections.IterableEx;
import im.common.functions.Actions;
import im.common.io.Filename;
import im.common.io.Streams;
import im.common.logs.Log;
import im.common.logs.Logger;
import im.common.testing.TestBase;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.eclipse.jgit.api.CreateBranchCommand;
import org.eclipse.jgit.api.MergeResult;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.CheckoutConflictException;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.junit.Ignore;
import org.junit.Test;

public class Git {
  /**
   * Pairs a ref name with a commit id. From a Ref, branch is the full name such as
   * refs/heads/master and ref is the hex object id; the string constructor lets makeResult fill in
   * "unknown" placeholders.
   */
  public static class BranchRef {
    public final String branch;
    public final String ref;

    public BranchRef(Ref ref) {
      this.branch = Ensure.notNull(ref.getName());
      this.ref = Ensure.notNull(ref.getObjectId().name());
    }

    public BranchRef(String branch, String ref) {
      this.branch = branch;
      this.ref = ref;
    }

    @Override
    public String toString() {
      return StringEx.defaultToString(this);
    }

  }

  public static class Tests extends TestBase {

    /**
     * Ignored test against a local repository that prints its remote heads and checks that six
     * config keys hold the expected values.
     */
    @Ignore("Just for local testing")
    @Test
    public void real() {
      Git git = Git.open(Filename.from("D:\\dev\\cyclestest"));
      Map<String, String> map = git.remoteReferences();
      for (Map.Entry<String, String> entry : map.entrySet()) {
        System.out.println(entry.getKey() + " -> " + entry.getValue());
      }
      git.assertConfig("user.name", "Sample User");
      git.assertConfig("branch.master.remote", "origin");
      git.assertConfig("branch.master.merge", "refs/heads/master");
      git.assertConfig("remote.origin.url", "https://git.example/sampleorg/cyclestest.git");
      git.assertConfig("remote.origin.pushurl", "git@git.example:sampleorg/cyclestest.git");
      git.assertConfig("remote.origin.fetch", "+refs/heads/*:refs/remotes/origin/*");
    }
  }


  public static Git init(Filename directory) {
    _log.info("git init in " + directory);
    try {
      // The handle JGit's init returns is closed at once, and the repository is reopened through
      // open, so the returned wrapper is built the same way open builds it.
      org.eclipse.jgit.api.Git.init().setDirectory(directory.ensureDirectory().asFile()).call().close();
    } catch (GitAPIException e) {
      throw ProgramError.insteadOf(e);
    }
    return open(directory);
  }

  private final static Logger _log = Log.loggerFor("git");

  /**
   * Builds a pull's ValueResult. A failed pull becomes a failure whose message joins the fetch
   * messages and the merge status; a successful one reports a ref from the fetch's advertised
   * refs.
   */
  private static ValueResult<Git.BranchRef> makeResult(PullResult result, @Nullable String branch) {
    if (!result.isSuccessful()) {
      StringBuilder message = new StringBuilder();
      message.append("Fetch: ");
      message.append(result.getFetchResult().getMessages());
      message.append("\nMerge: ").append(result.getMergeResult().getMergeStatus());
      return Result.failure(Ensure.notNull(message.toString()));
    }

    if (branch == null) {
      // With no branch named, the first non-symbolic advertised ref, in the order the fetch result
      // gives them, is reported; if there are none, or every one is symbolic, both fields are
      // "unknown".
      for (Ref other : result.getFetchResult().getAdvertisedRefs()) {
        if (!other.isSymbolic()) {
          return Result.success(new Git.BranchRef(other));
        }
      }
      return Result.success(new Git.BranchRef("unknown", "unknown"));
    } else {
      // Success here does not depend on the remote advertising the branch: a missing
      // refs/heads/<branch> still succeeds, with ref set to "unknown".
      Ref ref = result.getFetchResult().getAdvertisedRef("refs/heads/" + branch);
      if (ref != null) {
        return Result.success(new Git.BranchRef(ref));
      } else {
        return Result.success(new Git.BranchRef(branch, "unknown"));
      }
    }
  }
  
  public void assertConfig(String key, String expectedValue) {
    String actualValue = getConfig(key);
    // String.equals makes the match exact and case-sensitive; a mismatch throws and quotes the
    // key, the expected value and the actual value.
    if (!expectedValue.equals(actualValue)) {
      throw ProgramError.withMessage(
        "Git configuration not correct. Expected " + key + "=" + expectedValue + " but got " + actualValue);
    }
  }

  public static Git open(Filename directory) {
    _log.info("git open in " + directory);
    // A directory that holds no repository makes JGit throw an IOException, which is rethrown as
    // ProgramError.
    directory.ensureDirectory();
    try {
      return new Git(directory, Ensure.notNull(org.eclipse.jgit.api.Git.open(directory.asFile())));
    } catch (IOException e) {
      throw ProgramError.insteadOf(e);
    }
  }
  
  public static Git clone(String repositoryUri, Filename directory) {
    _log.info("git clone " + repositoryUri + " -> " + directory);
    directory.ensureDirectory();
    try {
      // setCloneAllBranches fetches every remote branch into origin's remote-tracking refs, which
      // is what lets checkoutBranch later create a local branch from origin/<name>.
      return new Git(directory, Ensure.notNull(org.eclipse.jgit.api.Git.cloneRepository()
        .setURI(repositoryUri)
        .setCloneAllBranches(true)
        .setDirectory(directory.asFile())
        .call()));
    } catch (GitAPIException theException) {
      throw ProgramError.insteadOf(theException);
    }
  }

  public Result checkoutBranch(String branchName) {
    return checkoutBranch(branchName, false);
  }

  /**
   * With create true, a new branch is made from HEAD, since the start point stays null. With
   * create false and no local branch, track becomes true. For example, checkoutBranch("dev") after
   * a clone whose default is master finds no refs/heads/dev, so it creates dev from origin/dev
   * with upstream tracking.
   */
  private ValueResult<BranchRef> checkoutBranch(String branchName, boolean create) {
    log("checkout " + branchName + " create=" + create);
    try {
      // a fresh clone holds only origin's copy of a branch other than its default: track it
      boolean track = !create && _jgit.getRepository().exactRef("refs/heads/" + branchName) == null;
      Ref ref =
        _jgit.checkout().setName(branchName).setUpstreamMode(CreateBranchCommand.SetupUpstreamMode.TRACK).setCreateBranch(create || track).setForce(true)
          .setStartPoint(track ? "origin/" + branchName : null).call();
      // The BranchRef holds the full ref name and commit id; the public overload returns it only
      // as a plain Result.
      return Result.success(new BranchRef(Ensure.notNull(ref)));
    } catch (GitAPIException | IOException e) {
      throw ProgramError.insteadOf(e);
    }
  }

  public void checkoutCreateBranch(String branchName) {
    // The result is dropped, so callers see failures only as thrown ProgramErrors.
    checkoutBranch(branchName, true);
  }

  /**
   * Clean out everything uncommitted. DELETES STUFF!
   */
  public Result cleanAndReset() {
    try {
      log("clean");
      // Clean runs before the hard reset: reset restores tracked files to HEAD, and clean removes
      // untracked files and directories, so both together empty out any uncommitted work.
      _jgit.clean().setCleanDirectories(true).call();
      log("reset --hard HEAD");
      _jgit.reset().setMode(ResetCommand.ResetType.HARD).setRef("HEAD").call();
      return Result.success();
    } catch (CheckoutConflictException e) {
      return Result.failure("Unresolved conflicts in branch: " + IterableEx.toString(e.getConflictingPaths()));
    } catch (GitAPIException e) {
      throw ProgramError.insteadOf(e);
    }
  }

  public Result createBranch(String branchName) {
    try {
      log("branch (create)");
      // Creates the branch at HEAD without switching to it; an error such as an existing branch
      // name is thrown as ProgramError.
      _jgit.branchCreate()
        .setName(branchName)
        .call();
      return Result.success();
    } catch (GitAPIException theException) {
      throw ProgramError.insteadOf(theException);
    }
  }


  /**
   * Returns the short branch name, e.g. refs/heads/feature/x gives feature/x. A detached HEAD,
   * where JGit reports a commit id instead of a ref name, fails the prefix check and throws.
   */
  public String currentBranch() {
    try {
      String fullBranch = _jgit.getRepository().getFullBranch();
      if (fullBranch == null) {
        throw ProgramError.withMessage("HEAD reference not set");
      }

      if (!fullBranch.startsWith("refs/heads/")) {
        throw ProgramError.withMessage("HEAD reference not in form refs/heads/?");
      }
      return Ensure.notNull(fullBranch.substring("refs/heads/".length()));
    } catch (Exception ex) {
      throw ProgramError.insteadOf(ex);
    }
  }

  public String dumpConfig() {
    // Captures the PrintStream overload's output as a string.
    return Streams.printToString(new Actions.Action1<PrintStream>() {
      @Override
      public void run(PrintStream ps) {
        dumpConfig(ps);
      }
    });

  }

  /**
   * Writes one line per key, as section.name=value for keys without a subsection and
   * section.subsection.name=value for keys in one, in the order the config returns them.
   */
  public void dumpConfig(PrintStream out) {
    StoredConfig config = _jgit.getRepository().getConfig();
    for (String section : config.getSections()) {
      for (String name : config.getNames(section)) {
        out.println(section + "." + name + "=" + config.getString(section, null, name));
      }
      for (String subsection : config.getSubsections(section)) {
        for (String name : config.getNames(section, subsection)) {
          String value = config.getString(section, subsection, name);
          out.println(section + "." + subsection + "." + name + "=" + value);
        }
      }
    }
  }

  public String getConfig(String key) {
    StoredConfig config = _jgit.getRepository().getConfig();
    // "user.name" splits into section user and name name, and "remote.origin.url" into section
    // remote, subsection origin and name url. A subsection that itself contains dots, such as
    // branch.release.1.remote, gives four parts and is rejected.
    String[] keyParts = StringEx.split(key, ".");
    if (keyParts.length == 2) {
      return Ensure.notNull(config.getString(keyParts[0], null, keyParts[1]));
    } else if (keyParts.length == 3) {
      // The three-part case also passes the key to Ensure.notNull, unlike the two-part case.
      return Ensure.notNull(key, config.getString(keyParts[0], keyParts[1], keyParts[2]));
    } else {
      throw ProgramError.withMessage("Don't know how to handle keys with " + keyParts.length + " parts");
    }
  }

  /**
   * Same key rules as getConfig, but a key that is not set yields null rather than going through
   * Ensure.notNull.
   */
  @Nullable
  public String getConfigNullable(String key) {
    StoredConfig config = _jgit.getRepository().getConfig();
    String[] keyParts = StringEx.split(key, ".");
    if (keyParts.length == 2) {
      return config.getString(keyParts[0], null, keyParts[1]);
    } else if (keyParts.length == 3) {
      return config.getString(keyParts[0], keyParts[1], keyParts[2]);
    } else {
      throw ProgramError.withMessage("Don't know how to handle keys with " + keyParts.length + " parts");
    }
  }

  private void log(String action) {
    // Each entry carries the repository root, so entries from several repositories in one log can
    // be told apart.
    _log.info("git " + action + " [" + _root + "]");
  }

  /**
   * Merge, requiring current branch to be correct.
   */
  public ValueResult<String> merge(String fromBranch, String toBranch) {
    log("merge " + fromBranch + " -> " + toBranch);
    try {
      String existingBranch = currentBranch();
      if (!toBranch.equals(existingBranch)) {
        throw ProgramError.withMessage("Expected to be on branch " + toBranch + " but we are on " + Safe.string(existingBranch));
      }

      // Repository.getRef accepts a short name, so "dev" can resolve to refs/heads/dev.
      Ref branchMergeRef = Ensure.notNull("Ref for " + fromBranch, _jgit.getRepository().getRef(fromBranch));

      MergeResult result = _jgit.merge().include(branchMergeRef).call();
      // Fast-forward, already-up-to-date and merged statuses all count as success and yield the
      // new head's commit id; any other status returns a failure carrying MergeResult's text.
      if (result.getMergeStatus().isSuccessful()) {
        return Result.success(Ensure.notNull(result.getNewHead().getName()));
      } else {
        return Result.failure("merge failed: " + result.toString());
      }
    } catch (GitAPIException | IOException e) {
      throw ProgramError.insteadOf(e);
    }

  }

  public ValueResult<Git.BranchRef> pull() {
    return pullInternal(null);
  }

  public ValueResult<Git.BranchRef> pull(String assertBranchName) {
    return pullInternal(assertBranchName);
  }

  /**
   * When a branch is named, it must be the current one, and its upstream is set to origin's branch
   * of the same name in the repository's config object before pulling. No save follows here, so
   * these two values are not written to the config file by this call. With no branch named, the
   * pull uses whatever upstream config already exists.
   */
  public ValueResult<Git.BranchRef> pullInternal(@Nullable String assertBranchName) {
    log("pull (in branch " + StringEx.denull(assertBranchName, "?") + ")");
    try {
      if (assertBranchName != null) {
        String existingBranch = currentBranch();
        if (!assertBranchName.equals(existingBranch)) {
          throw ProgramError.withMessage("Expected to be on branch " + assertBranchName + " but we are on " + Safe.string(existingBranch));
        }
        StoredConfig config = _jgit.getRepository().getConfig();
        config.setString("branch", assertBranchName, "remote", "origin");
        config.setString("branch", assertBranchName, "merge", "refs/heads/" + assertBranchName);
      }

      PullResult result = Ensure.notNull(_jgit.pull().call());
      return makeResult(result, assertBranchName);
    } catch (GitAPIException e) {
      throw ProgramError.insteadOf(e);
    }
  }

  public Result push(String branchName) {
    log("push (in branch " + branchName + ")");
    try {
      String existingBranch = currentBranch();
      if (!branchName.equals(existingBranch)) {
        throw ProgramError.withMessage("Expected to be on branch " + branchName + " but we are on " + Safe.string(existingBranch));
      }

      // Pushes only the named branch, to the default remote.
      Iterable<PushResult> results = _jgit.push().add(branchName).call();
      return checkPush(results);
    } catch (GitAPIException e) {
      throw ProgramError.insteadOf(e);
    }
  }

  /** A push that the remote refused fails, naming the ref and why. */
  private static Result checkPush(Iterable<PushResult> results) {
    for (PushResult result : results) {
      for (RemoteRefUpdate update : result.getRemoteUpdates()) {
        // OK and UP_TO_DATE count as success; any other status, e.g. a rejected non-fast-forward
        // update, fails at once, naming the remote ref and the status. An empty set of results
        // counts as success.
        if (update.getStatus() != RemoteRefUpdate.Status.OK && update.getStatus() != RemoteRefUpdate.Status.UP_TO_DATE) {
          return Result.failure("push of " + update.getRemoteName() + " failed: " + update.getStatus());
        }
      }
    }
    return Result.success();
  }

  /**
   * Lists the default remote's refs and keeps only branch heads, keyed by short name, e.g.
   * refs/heads/master maps to "master" and its commit id. Tags and other refs are dropped.
   */
  public Map<String, String> remoteReferences() {
    log("ls-remote");
    try {
      Collection<Ref> refs = _jgit.lsRemote().call();
      Map<String, String> map = new HashMap<String, String>(refs.size());
      for (Ref ref : refs) {
        String refName = ref.getName();
        if (refName.startsWith("refs/heads/")) {
          map.put(refName.substring("refs/heads/".length()), ref.getObjectId().name());
        }
      }

      return map;
    } catch (GitAPIException theException) {
      throw ProgramError.insteadOf(theException);
    }
  }

  /**
   * Clean out everything and checkout branch.
   */
  public Result resetAndCheckout(String branchName) {
    log("reset and checkout " + branchName);
    Result cleanResult = cleanAndReset();
    // Returning here means a conflict found during cleanup never leads to a branch switch.
    if (cleanResult.failed()) {
      return cleanResult;
    }
    return checkoutBranch(branchName);
  }

  public ValueResult<Git.BranchRef> resetAndPull(String branchName) {
    log("reset and pull " + branchName);
    Result checkoutResult = resetAndCheckout(branchName);
    if (checkoutResult.failed()) {
      // The Result failure is rewrapped as a ValueResult with the same message, because the caller
      // expects a BranchRef result type.
      return Result.failure(checkoutResult.errorMessage());
    }
    // pull(branchName) checks that the checkout really landed on this branch and points its
    // upstream at origin.
    return pull(branchName);
  }

  public Filename root() {
    return _root;
  }

  /**
   * Uses the same two- and three-part key rules as getConfig. Each call saves the config file
   * straight away, so setRemoteAs's five calls write it five times; an invalid key throws before
   * anything is set.
   */
  public void setConfig(String key, String value) {
    log("config set " + key + "=" + value);
    StoredConfig config = _jgit.getRepository().getConfig();
    String[] keyParts = StringEx.split(key, ".");
    if (keyParts.length == 2) {
      config.setString(keyParts[0], null, keyParts[1], value);
    } else if (keyParts.length == 3) {
      config.setString(keyParts[0], keyParts[1], keyParts[2], value);
    } else {
      throw ProgramError.withMessage("Don't know how to handle " + key + " - we expect a 2 or 3 part key (dot delimited");
    }
    try {
      config.save();
    } catch (IOException theException) {
      throw ProgramError.insteadOf(theException);
    }
  }

  /**
   * Point this repository's origin remote at the given repository.
   */
  public void setRemoteAs(Git gitTo) {
    try {
      setConfig("branch.master.remote", "origin");
      setConfig("branch.master.merge", "refs/heads/master");

      setConfig("remote.origin.fetch", "+refs/heads/*:refs/remotes/origin/*");
      setConfig("remote.origin.url", gitTo._root.asUrlString());
      setConfig("remote.origin.pushurl", gitTo._root.asUrlString());
    } catch (Exception theException) {
      throw ProgramError.insteadOf(theException);
    }
  }

  public String status() {
    log("status");
    try {
      Status status = _jgit.status().call();
      // Collapses JGit's status to two words; any untracked, added, changed, modified or removed
      // path makes it "not clean".
      return status.isClean() ? "clean" : "not clean";
    } catch (Exception e) {
      throw ProgramError.insteadOf(e);
    }
  }

  /**
   * Stages everything under the root matched by ".", commits it with the message, and returns the
   * new commit's id.
   */
  public String submitEverything(String message) {
    try {
      log("add .");
      _jgit.add().addFilepattern(".").call();
      log("commit -m '" + message + "'");
      RevCommit result = _jgit.commit().setMessage(message).call();
      return Ensure.notNull(result.getName());
    } catch (Exception theException) {
      throw ProgramError.insteadOf(theException);
    }
  }

  public String submitEverythingAndPush(String message, @Nullable String pushToRemote) {
    try {
      String ref = submitEverything(message);
      log("push");
      PushCommand push = _jgit.push();
      // With pushToRemote null, JGit's default remote, origin, is used.
      if (pushToRemote != null) {
        push.setRemote(pushToRemote);
      }
      // A refused push is thrown as ProgramError after the commit has already been made, so the
      // commit remains in the local repository.
      Result pushed = checkPush(push.call());
      if (pushed.failed()) {
        throw ProgramError.withMessage(pushed.errorMessage());
      }
      return ref;
    } catch (Exception theException) {
      throw ProgramError.insteadOf(theException);
    }
  }

  /**
   * The JGit handle and root are fixed at construction; every method works on this one repository.
   */
  private final org.eclipse.jgit.api.Git _jgit;
  private final Filename _root;

  /**
   * Private, so the static factories are the only way to get an instance.
   */
  private Git(Filename root, org.eclipse.jgit.api.Git jgit) {
    _root = root;
    _jgit = jgit;
    log("constructor");
  }
}
