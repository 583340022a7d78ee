package se.welnonix.fimpl;

import se.welnonix.fimpl.common.Util;

/**
 * The source of an {@link ImplementationResultSet}: gives the loader its implementations are loaded with.
 */
public class ImplementationProvider
{
	/**
	 * The loader of this provider.
	 */
	protected final ImplementationLoader loader;

	/**
	 * Constructs a new {@link ImplementationProvider}.
	 *
	 * @param $loader The loader to use.
	 */
	public ImplementationProvider(final ImplementationLoader $loader)
	{
		loader = Util.guardNull($loader);
	}

	/**
	 * @return The {@link #loader} field.
	 */
	public ImplementationLoader loader()
	{
		return loader;
	}
}
