/*
 * Serializable recursive record: string fields, a property map, floats in transformation, and
 * nested passengers defaulting to empty.
 */
package dev.evnerex.bdengineimport.config

import kotlinx.serialization.Serializable

@Serializable
data class DisplayPart(
    val id: String,
    val type: String,
    val data: String,
    val properties: Map<String, String>,
    val transformation: List<Float>,
    val passengers: List<DisplayPart> = emptyList()
)
