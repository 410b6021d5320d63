/*
 * Builds the bdi command tree and routes each subcommand to DisplayManager. reload calls
 * autoImportAll, spawn and spawn_at share runSpawn, and despawn passes the id to
 * DisplayManager.despawn. The tree is built inside Fabric's command registration callback, so it
 * is rebuilt each time that event fires. Tab completion for file names reads
 * DisplayManager.importFiles, and completion for ids reads DisplayManager.spawnIds.
 */
package dev.evnerex.bdengineimport.command

import com.mojang.brigadier.arguments.FloatArgumentType
import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.context.CommandContext
import dev.evnerex.bdengineimport.manager.DisplayManager
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback
import net.minecraft.class_2168
import net.minecraft.class_2170
import net.minecraft.class_2172
import net.minecraft.class_2561

object BDEngineImportCommand {
    fun register() {
        // The requires check method_9259(2) sits on the root literal, so every subcommand below it
        // inherits that gate.
        CommandRegistrationCallback.EVENT.register { dispatcher, _, _ ->
            dispatcher.register(
                class_2170.method_9247("bdi")
                    .requires { it.method_9259(2) }
                    .then(class_2170.method_9247("reload")
                        .executes {
                            // count is whatever autoImportAll returns, echoed back; for example, 3
                            // gives "Reloaded and auto-imported 3 files."
                            val count = DisplayManager.autoImportAll()
                            it.source.method_9226({ class_2561.method_30163("Reloaded and auto-imported $count files.") }, true)
                            1
                        })
                    .then(class_2170.method_9247("spawn")
                        .then(class_2170.method_9244("spawnId", StringArgumentType.string())
                            .then(class_2170.method_9244("filename", StringArgumentType.string())
                                .suggests { _, builder -> class_2172.method_9265(DisplayManager.importFiles, builder) }
                                .executes { context ->
                                    runSpawn(context, false)
                                })))
                    .then(class_2170.method_9247("spawn_at")
                        .then(class_2170.method_9244("spawnId", StringArgumentType.string())
                            .then(class_2170.method_9244("filename", StringArgumentType.string())
                                .suggests { _, builder -> class_2172.method_9265(DisplayManager.importFiles, builder) }
                                .then(class_2170.method_9244("x", FloatArgumentType.floatArg())
                                    .then(class_2170.method_9244("y", FloatArgumentType.floatArg())
                                        .then(class_2170.method_9244("z", FloatArgumentType.floatArg())
                                            .executes { context ->
                                                runSpawn(context, true)
                                            }))))))
                    .then(class_2170.method_9247("despawn")
                        .then(class_2170.method_9244("spawnId", StringArgumentType.string())
                            .suggests { _, builder -> class_2172.method_9265(DisplayManager.spawnIds, builder) }
                            .executes {
                                // StringArgumentType.string() takes one unquoted word or a quoted
                                // string, so ids containing spaces must be quoted.
                                val spawnId = StringArgumentType.getString(it, "spawnId")
                                // Feedback follows only a normal return here, because there is no
                                // try block; unlike runSpawn, an exception escapes this lambda.
                                DisplayManager.despawn(spawnId)
                                it.source.method_9226({ class_2561.method_30163("Despawned $spawnId.") }, true)
                                1
                            }))
            )
        }
    }

    /**
     * useCoords picks between the typed x, y, z arguments and the source's own position. Only
     * spawn_at defines those float arguments, so spawn must pass false or the getFloat lookups
     * would fail.
     */
    private fun runSpawn(context: CommandContext<class_2168>, useCoords: Boolean): Int {
        val spawnId = StringArgumentType.getString(context, "spawnId")
        val filename = StringArgumentType.getString(context, "filename")
        val source = context.source

        val (x, y, z) = if (useCoords) {
            Triple(
                FloatArgumentType.getFloat(context, "x"),
                FloatArgumentType.getFloat(context, "y"),
                FloatArgumentType.getFloat(context, "z")
            )
        } else {
            // field_1352, field_1351 and field_1350 become x, y and z in that order, each
            // converted to Float.
            val pos = source.method_9222()
            Triple(pos.field_1352.toFloat(), pos.field_1351.toFloat(), pos.field_1350.toFloat())
        }

        val worldId = source.method_9225().method_27983().method_29177().toString()

        // Any Exception from spawn becomes an error message carrying its text and a result of 0,
        // instead of propagating to the dispatcher.
        return try {
            DisplayManager.spawn(spawnId, filename, worldId, x, y, z)
            // Floats print in Kotlin's default form, so spawn_at with 1 64 -2 reports "at 1.0,
            // 64.0, -2.0".
            source.method_9226({ class_2561.method_30163("Spawned $filename as $spawnId at $x, $y, $z") }, true)
            1
        } catch (e: Exception) {
            source.method_9213(class_2561.method_30163("Error spawning display: ${e.message}"))
            0
        }
    }
}
