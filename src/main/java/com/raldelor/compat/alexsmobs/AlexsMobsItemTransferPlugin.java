/*
 * Mixin config plugin that guards and finishes one marker mixin: preApply admits a target only if
 * the SHA-256 of its class file on the classpath equals a pinned value, and postApply tallies the
 * target's calls to the legacy item interface, legacy helper and a find method against exact
 * expected counts. It then rejects legacy types in the class header and fields, and remaps method
 * bodies so the legacy interface and helper point at LegacyItemHandler and LegacyItemHelper. PINS
 * and CALLS share the same dotted class-name keys, and every failed check throws
 * IllegalStateException through need.
 */
package com.raldelor.compat.alexsmobs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class AlexsMobsItemTransferPlugin implements IMixinConfigPlugin {
	/**
	 * Only the mixin with this fully qualified name triggers the checks; for any other mixin,
	 * preApply and postApply return at once.
	 */
	private static final String MARKER = "com.raldelor.mixin.AlexsMobsLegacyItemsMixin";
	/**
	 * ClassRemapper below maps OLD_I to NEW_I and OLD_H to NEW_H; all four are internal names with
	 * slashes.
	 */
	private static final String OLD_I = "net/neoforged/neoforge/items/IItemHandler";
	private static final String OLD_H = "net/neoforged/neoforge/items/ItemHandlerHelper";
	private static final String NEW_I = "com/raldelor/compat/alexsmobs/LegacyItemHandler";
	private static final String NEW_H = "com/raldelor/compat/alexsmobs/LegacyItemHelper";
	private static final String FIND_OWNER = "com/github/alexthe666/alexsmobs/misc/AMItemHandlers";
	private static final String STACK = "Lnet/minecraft/world/item/ItemStack;";
	/**
	 * INSERT matches a static insertItem(IItemHandler, ItemStack, boolean) returning ItemStack,
	 * and GIVE matches giveItemToPlayer(Player, ItemStack) returning void.
	 */
	private static final String INSERT = "(Lnet/neoforged/neoforge/items/IItemHandler;" + STACK + "Z)" + STACK;
	private static final String GIVE = "(Lnet/minecraft/world/entity/player/Player;" + STACK + ")V";
	/**
	 * OF matches the static interface method IItemHandler.of(ResourceHandler), and FIND matches
	 * find(BlockEntity, Direction) returning IItemHandler on FIND_OWNER.
	 */
	private static final String OF = "(Lnet/neoforged/neoforge/transfer/ResourceHandler;)Lnet/neoforged/neoforge/items/IItemHandler;";
	private static final String FIND = "(Lnet/minecraft/world/level/block/entity/BlockEntity;Lnet/minecraft/core/Direction;)Lnet/neoforged/neoforge/items/IItemHandler;";
	// SHA-256 of the original class bytes each target must match before it is transformed
	private static final Map<String, String> PINS = Map.of(
		"com.github.alexthe666.alexsmobs.event.ServerEvents", "c43089882e114ee1b2b1c44f12a24c150ce877f798ab4e87c92e800e16f38386",
		"com.github.alexthe666.alexsmobs.misc.AMItemHandlers", "802081fa66fe676157c5f3dd7a15b37dba3c0f6e2c5a6ce504cab7a0162525ab",
		"com.github.alexthe666.alexsmobs.entity.EntityCrow$AIDepositChests", "1c8b2d730124df2ddb666f6a458f1bc0c08733b794ba511dc751b50a843abb5d",
		"com.github.alexthe666.alexsmobs.entity.EntityCrow$AIDepositChests$1", "516ef6ca7447bb9e090bd84b8785d283c17f1b0439ca6b0236dd02aada8f2ffb",
		"com.github.alexthe666.alexsmobs.tileentity.TileEntityCapsid", "403fb8c0bbed93829a0ec4c5470edff9d05999b434f488bffa648355ccd67ff5"
	);

	/**
	 * Record equality compares all four tallies, so postApply checks a whole target in one
	 * comparison.
	 */
	private record Counts(int of, int find, int insert, int give) {
	}

	// Exact number of legacy calls expected in each target
	private static final Map<String, Counts> CALLS = Map.of(
		"com.github.alexthe666.alexsmobs.event.ServerEvents", new Counts(0, 0, 0, 3),
		"com.github.alexthe666.alexsmobs.misc.AMItemHandlers", new Counts(1, 0, 0, 0),
		"com.github.alexthe666.alexsmobs.entity.EntityCrow$AIDepositChests", new Counts(0, 1, 2, 0),
		"com.github.alexthe666.alexsmobs.entity.EntityCrow$AIDepositChests$1", new Counts(0, 1, 0, 0),
		"com.github.alexthe666.alexsmobs.tileentity.TileEntityCapsid", new Counts(0, 1, 2, 0)
	);

	/**
	 * Central check: a false condition throws IllegalStateException, and the message gets a common
	 * prefix.
	 */
	private static void need(boolean condition, String message) {
		if (!condition) {
			throw new IllegalStateException("Alex legacy-item ABI port: " + message);
		}
	}

	@Override
	public void onLoad(String mixinPackage) {}

	@Override
	public String getRefMapperConfig() {
		return null;
	}

	@Override
	public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
		// Filtering happens inside preApply and postApply by comparing against MARKER, not here.
		return true;
	}

	@Override
	public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}

	@Override
	public List<String> getMixins() {
		return null;
	}

	@Override
	public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
		if (!MARKER.equals(mixinClassName)) {
			return;
		}
		String expected = PINS.get(targetClassName);
		// A target absent from PINS is rejected, so the marker mixin can land only on the five
		// pinned classes.
		need(expected != null, "unapproved target");
		// Hashes the raw class file found by this plugin's class loader, not the ClassNode passed
		// in.
		String resource = targetClassName.replace('.', '/') + ".class";
		try (var input = getClass().getClassLoader().getResourceAsStream(resource)) {
			need(input != null, "missing original class resource");
			// Asks for at most 1,048,577 bytes, one past the 1 << 20 (1,048,576) bound. A longer
			// file yields the extra byte and fails the next check without being read in full,
			// while a file of exactly 1,048,576 bytes passes.
			byte[] bytes = input.readNBytes((1 << 20) + 1);
			need(bytes.length <= 1 << 20, "class resource bound");
			// HexFormat.of() gives lowercase hex, matching the lowercase pins.
			need(expected.equals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes))),
				"original class pin mismatch: " + targetClassName);
		} catch (IOException | NoSuchAlgorithmException exception) {
			throw new IllegalStateException("Cannot admit original Alex class resource", exception);
		}
	}

	@Override
	public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
		if (!MARKER.equals(mixinClassName)) {
			return;
		}
		// Compares internal forms; for example, a.b.C becomes a/b/C.
		need(targetClass.name.equals(targetClassName.replace('.', '/')), "target name mismatch");
		Counts expected = CALLS.get(targetClassName);
		need(expected != null, "unapproved target");
		int of = 0;
		int find = 0;
		int insert = 0;
		int give = 0;
		// Walks every instruction of every method. Any use of the legacy interface or helper other
		// than the allowed calls fails immediately.
		for (MethodNode method : targetClass.methods) {
			for (var instruction : method.instructions) {
				if (!(instruction instanceof MethodInsnNode call)) {
					continue;
				}
				if (OLD_I.equals(call.owner)) {
					need(call.getOpcode() == Opcodes.INVOKESTATIC && call.itf && call.name.equals("of")
						&& call.desc.equals(OF), "unexpected legacy interface call");
					of++;
				} else if (OLD_H.equals(call.owner)) {
					// Helper calls must be static calls on a class (itf false), and then only
					// insertItem with INSERT or giveItemToPlayer with GIVE.
					need(call.getOpcode() == Opcodes.INVOKESTATIC && !call.itf, "unexpected legacy helper invocation");
					if (call.name.equals("insertItem") && call.desc.equals(INSERT)) {
						insert++;
					} else if (call.name.equals("giveItemToPlayer") && call.desc.equals(GIVE)) {
						give++;
					} else {
						throw new IllegalStateException("Unexpected legacy helper member");
					}
				} else if (FIND_OWNER.equals(call.owner) && call.name.equals("find")) {
					need(call.getOpcode() == Opcodes.INVOKESTATIC && call.desc.equals(FIND),
						"unexpected find descriptor");
					find++;
				}
			}
		}
		// For EntityCrow$AIDepositChests the tally must be exactly 0 of, 1 find, 2 insert and 0
		// give, so one extra or missing call fails.
		need(expected.equals(new Counts(of, find, insert, give)), "legacy call counts differ");
		// The remap result is copied back only for methods. Legacy types in the superclass,
		// interfaces, generic signature or fields would therefore survive, so such targets are
		// refused here.
		need(!OLD_I.equals(targetClass.superName) && !targetClass.interfaces.contains(OLD_I)
			&& (targetClass.signature == null || !targetClass.signature.contains(OLD_I)), "legacy class header");
		for (FieldNode field : targetClass.fields) {
			need(!field.desc.contains(OLD_I) && !field.desc.contains(OLD_H)
				&& (field.signature == null || !field.signature.contains(OLD_I)), "legacy field expansion");
		}
		// The copy in remapped has legacy names replaced wherever ClassRemapper maps types,
		// including owners, descriptors and type instructions.
		ClassNode remapped = new ClassNode();
		targetClass.accept(new ClassRemapper(remapped, new Remapper() {
			@Override
			public String map(String internalName) {
				if (OLD_I.equals(internalName)) {
					return NEW_I;
				}
				if (OLD_H.equals(internalName)) {
					return NEW_H;
				}
				return internalName;
			}
		}));
		// Only the methods are swapped in; the header and fields stay as they are, which the
		// checks above made legal.
		targetClass.methods.clear();
		targetClass.methods.addAll(remapped.methods);
		// Flags 0 compute neither max sizes nor frames, so the values already in the methods are
		// written as they are.
		var writer = new ClassWriter(0);
		targetClass.accept(writer);
		// ISO-8859-1 maps each byte to exactly one char, so a substring search finds the ASCII
		// legacy names anywhere in the serialized class.
		String bytes = new String(writer.toByteArray(), StandardCharsets.ISO_8859_1);
		need(!bytes.contains(OLD_I) && !bytes.contains(OLD_H), "unmapped legacy class reference");
	}
}
