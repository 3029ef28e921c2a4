/*
 * Wraps a java.io.File path and gives one-call helpers for naming, listing, reading, writing and
 * deleting it. Checked I/O failures are rethrown through ProgramError.insteadOf, so callers never
 * handle IOException themselves. Text is read and written as UTF-8. Directory listings come back
 * as a LinqList of Filename, built with fileToFilenameFunc. Instances hold only the path, so every
 * query goes to the file system when it is called.
 */
package im.common.io;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.Safe;
import im.common.collections.LinqList;
import im.common.functions.Functions;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.eclipse.jgit.util.FileUtils;
import org.junit.Test;

public class Filename
{
	public static class Tests extends TestBase
	{
		@Test
		public void testextension()
		{
			assertEquals("js", Filename.from("hello.js").extension());
			assertEquals("html", Filename.from("hi.html").extension());
			assertEquals("z", Filename.from("x.y.z").extension());
			assertEquals("", Filename.from("green").extension());
		}

		@Test
		public void testReadWrite() {
			// The try-with-resources closes the temporary directory even when an assertion fails.
			try (TemporaryDirectory directory = TemporaryDirectory.create()) {
				Filename testFile = directory.path().slash("blah.txt");
				testFile.write("fugly");
				String result = testFile.read();
				assertEquals("fugly", result);
			}
		}
	}

	/**
	 * Lets files() turn each listed File into a Filename through LinqList.select.
	 */
	public static final Functions.Func1<File, Filename> fileToFilenameFunc = new Functions.Func1<File, Filename>() {
		public Filename apply(File file) {
			return from(file);
		}
	};

	/**
	 * Gives outside code, through a function object, the name with its last extension dropped,
	 * which the method itself only exposes as protected.
	 */
	public static final Functions.Func1<Filename, String> fileToNameWithoutExtensionFunc = new Functions.Func1<Filename, String>() {
		public String apply(Filename input) {
			return input.filenameWithoutExtension();
		}
	};

	public static Filename from(File underlying)
	{
		return new Filename(underlying);
	}

	public static Filename from(String filePath)
	{
		return new Filename(new File(filePath));
	}

	/**
	 * Throws a different message for a missing path than for a path that exists but is a regular
	 * file.
	 */
	public static Filename fromExistingDirectory(String filePath) {
		Filename filename = from(filePath);
		if (!filename.exists())
			throw ProgramError.withMessage("File path " + Safe.string(filePath) + " does not exist");
		if (!filename.isDirectory())
			throw ProgramError.withMessage("Directory " + Safe.string(filePath) + " is not a directory");
		return filename;
	}

	/**
	 * A null or whitespace-only string falls back to defaultValue. For example, "  " gives
	 * defaultValue, while "out" gives Filename.from("out").
	 */
	public static Filename ifBlank(@Nullable String directory, Filename defaultValue)
	{
		if (directory != null && directory.trim().length() != 0)
			return from(directory);
		return defaultValue;
	}

	private final File _underlying;

	private Filename(File underlying)
	{
		_underlying = underlying;
	}

	public void append(String string)
	{
		writeInternal(string, true);
	}

	public File asFile()
	{
		return _underlying;
	}

	public String asUrlString()
	{
		try
		{
			return "file:///" + _underlying.getCanonicalPath();
		}
		catch (IOException e)
		{
			throw ProgramError.insteadOf(e);
		}
	}

	public void deleteDirectory()
	{
		try
		{
			// JGit's RECURSIVE flag removes the directory together with everything in it.
			FileUtils.delete(_underlying, FileUtils.RECURSIVE);
		}
		catch (IOException theException)
		{
			throw ProgramError.insteadOf(theException);
		}
	}

	public void deleteIfExists()
	{
		// The checks run in order and only one can match, because a path can't be both a file and
		// a directory. When the path is missing, nothing happens.
		if (isFile()) _underlying.delete();
		if (isDirectory()) deleteDirectory();
	}

	/**
	 * The checks run in a fixed order: an existing directory is returned, an existing file is an
	 * error, and otherwise mkdirs runs. The last isDirectory check catches a mkdirs that reported
	 * success without producing a directory.
	 */
	public Filename ensureDirectory() {
		if (isDirectory()) return this;
		if (isFile()) throw ProgramError.withMessage(_underlying + " is a file, not a directory");
		if (!mkdir()) throw ProgramError.withMessage("Failed to create directory structure " + _underlying);
		if (isDirectory()) return this;
		throw ProgramError.withMessage("Unknown error creating directory structure " + _underlying);
	}

