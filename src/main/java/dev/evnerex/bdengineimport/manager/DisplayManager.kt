package dev.evnerex.bdengineimport.manager

import dev.evnerex.bdengineimport.config.DisplayPart
import dev.evnerex.bdengineimport.config.ImportedModel
import dev.evnerex.bdengineimport.parser.McFunctionParser
import dev.evnerex.bdengineimport.util.MathUtils
import dev.evnerex.holodisplays.api.HoloDisplaysAPI
import java.io.File
import java.io.InputStream
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToByteArray
import kotlinx.serialization.encodeToString
import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.json.Json
import net.fabricmc.loader.api.FabricLoader
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f

object DisplayManager {
    private val configDir = FabricLoader.getInstance().configDir.resolve("bdengineimport").toFile()
    private val generatedDir = File(configDir, "generated")
    private val spawnsFile = File(configDir, "spawned_displays.json")

    
    private val json =
        Json {
            prettyPrint = false
            ignoreUnknownKeys = true
        }

    private val cbor =
        Cbor {
            ignoreUnknownKeys = true
        }

    /**
     * Saved spawns keyed by spawn id; saveSpawns writes this whole map to spawnsFile.
     */
    private val spawnedDisplays = mutableMapOf<String, SpawnedDisplay>()
    /**
     * Keyed "modId_modelId" without the hash, so registering the same model again replaces the
     * entry, and a registered model shadows a generated file with the same name.
     */
    private val memoryModels = mutableMapOf<String, ImportedModel>()
    /**
     * Filled for every spawn, including those with save=false, so despawn can still find the model
     * when no saved record exists.
     */
    private val spawnFiles = mutableMapOf<String, String>()
    private val api = HoloDisplaysAPI.get("bdi")
    val spawnIds: Collection<String>
        get() = spawnedDisplays.keys

    fun initialize() {
        if (!configDir.exists()) configDir.mkdirs()
        
        ensureDirs()
        autoImportAll()
        
        if (spawnsFile.exists()) {
            // putAll runs before the spawns, so a record whose spawn fails stays in the map and is
            // written back by the next saveSpawns.
            runCatching {
                val data = json.decodeFromString<Map<String, SpawnedDisplay>>(spawnsFile.readText())
                spawnedDisplays.putAll(data)
                // save=false skips the duplicate-id check, which every entry would fail now that
                // it is in the map, and makes a missing model return quietly instead of throwing.
                spawnedDisplays.values.forEach { spawn(it.spawnId, it.fileName, it.worldId, it.x, it.y, it.z, save = false) }
            }
        }
    }

    fun autoImportAll(): Int {
        val importDir = File(configDir, "data")
        // Counts only the files whose import returned true; a missing data folder makes listFiles
        // return null, giving 0.
        return importDir.listFiles { _, name -> name.endsWith(".mcfunction") }?.count { import(it.nameWithoutExtension) } ?: 0
    }

    private fun saveSpawns() {
        if (!configDir.exists()) configDir.mkdirs()
        runCatching {
            // Write errors are dropped; the in-memory map stays as it is either way.
            spawnsFile.writeText(json.encodeToString(spawnedDisplays))
        }
    }

    val importFiles: Collection<String>
        get() = File(configDir, "data").listFiles { _, name -> name.endsWith(".mcfunction") }?.map { it.nameWithoutExtension } ?: emptyList()

    private fun import(fileName: String): Boolean {
        val importDir = File(configDir, "data")
        val file = File(importDir, "$fileName.mcfunction").takeIf { it.exists() } ?: return false

        // Any parse or write error turns into false, which leaves that file out of autoImportAll's
        // count.
        return runCatching {
            val model = McFunctionParser.parse(file)
            if (!generatedDir.exists()) generatedDir.mkdirs()
            val outputFile = File(generatedDir, "$fileName.bdi")
            outputFile.writeBytes(cbor.encodeToByteArray(model))
            true
        }.getOrElse { false }
    }

