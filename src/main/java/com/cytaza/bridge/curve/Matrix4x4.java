package com.cytaza.bridge.curve;

/**
 * A plain 4x4 matrix of floats, mRC for row R and column C.
 */
final class Matrix4x4 {
    /**
     * Fields start at zero, so a matrix made by the no-argument constructor, or with a kind other
     * than 0, is all zeros.
     */
    float m00, m01, m02, m03;
    float m10, m11, m12, m13;
    float m20, m21, m22, m23;
    float m30, m31, m32, m33;

    Matrix4x4() {
    }

    /**
     * Kind 0 is the cubic Bezier basis: its rows hold the coefficients of t^3, t^2, t and 1 for
     * the four control points.
     */
    Matrix4x4(byte kind) {
        // Only kind 0 fills anything; every other kind leaves all sixteen entries zero.
        if (kind == 0) {
            m00 = -1; m01 = 3; m02 = -3; m03 = 1;
            m10 = 3; m11 = -6; m12 = 3; m13 = 0;
            m20 = -3; m21 = 3; m22 = 0; m23 = 0;
            m30 = 1; m31 = 0; m32 = 0; m33 = 0;
        }
    }

    /**
     * Sets the rows (0, 0, 0, 1), (a3, a2, a, 0), (b3, b2, 0, 0) and (c3, 0, 0, 0) from the
     * twelve values given in that order, the zeros among them included.
     */
    void set(float r00, float r01, float r02, float r03, float r10, float r11, float r12,
            float r20, float r21, float r22, float r30, float r31) {
        m00 = r00; m01 = r01; m02 = r02; m03 = r03;
        // set always zeroes m13, m23, m32 and m33, whatever the caller meant there.
        m10 = r10; m11 = r11; m12 = r12; m13 = 0;
        m20 = r20; m21 = r21; m22 = r22; m23 = 0;
        m30 = r30; m31 = r31; m32 = 0; m33 = 0;
    }
}
