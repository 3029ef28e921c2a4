/*
 * Turns dirty-project notifications into queued build jobs. The constructor subscribes to the
 * project list; each notification, trunk or shadow, marks the branch Unknown at the notified ref,
 * adds a job entry, opens an HTML log named by the entry id and gets the project's git repository.
 * A JobUpdater passes each state change through the job list, and on finish it writes the result
 * to the log, records Succeeded or Failed at the same ref and mails the project's notify list.
 * rebuild only marks a project dirty, so the build starts through the same subscription. close
 * disposes the subscription before shutting down the job manager.
 */
package im.apps.cycles.business;

import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectBranchStatus;
import im.apps.cycles.data.ProjectDirtyNotification;
import im.apps.cycles.data.ProjectList;
import im.apps.cycles.jobs.CyclesJob;
import im.apps.cycles.jobs.ShadowWorkItem;
import im.apps.cycles.jobs.TrunkWorkItem;
import im.apps.cycles.jobs.WorkItem;
import im.apps.cycles.jobs.WorkItemLog;
import im.common.Disposable;
import im.common.communication.Mail;
import im.common.git.Git;
import im.common.io.Filename;
import im.common.jobs.JobManager;
import im.common.rx.DeferredDisposer;
import im.common.rx.ObserverBase;

public class JobStarter implements Disposable
{
	private final CyclesController _controller;
	private final Filename _jobLogDir;
	private final JobsList _jobList;
	private final JobManager<CyclesJob> _jobManager;
	private final Filename _localDir;

	private final ProjectList _projectList;

	//--------------------------------------------------------------------------

	public static JobStarter createWith(
		CyclesConfiguration config,
		CyclesController controller,
		ProjectList projectList,
		JobsList jobs
	)
	{
		return new JobStarter(
			config.jobLogsDir,
			config.localDir,
			controller,
			projectList,
			jobs
		);
	}

	//--------------------------------------------------------------------------

	private final DeferredDisposer _projectSubscription = DeferredDisposer.create();

	private JobStarter(
		Filename       jobLogDir,
		Filename       localDir,
		CyclesController controller,
		ProjectList    projectList,
		JobsList       jobList
	)
	{
		_controller = controller;

		_jobLogDir  = jobLogDir;
		// The directory returned by ensureDirectory is kept, so it exists from construction on.
		_localDir   = localDir.ensureDirectory();

		_projectList = projectList;
		_jobList     = jobList;

		_jobManager = JobManager.start(5, new CyclesJob.Compatibility());

		// The subscription is held in a DeferredDisposer so close can dispose it; isTrunk chooses
		// the trunk builder, otherwise the branch is built as a shadow.
		_projectSubscription.setTo(
			projectList.dirtyProjects().subscribe( new ObserverBase<ProjectDirtyNotification>() {
				@Override
				public void onNext(ProjectDirtyNotification projectDirty)
				{
					if (projectDirty.isTrunk)
						buildProjectTrunk(projectDirty);
					else
						buildProjectShadow(projectDirty);
				}
			})
		);
	}

	//--------------------------------------------------------------------------

