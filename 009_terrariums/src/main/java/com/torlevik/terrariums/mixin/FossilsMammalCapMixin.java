package com.torlevik.terrariums.mixin;

import java.util.Optional;

import net.minecraft.world.entity.animal.Animal;
import net.minecraftforge.common.capabilities.Capability;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Answers Fossils' {@code getMammalCap} from the forge mammal capability token.
 *
 * <p>The token is read once, reflectively, from {@code MammalCapProvider.MAMMAL_CAPABILITY}.
 * If it cannot be read, the original getter runs unchanged. If the capability lookup
 * throws {@link IllegalStateException}, an empty {@link Optional} is returned instead.
 */
@Pseudo
@Mixin(targets = "com.github.teamfossilsarcheology.fossil.capabilities.forge.ModCapabilitiesImpl",
       remap = false)
public abstract class FossilsMammalCapMixin {

    @Unique
    private static Capability<?> terrariums$mammal;

    @Unique
    private static boolean terrariums$looked;

    @Inject(method = "getMammalCap", at = @At("HEAD"), cancellable = true, remap = false)
    private static void terrariums$ownAnimal(Animal animal,
            CallbackInfoReturnable<Optional> cir) {
        if (!terrariums$looked) {
            // The flag is set before the lookup, so a failed lookup is never retried and every
            // later call falls through to the original getter.
            terrariums$looked = true;
            try {
                // get(null) reads the static field; a missing class or field leaves the token
                // null.
                terrariums$mammal = (Capability<?>) Class
                        .forName("com.github.teamfossilsarcheology.fossil"
                                + ".forge.capabilities.mammal.MammalCapProvider")
                        .getField("MAMMAL_CAPABILITY").get(null);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                /* Fossils forge mammal cap absent / unreadable - leave the original getter to run. */
            }
        }
        Capability<?> mammal = terrariums$mammal;
        if (mammal == null) {
            return;
        }
        try {
            // Once the token is known, this answer replaces the original getter even when the
            // animal lacks the capability and the result is empty.
            cir.setReturnValue(animal.getCapability(mammal).resolve());
        } catch (IllegalStateException goneMeanwhile) {
            cir.setReturnValue(Optional.empty());
        }
    }
}
