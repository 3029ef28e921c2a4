package im.common.testing;

import im.common.Disposable;
import im.common.ProgramError;
import im.common.io.Filename;

import java.nio.file.Files;

/** A directory for a test's files, deleted when closed. */
public class TemporaryDirectory implements Disposable
{
	public static TemporaryDirectory create()
	{
		try
		{
			return new TemporaryDirectory(Filename.from(Files.createTempDirectory("cycles").toFile()), true);
		}
		catch (Exception theException)
		{
			throw ProgramError.insteadOf(theException);
		}
	}

	/** Files named and filled in pairs: name, content, name, content... */
	public static TemporaryDirectory createWith(String... namesAndContents)
	{
		TemporaryDirectory directory = create();
		for (int i = 0; i + 1 < namesAndContents.length; i += 2)
			directory.write(namesAndContents[i], namesAndContents[i + 1]);
		return directory;
	}

	/** A directory of one's choosing, emptied first, and kept after the test to look at. */
	public static TemporaryDirectory use(String directory)
	{
		Filename path = Filename.from(directory);
		path.deleteIfExists();
		return new TemporaryDirectory(path.ensureDirectory(), false);
	}

	private final Filename _path;
	private final boolean _deleteOnClose;

	private TemporaryDirectory(Filename path, boolean deleteOnClose)
	{
		_path = path;
		_deleteOnClose = deleteOnClose;
	}

	@Override
	public void close()
	{
		if (_deleteOnClose)
			_path.deleteIfExists();
	}

	public Filename path()
	{
		return _path;
	}

	@Override
	public String toString()
	{
		return _path.toString();
	}

	public void write(String name, String content)
	{
		_path.slash(name).write(content);
	}
}
