package im.apps.cycles.testing;

import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectBranchStatus;
import im.apps.cycles.data.ProjectList;
import im.common.Predicate;
import im.common.Unique;
import im.common.git.Git;
import im.common.io.Filename;

import java.util.ArrayList;

/** For tests: a git repository with a build script, a project that builds it with no local clone yet, and a wait for its builds. */
public class TestRemote {

	/** Commits the build script to the repository, and returns the commit's ref. */
	public static String commit(Filename directory, String buildScript) {
		directory.slash("build.ksh").write(buildScript);
		return Git.open(directory).submitEverything("build script");
	}

	/** A new, empty repository in the directory, and a project for it. */
	public static Project createProject(Filename directory) {
		Git.init(directory);
		return new Project(Unique.id(), 1, "test project",
				new Project.Trunk(new Project.Trunk.RemoteRepository(directory.value(), directory.value()), "master", "build.ksh", null),
				new ArrayList<Project.Shadow>(), null, "testing@cycles.example");
	}

	/** The first finished build of the project's trunk at the given commit. */
	public static ProjectBranchStatus waitForBuild(ProjectList projects, Project project, final String commitRef) {
		return projects.statusFor(project, "master").where(new Predicate<ProjectBranchStatus>() {
			@Override
			public boolean apply(ProjectBranchStatus status) {
				return status.success != ProjectBranchStatus.Status.Unknown && status.commitRef.equals(commitRef);
			}
		}).first();
	}
}
