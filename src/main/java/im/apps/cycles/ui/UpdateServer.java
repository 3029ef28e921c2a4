package im.apps.cycles.ui;

import im.apps.cycles.business.GlobalTime;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectList;
import im.common.json.Json;
import im.common.rest.RestConnection;
import im.common.rest.RestHandler;
import im.common.rest.RestResult;

import java.util.List;

/** Answers /update?since=T: the time now, the server, the projects, and the jobs changed since T. */
public class UpdateServer implements RestHandler {

	private static class Update {
		final int time;
		final ServerInfo server;
		final List<Project> projects;
		final List<JobsList.Entry> jobs;

		Update(int time, ServerInfo server, List<Project> projects, List<JobsList.Entry> jobs) {
			this.time = time;
			this.server = server;
			this.projects = projects;
			this.jobs = jobs;
		}
	}

	public static UpdateServer create(GlobalTime time, ServerInfo serverInfo, JobsList jobs, ProjectList projects) {
		return new UpdateServer(time, serverInfo, jobs, projects);
	}

	private final JobsList _jobs;
	private final ProjectList _projects;
	private final ServerInfo _serverInfo;
	private final GlobalTime _time;

	private UpdateServer(GlobalTime time, ServerInfo serverInfo, JobsList jobs, ProjectList projects) {
		_time = time;
		_serverInfo = serverInfo;
		_jobs = jobs;
		_projects = projects;
	}

	@Override
	public RestResult handle(RestConnection connection) {
		// the time is taken first, so that a job changed meanwhile comes again next time rather than never
		int now = _time.peek();
		Update update = new Update(now, _serverInfo, _projects.getAllProjects().toList(), _jobs.jobsSince(connection.url().optionalInt("since", 0)));
		return connection.sendString("application/json", Json.encode(update));
	}
}
