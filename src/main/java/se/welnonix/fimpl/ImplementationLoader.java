package se.welnonix.fimpl;

import se.welnonix.fimpl.common.ImplementationInformation;
import se.welnonix.fimpl.common.Util;

/**
 * Loads implementation classes by name through a {@link ClassLoader}.
 */
public class ImplementationLoader
{
	/**
	 * The class loader the classes are loaded with.
	 */
	protected final ClassLoader classLoader;

	/**
	 * Constructs a new {@link ImplementationLoader}.
	 *
	 * @param $classLoader The class loader to use.
	 */
	public ImplementationLoader(final ClassLoader $classLoader)
	{
		classLoader = Util.guardNull($classLoader);
	}

	/**
	 * Loads the implementor class without initializing it. The class is not checked against the interface, so
	 * callers can test that themselves.
	 *
	 * @param in The implementation to load.
	 * @param interfase The interface the implementation is looked up for.
	 * @return The loaded class.
	 * @throws IllegalArgumentException If the class cannot be found.
	 */
	public <I> Class<?> loadImplementation(final ImplementationInformation in, final Class<I> interfase)
	{
		try
		{
			return Class.forName(in.getImplementorClass(), false, classLoader);
		}
		catch (final ClassNotFoundException e)
		{
			throw new IllegalArgumentException("Implementation of " + interfase.getName() + " not found: " + in.getImplementorClass(), e);
		}
	}
}