	private void buildProjectShadow(final ProjectDirtyNotification projectDirty)
	{
		final String branchName = projectDirty.shadowName;

		final Project project = projectDirty.project;

		// The notified gitRef is recorded with status Unknown before the job is queued; finish
		// later records a result against this same ref.
		_projectList.setBranchStatus(project, branchName, projectDirty.gitRef, ProjectBranchStatus.Status.Unknown);

		// The new entry's id names the log file and appears in the mail subject and log link.
		final JobsList.Entry jobListEntry = _jobList.add(project.displayName, project.id);

		final WorkItemLog log = WorkItemLog.create( _jobLogDir.slash(jobListEntry.id + ".html") );

		Git git = _controller.repositories().getOrCreate( project );

		WorkItem.JobUpdater jobUpdater = new WorkItem.JobUpdater()
		{
			// JobsList start, startStep and finish each return the updated entry, so _currentState
			// is replaced every time, and the mail uses the entry returned by finish.
			private JobsList.Entry _currentState = jobListEntry;

			@Override
			public void finish(boolean success)
			{
				// The log gets its result and is closed before the job list, branch status and
				// mail are updated.
				log.addResult(success);
				log.close();

				_currentState = _jobList.finish(_currentState, success);

				_projectList.setBranchStatus(project, branchName, projectDirty.gitRef, success ? ProjectBranchStatus.Status.Succeeded : ProjectBranchStatus.Status.Failed);

				// For entry 42, project "Web", branch "feature" and success, the subject reads
				// "Build 42 - Web (feature) succeeded"; the body links to publicLogHost plus
				// JobsList.logUrl over http.
				Mail
					.from("cycles@mailer.example")
					.to( project.notify )
					.subject(
						"Build "
						+ _currentState.id
						+ " - "
						+ project.displayName
						+ " (" + branchName + ")"
						+ (success ? " succeeded" : " failed")
					)
					.body(
						"<html>click "
						+ "<a href='http://" + _controller.configuration.publicLogHost + JobsList.logUrl(_currentState.id, _currentState.name) + "'>here</a> to view log"
						+ "</html>"
					)
					.sendHtml()
				;
			}

			@Override
			public void start()
			{
				_currentState = _jobList.start(_currentState);
			}

			@Override
			public void startStep(String stepName)
			{
				_currentState = _jobList.startStep(_currentState, stepName);
			}
		};

		ShadowWorkItem workItem = new ShadowWorkItem(
			log,
			git,
			project,
			branchName,
			jobUpdater
		);

		// The work item, holding the log, repository and updater, is handed to the shared job
		// manager, which reports back through the updater.
		workItem.startOn(_jobManager);
	}

	/**
	 * Follows the same steps as buildProjectShadow, but uses the trunk's branch and a
	 * TrunkWorkItem.
	 */
	private void buildProjectTrunk(final ProjectDirtyNotification projectDirty)
	{
		final Project project = projectDirty.project;

		_projectList.setBranchStatus(project, project.trunk.branch, projectDirty.gitRef, ProjectBranchStatus.Status.Unknown);

		final JobsList.Entry jobListEntry = _jobList.add(project.displayName, project.id);

		final WorkItemLog log = WorkItemLog.create( _jobLogDir.slash(jobListEntry.id + ".html") );

		Git git = _controller.repositories().getOrCreate( project );

		WorkItem.JobUpdater jobUpdater = new WorkItem.JobUpdater()
		{
			private JobsList.Entry _currentState = jobListEntry;

			@Override
			public void finish(boolean success)
			{
				log.addResult(success);
				log.close();

				_currentState = _jobList.finish(_currentState, success);

				_projectList.setBranchStatus(project, project.trunk.branch, projectDirty.gitRef, success ? ProjectBranchStatus.Status.Succeeded : ProjectBranchStatus.Status.Failed);

				Mail
					.from("cycles@mailer.example")
					.to( project.notify )
					.subject(
						"Build "
						+ _currentState.id
						+ " - "
						+ project.displayName
						+ (success ? " succeeded" : " failed")
					)
					.body(
						"<html>click "
						+ "<a href='http://" + _controller.configuration.publicLogHost + JobsList.logUrl(_currentState.id, _currentState.name) + "'>here</a> to view log"
						+ "</html>"
					)
					.sendHtml()
				;
			}

			@Override
			public void start()
			{
				_currentState = _jobList.start(_currentState);
			}

			@Override
			public void startStep(String stepName)
			{
				_currentState = _jobList.startStep(_currentState, stepName);
			}
		};

		TrunkWorkItem workItem = new TrunkWorkItem(
			log,
			git,
			project,
			project.trunk.branch,
			jobUpdater
		);

		workItem.startOn(_jobManager);
	}

	//--------------------------------------------------------------------------

	/** Builds the project's trunk again. */
	public void rebuild(String projectId)
	{
		// No job starts here: the build follows only when the project list emits a dirty
		// notification to the subscription made in the constructor.
		_projectList.markDirty(projectId);
	}

	//--------------------------------------------------------------------------

	@Override
	public void close()
	{
		// Disposing the subscription first keeps new notifications from queuing work on a manager
		// that is shutting down.
		_projectSubscription.close();
		_jobManager.shutdown();
	}

	//--------------------------------------------------------------------------
}
