/* Stand-in for a player's network connection: the client-load timer a respawn restarts. */
package net.minecraft.server.network;

public class ServerGamePacketListenerImpl {
    public int clientLoadTimer;

    public void restartClientLoadTimerAfterRespawn() {
        this.clientLoadTimer = 60;
    }
}
