/*
 * Turns a 16-float row-major transformation list into a JOML matrix and splits it into
 * translation, per-axis scale and a single rotation. Both list entry points reject any size other
 * than 16.
 */
package dev.evnerex.bdengineimport.util

import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f

object MathUtils {

    /**
     * Decomposes a transformation matrix (list of 16 floats) into Translation, Scale, and Rotation.
     */
    fun decomposeMatrix(matrixList: List<Float>): TransformationData {
        if (matrixList.size != 16) {
            throw IllegalArgumentException("Matrix list must have exactly 16 elements")
        }

        // JOML's set(float[]) reads values column-major, so transposing puts the row-major list in
        // the right cells, and translation then comes from the last column.
        val matrix = Matrix4f().set(matrixList.toFloatArray()).transpose()
        return decomposeMatrix(matrix)
    }
    
    fun decomposeMatrix(matrix: Matrix4f): TransformationData {
        val trans = Vector3f()
        val scale = Vector3f()
        val leftRot = Quaternionf()
        // This stays identity because all rotation goes into leftRot, so any shear in the matrix
        // is lost.
        val rightRot = Quaternionf().identity()

        matrix.getTranslation(trans)
        matrix.getScale(scale)
        // The unnormalized variant tolerates scaled basis columns, so scale need not be divided
        // out first.
        matrix.getUnnormalizedRotation(leftRot)

        return TransformationData(trans, scale, leftRot, rightRot)
    }

    /**
     * Converts a float list (row-major) to a Matrix4f (column-major in JOML).
     */
    fun listToMatrix(matrixList: List<Float>): Matrix4f {
        if (matrixList.size != 16) {
            throw IllegalArgumentException("Matrix list must have exactly 16 elements")
        }

        return Matrix4f().set(matrixList.toFloatArray()).transpose()
    }
}
