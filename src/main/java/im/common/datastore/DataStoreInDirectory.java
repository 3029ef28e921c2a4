/*
 * Stores each value as JSON in its own file, named from the key and extension, in one folder.
 * Every method is synchronized on the store, so reads and writes through one instance do not
 * interleave.
 */
package im.common.datastore;

import im.common.collections.LinqList;
import im.common.functions.Functions;
import im.common.io.Filename;
import im.common.json.Json;
import im.common.testing.TemporaryDirectory;

import javax.annotation.Nullable;

/** One file KEY.EXTENSION a value, in JSON. */
public class DataStoreInDirectory extends DataStore
{
	public static DataStoreInDirectory in(Filename directory, String extension)
	{
		// The folder is ensured when the store is made, so set can write at once.
		return new DataStoreInDirectory(directory.ensureDirectory(), extension);
	}

	public static DataStoreInDirectory inTemp(TemporaryDirectory directory, String extension)
	{
		return in(directory.path(), extension);
	}

	private final Filename _directory;
	private final String _extension;

	private DataStoreInDirectory(Filename directory, String extension)
	{
		_directory = directory;
		_extension = extension;
	}

	@Override
	public synchronized @Nullable <T> T find(String key, Class<T> type)
	{
		// Key 42 with extension jobs reads the file 42.jobs.
		Filename file = _directory.slash(key + "." + _extension);
		// A missing file gives null rather than an error.
		return file.isFile() ? Json.decode(file.read(), type) : null;
	}

	@Override
	public synchronized void set(String key, Object value)
	{
		_directory.slash(key + "." + _extension).write(Json.encode(value));
	}

	@Override
	public synchronized <T> LinqList<T> valuesAs(final Class<T> type)
	{
		// Reads and decodes every file with the extension, so each call goes to disk afresh.
		return _directory.filesWithExtension(_extension).select(new Functions.Func1<Filename, T>()
		{
			@Override
			public T apply(Filename file)
			{
				return Json.decode(file.read(), type);
			}
		});
	}
}
