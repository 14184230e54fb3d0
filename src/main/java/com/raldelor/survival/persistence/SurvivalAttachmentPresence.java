/*
 * Decides whether saved entity data carries the survival attachment by looking inside the NeoForge
 * attachments compound of a ValueInput. A missing key at either level yields ABSENT, while a key
 * that exists but cannot be read or holds a non-compound tag throws IllegalStateException instead
 * of being treated as missing.
 */
package com.raldelor.survival.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.storage.ValueInput;

public final class SurvivalAttachmentPresence {

    public enum Presence {
        ABSENT,
        PRESENT
    }

    public static final String NEOFORGE_ATTACHMENTS_KEY = "neoforge:attachments";
    /**
     * Nested key looked up inside the attachments compound, made of SurvivalAttachments' mod id
     * and attachment name joined by a colon.
     */
    public static final String PRIMALREALMS_SURVIVAL_KEY =
            SurvivalAttachments.MOD_ID + ":" + SurvivalAttachments.ATTACHMENT_NAME;

    private SurvivalAttachmentPresence() {
    }

    public static Presence inspect(ValueInput input) {
        Objects.requireNonNull(input, "input required");

        if (!input.keySet().contains(NEOFORGE_ATTACHMENTS_KEY)) {
            return Presence.ABSENT;
        }

        // PASSTHROUGH reads the entry as an untyped Dynamic so it can be converted back into a raw
        // NBT Tag and inspected below.
        Optional<Dynamic<?>> dynamicOpt = input.read(NEOFORGE_ATTACHMENTS_KEY, Codec.PASSTHROUGH);
        if (dynamicOpt.isEmpty()) {
            // Key was present but could not be read
            throw new IllegalStateException("Key '" + NEOFORGE_ATTACHMENTS_KEY + "' is present in keySet but failed to read");
        }

        Tag tag = dynamicOpt.get().convert(NbtOps.INSTANCE).getValue();
        if (!(tag instanceof CompoundTag attachmentsRoot)) {
            throw new IllegalStateException("Root '" + NEOFORGE_ATTACHMENTS_KEY + "' is not a CompoundTag, found: " + tag.getClass().getName());
        }

        if (!attachmentsRoot.contains(PRIMALREALMS_SURVIVAL_KEY)) {
            return Presence.ABSENT;
        }

        Tag survivalTag = attachmentsRoot.get(PRIMALREALMS_SURVIVAL_KEY);
        // Only the tag type is checked here; the attachment's contents are not decoded.
        if (!(survivalTag instanceof CompoundTag)) {
            throw new IllegalStateException("Attachment '" + PRIMALREALMS_SURVIVAL_KEY + "' is not a CompoundTag, found: " + (survivalTag == null ? "null" : survivalTag.getClass().getName()));
        }

        return Presence.PRESENT;
    }
}
