// Stand-in for Minecraft's command classes, under their intermediary names: the command source (class_2168) with its
// position (class_243) and world (class_3218 -> class_5321 -> class_2960), the command builders (class_2170), the
// suggestion helper (class_2172) and text (class_2561).
package net.minecraft

import com.mojang.brigadier.arguments.ArgumentType
import com.mojang.brigadier.LiteralArgumentBuilder
import com.mojang.brigadier.RequiredArgumentBuilder
import com.mojang.brigadier.Suggestions
import com.mojang.brigadier.SuggestionsBuilder
import java.util.concurrent.CompletableFuture

class class_2168(private val level: Int, private val pos: class_243, private val world: class_3218, private val output: (String) -> Unit) {
    fun method_9259(required: Int) = level >= required

    /**
     * broadcastToOps is ignored in this stub, unlike Minecraft, which also sends the feedback to
     * operators when it is true.
     */
    fun method_9226(feedback: () -> class_2561, broadcastToOps: Boolean) = output(feedback().toString())

    fun method_9213(error: class_2561) = output(error.toString())

    fun method_9222() = pos

    fun method_9225() = world
}

class class_243(val field_1352: Double, val field_1351: Double, val field_1350: Double)

class class_3218(private val key: class_5321) {
    fun method_27983() = key
}

class class_5321(private val id: class_2960) {
    fun method_29177() = id
}

class class_2960(private val namespace: String, private val path: String) {
    override fun toString() = "$namespace:$path"
}

class class_2561 private constructor(private val text: String) {
    override fun toString() = text

    companion object {
        fun method_30163(text: String) = class_2561(text)
    }
}

object class_2170 {
    fun method_9247(name: String) = LiteralArgumentBuilder<class_2168>(name)

    fun <T> method_9244(name: String, type: ArgumentType<T>) = RequiredArgumentBuilder<class_2168, T>(name, type)
}

object class_2172 {
    fun method_9265(candidates: Iterable<String>, builder: SuggestionsBuilder): CompletableFuture<Suggestions> {
        candidates.filter { it.lowercase().startsWith(builder.remaining.lowercase()) }.forEach { builder.suggest(it) }
        return builder.buildFuture()
    }
}
