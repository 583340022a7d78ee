package se.welnonix.fimpl.predicates;

import se.welnonix.fimpl.ImplementationResultSet;
import se.welnonix.fimpl.common.ImplementationInformation;
import se.welnonix.fimpl.common.Util;

/**
 * A predicate that checks if the result of the given {@link PredicateInputTransformer} equals a given object.
 *
 * @param <I> The interface type to consider.
 * @param <A> The object type to equals.
 */
public class EqualsPredicate<I, A> implements Predicate<I>
{
	/**
	 * The matcher to check against.
	 */
	protected final A matcher;

	/**
	 * The transformer this predicate uses.
	 */
	protected final PredicateInputTransformer<I, A> transformer;

	/**
	 * Constructs a new {@link EqualsPredicate}.
	 *
	 * @param $transformer The transformer to use.
	 * @param $matcher The object which the predicate will check whether equals.
	 */
	public EqualsPredicate(final PredicateInputTransformer<I, A> $transformer, final A $matcher)
	{
		// The matcher is not guarded like the transformer, so a null matcher is a legal value to
		// compare against.
		matcher = $matcher;
		transformer = Util.guardNull($transformer);
	}

	/**
	 * @return The {@link #matcher} field.
	 */
	public A matcher()
	{
		return matcher;
	}

	@Override
	public boolean match(final ImplementationInformation in, final ImplementationResultSet<I, ?> rs, final boolean anyMatch)
	{
		// With a single matcher, any-match and all-match give the same answer, so anyMatch is
		// ignored.
		return Util.equal(matcher, transformer.transformForPredicate(in, rs));
	}
}
