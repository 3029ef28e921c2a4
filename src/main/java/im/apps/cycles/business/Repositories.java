/*
 * Maps projects to local git working copies under one root directory. The project overload
 * validates the project's trunk remote and picks the location, the two-URL overload uses one URL
 * under the root, and both feed the four-argument method. That method opens an existing directory
 * after asserting its remote configuration matches, or else clones into it. A push URL is written
 * or checked only when it differs from the fetch URL.
 */
package im.apps.cycles.business;

import im.apps.cycles.data.Project;
import im.common.Ensure;
import im.common.ProgramError;
import im.common.StringEx;
import im.common.git.Git;
import im.common.io.Filename;

public class Repositories
{
	private final Filename _localRepositoryRoot;

	//--------------------------------------------------------------------------

	public static Repositories create(Filename localRepositoryRoot)
	{
		return new Repositories(localRepositoryRoot);
	}

	//--------------------------------------------------------------------------

	private Repositories(Filename localRepositoryRoot)
	{
		// The root is created up front, so paths built with slash below it have an existing
		// parent.
		_localRepositoryRoot = localRepositoryRoot.ensureDirectory();
	}

	//--------------------------------------------------------------------------

	private Git createNew(
		Filename localRepositoryDir,
		String   fetchUrl,
		String   pushUrl
	)
	{
		Git git = Git.clone(fetchUrl, localRepositoryDir);

		// A pushurl is set only when it differs; getExisting reads a missing pushurl as the fetch
		// URL, so both paths agree.
		if ( ! pushUrl.equals(fetchUrl) )
		{
			git.setConfig("remote.origin.pushurl", pushUrl);
		}

		return git;
	}

	private Git getExisting(
		Filename localRepositoryDir,
		String   fetchUrl,
		String   pushUrl
	)
	{
		final
		Git git = Git.open(
			localRepositoryDir.ensureDirectory()
		);

		// The master branch tracking, fetch refspec and origin URL must already match, or
		// assertConfig decides what happens.
		git.assertConfig("branch.master.remote"           , "origin");
		git.assertConfig("branch.master.merge"            , "refs/heads/master");
		git.assertConfig("remote.origin.fetch"            , "+refs/heads/*:refs/remotes/origin/*");
		git.assertConfig("remote.origin.url"              , fetchUrl);

		// With fetch URL A and no pushurl set, configuredPushUrl is A; a requested push URL A
		// passes, and B throws.
		String configuredPushUrl = StringEx.denull(
			git.getConfigNullable("remote.origin.pushurl"),
			fetchUrl
		);

		if ( ! pushUrl.equals(configuredPushUrl) )
		{
			throw ProgramError.withMessage("pushurl is " + configuredPushUrl + " not " + pushUrl);
		}

		return git;
	}

	//--------------------------------------------------------------------------

	public Git getOrCreate(
		Project project
	)
	{
		// The required project fields are checked before any path or repository work.
		Ensure.notNull("project.id"                          , project.id);
		Ensure.notNull("project.trunk"                       , project.trunk);
		Ensure.notNull("project.trunk.remoteRepository"      , project.trunk.remoteRepository);
		final String fetchUrl = Ensure.notNull("project.trunk.remoteRepository.fetchUrl", project.trunk.remoteRepository.fetchUrl);
		// A null or empty push URL falls back to the fetch URL.
		final String pushUrl  = StringEx.deNullOrEmpty(project.trunk.remoteRepository.pushUrl, fetchUrl);

		// An explicit localRepositoryLocation replaces the root-plus-id path.
		final
		Filename location =
			project.localRepositoryLocation != null
			? Filename.from( project.localRepositoryLocation )
			: _localRepositoryRoot.slash(project.id)
			;

		return getOrCreate(
			project.id,
			fetchUrl,
			pushUrl,
			location
		);
	}

	public Git getOrCreate(
		String subdirName,
		String remoteUrl
	)
	{
		// Passing the same URL twice means no pushurl is written or expected.
		return getOrCreate(
			subdirName,
			remoteUrl,
			remoteUrl,
			_localRepositoryRoot.slash(subdirName)
		);
	}

	public Git getOrCreate(
		String   subdirName,
		String   fetchUrl,
		String   pushUrl,
		Filename localRepositoryDir
	)
	{
		// Whether the directory exists alone decides between opening and cloning.
		if ( localRepositoryDir.exists() )
		{
			return getExisting(localRepositoryDir, fetchUrl, pushUrl);
		}
		else
		{
			return createNew(localRepositoryDir, fetchUrl, pushUrl);
		}
	}
}
