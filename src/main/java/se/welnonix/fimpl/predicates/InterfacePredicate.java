package se.welnonix.fimpl.predicates;

import se.welnonix.fimpl.ImplementationResultSet;
import se.welnonix.fimpl.common.ImplementationInformation;
import se.welnonix.fimpl.common.Util;

/**
 * A Predicate that matches if the given class implements the given interface.
 *
 * @param <I> The interface type to consider.
 */
public class InterfacePredicate<I> implements Predicate<I>
{
	/**
	 * The interface this predicate checks for.
	 */
	protected final Class<?> interfase;

	/**
	 * Constructs a new {@link InterfacePredicate}.
	 *
	 * @param $interfase The interface to check for.
	 */
	public InterfacePredicate(final Class<?> $interfase)
	{
		interfase = Util.guardNull($interfase);
	}

	/**
	 * @return The {@link #interfase} field.
	 */
	public Class<?> interfase()
	{
		return interfase;
	}

	@Override
	public boolean match(final ImplementationInformation in, final ImplementationResultSet<I, ?> rs, final boolean anyMatch)
	{
		// Unlike the name and type predicates, this one loads the implementation class through the
		// result set's loader before it can decide.
		final Class<?> impl = rs.provider().loader().loadImplementation(in, rs.interfase());
		// True also when impl is interfase itself, and for superclasses, not only implemented
		// interfaces.
		return interfase.isAssignableFrom(impl);
	}
}
