/*
 * Serializable record linking a spawn id to a file name, world id and float x, y, z coordinates.
 */
package dev.evnerex.bdengineimport.manager

import kotlinx.serialization.Serializable

@Serializable
data class SpawnedDisplay(
	val spawnId: String,
	val fileName: String,
	val worldId: String,
	val x: Float,
	val y: Float,
	val z: Float,
)
