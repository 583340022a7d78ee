package se.welnonix.fimpl.predicates;

import java.util.regex.Pattern;

import se.welnonix.fimpl.ImplementationResultSet;
import se.welnonix.fimpl.common.ImplementationInformation;
import se.welnonix.fimpl.common.Util;

/**
 * A predicate that matches when a given {@link Pattern} match the result of a {@link PredicateInputTransformer}.
 *
 * @param <I> The interface type to consider.
 */
public class RegexPredicate<I> implements Predicate<I>
{
	/**
	 * The matcher pattern.
	 */
	protected final Pattern pattern;

	/**
	 * The transformer.
	 */
	protected final PredicateInputTransformer<I, ? extends CharSequence> transformer;

	/**
	 * Constructs a new {@link RegexPredicate}.
	 *
	 * @param $transformer The transformer to use.
	 * @param $pattern The pattern to compare to.
	 */
	public RegexPredicate(final PredicateInputTransformer<I, ? extends CharSequence> $transformer, final Pattern $pattern)
	{
		pattern = Util.guardNull($pattern);
		transformer = Util.guardNull($transformer);
	}

	/**
	 * @return The {@link #pattern} field.
	 */
	public Pattern pattern()
	{
		return pattern;
	}

	@Override
	public boolean match(final ImplementationInformation in, final ImplementationResultSet<I, ?> rs, final boolean anyMatch)
	{
		final CharSequence data = transformer.transformForPredicate(in, rs);
		// A null input never matches. matches() needs the whole sequence to match, so a pattern
		// "Foo" fails on "FooBar". anyMatch is ignored here.
		return data != null && pattern.matcher(data).matches();
	}
}
