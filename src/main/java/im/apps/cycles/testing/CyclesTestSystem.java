/*
 * Builds a complete, running Cycles system inside a temporary directory so tests can drive real
 * builds end to end. The nested factory wires a shared clock, a configuration rooted in the
 * directory, the project and job lists, and a controller, then starts the system on a free port.
 * Each project added gets a bare-bones origin repository plus a local clone, and the clone is
 * remembered so later calls can push new commits into the origin. Outgoing mail is captured in a
 * trap for the life of the system and released on close.
 */
package im.apps.cycles.testing;

import im.apps.cycles.business.CyclesConfiguration;
import im.apps.cycles.business.CyclesController;
import im.apps.cycles.business.CyclesSystem;
import im.apps.cycles.business.GlobalTime;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectBranchStatus;
import im.apps.cycles.data.ProjectList;
import im.common.Habitat;
import im.common.Predicate;
import im.common.StringEx;
import im.common.Unique;
import im.common.communication.Mail;
import im.common.git.Git;
import im.common.io.Filename;
import im.common.io.Sockets;
import im.common.testing.TemporaryDirectory;
import im.common.time.TimeSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/** A Cycles system good for integration and end-to-end testing. Using this you can create a temporary Cycles system, hook up all its parts, and have it hum along just like
 * a real system, while giving you backdoors to take control of the projects and jobs. */
public class CyclesTestSystem extends CyclesSystem {

	public static class Testing {
		public static CyclesTestSystem create() {
			return createIn(TemporaryDirectory.create());
		}

		public static CyclesTestSystem createIn(String directory) {
			return createIn(TemporaryDirectory.use(directory));
		}

		/**
		 * The same GlobalTime instance goes to the project list, the job list and the controller
		 * so that all three share one clock.
		 */
		public static CyclesTestSystem createIn(TemporaryDirectory directory) {
			System.out.println("Setting up in directory " + directory.toString());
			GlobalTime time = GlobalTime.create();
			CyclesConfiguration configuration = CyclesConfiguration.create(directory.path(), "test server");
			ProjectList projects = ProjectList.open(time, configuration.projectsDir, configuration.projectStatusDir);
			JobsList jobs = JobsList.open(time, configuration.jobsDir);
			CyclesController controller = CyclesController.create(time, configuration);
			return new CyclesTestSystem(Sockets.freePort(), "cycles system test", controller, projects, jobs, directory);
		}
	}

	/**
	 * Holds one local clone per project created by add; touchBuildScript looks up the clone here
	 * to push new commits.
	 */
	private final Map<Project, Git> _projectLocalRepos = new HashMap<Project, Git>();

	private final ProjectList _projects;

	public final Mail.MailTrap emails;

	public final TemporaryDirectory root;

	public CyclesTestSystem(int port, String name, CyclesController controller, ProjectList projects, JobsList jobs, TemporaryDirectory root) {
		// The project and job lists passed here must be the same instances kept in _projects, so
		// that backdoor changes reach the running system.
		super(port, name, controller, projects, jobs, TimeSpan.fromSeconds(5));
		_projects = projects;
		this.root = root;
		this.emails = Mail.trap();
	}

	/**
	 * Each null argument gets a default: the name becomes "test project", the script a one-line
	 * echo, and the notify address a fixed example address. A non-null shadowBranch also creates
	 * that branch in the origin and the clone and registers it as a shadow. Because repository
	 * directories are named after the project, two projects with the same name in one system would
	 * collide.
	 */
	public Project add(@Nullable String rawName, @Nullable String buildUnix, @Nullable String buildWindows, @Nullable String rawNotify,
			@Nullable String shadowBranch, boolean doCatchup) {
		String name = rawName == null ? "test project" : rawName;
		String buildScriptName = buildScriptName();
		String scriptText;
		if (Habitat.isWindows()) {
			scriptText = buildWindows == null ? "echo hi!\n" : buildWindows;
		} else {
			scriptText = buildUnix == null ? "#!/bin/ksh\necho hi\n" : buildUnix;
		}
		// The origin sits beside the clone, so for the name "helloworld" the directories are
		// root/helloworld_origin and root/helloworld.
		Filename gitRemoteDir = root.path().slash(name + "_origin");
		Git gitRemote = Git.init(gitRemoteDir);
		gitRemoteDir.slash(buildScriptName).write(scriptText);
		// The initial commit ref is kept so that catch-up statuses can point at exactly this
		// commit.
		String commitRef = gitRemote.submitEverything("setting up test remote");
		if (shadowBranch != null)
			gitRemote.createBranch(shadowBranch);

		Filename gitLocalDir = root.path().slash(name);
		// The clone is made after the branch exists in the origin, so checkoutCreateBranch below
		// starts the local branch from that commit.
		Git gitLocal = Git.clone(gitRemoteDir.value(), gitLocalDir);
		if (shadowBranch != null)
			gitLocal.checkoutCreateBranch(shadowBranch);

		String projectId = Unique.id();
		String notify = StringEx.denull(rawNotify, "testing@cycles.example");
		List<Project.Shadow> shadows = new ArrayList<Project.Shadow>();
		if (shadowBranch != null)
			shadows.add(new Project.Shadow("Shadow " + shadowBranch, shadowBranch));
		Project newProject = new Project(projectId, 34, name,
				new Project.Trunk(new Project.Trunk.RemoteRepository(gitRemoteDir.toString(), gitRemoteDir.toString()), "master", buildScriptName, null),
				shadows, gitLocalDir.toString(), notify);
		// Marking master, and any shadow branch, as Succeeded at the initial commit happens before
		// the project is added. As a result the list already holds a result for that commit when
		// it first sees the project.
		if (doCatchup) {
			_projects.setBranchStatus(newProject, "master", commitRef, ProjectBranchStatus.Status.Succeeded);
			if (shadowBranch != null)
				_projects.setBranchStatus(newProject, shadowBranch, commitRef, ProjectBranchStatus.Status.Succeeded);
		}
		_projects.add(newProject);
		_projectLocalRepos.put(newProject, gitLocal);
		return newProject;
	}

	/**
	 * Returns the first master status whose outcome is no longer Unknown, so a status still
	 * pending does not count as the build result.
	 */
	public ProjectBranchStatus buildAndWait(Project project) {
		return _projects.statusFor(project, "master").where(new Predicate<ProjectBranchStatus>() {

			@Override
			public boolean apply(ProjectBranchStatus input) {
				return input.success != ProjectBranchStatus.Status.Unknown;
			}
		}).first();
	}

	private String buildScriptName() {
		return Habitat.isWindows() ? "build.bat" : "build.ksh";
	}

	@Override
	public void close() {
		super.close();

		emails.releaseTrap();
	}

	public void pollNow() {
		// Triggers a poll at once on the watcher inherited from CyclesSystem, so tests need not
		// wait for its schedule.
		_projectWatcher.pollNow();
	}

	/**
	 * Fails on a project that was not created through add, because no clone is recorded for it.
	 */
	public void touchBuildScript(String branchName, Project project) {
		Git gitLocal = _projectLocalRepos.get(project);
		gitLocal.checkoutBranch(branchName);
		Filename localbuildScript = gitLocal.root().slash(buildScriptName());
		// Appending a newline changes the file's content, so the push always creates a new commit
		// on the branch for the system to notice.
		localbuildScript.write(localbuildScript.read() + "\n");
		gitLocal.submitEverythingAndPush("added a new line to file", null);
	}
}
