package im.apps.cycles.ui;

/** What the page shows of the server itself. */
public class ServerInfo {

	public static ServerInfo create(String name) {
		return new ServerInfo(name);
	}

	public final String name;

	private ServerInfo(String name) {
		this.name = name;
	}
}
