// Where the stand-ins of the modem, ICQ and MSN libraries show what they would have sent: one timestamped line in a file and on the console.
package standin;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Output
{
	/** Appends text as one line to the file named by system property prop, else environment variable env, else def. */
	public static synchronized void append(String prop, String env, String def, String text) throws IOException
	{
		String file = System.getProperty(prop, System.getenv(env) != null ? System.getenv(env) : def);
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ").format(new Date()) + text.trim().replaceAll("[\r\n]+", " | ");
		System.out.println(line);
		try (Writer w = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8))
		{
			w.write(line + System.lineSeparator());
		}
	}
}
