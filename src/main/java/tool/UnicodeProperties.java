package tool;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Properties;

/**
 * Properties read and written as UTF-8 text, so values keep any character as it is.
 */
public class UnicodeProperties extends Properties
{
	/**
	 * Properties.load(InputStream) reads ISO 8859-1, so the stream is wrapped to read it as UTF-8.
	 */
	public synchronized void load(InputStream in) throws IOException
	{
		load(new InputStreamReader(in, "UTF-8"));
	}

	public void store(OutputStream out, String comments) throws IOException
	{
		Writer w = new OutputStreamWriter(out, "UTF-8");
		store(w, comments);
		// The writer is flushed but not closed, so bytes it buffered reach out and the caller's
		// stream stays open.
		w.flush();
	}
}
