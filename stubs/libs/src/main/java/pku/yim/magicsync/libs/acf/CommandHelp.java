// Stand-in for ACF's CommandHelp (not the real library): shows the issuer the subcommands it may run.
package pku.yim.magicsync.libs.acf;

public class CommandHelp {
    private final Runnable show;

    CommandHelp(Runnable show) {
        this.show = show;
    }

    public void showHelp() {
        show.run();
    }
}
