package se.welnonix.fimpl.predicates;

import se.welnonix.fimpl.ImplementationResultSet;
import se.welnonix.fimpl.common.ImplementationInformation;

/**
 * Decides whether an implementation found by an {@link ImplementationResultSet} is kept.
 *
 * @param <I> The interface type to consider.
 */
public interface Predicate<I>
{
	/**
	 * @param in The {@link ImplementationInformation} to check.
	 * @param rs The {@link ImplementationResultSet} calling the predicate.
	 * @param anyMatch For predicates with several matchers: pass when any of them passes (true) or only when all pass (false).
	 * @return If the implementation passes.
	 */
	boolean match(ImplementationInformation in, ImplementationResultSet<I, ?> rs, boolean anyMatch);
}
