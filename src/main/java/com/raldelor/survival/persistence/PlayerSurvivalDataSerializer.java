/*
 * Stores PlayerSurvivalData in a NeoForge attachment as one Base64 string under PAYLOAD_KEY.
 * Reading needs the holding Player's UUID, because decodeFromString rejects a payload whose owner
 * differs. Any decoding failure becomes an unchecked IllegalStateException.
 */
package com.raldelor.survival.persistence;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.attachment.IAttachmentSerializer;

public final class PlayerSurvivalDataSerializer implements IAttachmentSerializer<PlayerSurvivalData> {
    public static final String PAYLOAD_KEY = "survival_data";

    @Override
    public PlayerSurvivalData read(IAttachmentHolder holder, ValueInput input) {
        Objects.requireNonNull(holder, "holder required");
        Objects.requireNonNull(input, "input required");

        // Only a Player supplies the UUID the decoder checks against, so any other holder is
        // refused.
        if (holder instanceof Player player) {
            UUID owner = player.getUUID();
            String encoded = input.getString(PAYLOAD_KEY).orElse(null);

            // Throws instead of falling back to PlayerSurvivalData.empty, so a missing key is
            // never read as a fresh record.
            if (encoded == null) {
                throw new IllegalStateException("Existing survival attachment lacks its required payload");
            }

            try {
                return PlayerSurvivalData.decodeFromString(owner, encoded);
            } catch (PlayerSurvivalData.DecoderException e) {
                throw new IllegalStateException("Failed to decode PlayerSurvivalData for " + owner + ": " + e.getMessage(), e);
            }
        } else {
            throw new IllegalArgumentException("Attachment holder must be a Player, got: " + holder.getClass().getName());
        }
    }

    @Override
    public boolean write(PlayerSurvivalData data, ValueOutput output) {
        Objects.requireNonNull(data, "data required");
        Objects.requireNonNull(output, "output required");

        // encodeToString may throw IllegalStateException when the payload exceeds 256 bytes, and
        // that exception passes through here unchanged.
        output.putString(PAYLOAD_KEY, data.encodeToString());
        return true;
    }
}
