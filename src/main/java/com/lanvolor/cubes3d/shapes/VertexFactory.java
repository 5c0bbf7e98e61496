package com.lanvolor.cubes3d.shapes;

import com.lanvolor.b.render.VertexData;

/**
 * Builds the vertex data of the basic meshes: xyz positions, xyz normals, 0..1 texture
 * coordinates (t = 0 at the top of the bitmap) and short indices for GL_TRIANGLES, wound
 * counter-clockwise seen from outside. Sizes are half-extents.
 */
public class VertexFactory {

    // Per face: normal, right and up axes (right x up = normal).
    private static final float[][] FACES = {
            {0, 0, 1, 1, 0, 0, 0, 1, 0},
            {0, 0, -1, -1, 0, 0, 0, 1, 0},
            {1, 0, 0, 0, 0, -1, 0, 1, 0},
            {-1, 0, 0, 0, 0, 1, 0, 1, 0},
            {0, 1, 0, 1, 0, 0, 0, 0, -1},
            {0, -1, 0, 1, 0, 0, 0, 0, 1}};
    // Corner signs on the right and up axes, with their texture coordinates.
    private static final float[] CORNERS = {-1, -1, 0, 1, 1, -1, 1, 1, 1, 1, 1, 0, -1, 1, 0, 0};

    private VertexFactory() {
    }

    /**
     * Box with half-extents hx, hy, hz: 24 vertices (4 per face, face normals, each face mapped
     * 0..1) and 36 indices facing outwards.
     */
    public static VertexData createBox(float hx, float hy, float hz) {
        return cube(hx, hy, hz, false);
    }

    /**
     * The same box seen from inside: triangles and normals face inwards.
     */
    public static VertexData createSkybox(float hx, float hy, float hz) {
        return cube(hx, hy, hz, true);
    }

    /**
     * Quad in the XY plane with half-extents hx, hy, normal +z: 4 vertices and 6 indices.
     */
    public static VertexData createImposter(float hx, float hy) {
        // Counter-clockwise from the bottom left as seen from +z. t = 1 is the bottom because t =
        // 0 is the top of the bitmap.
        float[] vertices = {-hx, -hy, 0, hx, -hy, 0, hx, hy, 0, -hx, hy, 0};
        float[] normals = {0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1};
        float[] texCoords = {0, 1, 1, 1, 1, 0, 0, 0};
        short[] indices = {0, 1, 2, 0, 2, 3};
        return new VertexData(vertices, normals, texCoords, indices);
    }

