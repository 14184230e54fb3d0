// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** A list of tags; the binary format needs all elements of one type. */
public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> values = new ArrayList<>();

    public ListTag() {
    }

    public Optional<CompoundTag> getCompound(int index) {
        return index >= 0 && index < values.size() && values.get(index) instanceof CompoundTag compound
                ? Optional.of(compound) : Optional.empty();
    }

    @Override
    public Tag get(int index) {
        return values.get(index);
    }

    @Override
    public Tag set(int index, Tag value) {
        return values.set(index, Objects.requireNonNull(value));
    }

    @Override
    public void add(int index, Tag value) {
        values.add(index, Objects.requireNonNull(value));
    }

    @Override
    public Tag remove(int index) {
        return values.remove(index);
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public byte getId() {
        return 9;
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag value : values) copy.values.add(value.copy());
        return copy;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        byte type = values.isEmpty() ? 0 : values.getFirst().getId();
        // Mixed element types throw here, while Minecraft's ListTag accepts them and writes the
        // list as compounds, wrapping each element that is not one.
        for (Tag value : values)
            if (value.getId() != type) throw new IOException("List elements of mixed types cannot be written");
        output.writeByte(type);
        output.writeInt(values.size());
        for (Tag value : values) value.write(output);
    }
}
