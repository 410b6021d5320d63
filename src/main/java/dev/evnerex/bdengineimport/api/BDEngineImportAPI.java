package dev.evnerex.bdengineimport.api;

import dev.evnerex.bdengineimport.manager.DisplayManager;

import java.io.InputStream;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Central API for the BDEngine Import runtime.
 *
 * <p>Spawn ids and file names passed to this API are prefixed with {@code "<modId>_"} before they are
 * handed to the {@link DisplayManager}.</p>
 */
public class BDEngineImportAPI {
    private final String modId;

    private BDEngineImportAPI(String modId) {
        this.modId = modId;
    }

    /**
     * Get an API handle for a mod.
     *
     * <p>The mod id is used as the prefix for all spawn ids and file names handled by this handle.</p>
     */
    public static BDEngineImportAPI get(String modId) {
        // Each call builds a new handle. The mod id is the only state, so handles for the same mod
        // behave alike.
        return new BDEngineImportAPI(modId);
    }

    /**
     * Spawns a model at the specified position with default rotation (identity) and scale (1,1,1).
     *
     * @param spawnId Unique name for this specific spawned instance (used by despawn).
     * @param fileName The model name to spawn.
     * @param worldId The target world id.
     * @param x World X.
     * @param y World Y.
     * @param z World Z.
     */
    public void spawn(String spawnId, String fileName, String worldId, float x, float y, float z) {
        // The identity quaternion and a scale of 1 on every axis leave the model unrotated and
        // unscaled. A null view range is passed on as is.
        DisplayManager.spawn(modId + "_" + spawnId, modId + "_" + fileName, worldId, x, y, z, new Quaternionf(), new Vector3f(1), null, false);
    }

    /**
     * Spawns a model with degrees rotation and uniform scale.
     *
     * @param spawnId Unique name for this specific spawned instance (used by despawn).
     * @param fileName The model name to spawn.
     * @param worldId Target world id.
     * @param x World X.
     * @param y World Y.
     * @param z World Z.
     * @param rx Rotation around X axis in degrees.
     * @param ry Rotation around Y axis in degrees.
     * @param rz Rotation around Z axis in degrees.
     * @param scale Uniform scale applied to all axes.
     * @param viewRange View range.
     */
    public void spawn(String spawnId, String fileName, String worldId, float x, float y, float z, float rx, float ry, float rz, float scale, Double viewRange) {
        // Degrees are converted to radians before rotating, so 90 becomes about 1.5708. rotateXYZ
        // applies X, then Y, then Z, so swapping the angle arguments gives a different
        // orientation.
        Quaternionf rot = new Quaternionf().rotateXYZ((float) Math.toRadians(rx), (float) Math.toRadians(ry), (float) Math.toRadians(rz));
        DisplayManager.spawn(modId + "_" + spawnId, modId + "_" + fileName, worldId, x, y, z, rot, new Vector3f(scale), viewRange, false);
    }

    /**
     * Spawns a model with an arbitrary rotation quaternion and non-uniform scale.
     *
     * @param spawnId Unique name for this specific spawned instance (used by despawn).
     * @param fileName The model name to spawn.
     * @param worldId Target world id.
     * @param x World X.
     * @param y World Y.
     * @param z World Z.
     * @param rotation Rotation quaternion.
     * @param scale Per-axis scale.
     * @param viewRange View range.
     */
    public void spawn(String spawnId, String fileName, String worldId, float x, float y, float z, Quaternionf rotation, Vector3f scale, Double viewRange) {
        DisplayManager.spawn(modId + "_" + spawnId, modId + "_" + fileName, worldId, x, y, z, rotation, scale, viewRange, false);
    }

    /**
     * Despawns a model instance.
     *
     * @param spawnId Unique name for this specific spawned instance.
     * @param fileName Optional model name used during spawn; may be null.
     */
    public void despawn(String spawnId, String fileName) {
        // A null file name stays null instead of being prefixed, because concatenating it would
        // pass the literal text "<modId>_null".
        String full = fileName != null ? modId + "_" + fileName : null;
        // The spawn id gets the same prefix as in spawn, so "door" under mod "mymod" is despawned
        // as "mymod_door".
        DisplayManager.despawn(modId + "_" + spawnId, full);
    }

    /**
     * Loads an external .mcfunction file into the runtime as a model.
     *
     * @param modelId Logical model id.
     * @param mcFunctionStream The .mcfunction content.
     */
    public void loadModel(String modelId, InputStream mcFunctionStream) {
        // Unlike spawn, the mod id goes in as a separate argument and the model id is not prefixed
        // here.
        DisplayManager.registerModel(modId, modelId, mcFunctionStream);
    }

    /**
     * Loads an external .bdi file into the runtime as a model.
     *
     * @param modelId Logical model id.
     * @param bdiStream The .bdi file content.
     */
    public void loadBdiModel(String modelId, InputStream bdiStream) {
        DisplayManager.registerBdiModel(modId, modelId, bdiStream);
    }
}
