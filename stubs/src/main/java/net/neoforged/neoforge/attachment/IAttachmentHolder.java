// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.neoforged.neoforge.attachment;

import java.util.function.Supplier;

/** Something that carries data attachments. */
public interface IAttachmentHolder {
    boolean hasData(AttachmentType<?> type);

    /** Returns the attachment, creating and storing its default value when absent. */
    <T> T getData(AttachmentType<T> type);

    /** Stores the attachment and returns the previous value, or null. */
    <T> T setData(AttachmentType<T> type, T data);

    default <T> boolean hasData(Supplier<AttachmentType<T>> type) {
        return hasData(type.get());
    }

    default <T> T getData(Supplier<AttachmentType<T>> type) {
        return getData(type.get());
    }

    default <T> T setData(Supplier<AttachmentType<T>> type, T data) {
        return setData(type.get(), data);
    }
}