    /**
     * Closed cylinder along +Y from y = -halfLength to y = halfLength, centred on the origin. Its
     * side runs from radius bottomRadius at the bottom to topRadius where the tip starts; the top
     * end is a cone of height tip (a flat cap when tip is 0), the bottom a flat cap. around is the
     * number of segments around the axis, along the number of rings along the side.
     */
    public static VertexData createCylinder(float bottomRadius, float halfLength, float topRadius, float tip, int around, int along) {
        // Each ring repeats its j = 0 vertex at j = around, so the seam gets u = 1 there.
        int sideVertices = (along + 1) * (around + 1);
        // Example: around 8 and along 2 give 27 side, 9 + 8 tip and 1 + 9 cap vertices, 54 in all,
        // and 144 indices.
        int count = sideVertices + (around + 1) + around + (around + 2);
        float[] vertices = new float[count * 3];
        float[] normals = new float[count * 3];
        float[] texCoords = new float[count * 2];
        // Indices are shorts, so the vertex count must stay at or below 32767.
        short[] indices = new short[(along * around * 2 + around * 2) * 3];

        float bottom = -halfLength;
        float top = halfLength - tip;
        float height = top - bottom;
        // A radial normal (s, slope, c) is perpendicular to a side that narrows by bottomRadius -
        // topRadius over height. tip must be less than 2 * halfLength, or height is zero.
        float slope = (bottomRadius - topRadius) / height;
        int v = 0;
        int n = 0;

        // side
        for (int i = 0; i <= along; i++) {
            float f = (float) i / along;
            float y = bottom + f * height;
            float r = bottomRadius + f * (topRadius - bottomRadius);
            for (int j = 0; j <= around; j++) {
                double a = 2.0 * Math.PI * j / around;
                float s = (float) Math.sin(a);
                float c = (float) Math.cos(a);
                // t is 0 at y = halfLength and 1 at the bottom, so the side's top is at t = tip /
                // (2 * halfLength).
                put(vertices, normals, texCoords, v++, r * s, y, r * c, s, slope, c, (float) j / around, (halfLength - y) / (2.0f * halfLength));
            }
        }
        for (int i = 0; i < along; i++) {
            for (int j = 0; j < around; j++) {
                int l = i * (around + 1) + j;
                int u = l + around + 1;
                // l and l+1 lie on the lower ring and u above them; this order is
                // counter-clockwise seen from outside.
                n = triangle(indices, n, l, l + 1, u + 1);
                n = triangle(indices, n, l, u + 1, u);
            }
        }

        // tip: a ring at the top of the side and one apex vertex per segment
        int ring = v;
        for (int j = 0; j <= around; j++) {
            double a = 2.0 * Math.PI * j / around;
            float s = (float) Math.sin(a);
            float c = (float) Math.cos(a);
            // The normal (tip s, topRadius, tip c) is perpendicular to the slant from the ring to
            // the apex; a tip of 0 gives a flat cap facing +y.
            put(vertices, normals, texCoords, v++, topRadius * s, top, topRadius * c, tip * s, topRadius, tip * c, (float) j / around, tip / (2.0f * halfLength));
        }
        int apex = v;
        // One apex per segment, at its mid angle, gives each cone triangle its own normal and u.
        for (int j = 0; j < around; j++) {
            double a = 2.0 * Math.PI * (j + 0.5) / around;
            float s = (float) Math.sin(a);
            float c = (float) Math.cos(a);
            put(vertices, normals, texCoords, v++, 0, halfLength, 0, tip * s, topRadius, tip * c, (j + 0.5f) / around, 0.0f);
        }
        for (int j = 0; j < around; j++) {
            n = triangle(indices, n, ring + j, ring + j + 1, apex + j);
        }

        // bottom cap: centre and a ring facing -y
        int centre = v;
        // The cap has its own vertices so its flat -y normals do not blend with the side's.
        put(vertices, normals, texCoords, v++, 0, bottom, 0, 0, -1, 0, 0.5f, 0.5f);
        int cap = v;
        for (int j = 0; j <= around; j++) {
            double a = 2.0 * Math.PI * j / around;
            float s = (float) Math.sin(a);
            float c = (float) Math.cos(a);
            put(vertices, normals, texCoords, v++, bottomRadius * s, bottom, bottomRadius * c, 0, -1, 0, 0.5f + 0.5f * s, 0.5f + 0.5f * c);
        }
        for (int j = 0; j < around; j++) {
            // Reversed order, so the cap is counter-clockwise seen from below.
            n = triangle(indices, n, centre, cap + j + 1, cap + j);
        }
        return new VertexData(vertices, normals, texCoords, indices);
    }

    private static VertexData cube(float hx, float hy, float hz, boolean inward) {
        float[] vertices = new float[24 * 3];
        float[] normals = new float[24 * 3];
        float[] texCoords = new float[24 * 2];
        short[] indices = new short[36];
        // Flips the normals for the inward box; the winding is reversed below.
        float sign = inward ? -1.0f : 1.0f;
        int v = 0;
        int n = 0;
        for (int f = 0; f < 6; f++) {
            float[] face = FACES[f];
            for (int k = 0; k < 4; k++) {
                // Corner = face normal + right * sr + up * su, scaled per axis by the
                // half-extents.
                float sr = CORNERS[k * 4];
                float su = CORNERS[k * 4 + 1];
                put(vertices, normals, texCoords, v + k,
                        (face[0] + face[3] * sr + face[6] * su) * hx,
                        (face[1] + face[4] * sr + face[7] * su) * hy,
                        (face[2] + face[5] * sr + face[8] * su) * hz,
                        sign * face[0], sign * face[1], sign * face[2],
                        CORNERS[k * 4 + 2], CORNERS[k * 4 + 3]);
            }
            if (inward) {
                n = triangle(indices, n, v, v + 2, v + 1);
                n = triangle(indices, n, v, v + 3, v + 2);
            } else {
                n = triangle(indices, n, v, v + 1, v + 2);
                n = triangle(indices, n, v, v + 2, v + 3);
            }
            v += 4;
        }
        return new VertexData(vertices, normals, texCoords, indices);
    }

    // Stores one vertex; the normal is normalised here.
    private static void put(float[] vertices, float[] normals, float[] texCoords, int i,
                            float x, float y, float z, float nx, float ny, float nz, float s, float t) {
        vertices[i * 3] = x;
        vertices[i * 3 + 1] = y;
        vertices[i * 3 + 2] = z;
        // A zero normal is stored as zero.
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (len > 0.0f) {
            nx /= len;
            ny /= len;
            nz /= len;
        }
        normals[i * 3] = nx;
        normals[i * 3 + 1] = ny;
        normals[i * 3 + 2] = nz;
        texCoords[i * 2] = s;
        texCoords[i * 2 + 1] = t;
    }

    private static int triangle(short[] indices, int n, int a, int b, int c) {
        indices[n] = (short) a;
        indices[n + 1] = (short) b;
        indices[n + 2] = (short) c;
        return n + 3;
    }
}
