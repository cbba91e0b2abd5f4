// Stand-in for ACF's platform-neutral command manager (not the real library): annotated command tree, arguments, help, completion, errors.
package pku.yim.magicsync.libs.acf;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.InvocationTargetException;
import java.util.*;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pku.yim.magicsync.libs.acf.annotation.*;

/**
 * Builds the command tree from annotated methods, then dispatches, completes and explains it;
 * unlike ACF, every error shown to the issuer is fixed English text rather than a message from the
 * loaded bundles.
 */
public abstract class CommandManager<S> {
    private static final Pattern KEY = Pattern.compile("\\{@@([^}]+)}");
    final Map<String, Root> roots = new HashMap<>();
    private final Map<Class<?>, ContextResolver<?>> resolvers = new HashMap<>();
    private final Map<String, CommandCompletionHandler> handlers = new HashMap<>();
    private final Map<String, String> messages = new HashMap<>();
    private final ClassLoader loader;
    private final Class<S> senderType;
    private final CommandContexts contexts = new CommandContexts();
    private final CommandCompletions completions = new CommandCompletions();
    private final Locales locales = new Locales();

    CommandManager(ClassLoader loader, Class<S> senderType) {
        this.loader = loader;
        this.senderType = senderType;
        // Only String, int, double and float get built-in resolvers here, while ACF also resolves
        // types such as long, boolean and enums, so any other parameter type needs its own
        // registerContext call.
        contexts.registerContext(String.class, CommandExecutionContext::popFirstArg);
        contexts.registerContext(int.class, c -> number(c, Integer::valueOf));
        contexts.registerContext(double.class, c -> number(c, Double::valueOf));
        contexts.registerContext(float.class, c -> number(c, Float::valueOf));
    }

    abstract void register(Root root);

    abstract void send(S sender, String message);

    abstract boolean hasPermission(S sender, String permission);

    public CommandContexts getCommandContexts() {
        return contexts;
    }

    public CommandCompletions getCommandCompletions() {
        return completions;
    }

    public Locales getLocales() {
        return locales;
    }

    public void registerCommand(BaseCommand command) {
        Class<?> type = command.getClass();
        String[] names = type.getAnnotation(CommandAlias.class).value().toLowerCase().split("\\|");
        Root root = roots.computeIfAbsent(names[0], n -> {
            Root r = new Root(n, new ArrayList<>(List.of(names).subList(1, names.length)));
            register(r);
            return r;
        });
        CommandPermission classPermission = type.getAnnotation(CommandPermission.class);
        for (Method m : type.getMethods()) {
            Subcommand sub = m.getAnnotation(Subcommand.class);
            boolean help = m.isAnnotationPresent(HelpCommand.class);
            boolean def = m.isAnnotationPresent(Default.class) || help;
            boolean unknown = m.isAnnotationPresent(CatchUnknown.class) || help;
            if (sub == null && !def && !unknown) {
                continue;
            }
            List<String> perms = new ArrayList<>();
            for (CommandPermission p : new CommandPermission[] {classPermission, m.getAnnotation(CommandPermission.class)}) {
                if (p != null) {
                    perms.add(p.value());
                }
            }
            Description d = m.getAnnotation(Description.class);
            Syntax syntax = m.getAnnotation(Syntax.class);
            CommandCompletion cc = m.getAnnotation(CommandCompletion.class);
            String name = sub != null ? sub.value().toLowerCase() : help ? "help" : "";
            Sub s = new Sub(command, m, name, perms, d == null ? "" : d.value(), syntax == null ? "" : syntax.value(),
                    cc == null ? new String[0] : cc.value().split(" "));
            if (!name.isEmpty()) {
                root.subs.put(name, s);
            }
            if (def) {
                root.def = s;
            }
            if (unknown) {
                root.unknown = s;
            }
        }
    }

    public void unregisterCommands() {
        roots.clear();
    }

    void execute(Root root, S sender, String label, String[] args) {
        Sub s = find(root, args, args.length);
        int used = s == null ? 0 : words(s);
        if (s == null) {
            s = args.length == 0 ? root.def : root.unknown;
        }
        try {
            if (s == null) {
                throw new InvalidCommandArgument("Unknown command. Type /" + label + " help");
            }
            if (!allowed(s, sender)) {
                throw new InvalidCommandArgument("I'm sorry, but you do not have permission to perform this command.");
            }
            CommandExecutionContext c = new CommandExecutionContext(Arrays.asList(args).subList(used, args.length));
            Parameter[] ps = s.method.getParameters();
            Object[] values = new Object[ps.length];
            for (int i = 0; i < ps.length; i++) {
                Class<?> t = ps[i].getType();
                if (i == 0 && senderType.isAssignableFrom(t)) {
                    if (!t.isInstance(sender)) {
                        throw new InvalidCommandArgument("This command can only be run by a player.");
                    }
                    values[i] = sender;
                } else if (t == CommandHelp.class) {
                    // CommandHelp here lists every permitted subcommand at once, whereas ACF's
                    // CommandHelp also pages its output and filters it by search terms.
                    values[i] = new CommandHelp(() -> help(root, sender, label));
                } else {
                    if (c.args.isEmpty()) {
                        Default d = ps[i].getAnnotation(Default.class);
                        if (d == null) {
                            throw new InvalidCommandArgument("Usage: " + line(label, s));
                        }
                        c.args.add(d.value());
                    }
                    // a String as the method's last parameter takes the rest of the line
                    values[i] = t == String.class && i == ps.length - 1 ? String.join(" ", c.args) : resolvers.get(t).getContext(c);
                }
            }
            s.method.invoke(s.command, values);
        } catch (InvalidCommandArgument e) {
            send(sender, "§c" + e.getMessage());
        } catch (ReflectiveOperationException e) {
            // A failing command method sends its own exception message to the issuer, whereas ACF
            // sends a generic error text and logs the exception.
            Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
            send(sender, "§cError: " + Objects.toString(t.getMessage(), t.toString()));
        }
    }

