// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package com.github.alexthe666.alexsmobs.event;

import com.github.alexthe666.alexsmobs.AlexsMobs;
import com.github.alexthe666.alexsmobs.misc.AMCompat;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;

/** Alex's Mobs' game-bus listeners (registered as an instance); only the reload listener the project's mixin targets. */
public class ServerEvents {
    @SubscribeEvent
    public void onAddReloadListener(AddServerReloadListenersEvent event) {
        AlexsMobs.LOGGER.info("Adding datapack listener capsid_recipes");
        event.addListener(AMCompat.rl("alexsmobs", "capsid_recipes"),
                AlexsMobs.PROXY.getCapsidRecipeManager(event.getServerResources().getRegistryLookup()));
    }
}
