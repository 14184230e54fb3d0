// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** The binary NBT format: a root compound with an empty name. */
public final class NbtIo {
    private NbtIo() {
    }

    public static CompoundTag read(DataInput input, NbtAccounter accounter) throws IOException {
        byte type = input.readByte();
        if (type != 10) throw new IOException("Root tag must be a named compound tag");
        accounter.accountBytes(2L + input.readUTF().length());
        return (CompoundTag) readPayload(type, input, accounter);
    }

    public static void write(CompoundTag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        output.writeUTF("");
        tag.write(output);
    }

    private static Tag readPayload(byte type, DataInput input, NbtAccounter accounter) throws IOException {
        switch (type) {
            // Each tag charges only its payload's size on the wire. Minecraft instead charges the
            // accounter an estimate of the tag's size in memory, for example more than one byte
            // for a byte tag. The same data therefore uses more of the quota there.
            case 1 -> { accounter.accountBytes(1); return new ByteTag(input.readByte()); }
            case 2 -> { accounter.accountBytes(2); return new ShortTag(input.readShort()); }
            case 3 -> { accounter.accountBytes(4); return new IntTag(input.readInt()); }
            case 4 -> { accounter.accountBytes(8); return new LongTag(input.readLong()); }
            case 5 -> { accounter.accountBytes(4); return new FloatTag(input.readFloat()); }
            case 6 -> { accounter.accountBytes(8); return new DoubleTag(input.readDouble()); }
            case 7 -> {
                byte[] values = new byte[length(input, accounter, 1)];
                input.readFully(values);
                return new ByteArrayTag(values);
            }
            case 8 -> {
                String value = input.readUTF();
                accounter.accountBytes(2L + value.length() * 2L);
                return new StringTag(value);
            }
            case 9 -> {
                accounter.pushDepth();
                byte elementType = input.readByte();
                int size = length(input, accounter, 4);
                if (elementType == 0 && size > 0) throw new IOException("Non-empty list of end tags");
                ListTag list = new ListTag();
                for (int index = 0; index < size; index++) list.add(readPayload(elementType, input, accounter));
                accounter.popDepth();
                return list;
            }
            case 10 -> {
                accounter.pushDepth();
                CompoundTag compound = new CompoundTag();
                for (byte child = input.readByte(); child != 0; child = input.readByte()) {
                    String key = input.readUTF();
                    accounter.accountBytes(2L + key.length() * 2L);
                    compound.put(key, readPayload(child, input, accounter));
                }
                accounter.popDepth();
                return compound;
            }
            case 11 -> {
                int[] values = new int[length(input, accounter, 4)];
                for (int index = 0; index < values.length; index++) values[index] = input.readInt();
                return new IntArrayTag(values);
            }
            case 12 -> {
                long[] values = new long[length(input, accounter, 8)];
                for (int index = 0; index < values.length; index++) values[index] = input.readLong();
                return new LongArrayTag(values);
            }
            default -> throw new IOException("Invalid tag id: " + type);
        }
    }

    private static int length(DataInput input, NbtAccounter accounter, int elementBytes) throws IOException {
        int length = input.readInt();
        if (length < 0) throw new IOException("Negative length: " + length);
        accounter.accountBytes(4L + (long) length * elementBytes);
        return length;
    }
}
