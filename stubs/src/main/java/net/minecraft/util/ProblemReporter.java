// Stand-in for Minecraft's ProblemReporter (not served here): collects problems found while loading data (DISCARDING ignores them).
package net.minecraft.util;

public interface ProblemReporter {
    ProblemReporter DISCARDING = new ProblemReporter() {
        @Override
        public ProblemReporter forChild(PathElement child) { return this; }

        @Override
        public void report(Problem problem) {
        }
    };

    ProblemReporter forChild(PathElement child);

    void report(Problem problem);

    interface PathElement {
        String get();
    }

    interface Problem {
        String description();
    }

    /**
     * Unlike Minecraft's collector, forChild keeps no path, so reports carry no location, and
     * close does not log the collected problems.
     */
    class ScopedCollector implements ProblemReporter, AutoCloseable {
        private final java.util.List<String> problems = new java.util.ArrayList<>();

        public ScopedCollector(Object logger) {
        }

        public ScopedCollector(PathElement root, Object logger) {
        }

        @Override
        public ProblemReporter forChild(PathElement child) { return this; }

        @Override
        public void report(Problem problem) { problems.add(problem.description()); }

        public boolean isEmpty() { return problems.isEmpty(); }

        public String getReport() { return String.join("\n", problems); }

        @Override
        public void close() {
        }
    }
}
