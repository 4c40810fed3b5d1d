/*
 * Tests the launcher end to end by running it as a separate JVM inside a temporary install, then
 * checking the files it leaves and the arguments it hands on. Each test calls install to lay out
 * the folders, properties.ini and an executable shell script that echoes its arguments. It then
 * calls launch, which starts the launcher with app as working directory, optionally sets APPDATA,
 * waits for exit code 0 and reads the log. The asserted strings pin down upgrade, heap size and
 * settings lookup.
 */
package Lighty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class Lighty_2Test {

    /**
     * JUnit gives each test method a fresh directory, so installs never share files between tests.
     */
    @TempDir
    Path tmp;

    /**
     * Parent folders are created first because Files.writeString fails when the parent does not
     * exist.
     */
    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    // Lays out an install in tmp/app whose runtime prints its arguments into log/Lighty.log.
    private Path install(String maxMem) throws Exception {
        Path app = tmp.resolve("app");
        Files.createDirectories(app.resolve("Lighty/lib"));
        Files.createDirectories(app.resolve("log"));
        write(app.resolve("ini/properties.ini"), "MaxMemoryUsed=" + maxMem);
        // The runtime lives in tmp/runtime, a sibling of app, not inside it.
        Path runtime = tmp.resolve("runtime/jre/bin/Lighty.exe");
        write(runtime, "#!/bin/sh\necho \"$@\"\n");
        // Without the execute bit the launcher could not start the script.
        runtime.toFile().setExecutable(true);
        return app;
    }

    // Runs the launcher in app and returns the arguments that the runtime was given.
    private static String launch(Path app, String appData) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "Lighty.Lighty_2");
        pb.directory(app.toFile());
        // Any inherited APPDATA is cleared so the host's own settings cannot change the outcome;
        // passing null leaves it unset.
        pb.environment().remove("APPDATA");
        if (appData != null) {
            pb.environment().put("APPDATA", appData);
        }
        // The polling below is needed because the log may still be empty when the launcher exits.
        assertEquals(0, pb.start().waitFor());
        Path log = app.resolve("log/Lighty.log");
        // This polls up to 100 times at 100 ms, about ten seconds; if the log never appears,
        // readString throws.
        for (int i = 0; i < 100 && (!Files.exists(log) || Files.size(log) == 0); i++) {
            Thread.sleep(100);
        }
        return Files.readString(log).trim();
    }

    @Test
    public void upgradeCopiesListedFilesAndEmptiesDeploy() throws Exception {
        Path app = install("256");
        write(app.resolve("Lighty/Lighty-app.jar"), "old app");
        write(app.resolve("Lighty/lib/extra.jar"), "old extra");
        write(app.resolve("deploy/newVersion.txt"), "Lighty-app.jar\nextra.jar\n");
        write(app.resolve("deploy/Lighty-app.jar"), "new app");
        write(app.resolve("deploy/extra.jar"), "new extra");
        launch(app, null);
        assertEquals("new app", Files.readString(app.resolve("Lighty/Lighty-app.jar")));
        assertEquals("new extra", Files.readString(app.resolve("Lighty/lib/extra.jar")));
        // An empty deploy folder shows the manifest and new jars were removed after copying.
        assertEquals(0, app.resolve("deploy").toFile().list().length);
        String log = Files.readString(app.resolve("log/upgrade.log"));
        assertTrue(log.contains("Updating File Lighty-app.jar"));
        assertTrue(log.contains("Updating File extra.jar"));
    }

    @Test
    public void brokenUpgradeCopiesNothingAndStillLaunches() throws Exception {
        Path app = install("256");
        // missing.jar is listed but absent, so nothing may be copied, not even the existing
        // extra.jar.
        write(app.resolve("deploy/newVersion.txt"), "missing.jar\nextra.jar\n");
        write(app.resolve("deploy/extra.jar"), "new extra");
        assertTrue(launch(app, null).startsWith("-Xmx256m "));
        assertFalse(Files.exists(app.resolve("Lighty/lib/extra.jar")));
        assertEquals(0, app.resolve("deploy").toFile().list().length);
    }

    @Test
    public void launchGivesRuntimeMaxMemoryAndApplicationJar() throws Exception {
        Path app = install("256");
        // For 256 the line is the ini heap limit, fixed options, then the jar under the real path
        // of app.
        assertEquals("-Xmx256m -Xms64m -Djava.net.preferIPv4Stack=true -Doracle.jdbc.timezoneAsRegion=false -jar "
                + app.toRealPath().resolve("Lighty/Lighty-app.jar"), launch(app, null));
        // Calling install again only rewrites properties.ini. A value of 300 is expected to give
        // 512, and a non-numeric value 1024.
        install("300");
        assertTrue(launch(app, null).startsWith("-Xmx512m "));
        install("abc");
        assertTrue(launch(app, null).startsWith("-Xmx1024m "));
    }

    @Test
    public void getFilePrefersAppDataSettingsOverIni() throws Exception {
        Path app = install("256");
        Path appData = tmp.resolve("appdata");
        Files.createDirectories(appData);
        assertTrue(launch(app, appData.toString()).startsWith("-Xmx256m "));
        write(appData.resolve("Lighty/properties.ini"), "MaxMemoryUsed=128");
        assertTrue(launch(app, appData.toString()).startsWith("-Xmx128m "));
    }
}
