/*
 * Process-wide settings that main sets from command-line options before launch.
 */
package alsavia;

public class Variables {
    public static boolean DEBUG = false;
    public static int THREADS = 2;
}
