// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package com.github.alexthe666.alexsmobs;

import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

/** Alex's Mobs' main class: its logger and side proxy. */
public class AlexsMobs {
    public static final Logger LOGGER = LogUtils.getLogger();
    public static final CommonProxy PROXY = new CommonProxy();
}
