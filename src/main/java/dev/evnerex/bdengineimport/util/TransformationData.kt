/*
 * Holds a decomposed transform: translation, scale, and left and right rotations.
 */
package dev.evnerex.bdengineimport.util

import org.joml.Quaternionf
import org.joml.Vector3f

data class TransformationData(
    val translation: Vector3f,
    val scale: Vector3f,
    val leftRotation: Quaternionf,
    val rightRotation: Quaternionf
)
