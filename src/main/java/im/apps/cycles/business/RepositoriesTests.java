/*
 * Checks Repositories.getOrCreate, which clones a project's fetch URL into a local folder on the
 * first call and gives back that folder's clone on later calls. The first test checks the clone's
 * files, its push URL and a switch to a branch the clone holds only as origin's. The second
 * expects a ProgramError when a clone made with its push URL equal to the fetch URL is asked for
 * again with a different push URL.
 */
package im.apps.cycles.business;

import im.common.ProgramError;
import im.common.git.Git;
import im.common.io.Filename;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import org.junit.Test;

public class RepositoriesTests extends TestBase
{
	@Test
	public void testClonesANewRepositoryAndOpensItNextTime()
	{
		try (TemporaryDirectory temp = TemporaryDirectory.create())
		{
			Filename remoteDir = temp.path().slash("remote");
			Git remote = Git.init(remoteDir);
			remoteDir.slash("build.ksh").write("echo hi\n");
			remote.submitEverything("first");
			// The branch is made on the remote after the commit, so the clone sees it only as
			// origin/fred.
			remote.createBranch("fred");

			Repositories repositories = Repositories.create(temp.path().slash("local"));
			Filename localDir = temp.path().slash("local").slash("p");
			// The third argument is stored in the clone as remote.origin.pushurl.
			Git clone = repositories.getOrCreate("p", remoteDir.value(), "/push/here", localDir);

			assertTrue(localDir.slash("build.ksh").isFile());
			assertEquals("/push/here", clone.getConfig("remote.origin.pushurl"));
			// The second call for the same id and folder must give a Git rooted at the same
			// folder.
			assertEquals(localDir.value(), repositories.getOrCreate("p", remoteDir.value(), "/push/here", localDir).root().value());

			// a shadow branch that the fresh clone holds only as origin's
			assertTrue(clone.resetAndPull("fred").wasSuccessful());
			assertEquals("fred", clone.currentBranch());
		}
	}

	@Test(expected = ProgramError.class)
	public void testACloneThatPushesToItsFetchUrlIsRefusedWhenTheProjectPushesElsewhere()
	{
		try (TemporaryDirectory temp = TemporaryDirectory.create())
		{
			Filename remoteDir = temp.path().slash("remote");
			Git.init(remoteDir);
			remoteDir.slash("build.ksh").write("echo hi\n");
			Git.open(remoteDir).submitEverything("first");

			Repositories repositories = Repositories.create(temp.path().slash("local"));
			Filename localDir = temp.path().slash("local").slash("p");
			repositories.getOrCreate("p", remoteDir.value(), remoteDir.value(), localDir);
			// This call must throw, since the existing clone pushes to its fetch URL while the
			// project now pushes elsewhere.
			repositories.getOrCreate("p", remoteDir.value(), "/push/here", localDir);
		}
	}
}
