// Stand-in for ACF's BaseCommand (not the real library): the base of annotated command classes.
package pku.yim.magicsync.libs.acf;

/**
 * Has no members, unlike ACF's.
 */
public abstract class BaseCommand {
}
