package com.pelnovex.traductores.mixin;

import com.pelnovex.traductores.PackRegistration;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.class_1065;
import net.minecraft.class_3283;
import net.minecraft.class_3285;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds {@link PackRegistration#SOURCE} to the pack repository's sources,
 * but only for repositories that already contain a {@code class_1065}
 * source.
 */
@Mixin(class_3283.class)
public abstract class PackRepositoryMixin {

    @Shadow @Final @Mutable
    private Set<class_3285> field_14227;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void traductor_es$addSource(class_3285[] given, CallbackInfo ci) {
        // Only a repository that already holds a class_1065 source gets the extra source; any
        // other repository keeps its sources unchanged.
        boolean isClientResources = this.field_14227.stream()
            .anyMatch(s -> s instanceof class_1065);
        if (!isClientResources) return;

        // Copied into a new set so the original collection is left untouched
        Set<class_3285> all = new LinkedHashSet<>(this.field_14227);
        // LinkedHashSet keeps the existing order and places the added source last; if it is
        // already present, nothing changes.
        all.add(PackRegistration.SOURCE);
        // The field is swapped for the new set rather than added to in place, which is why it is
        // declared @Mutable; the set it held may not accept additions.
        this.field_14227 = all;
    }
}
