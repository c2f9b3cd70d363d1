package licensing;

/**
 * Stand-in for the licence server, which cannot be reached from here. It refuses every licence,
 * so the licensed features stay off.
 */
public final class LicenseServer {

    private LicenseServer() {
    }

    /** Whether the server grants a licence to the package: never. */
    public static boolean isLicensed(String packageName) {
        return false;
    }
}
