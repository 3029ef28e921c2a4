/*
 * Handles a REST request that asks for one project to be rebuilt. It takes the project id from the
 * URL and marks that project dirty in the shared project list.
 */
package im.apps.cycles.ui;

import im.apps.cycles.data.ProjectList;
import im.common.Result;
import im.common.logs.Log;
import im.common.rest.RestConnection;
import im.common.rest.RestHandler;
import im.common.rest.RestResult;

public class CommandRebuild implements RestHandler {

	private final ProjectList _projects;

	public static RestHandler create(ProjectList projects) {
		return new CommandRebuild(projects);
	}

	private CommandRebuild(ProjectList projects) {
		_projects = projects;
	}

	@Override
	public RestResult handle(RestConnection connection) {
		Log.info("Got " + connection.url());
		// The last path segment is the project id, so /rebuild/abc marks project "abc".
		String projectId = connection.url().filename();
		_projects.markDirty(projectId);
		// Success is reported even if no project has that id.
		return connection.sendResult(Result.success());
	}

}