    List<String> complete(Root root, S sender, String[] args) {
        int k = args.length - 1;
        Set<String> out = new TreeSet<>();
        for (Sub s : root.subs.values()) {
            String[] w = s.name.split(" ");
            if (k < w.length && allowed(s, sender) && String.join(" ", Arrays.copyOf(args, k)).equalsIgnoreCase(String.join(" ", Arrays.copyOf(w, k)))) {
                out.add(w[k]);
            }
        }
        Sub s = find(root, args, k);
        if (s != null && allowed(s, sender) && k - words(s) < s.completions.length) {
            CommandCompletionHandler h = handlers.get(s.completions[k - words(s)].substring(1));
            if (h != null) {
                out.addAll(h.getCompletions(new CommandExecutionContext(Arrays.asList(args))));
            }
        }
        String prefix = args[k].toLowerCase();
        out.removeIf(o -> !o.toLowerCase().startsWith(prefix));
        return new ArrayList<>(out);
    }

    private Sub find(Root root, String[] args, int upTo) {
        Sub best = null;
        for (Sub s : root.subs.values()) {
            int n = words(s);
            if (n <= upTo && (best == null || n > words(best)) && s.name.equalsIgnoreCase(String.join(" ", Arrays.copyOf(args, n)))) {
                best = s;
            }
        }
        return best;
    }

    private static int words(Sub s) {
        return s.name.split(" ").length;
    }

    private boolean allowed(Sub s, S sender) {
        return s.perms.stream().allMatch(p -> hasPermission(sender, p));
    }

    private void help(Root root, S sender, String label) {
        send(sender, "§6--- Help: /" + label + " ---");
        for (Sub s : root.subs.values()) {
            if (allowed(s, sender)) {
                String d = KEY.matcher(s.description).replaceAll(m -> Matcher.quoteReplacement(messages.getOrDefault(m.group(1), m.group(1))));
                send(sender, "§e" + line(label, s) + (d.isEmpty() ? "" : " - " + d));
            }
        }
    }

    private static String line(String label, Sub s) {
        return ("/" + label + " " + s.name + " " + s.syntax).replaceAll(" +", " ").trim();
    }

    private static <T> T number(CommandExecutionContext c, Function<String, T> parse) {
        String arg = c.popFirstArg();
        try {
            return parse.apply(arg);
        } catch (NumberFormatException e) {
            throw new InvalidCommandArgument("Please specify a valid number: " + arg);
        }
    }

    static final class Root {
        final String name;
        final List<String> aliases;
        final Map<String, Sub> subs = new TreeMap<>();
        Sub def;
        Sub unknown;

        Root(String name, List<String> aliases) {
            this.name = name;
            this.aliases = aliases;
        }
    }

    private record Sub(BaseCommand command, Method method, String name, List<String> perms, String description, String syntax, String[] completions) {
    }

    static final class InvalidCommandArgument extends RuntimeException {
        InvalidCommandArgument(String message) {
            super(message, null, false, false);
        }
    }

    public static final class CommandExecutionContext {
        private final Deque<String> args;

        CommandExecutionContext(List<String> args) {
            this.args = new ArrayDeque<>(args);
        }

        public String popFirstArg() {
            return args.poll();
        }
    }

    public interface ContextResolver<T> {
        T getContext(CommandExecutionContext c);
    }

    public interface CommandCompletionHandler {
        Collection<String> getCompletions(CommandExecutionContext c);
    }

    public final class CommandContexts {
        public <T> void registerContext(Class<T> type, ContextResolver<T> resolver) {
            resolvers.put(type, resolver);
        }
    }

    public final class CommandCompletions {
        public void registerCompletion(String id, CommandCompletionHandler handler) {
            handlers.put(id, handler);
        }
    }

    public final class Locales {
        public void addMessageBundle(String name, Locale... locales) {
            for (Locale l : locales) {
                // Every bundle's keys go into one map shared by all issuers, with later locales
                // overwriting earlier ones, whereas ACF keeps messages per locale and picks them
                // by the issuer's locale.
                ResourceBundle b = ResourceBundle.getBundle(name, l, loader);
                b.keySet().forEach(k -> messages.put(k, b.getString(k)));
            }
        }
    }
}
