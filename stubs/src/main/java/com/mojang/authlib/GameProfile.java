// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package com.mojang.authlib;

import java.util.UUID;

/** A player's account identity. */
public record GameProfile(UUID id, String name) {
}
