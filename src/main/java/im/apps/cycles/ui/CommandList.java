package im.apps.cycles.ui;

import java.util.ArrayList;

/** The commands a job offers on the page: calls to the server, and pages to open. */
public class CommandList extends ArrayList<CommandList.Command> {

	private static final long serialVersionUID = 1L;

	public static class Command {
		public final String type;
		public final String label;
		public final String url;

		public Command(String type, String label, String url) {
			this.type = type;
			this.label = label;
			this.url = url;
		}
	}

	public static CommandList empty() {
		return new CommandList();
	}

	/** A call that the page makes to the server. */
	public CommandList plusServer(String label, String url) {
		add(new Command("server", label, url));
		return this;
	}

	/** A page that the user opens. */
	public CommandList plusView(String label, String url) {
		add(new Command("view", label, url));
		return this;
	}
}
