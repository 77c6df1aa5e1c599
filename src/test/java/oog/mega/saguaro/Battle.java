/*
 * Runs one headless battle for the tests and for main. run sets up a Robocode home under
 * target/robocode. It copies the location holding the sample robots into its robots folder and
 * writes a properties file naming target/classes as the development path, so both robots can be
 * found in the local repository. A listener forwards Saguaro's console output after every turn and
 * keeps the sorted results when the battle completes. run then closes the engine and returns those
 * results, and main prints them as a table.
 */
package oog.mega.saguaro;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.function.Consumer;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IRobotSnapshot;

/**
 * Runs a headless Robocode battle of Saguaro, from target/classes, against a sample robot, in a
 * Robocode home under target/robocode. main prints Saguaro's console and the results table.
 */
public final class Battle {
    /**
     * The same string picks the robot out of the repository and is matched against each snapshot's
     * name to find its console output.
     */
    static final String SAGUARO = "oog.mega.saguaro.Saguaro*";

    private Battle() {
    }

    /** Arguments: the opponent (default sample.Walls) and the number of rounds (default 10). */
    public static void main(String[] args) throws Exception {
        BattleResults[] results = run(args.length > 0 ? args[0] : "sample.Walls",
                args.length > 1 ? Integer.parseInt(args[1]) : 10, System.out::print);
        System.out.println("Robot                        Score  Survival  Bullet damage  1sts");
        for (BattleResults result : results) {
            System.out.printf(Locale.ROOT, "%-28s %5d %9d %14d %5d%n", result.getTeamLeaderName(), result.getScore(), result.getSurvival(),
                    result.getBulletDamage(), result.getFirsts());
        }
        System.exit(0);
    }

    /** Runs the battle, handing each piece of Saguaro's console on as it comes. */
    public static BattleResults[] run(String opponent, int rounds, Consumer<String> console)
            throws IOException, URISyntaxException {
        Path home = Path.of("target", "robocode").toAbsolutePath();
        // The classpath location that sample.Walls was loaded from holds the sample robots, and
        // copying it into robots makes the opponent available.
        Path samples = Path.of(sample.Walls.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Files.createDirectories(home.resolve("robots"));
        Files.createDirectories(home.resolve("config"));
        Files.copy(samples, home.resolve("robots").resolve(samples.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        Files.writeString(home.resolve("config").resolve("robocode.properties"),
                "robocode.options.development.path=" + Path.of("target", "classes").toAbsolutePath() + "\n");
        RobocodeEngine engine = new RobocodeEngine(home.toFile());
        // A one-element array lets the anonymous listener hand the results back, since the locals
        // it captures must be effectively final.
        BattleResults[][] results = new BattleResults[1][];
        engine.addBattleListener(new BattleAdaptor() {
            @Override
            public void onTurnEnded(TurnEndedEvent event) {
                for (IRobotSnapshot robot : event.getTurnSnapshot().getRobots()) {
                    String output = robot.getOutputStreamSnapshot();
                    // Turns on which the robot printed nothing give null or empty output, which is
                    // not passed on.
                    if (robot.getName().equals(SAGUARO) && output != null && !output.isEmpty()) {
                        console.accept(output);
                    }
                }
            }

            @Override
            public void onBattleCompleted(BattleCompletedEvent event) {
                results[0] = event.getSortedResults();
            }
        });
        // Passing true waits until the battle is over, so results[0] has been set by the time run
        // returns.
        engine.runBattle(new BattleSpecification(rounds, new BattlefieldSpecification(800, 600),
                engine.getLocalRepository(SAGUARO + "," + opponent)), true);
        engine.close();
        return results[0];
    }
}
