/*
 * Immutable record of a teleport request: the sender's name, UUID and server, an expiry time and a
 * target location. Equality and hashing use only the sender's name, so two requests from the same
 * name count as one in sets and maps whatever their target or expiry.
 */
package pku.yim.magicsync.plugin.teleport;

import java.util.UUID;

public class TeleportRequest {

  @Override
  public int hashCode() {
    // Requires a non-null sourcePlayerName; hashing by the name alone keeps it consistent with
    // equals.
    return sourcePlayerName.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof TeleportRequest) {
      TeleportRequest request = (TeleportRequest) obj;
      return this.sourcePlayerName.equals(request.getSourcePlayerName());
    }
    return false;
  }

  public String getSourcePlayerName() {
    return sourcePlayerName;
  }

  public String getSourceServerUUID() {
    return sourceServerUUID;
  }

  public UUID getSourcePlayerUUID() {
    return sourcePlayerUUID;
  }

  public long getExpireTime() {
    return expireTime;
  }

  public TeleportLocation getTarget() {
    return target;
  }

  private final String sourcePlayerName;
  private final String sourceServerUUID;
  private final UUID sourcePlayerUUID;
  private final long expireTime;
  private final TeleportLocation target;

  public TeleportRequest(String sourcePlayerName, String sourceServerUUID, UUID sourcePlayerUUID, long expireTime, TeleportLocation target) {
    this.sourcePlayerName = sourcePlayerName;
    this.sourceServerUUID = sourceServerUUID;
    this.sourcePlayerUUID = sourcePlayerUUID;
    this.expireTime = expireTime;
    this.target = target;
  }
}
