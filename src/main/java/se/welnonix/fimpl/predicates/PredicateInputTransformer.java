package se.welnonix.fimpl.predicates;

import se.welnonix.fimpl.ImplementationResultSet;
import se.welnonix.fimpl.common.ImplementationInformation;

/**
 * Turns an {@link ImplementationInformation} into the value a {@link Predicate} compares.
 *
 * @param <I> The interface type to consider.
 * @param <A> The type handed to the predicate.
 */
public interface PredicateInputTransformer<I, A>
{
	/**
	 * @param information The implementation to transform.
	 * @param resultSet The {@link ImplementationResultSet} calling the predicate.
	 * @return The value to compare.
	 */
	A transformForPredicate(ImplementationInformation information, ImplementationResultSet<I, ?> resultSet);
}
