package console;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Starts MainActivity under Robolectric and plays the absent Dart side from standard input:
 * "<channel> <method> [json arguments]", "listen <channel>", "wait <ms>".
 */
public final class Console {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ConsoleSession.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
