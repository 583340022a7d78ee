package se.welnonix.fimpl.predicates;

import se.welnonix.fimpl.ImplementationResultSet;
import se.welnonix.fimpl.common.ImplementationInformation;
import se.welnonix.fimpl.common.Util;

/**
 * A predicate that checks if the result of the given {@link PredicateInputTransformer} equals the objects
 * in the provided {@link CompositePredicate#matchers}.
 *
 * @param <I> The interface type to consider.
 * @param <A> The matcher type.
 */
public class EqualsCompositePredicate<I, A> extends CompositePredicate<I, A>
{
	/**
	 * The transformer this predicate uses.
	 */
	protected final PredicateInputTransformer<I, A> transformer;

	/**
	 * Constructs a new {@link EqualsCompositePredicate}.
	 *
	 * @param $transformer The transformer to use.
	 * @param $matchers The objects which the predicate will check whether equals.
	 */
	public EqualsCompositePredicate(final PredicateInputTransformer<I, A> $transformer, final A... $matchers)
	{
		// An explicit null array is stored as is and only fails, with NullPointerException, when
		// match loops over it.
		super($matchers);
		transformer = Util.guardNull($transformer);
	}

	@Override
	protected boolean match(final A matcher, final ImplementationInformation in, final ImplementationResultSet<I, ?> rs)
	{
		// The transformer runs once per matcher tried, so one input can be transformed up to
		// matchers.length times.
		return Util.equal(matcher, transformer.transformForPredicate(in, rs));
	}
}