    @JvmStatic
    fun registerModel(modId: String, modelId: String, stream: InputStream) {
        // The stream is read as UTF-8 text and split into lines before parsing.
        processRegistration(modId, modelId, stream) { bytes -> McFunctionParser.parse(bytes.toString(Charsets.UTF_8).lines()) }
    }

    @JvmStatic
    fun registerBdiModel(modId: String, modelId: String, stream: InputStream) {
        processRegistration(modId, modelId, stream) { bytes -> cbor.decodeFromByteArray<ImportedModel>(bytes) }
    }

    private fun processRegistration(
        modId: String,
        modelId: String,
        stream: InputStream,
        parser: (ByteArray) -> ImportedModel
    ) {
        ensureDirs()
        val content = stream.readBytes()
        // The hash makes the cache name depend on content, e.g. modId "foo" and modelId "bar" give
        // foo_bar_ followed by 64 hex characters and .bdi.
        val hash = sha256(content)
        val fileName = "${modId}_${modelId}_$hash"

        val cachedFile = File(cacheDir, "$fileName.bdi")
        // Same bytes as before: the cached CBOR is decoded and the parser is not called.
        if (cachedFile.exists()) {
            runCatching {
                memoryModels["${modId}_$modelId"] = cbor.decodeFromByteArray<ImportedModel>(cachedFile.readBytes())
            }.onFailure { it.printStackTrace() }
        } else {
            // New content: older cached versions of this model are deleted before the new one is
            // written.
            cacheDir.listFiles { _, name -> name.startsWith("${modId}_${modelId}_") && name.endsWith(".bdi") }?.forEach { it.delete() }
            runCatching {
                val model = parser(content)
                cachedFile.writeBytes(cbor.encodeToByteArray(model))
                memoryModels["${modId}_$modelId"] = model
            }.onFailure { it.printStackTrace() }
        }
    }

    private val cacheDir = File(generatedDir, "cache")

    private fun ensureDirs() {
        if (!generatedDir.exists()) generatedDir.mkdirs()
        if (!cacheDir.exists()) cacheDir.mkdirs()
    }

    private fun sha256(bytes: ByteArray): String {
        val digest = java.security.MessageDigest.getInstance("SHA-256")
        // SHA-256 gives 32 bytes, each formatted as two lowercase hex digits, so the result is 64
        // characters.
        return digest.digest(bytes).joinToString("") { "%02x".format(it) }
    }

    @JvmStatic
    fun spawn(spawnId: String, fileName: String, worldId: String, x: Float, y: Float, z: Float, rotation: Quaternionf = Quaternionf(), scale: Vector3f = Vector3f(1.0f), viewRange: Double? = null, save: Boolean = true) {
        // The duplicate check runs only for saved spawns; unsaved spawns pass it even when the id
        // is taken.
        if (save && spawnedDisplays.containsKey(spawnId)) {
            throw IllegalArgumentException("Spawn ID '$spawnId' already exists.")
        }
        // Registered models take precedence over generated files. With neither, a saved spawn is
        // refused; restores and API spawns return without registering anything.
        val model = memoryModels[fileName] ?: run {
            val configFile = File(generatedDir, "$fileName.bdi").takeIf { it.exists() } ?: if (save) throw IllegalArgumentException("Model '$fileName' not found.") else return
            cbor.decodeFromByteArray<ImportedModel>(configFile.readBytes())
        }

        val hBuilder = api.createHologramBuilder().apply {
            world(worldId)
            position(x, y, z)
            billboardMode("fixed")
            if (viewRange != null) viewRange(viewRange)
        }

        // Identity rotation and unit scale by default, so each part's own transform then stays
        // unchanged.
        val parentMatrix = Matrix4f().rotate(rotation).scale(scale)
        model.parts.forEach { processPart(api, hBuilder, it, spawnId, parentMatrix) }
        api.registerHologram(spawnId, hBuilder.build())
        // Recorded whether or not the spawn is saved.
        spawnFiles[spawnId] = fileName
        if (save) {
            spawnedDisplays[spawnId] = SpawnedDisplay(spawnId, fileName, worldId, x, y, z)
            saveSpawns()
        }
    }

