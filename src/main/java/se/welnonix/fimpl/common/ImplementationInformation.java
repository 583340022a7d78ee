package se.welnonix.fimpl.common;

/**
 * What is known about one implementation before it is loaded: the name of its class and its type.
 */
public class ImplementationInformation
{
	/**
	 * The fully qualified name of the implementing class.
	 */
	protected final String implementorClass;

	/**
	 * The type of the implementation, free text chosen by whoever registers it; may be null.
	 */
	protected final String type;

	/**
	 * Constructs a new {@link ImplementationInformation}.
	 *
	 * @param $implementorClass The implementing class name.
	 * @param $type The type, or null.
	 */
	public ImplementationInformation(final String $implementorClass, final String $type)
	{
		implementorClass = Util.guardNull($implementorClass);
		type = $type;
	}

	/**
	 * @return The {@link #implementorClass} field.
	 */
	public String getImplementorClass()
	{
		return implementorClass;
	}

	/**
	 * @return The {@link #type} field.
	 */
	public String getType()
	{
		return type;
	}
}
