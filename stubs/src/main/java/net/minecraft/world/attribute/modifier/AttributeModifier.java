// Stand-in for the host (Minecraft / NeoForge / Mojang / Alex's Mobs), written from Primal Realms' callers; not the real class.
package net.minecraft.world.attribute.modifier;

/** Turns an attribute's base value and an argument into the modified value. */
public interface AttributeModifier<Value, Argument> {
    /** Replaces the base value with the argument; the one shared instance, raw so that any entry compares with it. */
    @SuppressWarnings("rawtypes")
    AttributeModifier OVERRIDE = (base, argument) -> argument;

    Value apply(Value base, Argument argument);

    @SuppressWarnings("rawtypes")
    static AttributeModifier override() {
        return OVERRIDE;
    }
}
