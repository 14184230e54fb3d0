// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.commands;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Who runs a command (a player, or the console when the player is null) and where its replies go. */
public class CommandSourceStack {
    private final ServerPlayer player;
    private final Consumer<Component> success;
    private final Consumer<Component> failure;

    public CommandSourceStack(ServerPlayer player, Consumer<Component> success, Consumer<Component> failure) {
        this.player = player;
        this.success = Objects.requireNonNull(success);
        this.failure = Objects.requireNonNull(failure);
    }

    /** The player, or null for the console. */
    public ServerPlayer getPlayer() {
        return player;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        success.accept(message.get());
    }

    public void sendFailure(Component message) {
        failure.accept(message);
    }
}
