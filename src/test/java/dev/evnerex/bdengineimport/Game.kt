package dev.evnerex.bdengineimport

import dev.evnerex.holodisplays.api.HoloDisplaysAPI
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import net.minecraft.class_2168
import net.minecraft.class_243
import net.minecraft.class_2960
import net.minecraft.class_3218
import net.minecraft.class_5321
import net.minecraft.server.StandInServer

/** A root without data, moved up by 1, carrying a half-size stair moved by x 1 and a diamond moved up by 2. */
const val HOUSE = "summon block_display ~ ~ ~ {Passengers:[" +
    "{id:\"minecraft:block_display\",block_state:{Name:\"minecraft:oak_stairs\",Properties:{facing:\"east\"}}," +
    "transformation:[0.5f,0f,0f,1f,0f,0.5f,0f,0f,0f,0f,0.5f,0f,0f,0f,0f,1f],Tags:[\"project_stairs\"]}," +
    "{id:\"minecraft:item_display\",item:{id:\"minecraft:diamond\",Count:1}," +
    "transformation:[1f,0f,0f,0f,0f,1f,0f,2f,0f,0f,1f,0f,0f,0f,0f,1f]}]," +
    "transformation:[1f,0f,0f,0f,0f,1f,0f,1f,0f,0f,1f,0f,0f,0f,0f,1f]}"

/** The game folder of the tests (Surefire's working directory) with the mod loaded by the stand-in server. */
object Game {
    /**
     * Runs once, at Game's first use, so files that earlier tests in the same run write here are
     * kept for later tests.
     */
    val dir = File("config/bdengineimport").apply { deleteRecursively() }
    /**
     * The stub's get keeps one instance per name, so the holograms and displays that the mod
     * registers under bdi can be read here.
     */
    val holo = HoloDisplaysAPI.get("bdi")
    /**
     * Collects every feedback and error line sent to a source made by source(), across all tests,
     * so tests check the last entry.
     */
    val messages = mutableListOf<String>()
    /**
     * Lazy, so the mod's entrypoint runs on first use; tests that need the commands touch it
     * before anything else.
     */
    val dispatcher by lazy { StandInServer.start() }

    /**
     * Level 4 by default. Spawn places a hologram at this position, as the spawn test's 3 70 -4
     * shows.
     */
    fun source(level: Int = 4) =
        class_2168(level, class_243(3.0, 70.0, -4.0), class_3218(class_5321(class_2960("minecraft", "overworld"))), messages::add)

    /**
     * Returns the command's result. An unknown command, or one whose requirement fails, throws
     * CommandSyntaxException instead.
     */
    fun run(command: String, level: Int = 4) = dispatcher.execute(command, source(level))

    fun suggest(command: String) = dispatcher.getCompletionSuggestions(command, source()).list

    /**
     * Creates the folders and overwrites any earlier file of that name; the mod imports it only
     * when it loads or reloads.
     */
    fun data(name: String, text: String = HOUSE) = File(dir, "data/$name.mcfunction").apply { parentFile.mkdirs(); writeText(text) }

    /**
     * A missing file reads as an empty object, so a key check is false before anything is saved.
     */
    fun saved() = Json.parseToJsonElement(File(dir, "spawned_displays.json").takeIf { it.exists() }?.readText() ?: "{}").jsonObject

    /**
     * The !! throws if the cache folder is missing; the loading test shows that the folder exists
     * once the server has started.
     */
    fun cached(prefix: String) = File(dir, "generated/cache").listFiles { _, name -> name.startsWith(prefix) }!!.toList()

    /**
     * Gives the map from display id to offset that the HologramBuilder stub stores under displays;
     * it throws if the hologram is absent.
     */
    fun offsets(hologram: String) = holo.holograms[hologram]!!["displays"] as Map<*, *>
}
