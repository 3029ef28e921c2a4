/*
 * Checks that Mail sends an HTML message through the SMTP server named by the mail.smtp.host and
 * mail.smtp.port system properties, and that an unreachable server gives a failed Result instead
 * of an exception. The first test runs a fake server that takes one connection on a pool thread.
 * That server keeps every line the client sends and hands the text back through a FutureValue,
 * which the test then searches. The properties are shared by the whole JVM, so each test sets its
 * own and the After method clears them.
 */
package im.common.communication;

import im.common.Result;
import im.common.ThreadPool;
import im.common.io.Sockets;
import im.common.testing.TestBase;
import im.common.threading.FutureValue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

public class MailTests extends TestBase
{
	@After
	public void forgetServer()
	{
		// Clears both properties so a port chosen by one test is not used by a later one.
		System.clearProperty("mail.smtp.host");
		System.clearProperty("mail.smtp.port");
	}

	private static void useServer(int port)
	{
		System.setProperty("mail.smtp.host", "localhost");
		System.setProperty("mail.smtp.port", String.valueOf(port));
	}

	@Test(timeout = 30000)
	public void testSendsHtmlOverSmtp() throws Exception
	{
		final FutureValue<String> received = FutureValue.create();
		// Port 0 lets the system pick a free port, which is read back with getLocalPort before the
		// client is pointed at it.
		try (final ServerSocket server = new ServerSocket(0))
		{
			// a mail server that takes one mail
			ThreadPool.run(new Runnable()
			{
				@Override
				public void run()
				{
					StringBuilder mail = new StringBuilder();
					try (Socket client = server.accept())
					{
						BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
						PrintWriter out = new PrintWriter(client.getOutputStream(), true);
						// An SMTP client sends nothing until it reads the 220 greeting.
						out.print("220 test\r\n");
						out.flush();
						for (String line = in.readLine(); line != null; line = in.readLine())
						{
							mail.append(line).append('\n');
							// For example, a line starting with DATA gets 354, the lone dot that
							// ends the message gets 250 and MAIL or RCPT get 250 ok.
							String reply = line.startsWith("DATA") ? "354 go on" : line.equals(".") ? "250 queued" : line.startsWith("QUIT") ? "221 bye" : "250 ok";
							// Only commands and the closing dot are answered; header and body
							// lines after DATA must get no reply, or the client would read a stray
							// reply as the answer to its next command.
							if (line.matches("(?i)(EHLO|HELO|MAIL|RCPT|DATA|QUIT).*") || line.equals("."))
							{
								out.print(reply + "\r\n");
								out.flush();
							}
						}
					}
					catch (Exception theException)
					{
						// The exception text joins the record, so the value is still set and the
						// failure shows in the assertion messages.
						mail.append(theException);
					}
					received.set(mail.toString());
				}
			});
			useServer(server.getLocalPort());

			Result result = Mail.from("cycles@mailer.example").to("team@builds.example").subject("Build 7 succeeded").body("<html>log</html>").sendHtml();

			assertTrue(result.toString(), result.wasSuccessful());
			// Blocks until the server thread's loop ends, which is when the client closes the
			// connection and readLine returns null.
			String mail = received.get();
			assertContains("RCPT TO:<team@builds.example>", mail);
			assertContains("Subject: Build 7 succeeded", mail);
			assertContains("Content-Type: text/html", mail);
			assertContains("<html>log</html>", mail);
		}
	}

	@Test(timeout = 30000)
	public void testNoServerGivesAFailureInsteadOfThrowing()
	{
		// freePort gives a port that nothing listened on a moment ago, so the connection is
		// expected to be refused.
		useServer(Sockets.freePort());

		Result result = Mail.from("cycles@mailer.example").to("team@builds.example").subject("s").body("b").sendHtml();

		assertTrue(result.failed());
		// The error message must name the recipient.
		assertContains("team@builds.example", result.errorMessage());
	}
}
