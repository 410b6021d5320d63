// Stand-in for the HoloDisplays mod's API: it keeps the holograms and displays that it is given by id and prints a
// line for each register and unregister. It renders nothing.
package dev.evnerex.holodisplays.api

class HoloDisplaysAPI private constructor() {
    val holograms = linkedMapOf<String, Map<String, Any>>()
    val displays = linkedMapOf<String, Map<String, Any>>()

    /** What a builder was given, by setting. */
    open class Builder {
        val values = linkedMapOf<String, Any>()

        fun billboardMode(mode: String) {
            values["billboardMode"] = mode
        }
    }

    class DisplayBuilder : Builder() {
        fun block(id: String) { values["block"] = id }
        fun item(id: String) { values["item"] = id }
        fun properties(properties: Map<String, String>) { values["properties"] = properties }
        fun scale(x: Float, y: Float, z: Float) { values["scale"] = listOf(x, y, z) }
        fun leftRotation(x: Float, y: Float, z: Float, w: Float) { values["leftRotation"] = listOf(x, y, z, w) }
        fun rightRotation(x: Float, y: Float, z: Float, w: Float) { values["rightRotation"] = listOf(x, y, z, w) }
    }

    class HologramBuilder : Builder() {
        private val offsets = linkedMapOf<String, List<Float>>()

        fun world(id: String) { values["world"] = id }
        fun position(x: Float, y: Float, z: Float) { values["position"] = listOf(x, y, z) }
        fun viewRange(range: Double) { values["viewRange"] = range }
        fun addDisplay(id: String, x: Float, y: Float, z: Float) { offsets[id] = listOf(x, y, z) }

        fun build(): Map<String, Any> = values + ("displays" to offsets.toMap())
    }

    fun createHologramBuilder() = HologramBuilder()

    fun registerHologram(id: String, hologram: Map<String, Any>) = register("hologram", holograms, id, hologram)

    fun unregisterHologram(id: String) = unregister("hologram", holograms, id)

    fun createBlockDisplay(id: String, setup: DisplayBuilder.() -> Unit) = register("display", displays, id, DisplayBuilder().apply(setup).values)

    fun createItemDisplay(id: String, setup: DisplayBuilder.() -> Unit) = register("display", displays, id, DisplayBuilder().apply(setup).values)

    fun unregisterDisplay(id: String) = unregister("display", displays, id)

    private fun register(kind: String, map: MutableMap<String, Map<String, Any>>, id: String, value: Map<String, Any>) {
        map[id] = value
        println("[HoloDisplays] $kind $id registered: $value")
    }

    private fun unregister(kind: String, map: MutableMap<String, Map<String, Any>>, id: String) {
        println("[HoloDisplays] $kind $id unregistered: ${map.remove(id)}")
    }

    companion object {
        private val apis = mutableMapOf<String, HoloDisplaysAPI>()

        fun get(name: String) = apis.getOrPut(name) { HoloDisplaysAPI() }
    }
}