	public boolean exists()
	{
		return _underlying.exists();
	}

	public String extension()
	{
		// Only the last path element is used, so dots in parent directory names are ignored. For
		// example, "x.y.z" gives "z", "green" has no dot and gives "", and ".bashrc" gives
		// "bashrc".
		String asString = _underlying.getName();
		int index = asString.lastIndexOf('.');
		return index == -1 ? "" : Ensure.notNull(asString.substring(index + 1));
	}

	public String filename()
	{
		return Ensure.notNull(_underlying.getName());
	}

	protected String filenameWithoutExtension()
	{
		// Cuts the name at its last dot. For example, "x.y.z" gives "x.y", "green" is unchanged,
		// and ".bashrc" gives "".
		String rawName = _underlying.getName();
		int dotPosition = rawName.lastIndexOf(".");
		return dotPosition == -1 ? rawName : Ensure.notNull(rawName.substring(0, dotPosition));
	}

	public LinqList<Filename> files(final Pattern fileRegex) {
		if (!isDirectory())
			throw ProgramError.withMessage("Filename " + _underlying + " is not a directory");
		// The pattern must match the whole name, because matcher().matches() is used, and only the
		// name is tested, not the path. Entries are direct children only.
		File[] files = Ensure.notNull(_underlying.listFiles(new FilenameFilter() {
			public boolean accept(@Nullable File dir, @Nullable String name) {
				return fileRegex.matcher(name).matches();
			}
		}));
		return LinqList.fromArray(files).select(fileToFilenameFunc);
	}

	public LinqList<Filename> files(String filePattern) {
		return files(Ensure.notNull(Pattern.compile(filePattern)));
	}

	public LinqList<Filename> filesWithExtension(String extension) {
		// For example, "js" becomes ".*\.js", which matches "a.js" but not "a.json".
		return files(".*\\." + extension);
	}

	public String fullPath()
	{
		try
		{
			return Ensure.notNull(_underlying.getCanonicalPath());
		}
		catch (IOException theException)
		{
			throw ProgramError.insteadOf(theException);
		}
	}

	public boolean isDirectory()
	{
		return _underlying.isDirectory();
	}

	public boolean isFile()
	{
		return _underlying.isFile();
	}

	public long length()
	{
		return _underlying.length();
	}

	public void makeExecutable()
	{
		if (!_underlying.canExecute())
		{
			_underlying.setExecutable(true);
		}
	}

	public boolean mkdir()
	{
		// mkdirs also creates any missing parent directories. It returns false on failure, and
		// also when the directory already exists.
		return _underlying.mkdirs();
	}

	public FileInput openForInput()
	{
		return FileInput.open(_underlying);
	}

	public PrintStream output() {
		try {
			// Opens without append, so any existing content is truncated. Autoflush is on, and the
			// caller owns the stream and must close it.
			return new PrintStream(new FileOutputStream(_underlying, false), /* autoflush */ true);
		} catch (FileNotFoundException theException) {
			throw ProgramError.insteadOf(theException);
		}
	}

	public String read()
	{
		try
		{
			// Reads the whole file into memory, then decodes it as UTF-8. Any exception, not just
			// IOException, is wrapped.
			byte[] encoded = Files.readAllBytes(Paths.get(_underlying.toString()));
			return Ensure.notNull(StandardCharsets.UTF_8.decode(ByteBuffer.wrap(encoded)).toString());
		}
		catch (Exception theException)
		{
			throw ProgramError.insteadOf(theException);
		}
	}

	public Filename slash(String name) {
		// Builds a child path without touching the disk. For example, a directory "tmp" slashed
		// with "blah.txt" gives "tmp/blah.txt" on a system that uses "/".
		return Filename.from(new File(_underlying, name));
	}

	@Override
	public String toString()
	{
		return Ensure.notNull(_underlying.toString());
	}

	public String value() {
		return Ensure.notNull(_underlying.getPath());
	}

	public void write(String text) {
		writeInternal(text, false);
	}

	/**
	 * append=true adds to the end of the file, and false replaces its contents. The finally block
	 * closes the writer even when the write throws, and a failure from that close is wrapped as
	 * well.
	 */
	private void writeInternal(String text, boolean append) {
		try {
			BufferedWriter writer = null;
			try {
				writer = new BufferedWriter(new FileWriter(_underlying, StandardCharsets.UTF_8, append));
				writer.write(text);
			} finally {
				if (writer != null) writer.close();
			}
		} catch (Exception theException) {
			throw ProgramError.insteadOf(theException);
		}
	}

}
