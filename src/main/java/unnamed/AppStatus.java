package unnamed;

public class AppStatus {

    // Set by the MIDlet from startApp until destroyApp.
    static boolean ready;

    public static boolean isReady() {
        return ready;
    }
}
