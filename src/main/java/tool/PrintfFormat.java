package tool;

/**
 * A C-style format such as "%02d", applied with String.format.
 */
public class PrintfFormat
{
	String fmt;

	public PrintfFormat(String fmt)
	{
		this.fmt = fmt;
	}

	public String sprintf(long x)
	{
		// x is a Long, so only integer conversions fit; "%02d" with 5 gives "05".
		return String.format(fmt, x);
	}
}
