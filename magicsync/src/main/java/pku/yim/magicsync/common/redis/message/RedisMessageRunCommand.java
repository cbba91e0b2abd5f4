/*
 * Carries a target and a command joined by '$'. The parser splits at the first '$', so the command
 * may contain '$' but the target must not.
 */
package pku.yim.magicsync.common.redis.message;

public class RedisMessageRunCommand extends RedisMessage {
    private final String target;
    private final String command;

    public RedisMessageRunCommand(String target, String command) {
        super(RedisMessageType.RUN_COMMAND);
        this.target = target;
        this.command = command;
    }

    @Override
    protected String getContent() {
        return target + '$' + command;
    }

    public String getTarget() {
        return target;
    }

    public String getCommand() {
        return command;
    }
}
