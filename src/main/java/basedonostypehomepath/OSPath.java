package basedonostypehomepath;

import java.io.File;

/**
 * The program's settings folder under the user's home directory, chosen by the operating system's
 * type. The path ends in a file separator, so callers append file names directly.
 */
public class OSPath {

    /**
     * Windows is tested before macOS, and any other name, Linux included, gets a hidden .rhea
     * folder directly under the home directory.
     */
    public static String basedOSTypeHomePath() {
        String home = System.getProperty("user.home");
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win")) {
            return home + File.separator + "AppData" + File.separator + "Roaming" + File.separator + "Rhea" + File.separator;
        } else if (os.contains("mac")) {
            return home + File.separator + "Library" + File.separator + "Application Support" + File.separator + "Rhea" + File.separator;
        }
        return home + File.separator + ".rhea" + File.separator;
    }
}
