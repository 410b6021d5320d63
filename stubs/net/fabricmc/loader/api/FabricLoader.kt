// Stand-in for the Fabric loader's FabricLoader: the game folder is the working directory.
package net.fabricmc.loader.api

import java.nio.file.Path
import java.nio.file.Paths

class FabricLoader private constructor() {
    val configDir: Path = Paths.get("config").toAbsolutePath()

    companion object {
        private val instance = FabricLoader()

        fun getInstance() = instance
    }
}
