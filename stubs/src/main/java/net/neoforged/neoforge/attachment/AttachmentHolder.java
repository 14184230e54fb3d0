// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.neoforged.neoforge.attachment;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

/** Base for holders (entities) that keep their attachments in memory. */
public abstract class AttachmentHolder implements IAttachmentHolder {
    private final Map<AttachmentType<?>, Object> attachments = new IdentityHashMap<>();

    @Override
    public final boolean hasData(AttachmentType<?> type) {
        return attachments.containsKey(Objects.requireNonNull(type));
    }

    @Override
    public final <T> T getData(AttachmentType<T> type) {
        Objects.requireNonNull(type);
        @SuppressWarnings("unchecked")
        T value = (T) attachments.get(type);
        if (value == null) {
            value = Objects.requireNonNull(type.createDefault(this), "null default attachment");
            attachments.put(type, value);
        }
        return value;
    }

    @Override
    public final <T> T setData(AttachmentType<T> type, T data) {
        @SuppressWarnings("unchecked")
        T previous = (T) attachments.put(Objects.requireNonNull(type), Objects.requireNonNull(data));
        return previous;
    }

    /** The attachments now held, for the host's save and copy-on-death. */
    public final Map<AttachmentType<?>, Object> attachments() {
        return Collections.unmodifiableMap(attachments);
    }
}
