package dev.evnerex.bdengineimport

import dev.evnerex.bdengineimport.api.BDEngineImportAPI
import java.io.File
import net.minecraft.server.StandInServer
import org.joml.Quaternionf
import org.joml.Vector3f
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Compares element by element within 1e-4, for values that pass through matrix math; actual must
 * be a List, or the cast throws.
 */
fun assertNear(expected: List<Float>, actual: Any?) {
    assertEquals(expected.size, (actual as List<*>).size)
    expected.forEachIndexed { i, value -> assertEquals(value, actual[i] as Float, 1e-4f) }
}

/** One test a job of jobs.md, started as its users start it. */
class JobsTest {
    @Test
    fun `loading imports every mcfunction, spawns the saved spawns again without rewriting them and registers bdi`() {
        // Written before the server starts, so the start-up import finds it.
        Game.data("loaded")
        // The record points at another world with plain coordinates, to show that loading respawns
        // it exactly where it was saved.
        val saved = "{ \"kept\": {\"spawnId\": \"kept\", \"fileName\": \"loaded\", \"worldId\": \"minecraft:the_nether\", \"x\": 1, \"y\": 2, \"z\": 3} }"
        val spawns = File(Game.dir, "spawned_displays.json").apply { writeText(saved) }
        // Calls start() directly rather than going through Game.dispatcher, so the mod's
        // entrypoint runs within this test even if Game.dispatcher has already started it.
        val dispatcher = StandInServer.start()
        assertTrue(File(Game.dir, "generated/loaded.bdi").isFile)
        assertTrue(File(Game.dir, "generated/cache").isDirectory)
        assertEquals("minecraft:the_nether", Game.holo.holograms["kept"]!!["world"])
        assertEquals(listOf(1f, 2f, 3f), Game.holo.holograms["kept"]!!["position"])
        // The text must be unchanged, so respawning at load must not write the record back.
        assertEquals(saved, spawns.readText())
        // A result of 1 shows that the mod registered bdi on this new dispatcher.
        assertEquals(1, dispatcher.execute("bdi reload", Game.source()))
    }

    @Test
    fun `reload imports every mcfunction again and says how many`() {
        // Touching the lazy dispatcher first makes the start-up import happen before added is
        // written, so only the reload can import it.
        Game.dispatcher
        Game.data("added")
        // Counted after writing, so it includes files that other tests left in the shared data
        // folder.
        val count = File(Game.dir, "data").list()!!.size
        assertEquals(1, Game.run("bdi reload"))
        assertEquals("Reloaded and auto-imported $count files.", Game.messages.last())
        assertTrue(File(Game.dir, "generated/added.bdi").isFile)
    }

    @Test
    fun `spawn puts each part at the sender, saves the spawn and refuses an id in use or a missing model`() {
        Game.data("house")
        // Models are imported only on load or reload, so the new file needs this reload before it
        // can be spawned.
        Game.run("bdi reload")
        // The model argument suggests the imported names that start with the typed hou.
        assertEquals(listOf("house"), Game.suggest("bdi spawn home hou"))
        assertEquals(1, Game.run("bdi spawn home house"))
        val hologram = Game.holo.holograms["home"]!!
        assertEquals("minecraft:overworld", hologram["world"])
        assertEquals(listOf(3f, 70f, -4f), hologram["position"])
        // The root has no data: it adds no display, but its move up by 1 reaches both passengers.
        assertEquals(mapOf("home_project_stairs" to listOf(1f, 1f, 0f), "home_root_0_p1" to listOf(0f, 3f, 0f)), hologram["displays"])
        // A display id is the spawn id, an underscore and the part id. The project_stairs tag
        // gives the stairs' part id, and the untagged diamond gets root_0_p1.
        val stairs = Game.holo.displays["home_project_stairs"]!!
        assertEquals("minecraft:oak_stairs", stairs["block"])
        assertEquals(mapOf("facing" to "east"), stairs["properties"])
        assertEquals("minecraft:diamond", Game.holo.displays["home_root_0_p1"]!!["item"])
        assertTrue("home" in Game.saved())
        // A refusal returns 0 and reports through the source's error output, which ends up in
        // messages.
        assertEquals(0, Game.run("bdi spawn home house"))
        assertEquals("Error spawning display: Spawn ID 'home' already exists.", Game.messages.last())
        assertEquals(0, Game.run("bdi spawn ghost nosuch"))
        assertEquals("Error spawning display: Model 'nosuch' not found.", Game.messages.last())
    }

    @Test
    fun `spawn_at puts the model at the given coordinates`() {
        Game.data("house")
        Game.run("bdi reload")
        // The quotes let the spawn id contain a space; the three coordinates are read as floats.
        assertEquals(1, Game.run("bdi spawn_at \"far away\" house -3.5 64 12"))
        assertEquals(listOf(-3.5f, 64f, 12f), Game.holo.holograms["far away"]!!["position"])
        assertTrue("far away" in Game.saved())
    }

