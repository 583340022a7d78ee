package se.welnonix.fimpl.predicates;

import se.welnonix.fimpl.ImplementationResultSet;
import se.welnonix.fimpl.common.ImplementationInformation;

/**
 * A {@link PredicateInputTransformer} that transforms from the implementor's class name.
 *
 * @param <I> The interface type to consider.
 */
public class ClassNameTransformer<I> implements PredicateInputTransformer<I, String>
{
	@Override
	public String transformForPredicate(ImplementationInformation information, ImplementationResultSet<I, ?> resultSet)
	{
		// The name is returned exactly as stored, so predicates built on it compare exact strings.
		return information.getImplementorClass();
	}
}
