package se.welnonix.fimpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import se.welnonix.fimpl.common.ImplementationInformation;
import se.welnonix.fimpl.common.Util;
import se.welnonix.fimpl.predicates.Predicate;

/**
 * The implementations of an interface known to a provider, which can be narrowed with {@link Predicate}s and loaded.
 *
 * @param <I> The interface type.
 * @param <P> The provider type.
 */
public class ImplementationResultSet<I, P extends ImplementationProvider>
{
	/**
	 * The provider the implementations come from.
	 */
	protected final P provider;

	/**
	 * The interface the implementations are for.
	 */
	protected final Class<I> interfase;

	/**
	 * The implementations in this set, in the order given.
	 */
	protected final List<ImplementationInformation> implementations;

	/**
	 * Constructs a new {@link ImplementationResultSet}.
	 *
	 * @param $provider The provider.
	 * @param $interfase The interface.
	 * @param $implementations The implementations; the collection is copied.
	 */
	public ImplementationResultSet(final P $provider, final Class<I> $interfase, final Collection<ImplementationInformation> $implementations)
	{
		provider = Util.guardNull($provider);
		interfase = Util.guardNull($interfase);
		implementations = Collections.unmodifiableList(new ArrayList<>($implementations));
	}

	/**
	 * @return The {@link #provider} field.
	 */
	public P provider()
	{
		return provider;
	}

	/**
	 * @return The {@link #interfase} field.
	 */
	public Class<I> interfase()
	{
		return interfase;
	}

	/**
	 * @return The {@link #implementations} field (unmodifiable).
	 */
	public List<ImplementationInformation> implementations()
	{
		return implementations;
	}

	/**
	 * @param predicate The predicate to test each implementation with.
	 * @param anyMatch Passed on to the predicate.
	 * @return A new set with the implementations that pass, from the same provider.
	 */
	public ImplementationResultSet<I, P> filter(final Predicate<I> predicate, final boolean anyMatch)
	{
		final List<ImplementationInformation> kept = new ArrayList<>();
		for (final ImplementationInformation in : implementations)
		{
			if (predicate.match(in, this, anyMatch))
			{
				kept.add(in);
			}
		}
		return new ImplementationResultSet<>(provider, interfase, kept);
	}

	/**
	 * Loads every implementation of this set through the provider's loader.
	 *
	 * @return The classes, in the order of the set.
	 * @throws ClassCastException If a class does not implement {@link #interfase}.
	 */
	public List<Class<? extends I>> load()
	{
		final List<Class<? extends I>> classes = new ArrayList<>();
		for (final ImplementationInformation in : implementations)
		{
			classes.add(provider.loader().loadImplementation(in, interfase).asSubclass(interfase));
		}
		return classes;
	}
}
