package im.common.io;

import im.common.ProgramError;

import java.io.IOException;
import java.net.ServerSocket;

public final class Sockets
{
	/** A port that nothing listens on just now. */
	public static int freePort()
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
		catch (IOException theException)
		{
			throw ProgramError.insteadOf(theException);
		}
	}

	private Sockets() {}
}
