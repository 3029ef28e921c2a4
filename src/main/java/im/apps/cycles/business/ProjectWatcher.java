/*
 * Polls every project's remote git references on a thread pool and marks branches dirty when they
 * need building. A Poller run fetches each project's remote references, checks each shadow branch
 * and then the trunk against the last recorded branch status, and marks dirty any branch with no
 * status or a different ref. After every run, even a failed one, the Poller schedules the next run
 * after the polling delay, unless stop has been called. scheduleAfter, under a lock, moves the
 * pending token if it can, or else starts a new Poller. The first poll runs one second after
 * construction.
 */
package im.apps.cycles.business;

import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectBranchStatus;
import im.apps.cycles.data.ProjectList;
import im.common.Ensure;
import im.common.Errors;
import im.common.Result;
import im.common.ThreadPool;
import im.common.ValueResult;
import im.common.functions.Actions;
import im.common.git.Git;
import im.common.logs.Log;
import im.common.time.TimeSpan;

import java.util.Map;

public class ProjectWatcher
{
	public class Poller implements Runnable
	{
		/**
		 * Success carries the ref to build; failure means skip. For example, with a recorded ref
		 * "a1" and a remote ref "b2", the result is success with "b2"; once "b2" is recorded, the
		 * result fails as up to date.
		 */
		private ValueResult<String> checkBranch(
			Project                 project,
			Project.Branch          branch,
			Map<String, String>     branchReferences
		)
		{
			String ref = branchReferences.get(branch.branch);
			// A branch missing from the remote map fails and is skipped, not treated as an error.
			if (ref == null) return Result.failureWithLog(
				"Project " + project + " branch " + branch.branch + " has no remote gif reference"
			);

			Log.info("Project " + project + " branch " + branch.branch + " is at ref " + ref);

			ProjectBranchStatus status = _projectList.getBranchStatus( project, branch.branch );
			if (status == null)
			{
				Log.info("Project " + project + " branch " + branch.branch + " has no recorded status, so building it");
				return Result.success(ref);
			}
			else
			{
				Log.info("Project " + project + " branch " + branch.branch + " was last built at ref " + status.commitRef);

				if ( status.commitRef.equals(ref) )
				{
					return Result.failureWithLog("Project " + project + " branch " + branch.branch + " is up to date (" + ref + ")");
				}
				else
				{
					Log.info("Project " + project + " branch " + branch.branch + " is out of date (" + status.commitRef + "; " + ref + ")");
					return Result.success(ref);
				}
			}
		}

		//--

		@Override
		public void run()
		{
			// Returning here also skips scheduleAfter, which ends the self-rescheduling chain; a
			// run already past this check still completes.
			if (_stopped) return;

			try
			{
				runUnsafe();
			}
			catch (Throwable throwable)
			{
				// Catching Throwable keeps the chain alive, because scheduleAfter below runs after
				// a failure too.
				Errors.handleSilently(throwable, "Exception in polling loop");
			}

			scheduleAfter(_pollingDelay);
		}

		public void runUnsafe()
		{
			Log.info("ProjectWatcher - polling project repositories");

			_projectList.getAllProjects().each( new Actions.Action1<Project>()
			{
				@Override
				public void run(Project project)
				{
					// Each project has its own try, so one failing repository does not stop
					// polling of the rest.
					try
					{
						Log.info("Polling for changes to project " + project);

						Git git = _controller.repositories().getOrCreate(project);

						Map<String, String> branchReferences = git.remoteReferences();

						// Shadows are checked before the trunk, so within one project the shadow
						// dirty marks are raised first.
						for (Project.Shadow candidate : project.shadows)
						{
							Project.Shadow shadow = Ensure.notNull(candidate);

							ValueResult<String> shadowCheck = checkBranch(project, shadow, branchReferences);

							if ( shadowCheck.wasSuccessful() )
							{
								_projectList.markDirtyShadow(
									project,
									shadow.branch,
									shadowCheck.value()
								);
							}
						}

						ValueResult<String> check = checkBranch(project, project.trunk, branchReferences);

						if ( check.wasSuccessful() )
						{
							_projectList.markDirtyTrunk(
								project,
								check.value()
							);
						}
					}
					catch (Throwable throwable)
					{
						Errors.handleSilently(throwable, "Exception polling project " + project);
					}
				}
			});
		}
	}

	//--

	public static ProjectWatcher watch(
		CyclesController controller,
		ProjectList    projectList,
		TimeSpan       pollingDelay
	)
	{
		return new ProjectWatcher(
			controller,
			projectList,
			pollingDelay
		);
	}

	//--

	private ThreadPool.Token _currentToken = ThreadPool.Token.empty;
	/**
	 * Volatile because stop sets it on a caller's thread while Poller runs on pool threads.
	 */
	private volatile boolean _stopped;

	private final TimeSpan _pollingDelay;
	private final ProjectList _projectList;
	private final Object _scheduleLock = new Object();

	private final CyclesController _controller;

	//--------------------------------------------------------------------------

	private ProjectWatcher(
		CyclesController controller,
		ProjectList    projectList,
		TimeSpan       pollingDelay
	)
	{
		_controller  = controller;
		_projectList = projectList;
		_pollingDelay = pollingDelay;

		// Polling starts one second after construction, so watch returns before the first run.
		scheduleAfter( TimeSpan.fromSeconds(1) );
	}

	//--------------------------------------------------------------------------

	public void pollNow()
	{
		// Moves the pending poll to run at once, or starts a new Poller if the token cannot be
		// rescheduled.
		scheduleAfter( TimeSpan.zero );
	}

	/** Polls no more. */
	public void stop()
	{
		_stopped = true;
	}

	//--------------------------------------------------------------------------

	private void scheduleAfter(
		TimeSpan delay
	)
	{
		Log.info("ProjectWatcher - scheduling poll after delay of " + delay);

		synchronized (_scheduleLock)
		{
			// Rescheduling the current token moves the pending run instead of adding a second
			// Poller; only when that fails is a fresh one started.
			ValueResult<ThreadPool.Token> reschedule = _currentToken.reschedule(delay);

			if ( reschedule.wasSuccessful() )
			{
				_currentToken = reschedule.value();
			}
			else
			{
				_currentToken = ThreadPool.run(
					new Poller(),
					delay
				);
			}
		}
	}

	//--------------------------------------------------------------------------
}
