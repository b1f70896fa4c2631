/*
 * Two reader modes; isReaderSerial matches ReaderSerialNumber ignoring case, and returns false for
 * null.
 */
package app.data.types;

public enum ReaderMode
{
	Normal, ReaderSerialNumber;

	public static boolean isReaderSerial(String argValue)
	{
		return argValue != null && ReaderMode.ReaderSerialNumber.toString().equalsIgnoreCase(argValue);
	}
}
