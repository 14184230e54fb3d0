/*
 * Adds a habitat literal under primalrealms to a Brigadier dispatcher. When it runs, it passes the
 * executing player to an injected inspector and sends the resulting view's message back to the
 * sender only, without broadcasting.
 */
package com.raldelor.ecology;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Objects;
import java.util.function.Function;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Registers the /primalrealms habitat command, refusing to register if the
 * primalrealms namespace is already taken.
 */
public final class HabitatTravelCommand {
    private HabitatTravelCommand() {
    }

    public static void register(
            CommandDispatcher<CommandSourceStack> dispatcher,
            Function<ServerPlayer, HabitatTravelView.View> inspector) {
        Objects.requireNonNull(dispatcher);
        Objects.requireNonNull(inspector);
        // Refuses rather than adding children beneath a primalrealms node that some other code
        // already registered.
        if (dispatcher.getRoot().getChild("primalrealms") != null) {
            throw new IllegalStateException("Primal Realms command namespace already owned");
        }
        dispatcher.register(LiteralArgumentBuilder.<CommandSourceStack>literal("primalrealms")
                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("habitat")
                        .executes(context -> execute(
                                context.getSource(), inspector))));
    }

    static int execute(
            CommandSourceStack source,
            Function<ServerPlayer, HabitatTravelView.View> inspector) {
        Objects.requireNonNull(source);
        Objects.requireNonNull(inspector);
        // A source without a player, such as the console, gets a failure message and result 0.
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.literal(
                    "Primal Realms | Join the world to use /primalrealms habitat."));
            return 0;
        }
        HabitatTravelView.View view = inspector.apply(player);
        // A null view is replaced by describe(null), the same fallback the inspector uses for its
        // refusals.
        if (view == null) {
            view = HabitatTravelView.describe(null);
        }
        // The effectively final copy lets the supplier lambda capture the view.
        HabitatTravelView.View feedback = view;
        source.sendSuccess(() -> Component.literal(feedback.message()),
                /* broadcast */ false);
        // HOLD yields command result 0 and any other state yields 1, so callers that check command
        // success see holds as failures.
        return view.state() == HabitatTravelView.State.HOLD ? 0 : 1;
    }
}
