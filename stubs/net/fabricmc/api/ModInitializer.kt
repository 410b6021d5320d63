// Stand-in for the Fabric loader's ModInitializer: the entrypoint that the loader calls once at start.
package net.fabricmc.api

interface ModInitializer {
    fun onInitialize()
}
