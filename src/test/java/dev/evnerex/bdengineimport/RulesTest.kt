/*
 * Checks the lower-level rules that the commands and the API depend on: McFunctionParser's reading
 * of summon lines, MathUtils' matrix decomposition, a DisplayManager despawn that keeps the saved
 * record, the API cache keyed by content bytes, and the permission level that bdi needs. The
 * parser and math tests need no server; the rest use Game's shared server and folder.
 */
package dev.evnerex.bdengineimport

import com.mojang.brigadier.CommandSyntaxException
import dev.evnerex.bdengineimport.api.BDEngineImportAPI
import dev.evnerex.bdengineimport.config.ImportedModel
import dev.evnerex.bdengineimport.manager.DisplayManager
import dev.evnerex.bdengineimport.parser.McFunctionParser
import dev.evnerex.bdengineimport.util.MathUtils
import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.encodeToByteArray
import org.joml.Vector3f
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The rules that the jobs rest on. */
class RulesTest {
    /**
     * Row-major 4x4 identity: the transformation that a part gets when its NBT has none.
     */
    private val identity = listOf(1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f)

    @Test
    fun `the parser skips lines without a display summon or with bad NBT and names, types and nests what it reads`() {
        // Row-major, so the fourth, eighth and twelfth values form the translation 4 5 6.
        val moved = listOf(1f, 0f, 0f, 4f, 0f, 1f, 0f, 5f, 0f, 0f, 1f, 6f, 0f, 0f, 0f, 1f)
        // The say line, the armor stand and the cut-off NBT are skipped. The item display after
        // execute run becomes root_0 and the last line becomes root_1, so skipped lines take no
        // index.
        val model = McFunctionParser.parse(listOf(
            "say summon block_display",
            "summon armor_stand ~ ~ ~ {Tags:[\"project_x\"]}",
            "summon block_display ~ ~ ~ {block_state:",
            "execute run summon item_display ~ ~ ~ {item:{id:\"minecraft:apple\"},transformation:${moved.joinToString(",", "[", "]") { "${it}f" }}}",
            "summon block_display ~ ~ ~ {Passengers:[{id:\"minecraft:block_display\",block_state:{Name:\"minecraft:stone\"}," +
                "Passengers:[{id:\"minecraft:block_display\",block_state:{Name:\"minecraft:lantern\",Properties:{hanging:\"true\"}}}]}," +
                "{id:\"minecraft:item_display\",item:{id:\"minecraft:stick\"},Tags:[\"other\",\"project_stick\"]}]}",
        ))
        assertEquals(listOf("root_0", "root_1"), model.parts.map { it.id })
        val apple = model.parts[0]
        // A root's data is its item id, and its transformation is kept as written.
        assertEquals(listOf("item", "minecraft:apple", moved), listOf(apple.type, apple.data, apple.transformation))
        // Passengers keep their order, and an untagged one is named after its parent with _p and
        // its index.
        val (stone, stick) = model.parts[1].passengers
        assertEquals(listOf("root_1_p0", "block", "minecraft:stone", identity), listOf(stone.id, stone.type, stone.data, stone.transformation))
        val lantern = stone.passengers.single()
        // Properties are read from block_state into a string map, and the next level of nesting
        // adds another _p0.
        assertEquals(listOf("root_1_p0_p0", mapOf("hanging" to "true")), listOf(lantern.id, lantern.properties))
        // A project_ tag becomes the id even when another tag comes before it.
        assertEquals(listOf("project_stick", "item", "minecraft:stick"), listOf(stick.id, stick.type, stick.data))
        // A root with only passengers has empty data and the identity transformation.
        assertEquals(listOf("", identity), listOf(model.parts[1].data, model.parts[1].transformation))
    }

    @Test
    fun `a row-major matrix gives back its translation, scale and rotation and any length but 16 throws`() {
        // A quarter turn about Z, scaled by 2, moved by 5 6 7.
        val data = MathUtils.decomposeMatrix(listOf(0f, -2f, 0f, 5f, 2f, 0f, 0f, 6f, 0f, 0f, 2f, 7f, 0f, 0f, 0f, 1f))
        assertEquals(Vector3f(5f, 6f, 7f), data.translation)
        // Each scale component is the length of a basis column; the first column, 0 2 0, has
        // length 2.
        assertNear(listOf(2f, 2f, 2f), data.scale.let { listOf(it.x, it.y, it.z) })
        // A quarter turn about Z as x y z w: 0 0 sin45 cos45.
        assertNear(listOf(0f, 0f, 0.70710677f, 0.70710677f), data.leftRotation.let { listOf(it.x, it.y, it.z, it.w) })
        // Fifteen values throw here, and seventeen do for listToMatrix.
        assertThrows<IllegalArgumentException> { MathUtils.decomposeMatrix(identity.drop(1)) }
        assertThrows<IllegalArgumentException> { MathUtils.listToMatrix(identity + 0f) }
    }

    @Test
    fun `a despawn with a file name removes the displays but keeps the saved record`() {
        Game.data("house")
        Game.run("bdi reload")
        Game.run("bdi spawn_at held house 0 0 0")
        // Called directly with a file name, despawn leaves spawned_displays.json as it was, unlike
        // the bdi despawn command.
        DisplayManager.despawn("held", "house")
        assertNull(Game.holo.holograms["held"])
        assertTrue(Game.holo.displays.keys.none { it.startsWith("held_") })
        assertTrue("held" in Game.saved())
    }

    @Test
    fun `the API cache reuses the file of the same bytes and replaces it when the bytes change`() {
        Game.dispatcher
        val api = BDEngineImportAPI.get("cache")
        api.loadModel("m", HOUSE.byteInputStream())
        val first = Game.cached("cache_m_").single()
        // An empty model in the cached file shows that the same bytes are not parsed again.
        first.writeBytes(Cbor.encodeToByteArray(ImportedModel(emptyList())))
        // Same bytes as the first load, so the spawn below uses the replaced cache file.
        api.loadModel("m", HOUSE.byteInputStream())
        api.spawn("same", "m", "minecraft:overworld", 0f, 0f, 0f)
        assertEquals(emptyMap<String, Any>(), Game.offsets("cache_same"))

        // One added newline changes the bytes, so the cache file is replaced under another name
        // and both parts come back.
        api.loadModel("m", "$HOUSE\n".byteInputStream())
        assertNotEquals(first, Game.cached("cache_m_").single())
        api.spawn("changed", "m", "minecraft:overworld", 0f, 0f, 0f)
        assertEquals(2, Game.offsets("cache_changed").size)
    }

    @Test
    fun `a source below permission level 2 cannot run bdi`() {
        // Level 1 fails the requirement, so the dispatcher finds no bdi node and throws rather
        // than returning 0.
        assertThrows<CommandSyntaxException> { Game.run("bdi reload", level = 1) }
        assertEquals(1, Game.run("bdi reload", level = 2))
    }
}
