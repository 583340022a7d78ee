package se.welnonix.fimpl.predicates;

import se.welnonix.fimpl.ImplementationResultSet;
import se.welnonix.fimpl.common.ImplementationInformation;

/**
 * A {@link Predicate} for matching multiple matchers, passing when any of them passes or when all of them pass.
 *
 * @param <I> The interface type to consider for matches.
 * @param <A> The matcher type.
 */
public abstract class CompositePredicate<I, A> implements Predicate<I>
{
	/**
	 * The matchers on which the predicate is based.
	 */
	protected final A[] matchers;

	/**
	 * Constructs a new {@link CompositePredicate}.
	 *
	 * @param $matchers The matchers to populate from.
	 */
	public CompositePredicate(final A... $matchers)
	{
		// The array is kept as given, not copied, so later writes to it by the caller change what
		// this predicate matches.
		matchers = $matchers;
	}

	/**
	 * @return The {@link #matchers} field.
	 */
	public A[] matchers()
	{
		return matchers;
	}

	@Override
	public boolean match(final ImplementationInformation in, final ImplementationResultSet<I, ?> rs, final boolean anyMatch)
	{
		// With no matchers, any-match returns false and all-match returns true. Both loops stop at
		// the first matcher that decides the result.
		if (anyMatch)
		{
			for (final A matcher1 : matchers())
			{
				if (match(matcher1, in, rs))
				{
					return true;
				}
			}

			return false;
		}
		else
		{
			for (final A matcher1 : matchers())
			{
				if (!match(matcher1, in, rs))
				{
					return false;
				}
			}

			return true;
		}
	}

	/**
	 * Template method, must be implemented so that the method can be checked against each matcher in {@link #match}.
	 *
	 * @param matcher The matcher to match.
	 * @param in The {@link ImplementationInformation} to check.
	 * @param rs The {@link ImplementationResultSet} calling the predicate.
	 * @return If this matcher passes.
	 */
	protected abstract boolean match(A matcher, ImplementationInformation in, ImplementationResultSet<I, ?> rs);
}
