package se.welnonix.fimpl.predicates;

import java.util.regex.Pattern;

/**
 * Static factory for the different {@link Predicate}s provided in the API.
 */
public class PredicateFactory
{
	/**
	 * Constructs a new interface Predicate, matching implementors that are assignable to the given interface.
	 *
	 * @param $interfase The interface to scan for.
	 * @return The new predicate.
	 */
	public static <I> Predicate<I> forInterface(final Class<?> $interfase)
	{
		// Matching with this predicate loads each candidate class, while the name and type
		// predicates only read stored information.
		return new InterfacePredicate<>($interfase);
	}

	/**
	 * A predicate that matches with the requested class name.
	 *
	 * @param $className The class name to scan for.
	 * @return The new predicate.
	 */
	public static <I> Predicate<I> forClassName(final String $className)
	{
		// A single argument resolves to this overload rather than the varargs one, giving an
		// EqualsPredicate instead of a composite.
		return new EqualsPredicate<>(new ClassNameTransformer<I>(), $className);
	}

	/**
	 * A predicate that matches when the implementors' class name equal the requested class names.
	 *
	 * @param $classNames The class names to scan for.
	 * @return The new predicate.
	 */
	public static <I> Predicate<I> forClassName(final String... $classNames)
	{
		// Called with no names, the matcher array is empty, so the result depends only on
		// anyMatch: false for any-match, true for all-match.
		return new EqualsCompositePredicate<>(new ClassNameTransformer<I>(), $classNames);
	}

	/**
	 * A predicate that matches the implementors' class name based on a given {@link Pattern}.
	 *
	 * @param pattern The pattern to check against.
	 * @return The predicate.
	 */
	public static <I> Predicate<I> forClassName(final Pattern pattern)
	{
		// The pattern must match the whole name: "Impl" fails on "a.FooImpl", while ".*Impl"
		// passes.
		return new RegexPredicate<>(new ClassNameTransformer<I>(), pattern);
	}

	/**
	 * A predicate that matches when the implementors' type equals the requested type.
	 *
	 * @param type The type to scan for.
	 * @return The new predicate.
	 */
	public static <I> Predicate<I> forType(final String type)
	{
		return new EqualsPredicate<>(new TypeTransformer<I>(), type);
	}

	/**
	 * A predicate that matches when the implementors' type equal the requested types.
	 *
	 * @param types The types to scan for.
	 * @return The new predicate.
	 */
	public static <I> Predicate<I> forType(final String... types)
	{
		return new EqualsCompositePredicate<>(new TypeTransformer<I>(), types);
	}

	/**
	 * A predicate that matches the implementors' type based on a given {@link Pattern}.
	 *
	 * @param pattern The pattern to check against.
	 * @return The predicate.
	 */
	public static <I> Predicate<I> forType(final Pattern pattern)
	{
		// The pattern must match the whole type string, not just a part of it.
		return new RegexPredicate<>(new TypeTransformer<I>(), pattern);
	}
}
