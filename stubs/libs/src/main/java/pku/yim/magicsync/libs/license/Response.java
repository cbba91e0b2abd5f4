// Stand-in for the MagicLicense client's answers (not the real library); no answer asks for a retry.
package pku.yim.magicsync.libs.license;

public enum Response {
    ACCEPT("§aLicence accepted."),
    DENY("§cLicence refused: the licence server cannot be reached from this build (stand-in).");

    private final String text;

    Response(String text) {
        this.text = text;
    }

    public boolean retry() {
        return false;
    }

    @Override
    public String toString() {
        return text;
    }
}
