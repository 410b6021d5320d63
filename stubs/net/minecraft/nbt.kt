// Stand-in for Minecraft's NBT classes, under their intermediary names: element (class_2520), compound (class_2487),
// list (class_2499) and the SNBT reader (class_2522), over adventure-nbt's tags.
package net.minecraft

import net.kyori.adventure.nbt.BinaryTag
import net.kyori.adventure.nbt.CompoundBinaryTag
import net.kyori.adventure.nbt.FloatBinaryTag
import net.kyori.adventure.nbt.ListBinaryTag
import net.kyori.adventure.nbt.StringBinaryTag
import net.kyori.adventure.nbt.TagStringIO

open class class_2520(private val tag: BinaryTag) {
    /** The value of a string tag, the text of any other. */
    fun method_10714(): String = (tag as? StringBinaryTag)?.value() ?: tag.toString()
}

class class_2487(private val compound: CompoundBinaryTag) : class_2520(compound) {
    fun method_10545(key: String) = compound.get(key) != null

    fun method_10573(key: String, type: Int) = compound.get(key)?.type()?.id()?.toInt() == type

    fun method_10558(key: String) = (compound.get(key) as? StringBinaryTag)?.value() ?: ""

    fun method_10562(key: String) = class_2487(compound.get(key) as? CompoundBinaryTag ?: CompoundBinaryTag.empty())

    fun method_10541(): Set<String> = compound.keySet()

    /** The list under key when its elements are of the given type, else an empty list. */
    fun method_10554(key: String, type: Int) =
        class_2499((compound.get(key) as? ListBinaryTag)?.takeIf { it.elementType().id().toInt() == type }?.toList() ?: emptyList())
}

class class_2499(private val tags: List<BinaryTag>) : AbstractList<class_2520>() {
    override val size get() = tags.size

    override fun get(index: Int) = tags[index].let { if (it is CompoundBinaryTag) class_2487(it) else class_2520(it) }

    fun method_10604(index: Int) = (tags.getOrNull(index) as? FloatBinaryTag)?.value() ?: 0f
}

object class_2522 {
    /** Parses SNBT into a compound; throws on bad input. */
    fun method_10718(snbt: String) = class_2487(TagStringIO.get().asCompound(snbt))
}
