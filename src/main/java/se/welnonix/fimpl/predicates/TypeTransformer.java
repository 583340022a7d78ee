package se.welnonix.fimpl.predicates;

import se.welnonix.fimpl.ImplementationResultSet;
import se.welnonix.fimpl.common.ImplementationInformation;

/**
 * A {@link PredicateInputTransformer} that transforms from the implementor's type.
 *
 * @param <I> The interface type to consider.
 */
public class TypeTransformer<I> implements PredicateInputTransformer<I, String>
{
	@Override
	public String transformForPredicate(ImplementationInformation information, ImplementationResultSet<I, ?> resultSet)
	{
		// The type is returned unchanged, so equality and regex checks see the raw stored value.
		return information.getType();
	}
}
