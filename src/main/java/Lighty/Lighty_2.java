/*
 * Starts the application in three steps: it sets up file logging, applies any pending update
 * staged in the deploy directory, and then launches the application jar as a separate process. The
 * order in main matters. The logger must exist before the upgrade so that upgrade messages reach
 * the upgrade log, and copying must finish before launch so the child process loads the new jars.
 * The launcher does not wait for the child process.
 */
package Lighty;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class Lighty_2 {

    private static final String DEPLOY_DIR = "deploy";
    private static final String MAIN_JAR_FILE = "Lighty-app.jar";
    private static final String UPGRADE_LOG_FILE = "log/upgrade.log";
    private static final String VERSION_FILE = "newVersion.txt";
    private static final String PROP_NAME = "properties.ini";
    private static final String MAX_MEMORY_USED = "MaxMemoryUsed";
    static final Charset ENCODING = StandardCharsets.UTF_8;

    public static void main(String[] args) {
        initLogger();
        checkNewVersion();
        launchLighty();
    }

    /**
     * Prefers APPDATA/Lighty/<fileName> when APPDATA is set and that file exists and is readable.
     * Otherwise it falls back to ini/<fileName>, relative to the working directory, without
     * checking that this fallback exists.
     */
    public static File getFile(String fileName) {
        String appDataDir = System.getenv("APPDATA");
        if (appDataDir != null && appDataDir.length() > 0) {
            String propDir = appDataDir + "/Lighty";
            File propFile = new File(propDir + "/" + fileName);
            if (!propFile.exists() || !propFile.canRead()) {
                propDir = "ini";
                propFile = new File(propDir + "/" + fileName);
            }
            return propFile;
        } else {
            return new File("ini/" + fileName);
        }
    }

    private static void launchLighty() {
        try {
            int maxMem = 1024;
            Properties properties = new Properties();
            try {
                File propFile = getFile(PROP_NAME);
                properties.load(new FileInputStream(propFile));
                // A missing MaxMemoryUsed key passes null to Integer.valueOf, which throws
                // NumberFormatException, so the catch below sets the value back to 1024.
                maxMem = Integer.valueOf(properties.getProperty(MAX_MEMORY_USED));
            } catch (IOException | NumberFormatException ex) {
                Logger.getLogger(Lighty_2.class.getName()).log(Level.SEVERE, null, ex);
                maxMem = 1024;
            }
            // Only these six sizes are accepted. Any other parsed number, such as 2048, becomes
            // 512, while a missing or unparsable value stays at 1024.
            if (maxMem != 128 && maxMem != 256
                    && maxMem != 512 && maxMem != 768
                    && maxMem != 1024 && maxMem != 1250) {
                maxMem = 512;
            }
            File currentDir = new File(".");
            File f = new File("Lighty/" + MAIN_JAR_FILE);
            // For example, 768 gives "-Xmx768m".
            String maxMemUsed = "-Xmx" + String.valueOf(maxMem) + "m";

            // The executable path is resolved against the working directory set below, while the
            // jar is passed as an absolute path.
            ProcessBuilder pb = new ProcessBuilder("../runtime/jre/bin/Lighty.exe",
                    maxMemUsed, "-Xms64m", "-Djava.net.preferIPv4Stack=true",
                    "-Doracle.jdbc.timezoneAsRegion=false",
                    "-jar", f.getAbsolutePath());
            pb.directory(currentDir);
            pb.redirectErrorStream(true);

            File file = new File("log/Lighty.log");

            // Standard output and standard error of the child both go to log/Lighty.log.
            pb.redirectError(file);
            pb.redirectOutput(file);

            // start returns as soon as the process is created, so main ends while the application
            // keeps running.
            pb.start();
        } catch (Exception ex) {
            Logger.getLogger(Lighty_2.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(null, "Error Starting Lighty \n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }

    }

    // Copies every file listed in the version file from the deploy directory into the application,
    // then empties the deploy directory.
    private static void checkNewVersion() {
        BufferedReader reader = null;
        try {
            File deploy = new File(DEPLOY_DIR);
            if (!deploy.exists()) {
                return;
            }
            if (!deploy.isDirectory()) {
                return;
            }
            // The version file is read as one file name per line, each relative to the deploy
            // directory.
            File newVersion = new File(DEPLOY_DIR + "/" + VERSION_FILE);
            if (!newVersion.exists()) {
                return;
            }
            if (!newVersion.canRead()) {
                return;
            }
            reader = Files.newBufferedReader(newVersion.toPath(), ENCODING);
            String line = null;
            while ((line = reader.readLine()) != null) {
                File tmpFile = new File(DEPLOY_DIR + "/" + line);
                // A listed file that is missing stops the upgrade. Lines after it are skipped,
                // files already copied stay in place, and the deploy directory is still emptied,
                // so this upgrade is not retried.
                if (!tmpFile.exists()) {
                    Logger.getLogger(Lighty_2.class.getName()).severe("The File " + line + " doesn't exist !");
                    reader.close();
                    deleteUpgradeFiles(deploy);
                    return;
                }
                File toFile;
                // The main jar goes to Lighty/ and every other file goes to Lighty/lib/, keeping
                // only its base name.
                if (tmpFile.getName().equals(MAIN_JAR_FILE)) {
                    toFile = new File("Lighty/" + tmpFile.getName());
                } else {
                    toFile = new File("Lighty/lib/" + tmpFile.getName());
                }
                Files.copy(tmpFile.toPath(),
                        toFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                Logger.getLogger(Lighty_2.class.getName()).info("Updating File " + tmpFile.getName() + " to " + toFile.getAbsolutePath());
            }
            reader.close();
            // Cleanup runs only after every line has been copied. If an IOException occurs, the
            // deploy directory is left untouched and the upgrade is tried again on the next start.
            deleteUpgradeFiles(deploy);

        } catch (IOException ex) {
            Logger.getLogger(Lighty_2.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(null,
                    "Error during upgrade of Lighty \n"
                    + ex.getMessage()
                    + "\n Try to restart Lighty or download a full version ", "Error",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Deletes each direct entry of the deploy directory, including the version file, and ignores
     * each result. File.delete does not remove a subdirectory that still has contents.
     */
    private static void deleteUpgradeFiles(File deployDir) {
        File[] listFiles = deployDir.listFiles();
        for (int i = 0; i < listFiles.length; i++) {
            File f = listFiles[i];
            f.delete();
        }
    }

    /**
     * Adds a FileHandler that writes to log/upgrade.log. If that fails, the stack trace is printed
     * and logging continues through the default handlers only.
     */
    private static void initLogger() {
        Logger logger = Logger.getLogger(Lighty_2.class.getName());
        FileHandler fh;

        try {
            fh = new FileHandler(UPGRADE_LOG_FILE);

            logger.addHandler(fh);
        } catch (SecurityException | IOException e) {
            e.printStackTrace();
        }
    }

}
