/*
 * Registers the per-player survival record as a NeoForge data attachment that is saved with the
 * player and copied across death. The deferred register builds the attachment type, but it only
 * takes effect once register hands it the mod event bus. The default factory and the serializer's
 * read both accept only Player holders and key the record to that player's UUID. write hands
 * serialization to the record itself.
 */
package com.raldelor.survival.persistence;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.attachment.IAttachmentSerializer;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Registers the per-player survival record attachment.
 *
 * <p>{@link #register(IEventBus)} must be called by the mod bootstrap with the mod event bus.
 */
public final class SurvivalAttachments {
    public static final String MOD_ID = "primalrealms";
    public static final String ATTACHMENT_NAME = "survival";

    private static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, MOD_ID);

    /**
     * copyOnDeath carries the record over to the player entity created on respawn.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<SurvivalSavedRecord>> SURVIVAL_RECORD =
            ATTACHMENT_TYPES.register(
                    ATTACHMENT_NAME,
                    () -> AttachmentType.builder(SurvivalAttachments::createDefaultRecord)
                            .serialize(new SavedRecordSerializer())
                            .copyOnDeath()
                            .build());

    private SurvivalAttachments() {
    }

    public static void register(IEventBus modBus) {
        Objects.requireNonNull(modBus, "modBus required");
        // The deferred entries reach the registry only through this bus subscription, so
        // SURVIVAL_RECORD cannot be resolved until it has run.
        ATTACHMENT_TYPES.register(modBus);
    }

    /**
     * Default used when the attachment is requested with no saved data: a record inspected from an
     * empty tag for the holder's UUID. A non-player holder throws instead of receiving a record.
     */
    private static SurvivalSavedRecord createDefaultRecord(IAttachmentHolder holder) {
        Objects.requireNonNull(holder, "holder required");
        if (holder instanceof Player player) {
            return SurvivalSavedRecord.inspect(player.getUUID(), new CompoundTag());
        }
        throw new IllegalArgumentException(
                "Survival attachment holder must be a Player, got: " + holder.getClass().getName());
    }

    private static final class SavedRecordSerializer implements IAttachmentSerializer<SurvivalSavedRecord> {
        @Override
        public SurvivalSavedRecord read(IAttachmentHolder holder, ValueInput input) {
            Objects.requireNonNull(holder, "holder required");
            Objects.requireNonNull(input, "input required");
            if (holder instanceof Player player) {
                return SurvivalSavedRecord.load(player.getUUID(), input);
            }
            throw new IllegalArgumentException(
                    "Survival attachment holder must be a Player, got: " + holder.getClass().getName());
        }

        @Override
        public boolean write(SurvivalSavedRecord attachment, ValueOutput output) {
            Objects.requireNonNull(attachment, "record required");
            Objects.requireNonNull(output, "output required");
            attachment.write(output);
            return true;
        }
    }
}
