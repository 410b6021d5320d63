package dev.evnerex.bdengineimport.parser

import dev.evnerex.bdengineimport.config.DisplayPart
import dev.evnerex.bdengineimport.config.ImportedModel
import java.io.File
import net.minecraft.class_2487
import net.minecraft.class_2522

object McFunctionParser {

    /**
     * Reads the lines of an .mcfunction file and parses them into an ImportedModel.
     */
    fun parse(file: File): ImportedModel {
        return parse(file.readLines())
    }

    fun parse(lines: List<String>): ImportedModel {
        val commands = lines.map { it.trim() }

        // Filter out summon commands that are not display entities
        // We look for "summon block_display" or "summon item_display"
        val displaySummons = commands.filter {
            // Lines are trimmed and matched with contains, so a summon inside a longer command,
            // such as after "run", is still picked up.
            it.contains("summon block_display") || it.contains("summon item_display")
        }

        // Parse each summon command into an NBT tag, skipping lines without NBT or with invalid NBT
        val rootParts = displaySummons.mapNotNull { cmd ->
            cmd.indexOf("{").takeIf { it != -1 }?.let { braceIndex ->
                runCatching { class_2522.method_10718(cmd.substring(braceIndex)) }.getOrNull()
            }
        }.mapIndexed { index, nbt ->
            // We might not have IDs in McFunction, so we generate them based on index or try to find 'project' tags
            parseEntity(nbt, "root_$index")
        }

        // Roots are numbered after unparsable lines are dropped, so "root_N" counts parsed
        // summons, not file lines.
        return ImportedModel(rootParts)
    }

    /**
     * Passenger ids extend the parent id, e.g. "root_0_p1_p0"; entities sharing a project tag get
     * the same id.
     */
    private fun parseEntity(nbt: class_2487, defaultId: String): DisplayPart {
        val tags = nbt.method_10554("Tags", 8).map { it.method_10714() }
        
        // Try to find a BDEngine ID, otherwise use default logic
        val id = tags.find { it.startsWith("project") } ?: defaultId
        
        val entityId = nbt.method_10558("id")
        // Anything not recognised as an item display, including an entity with no id, is read as a
        // block.
        val isItem = entityId == "minecraft:item_display" || nbt.method_10545("item")

        // Stays empty when the item or block state tag is absent or not a compound.
        var data = ""
        val properties = linkedMapOf<String, String>()

        if (isItem) {
            val item = nbt.method_10562("item").takeIf { nbt.method_10573("item", 10) }
            if (item != null) {
                data = item.method_10558("id")
            }
        } else {
            val blockState = nbt.method_10562("block_state").takeIf { nbt.method_10573("block_state", 10) }
            if (blockState != null) {
                data = blockState.method_10558("Name")
                val propsTag = blockState.method_10562("Properties").takeIf { blockState.method_10573("Properties", 10) }
                if (propsTag != null) {
                    for (key in propsTag.method_10541()) {
                        properties[key] = propsTag.method_10558(key)
                    }
                }
            }
        }

        // Read the matrix directly from the NBT float list
        val transformation = if (nbt.method_10573("transformation", 9)) {
            // The length is not checked here; MathUtils rejects anything but 16 values.
            val transListTag = nbt.method_10554("transformation", 5)
            (0 until transListTag.size).map { index -> transListTag.method_10604(index) }
        } else {
            // Fallback to default Identity matrix
            listOf(
                1f, 0f, 0f, 0f,
                0f, 1f, 0f, 0f,
                0f, 0f, 1f, 0f,
                0f, 0f, 0f, 1f
            )
        }

        val passengers = nbt.method_10554("Passengers", 10)
            .mapIndexed { index, tag -> parseEntity(tag as class_2487, "${id}_p$index") }

        return DisplayPart(
            id = id,
            type = if (isItem) "item" else "block",
            data = data,
            properties = properties,
            transformation = transformation,
            passengers = passengers
        )
    }
}
