/*
 * Mod entry point: on initialization it sets up DisplayManager first, then registers the bdi
 * command tree.
 */
package dev.evnerex.bdengineimport

import dev.evnerex.bdengineimport.command.BDEngineImportCommand
import dev.evnerex.bdengineimport.manager.DisplayManager
import net.fabricmc.api.ModInitializer

class BDEngineImport : ModInitializer {
    override fun onInitialize() {
        DisplayManager.initialize()
        BDEngineImportCommand.register()
    }
}