    @JvmStatic
    fun despawn(spawnId: String, fileName: String? = null) {
        api.unregisterHologram(spawnId)

        // Lookup order is the explicit fileName, then the saved record, then spawnFiles, which is
        // emptied only when it is the source used.
        val targetFileName = fileName ?: spawnedDisplays[spawnId]?.fileName ?: spawnFiles.remove(spawnId)
        if (targetFileName != null) {
            // Without a model the display ids cannot be rebuilt, so only the hologram itself is
            // unregistered.
            val model = memoryModels[targetFileName] ?: File(generatedDir, "$targetFileName.bdi").takeIf { it.exists() }?.let { cbor.decodeFromByteArray<ImportedModel>(it.readBytes()) }
            if (model != null) {
                runCatching {
                    val idsToRemove = mutableListOf<String>()
                    collectIds(idsToRemove, spawnId, model.parts)
                    idsToRemove.forEach { id -> api.unregisterDisplay(id) }
                }
            }
        }
        
        // With an explicit fileName the saved record and the file are kept, so initialize restores
        // the spawn on the next start.
        if (fileName == null) {
            spawnedDisplays.remove(spawnId)
            saveSpawns()
        }
    }

    private fun processPart(api: HoloDisplaysAPI, hBuilder: HoloDisplaysAPI.HologramBuilder, part: DisplayPart, spawnId: String, parentMatrix: Matrix4f) {
        val uniqueId = "${spawnId}_${part.id}"
        val localMatrix = MathUtils.listToMatrix(part.transformation)
        // Parent times local, so every passenger inherits the rotation, scale and offsets of all
        // its ancestors.
        val currentMatrix = Matrix4f(parentMatrix).mul(localMatrix)

        // The combined matrix is split into the translation, the two rotations and the scale used
        // below.
        val transform = MathUtils.decomposeMatrix(currentMatrix)
        val translation = transform.translation
        val leftRotation = transform.leftRotation
        val rightRotation = transform.rightRotation
        val scale = transform.scale

        // A part with empty data adds no display but still passes its accumulated matrix to its
        // passengers.
        if (part.data.isNotEmpty()) {
            // Every type other than "block" becomes an item display.
            if (part.type == "block") {
                api.createBlockDisplay(uniqueId) {
                    block(part.data)
                    if (part.properties.isNotEmpty()) properties(part.properties)
                    scale(scale.x, scale.y, scale.z)
                    leftRotation(leftRotation.x, leftRotation.y, leftRotation.z, leftRotation.w)
                    rightRotation(rightRotation.x, rightRotation.y, rightRotation.z, rightRotation.w)
                    billboardMode("fixed")
                }
            } else {
                api.createItemDisplay(uniqueId) { item(part.data); scale(scale.x, scale.y, scale.z); leftRotation(leftRotation.x, leftRotation.y, leftRotation.z, leftRotation.w); rightRotation(rightRotation.x, rightRotation.y, rightRotation.z, rightRotation.w); billboardMode("fixed") }
            }
            // The translation goes on the hologram entry, not on the display, which only gets
            // rotation and scale.
            hBuilder.addDisplay(uniqueId, translation.x, translation.y, translation.z)
        }
        part.passengers.forEach { processPart(api, hBuilder, it, spawnId, currentMatrix) }
    }

    private fun collectIds(idsToRemove: MutableList<String>, spawnId: String, parts: List<DisplayPart>) {
        parts.forEach { part ->
            idsToRemove.add("${spawnId}_${part.id}")
            collectIds(idsToRemove, spawnId, part.passengers)
        }
    }
}
