package se.welnonix.fimpl.common;

/**
 * Small static helpers shared by the library.
 */
public final class Util
{
	private Util()
	{
	}

	/**
	 * @param $object The object to check.
	 * @return The object itself.
	 * @throws NullPointerException If the object is null.
	 */
	public static <T> T guardNull(final T $object)
	{
		if ($object == null)
		{
			throw new NullPointerException("Argument must not be null");
		}
		return $object;
	}

	/**
	 * Null-safe equality: two nulls are equal, a null and a non-null are not.
	 *
	 * @param a The first object.
	 * @param b The second object.
	 * @return If the objects are equal.
	 */
	public static boolean equal(final Object a, final Object b)
	{
		return a == null ? b == null : a.equals(b);
	}
}
