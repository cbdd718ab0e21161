// Stand-in host code (no Minecraft/NeoForge counterpart): the program's start; loads the mods, prints what each registered, then reads actions from stdin.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.StringJoiner;

import net.neoforged.neoforge.client.network.ClientPacketDistributor;

public final class Host {
    private static Started started;

    private Host() {
    }

    /** Loads the mods once (later calls return the same state): construction, registration, configs, payloads, setup. */
    public static synchronized Started start() {
        if (started == null) {
            // The event bus logs through log4j-api; without an implementation it complains once. Use its simple logger.
            if (System.getProperty("log4j2.loggerContextFactory") == null) {
                System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
            }
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            started = Loader.load(loader != null ? loader : Host.class.getClassLoader());
            ClientPacketDistributor.setSender(Payloads::toServer);
        }
        return started;
    }

    /** One line per mod: "<id> <version>: 1 block, 5 items, ..." */
    public static void printSummary(Started s, PrintStream out) {
        for (Started.LoadedMod mod : s.mods()) {
            StringJoiner parts = new StringJoiner(", ");
            for (Map.Entry<String, Integer> e : Loader.summary(s, mod).entrySet()) parts.add(Loader.count(e.getValue(), e.getKey()));
            out.println(mod.id() + " " + mod.info().version() + ": " + parts);
        }
    }

    public static void main(String[] args) throws IOException {
        Started s = start();
        printSummary(s, System.out);
        if (!s.problems().isEmpty()) {
            System.out.println(s.problems().size() + " loading problem(s):");
            s.problems().forEach(p -> System.out.println("  " + p));
        }
        Console console = Console.open(s, System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty()) continue;
            console.run(line);
            if (line.equals("quit")) return;
        }
        console.run("quit"); // end of input: the player leaves as with quit
    }
}
