/*
 * Serializable holder for a list of DisplayPart values.
 */
package dev.evnerex.bdengineimport.config

import kotlinx.serialization.Serializable

@Serializable
data class ImportedModel(
	val parts: List<DisplayPart>
)
