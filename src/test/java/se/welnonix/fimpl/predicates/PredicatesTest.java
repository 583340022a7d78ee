/*
 * Tests the predicates from PredicateFactory by filtering a fixed set of three entries (Thread,
 * FutureTask, and String with a null type) and comparing what is left. Each call to found() builds
 * a new set, so no filter carries over from one assertion to the next. kept() applies one
 * predicate, and the expected lists keep the entries in the order the set was built.
 */
package se.welnonix.fimpl.predicates;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.regex.Pattern;

import se.welnonix.fimpl.ImplementationLoader;
import se.welnonix.fimpl.ImplementationProvider;
import se.welnonix.fimpl.ImplementationResultSet;
import se.welnonix.fimpl.common.ImplementationInformation;

import static org.junit.Assert.assertEquals;

public class PredicatesTest {

    private static final ImplementationInformation THREAD = new ImplementationInformation("java.lang.Thread", "thread");
    private static final ImplementationInformation TASK = new ImplementationInformation("java.util.concurrent.FutureTask", "task");
    /**
     * String is not a Runnable and has no type, so several filters below are expected to drop it.
     */
    private static final ImplementationInformation TEXT = new ImplementationInformation("java.lang.String", null);

    private static ImplementationResultSet<Runnable, ImplementationProvider> found() {
        return new ImplementationResultSet<>(new ImplementationProvider(new ImplementationLoader(PredicatesTest.class.getClassLoader())),
                Runnable.class, Arrays.asList(THREAD, TASK, TEXT));
    }

    /**
     * anyMatch picks between two rules: with true, an entry passes when any of the predicate's
     * matchers accepts it; with false, it passes only when all of them do.
     */
    private static List<ImplementationInformation> kept(Predicate<Runnable> predicate, boolean anyMatch) {
        return found().filter(predicate, anyMatch).implementations();
    }

    /** The README's example: by interface, then class name, then type, then loaded. */
    @Test
    public void findsImplementationsByInterfaceClassNameAndType() {
        // The Runnable filter keeps Thread and FutureTask, and the java.util pattern then drops
        // Thread. FutureTask's "task" passes because one matching type is enough, and load()
        // yields its class.
        List<Class<? extends Runnable>> classes = found()
                .filter(PredicateFactory.forInterface(Runnable.class), true)
                .filter(PredicateFactory.forClassName(Pattern.compile("java\\.util\\..*")), true)
                .filter(PredicateFactory.forType("task", "job"), true)
                .load();
        assertEquals(Arrays.<Class<?>>asList(FutureTask.class), new ArrayList<Class<?>>(classes));
    }

    @Test
    public void severalMatchersPassOnAnyWithAnyMatchAndOnlyOnAllWithAllMatch() {
        assertEquals(Arrays.asList(THREAD, TASK), kept(PredicateFactory.forClassName("java.lang.Thread", "java.util.concurrent.FutureTask"), true));
        // No single entry carries both names, so all-match keeps nothing.
        assertEquals(Arrays.asList(), kept(PredicateFactory.forClassName("java.lang.Thread", "java.util.concurrent.FutureTask"), false));
        // Both duplicate matchers accept "thread", so all-match still keeps Thread.
        assertEquals(Arrays.asList(THREAD), kept(PredicateFactory.forType("thread", "thread"), false));
        // No matchers: none pass any-match, all pass all-match.
        assertEquals(Arrays.asList(), kept(PredicateFactory.forType(), true));
        assertEquals(Arrays.asList(THREAD, TASK, TEXT), kept(PredicateFactory.forType(), false));
        // One matcher: anyMatch makes no difference; a null type equals a null matcher.
        assertEquals(Arrays.asList(TEXT), kept(PredicateFactory.forType((String) null), false));
        assertEquals(Arrays.asList(TASK), kept(PredicateFactory.forClassName("java.util.concurrent.FutureTask"), true));
    }

    @Test
    public void patternsMustMatchTheWholeStringAndNeverMatchNull() {
        // "Thread" alone is not the whole of "java.lang.Thread", so nothing passes.
        assertEquals(Arrays.asList(), kept(PredicateFactory.forClassName(Pattern.compile("Thread")), true));
        assertEquals(Arrays.asList(THREAD), kept(PredicateFactory.forClassName(Pattern.compile(".*Thread")), true));
        // ".*" accepts every type, yet String's null type still fails.
        assertEquals(Arrays.asList(THREAD, TASK), kept(PredicateFactory.forType(Pattern.compile(".*")), true));
    }

    @Test
    public void interfaceCheckLoadsTheClassAndTestsItAgainstThePredicatesOwnType() {
        assertEquals(Arrays.asList(THREAD, TASK), kept(PredicateFactory.forInterface(Runnable.class), true));
        // The predicate's type counts, not the set's: String is a CharSequence, a superclass passes too.
        assertEquals(Arrays.asList(TEXT), kept(PredicateFactory.forInterface(CharSequence.class), true));
        // Every class is an Object, so even all-match keeps all three.
        assertEquals(Arrays.asList(THREAD, TASK, TEXT), kept(PredicateFactory.forInterface(Object.class), false));
    }
}