    @Test
    fun `despawn removes the hologram, every display and the saved record`() {
        Game.data("house")
        Game.run("bdi reload")
        Game.run("bdi spawn_at gone house 0 0 0")
        // Ids that are in use are offered when completing the despawn argument.
        assertTrue("gone" in Game.suggest("bdi despawn g"))
        assertEquals(1, Game.run("bdi despawn gone"))
        assertNull(Game.holo.holograms["gone"])
        // Every display of a spawn has an id that starts with the spawn id and an underscore.
        assertTrue(Game.holo.displays.keys.none { it.startsWith("gone_") })
        assertFalse("gone" in Game.saved())
    }

    @Test
    fun `a model loaded from mcfunction content is cached and spawnable by its mod`() {
        Game.dispatcher
        // Each API name prefixes its cache files, holograms and displays, which gives six_tower_
        // and six_t below.
        val api = BDEngineImportAPI.get("six")
        // The model is read from mcfunction text in a stream, without any file in data.
        api.loadModel("tower", HOUSE.byteInputStream())
        assertEquals(1, Game.cached("six_tower_").size)
        api.spawn("t", "tower", "minecraft:overworld", 1f, 2f, 3f)
        assertEquals(setOf("six_t_project_stairs", "six_t_root_0_p1"), Game.offsets("six_t").keys)
    }

    @Test
    fun `a model loaded from bdi content is cached and spawnable by its mod`() {
        Game.data("seven")
        Game.run("bdi reload")
        val api = BDEngineImportAPI.get("seven")
        // Reads the .bdi that the reload generated from seven.mcfunction, so the parts match
        // HOUSE.
        File(Game.dir, "generated/seven.bdi").inputStream().use { api.loadBdiModel("tower", it) }
        assertEquals(1, Game.cached("seven_tower_").size)
        api.spawn("t", "tower", "minecraft:overworld", 1f, 2f, 3f)
        assertEquals(setOf("seven_t_project_stairs", "seven_t_root_0_p1"), Game.offsets("seven_t").keys)
    }

    @Test
    fun `the three API spawns apply rotation and scale to every part and save nothing`() {
        Game.dispatcher
        val api = BDEngineImportAPI.get("eight")
        api.loadModel("m", HOUSE.byteInputStream())
        // With no rotation or scale, the offsets match the command spawn: 1 1 0 for the stairs.
        api.spawn("plain", "m", "minecraft:overworld", 0f, 0f, 0f)
        assertNear(listOf(1f, 1f, 0f), Game.offsets("eight_plain")["eight_plain_project_stairs"])
        // No view range is set unless one is passed.
        assertNull(Game.holo.holograms["eight_plain"]!!["viewRange"])

        // Euler angles 0 90 0 in degrees and a uniform scale of 2. The stairs' offset 1 1 0
        // doubles to 2 2 0, then a quarter turn about Y takes x 2 to z -2, giving 0 2 -2.
        api.spawn("turned", "m", "minecraft:overworld", 0f, 0f, 0f, 0f, 90f, 0f, 2f, 32.0)
        assertEquals(32.0, Game.holo.holograms["eight_turned"]!!["viewRange"])
        assertNear(listOf(0f, 2f, -2f), Game.offsets("eight_turned")["eight_turned_project_stairs"])
        // The part also carries the same quarter turn as a quaternion, whose y and w are sin 45°
        // and cos 45°, 0.7071.
        assertNear(listOf(0f, 0.70710677f, 0f, 0.70710677f), Game.holo.displays["eight_turned_project_stairs"]!!["leftRotation"])
        // The part's own 0.5 times the spawn's 2 gives 1.
        assertNear(listOf(1f, 1f, 1f), Game.holo.displays["eight_turned_project_stairs"]!!["scale"])
        assertNear(listOf(0f, 6f, 0f), Game.offsets("eight_turned")["eight_turned_root_0_p1"])

        // A quaternion with a per-axis scale: offset 1 1 0 becomes 1 2 0, and the stairs' 0.5
        // becomes 0.5 1 1.5.
        api.spawn("stretched", "m", "minecraft:overworld", 0f, 0f, 0f, Quaternionf(), Vector3f(1f, 2f, 3f), 16.0)
        assertNear(listOf(1f, 2f, 0f), Game.offsets("eight_stretched")["eight_stretched_project_stairs"])
        assertNear(listOf(0.5f, 1f, 1.5f), Game.holo.displays["eight_stretched_project_stairs"]!!["scale"])

        assertTrue(Game.saved().keys.none { it.startsWith("eight_") })
    }

    @Test
    fun `an API despawn removes that hologram and its displays`() {
        Game.dispatcher
        val api = BDEngineImportAPI.get("nine")
        api.loadModel("m", HOUSE.byteInputStream())
        api.spawn("s", "m", "minecraft:overworld", 0f, 0f, 0f)
        // Takes the unprefixed spawn id and the model name; the API adds nine_ itself.
        api.despawn("s", "m")
        assertNull(Game.holo.holograms["nine_s"])
        assertTrue(Game.holo.displays.keys.none { it.startsWith("nine_s_") })
    }
}
