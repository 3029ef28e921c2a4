package im.common.communication;

import im.common.Result;
import im.common.ThrowableEx;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * A mail, built up and sent as HTML over SMTP through JavaMail. The server is set by the system properties
 * mail.smtp.host and mail.smtp.port (JavaMail's defaults otherwise: localhost, 25).
 */
public class Mail
{
	/** Catches every mail sent, instead of sending it, until released. */
	public static class MailTrap
	{
		private final List<Mail> _mails = new ArrayList<Mail>();

		private MailTrap() {}

		public synchronized int count()
		{
			return _mails.size();
		}

		public synchronized Mail first()
		{
			return _mails.get(0);
		}

		public void releaseTrap()
		{
			synchronized (Mail.class)
			{
				if (_trap == this)
					_trap = null;
			}
		}
	}

	private static @Nullable MailTrap _trap;

	public static Mail from(String sender)
	{
		return new Mail(sender);
	}

	public static synchronized MailTrap trap()
	{
		MailTrap trap = new MailTrap();
		_trap = trap;
		return trap;
	}

	private final String _sender;
	public @Nullable String target;
	private String _subject = "";
	private String _body = "";

	private Mail(String sender)
	{
		_sender = sender;
	}

	public Mail body(String body)
	{
		_body = body;
		return this;
	}

	/** Sends the mail; a failure is logged and returned, never thrown. */
	public Result sendHtml()
	{
		MailTrap trap;
		synchronized (Mail.class)
		{
			trap = _trap;
		}
		if (trap != null)
		{
			synchronized (trap)
			{
				trap._mails.add(this);
			}
			return Result.success();
		}

		try
		{
			MimeMessage message = new MimeMessage(Session.getInstance(System.getProperties()));
			message.setFrom(new InternetAddress(_sender));
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(target));
			message.setSubject(_subject);
			message.setContent(_body, "text/html; charset=utf-8");
			Transport.send(message);
			return Result.success();
		}
		catch (Exception theException)
		{
			return Result.failureWithLog("Mail to " + target + " failed: " + ThrowableEx.longMessage(theException));
		}
	}

	public Mail subject(String subject)
	{
		_subject = subject;
		return this;
	}

	public Mail to(String target)
	{
		this.target = target;
		return this;
	}
}
