/*
 * Loads one level's drawing data from a binary asset and turns it into libGDX meshes whose
 * vertices each take three floats: x, y and a packed color. The constructor first reads curves,
 * lines, segments and labels into lists. It then derives three packed colors from
 * Settings.drawColor. Next it builds one mesh per curve, stored in meshes with that curve's style
 * at the same index in styles, plus one mesh for all lines and one for all segments. Each builder
 * counts the vertices it needs, sizes a float array from that count and fills it in a second pass,
 * so the counting and filling rules must stay in step.
 */
package com.cytaza.bridge.curve;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.math.Vector2;
import com.cytaza.bridge.b.Settings;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class LevelMeshes {

    // Each curve holds its control points in groups of four, followed by its style
    ArrayList<ArrayList> curves = new ArrayList<ArrayList>();
    /**
     * Same shape as curves: points followed by a style entry at the end, but here the points are
     * taken as start/end pairs.
     */
    ArrayList<ArrayList> lines = new ArrayList<ArrayList>();
    /**
     * The first four points of each entry are used as the corners of one quad.
     */
    ArrayList<ArrayList> segments = new ArrayList<ArrayList>();
    /**
     * Each label is a list of position, text and style, or null when its text has two characters
     * or fewer; the nulls keep indices matching the file's label order.
     */
    ArrayList<ArrayList> labels = new ArrayList<ArrayList>();

    /**
     * meshes.get(i) and styles.get(i) describe the same curve, in file order.
     */
    ArrayList<Mesh> meshes = new ArrayList<Mesh>();
    ArrayList<Axle> styles = new ArrayList<Axle>();

    Mesh lineMesh;
    Mesh segmentMesh;

    /**
     * When set, polyline thickness and label width are doubled as they are read.
     */
    boolean doubleWidth;

    /**
     * Draw color with alpha 0, put on vertices that should fade out.
     */
    final float clearColor;
    /**
     * Draw color with alpha 60, used when the top byte of a style's tier is below 255.
     */
    final float faintColor;

    /**
     * loadLevel must run first because the builders read the lists it fills, and both colors must
     * be set before the builders run because they read clearColor and faintColor.
     */
    LevelMeshes(int level, boolean dp) {
        this.doubleWidth = dp;
        // Read in level data
        loadLevel(level);

        // Splits the packed RGB value into bytes; 0x336699 gives r 51, g 102 and b 153.
        final int r = (Settings.drawColor >> 16) & 255;
        final int g = (Settings.drawColor >> 8) & 255;
        final int b = Settings.drawColor & 255;

        clearColor = Color.toFloatBits(r, g, b, 0);
        faintColor = Color.toFloatBits(r, g, b, 60);
        final float full = Color.toFloatBits(r, g, b, 255);

        buildCurveMeshes(full);
        buildLineMesh(full);
        buildSegmentMesh(full);        
    
        // The meshes now hold the geometry, so the parsed point lists are dropped; labels and
        // styles stay.
        curves.clear();
        lines.clear();
        segments.clear();
    }

    // Write a line segment into a float array and return the number of floats written
    private int writeSegmentQuad(Vector2 start, Vector2 end, float[] array, int offset, float color, float width, boolean isDoubleWidth) {
        // With s at zero the s*3 terms vanish, so the four vertices sit at float offsets 0, 3, 6
        // and 9, each as x, y, color.
        int s = 0;
        // (dy, -dx) is perpendicular to the segment; once normalized, times width it moves a
        // corner that far off the line. Start (0,0), end (10,0) and width 2 give delta (0,-1) and
        // corners (0,-2), (10,-2), (0,2), (10,2).
        Vector2 delta = new Vector2(end.y - start.y, -end.x + start.x);
        delta.nor();
            
        // Start then end on one side, then start then end on the other, the order fillIndices
        // turns into two triangles.
        array[offset + 0] = start.x + delta.x * width;
        array[offset + 1] = start.y + delta.y * width;

        array[offset + s*3 + 3] = end.x + delta.x * width;
        array[offset + s*3 + 4] = end.y + delta.y * width;

        array[offset + s*3 + 6] = start.x - delta.x * width;
        array[offset + s*3 + 7] = start.y - delta.y * width;

        array[offset + s*3 + 9] = end.x - delta.x * width;
        array[offset + s*3 + 10] = end.y - delta.y * width;

        // s2 is the float count of one quad (4 vertices of 3 floats); 4*s2/4 equals s2, so the
        // second quad starts at offset 12 and the third at 24.
        int s2 = 12;
        if (isDoubleWidth) {
            // Second quad covers the strip from width to twice width on the positive side.
            array[offset + 0 + 4*s2/4] = start.x + delta.x * width;
            array[offset + 1 + 4*s2/4] = start.y + delta.y * width;
    
            array[offset + s*3 + 3 + 4*s2/4] = end.x + delta.x * width;
            array[offset + s*3 + 4 + 4*s2/4] = end.y + delta.y * width;
    
            array[offset + s*3 + 6 + 4*s2/4] = start.x + delta.x * width*2;
            array[offset + s*3 + 7 + 4*s2/4] = start.y + delta.y * width*2;
    
            array[offset + s*3 + 9 + 4*s2/4] = end.x + delta.x * width*2;
            array[offset + s*3 + 10 + 4*s2/4] = end.y + delta.y * width*2;
    
            // Third quad mirrors the second on the negative side.
            array[offset + 0 + 2*s2] = start.x - delta.x * width;
            array[offset + 1 + 2*s2] = start.y - delta.y * width;
    
            array[offset + s*3 + 3 + 2*s2] = end.x - delta.x * width;
            array[offset + s*3 + 4 + 2*s2] = end.y - delta.y * width;
    
            array[offset + s*3 + 6 + 2*s2] = start.x - delta.x * width*2;
            array[offset + s*3 + 7 + 2*s2] = start.y - delta.y * width*2;
    
            array[offset + s*3 + 9 + 2*s2] = end.x - delta.x * width*2;
            array[offset + s*3 + 10 + 2*s2] = end.y - delta.y * width*2;
    
            // All 12 vertices get the color first; the next loop overrides some of them.
            for (int i = 0; i < 4*s2/4; i++) {
                array[offset + 2 + i*3] = color;
            }

            // Outer edges fade to transparent
            for (int i = s2/2; i < 4*s2/4; i++) {
                // Picks vertices 6, 7, 10 and 11, the corners at twice width in the second and
                // third quads.
                if ((i - s2/2) % 4 < 2) {
                    array[offset + 2 + i*3] = clearColor;
                }
            }

            // 36 floats, three quads.
            return 3*s2;
        } else {
            for (int i = 0; i < 4; i++) {
                array[offset + 2 + i*3] = color;
            }
            
            // 12 floats, one quad.
            return s2;
        }       
    }

    private ArrayList readPolyline(DataInputStream in) throws IOException {
        ArrayList curves = new ArrayList();
        // The count includes the trailing style entry: 5 means four points and then the style.
        int numPoints = in.readInt();
        
        for (int j = 0; j < numPoints; j++) {
            if (j == numPoints-1) {
                // The last entry is a style tail of thickness, flags and tier instead of a point,
                // and it ends up last in the list.
                float thickness = in.readFloat();
                int flags = in.readInt();
                int tier = in.readInt();
                if (doubleWidth) {
                    thickness *= 2;
                }
                curves.add(new Axle(thickness, flags, tier));
            } else {
                float x = in.readFloat();
                // y is negated and shifted by 480, so a stored 100 becomes 380.
                float y = -in.readFloat() + 480;
                curves.add(new Vector2(x, y));
            }            
        }
        return curves;
    }

    /**
     * For each curve, totals the vertices of its cubic pieces, writes a band two vertices wide
     * along every piece into one array, then adds an index array and stores a static mesh with the
     * curve's style.
     */
    private void buildCurveMeshes(float color) {
        for(int i = 0; i < curves.size(); i++) {
            ArrayList curve = curves.get(i);
            Axle style = (Axle) curve.get(curve.size()-1);

            int numPoints = 0;
            // Special pieces take two vertices per arc-length sample; others take two per
            // forward-difference point, which is countSegments plus one points. The fill pass
            // below must produce the same counts.
            for(int j = 0; j < curve.size()/4; j++) {
                Vector2 p0 = (Vector2) curve.get(j*4);
                Vector2 p1 = (Vector2) curve.get(j*4+1);
                Vector2 p2 = (Vector2) curve.get(j*4+2);
                Vector2 p3 = (Vector2) curve.get(j*4+3);

                if (style.hasSpecialFlag()) {
                    numPoints += BezierLength.fillArcLengths(new float[10], p0.x, p0.y, p1.x, p1.y, p2.x, p2.y, p3.x, p3.y) * 2;
                } else {
                    numPoints += (SegmentCounter.countSegments(p0.x, p0.y, p1.x, p1.y, p2.x, p2.y, p3.x, p3.y) * 2) + 2;
                }

            }
            int arrayPointer = 0;
            // Three floats per vertex to match the two position floats plus one packed color float
            // of the mesh.
            float vertices[] = new float[numPoints * 3];

            // Integer division ignores the style entry: 8 points plus style is size 9, giving 2
            // pieces.
            for (int j = 0; j < curve.size()/4; j++) {
                Vector2 p0 = (Vector2) curve.get(j*4);
                Vector2 p1 = (Vector2) curve.get(j*4+1);
                Vector2 p2 = (Vector2) curve.get(j*4+2);
                Vector2 p3 = (Vector2) curve.get(j*4+3);

                float alpha;
                // The top byte of style.tier acts as an alpha threshold. Any value below 255
                // draws the curve with the faint color.
                if (((style.tier >> 24) & 0xFF) < 255) {
                    alpha = faintColor;
                } else {
                    alpha = color;
                }

                float[] lengths;
                float[] segments;

                if (style.hasSpecialFlag()) {
                    // Use special curve printing function
                    lengths = new float[10];
                    Vector2 temp = new Vector2();

                    // count is the sample count; lengths is read below as an ascending table whose
                    // last entry is the full length.
                    int count = BezierLength.fillArcLengths(lengths, p0.x, p0.y, p1.x, p1.y, p2.x, p2.y, p3.x, p3.y);

                    segments = new float[count*2];
                    for (int k = 0; k < count; k++) {
                        // Target distance along the piece for sample k; the samples run from 0 up
                        // to just under the full length.
                        float t = lengths[lengths.length-1] * (k / (float) count);

                        int u = 0;
                        // u ends as the last table index whose value is at most t.
                        while (u < lengths.length && lengths[u] <= t) {
                            u++;
                        }
                        u--;

                        float percent;
                        // An exact hit maps straight to u over the 9 table intervals, which also
                        // avoids dividing by the gap to the next entry.
                        if (lengths[u] == t) {
                            percent = u / (float) (lengths.length-1);
                        } else {
                            // Interpolates between table entries and scales to a parameter in
                            // 0..1; u 4 with t halfway between lengths[4] and lengths[5] gives (4
                            // + 0.5) / 9 = 0.5.
                            percent = (u + ( (t - lengths[u]) / (lengths[u+1] - lengths[u]) ) ) / (float) (lengths.length-1);
                        }
                        BezierLength.bezierPoint(temp, p0.x, p0.y, p1.x, p1.y, p2.x, p2.y, p3.x, p3.y, percent);
                        segments[k*2] = temp.x;
                        segments[k*2+1] = temp.y;
                    }

                } else {
                    Matrix4x4 p = new Matrix4x4((byte) 0);

                    // distance steps yield distance+1 points, with p0 at index 0; 3 steps fill 8
                    // floats.
                    int distance = SegmentCounter.countSegments(p0.x, p0.y, p1.x, p1.y, p2.x, p2.y, p3.x, p3.y);

                    segments = new float[2*(distance+1)];

                    Matrix4x4 m = new Matrix4x4();
                    // a is the parameter step per point; its square and cube feed m.
                    float a = 1f/distance;
                    float a2 = a*a;
                    float a3 = a2*a;

                    m.set( 0, 0, 0, 1f,
                        a3, a2, a,
                        6*a3, 2*a2, 0,
                        6*a3, 0);

                    // m = m * p
                    float n00 = m.m00, n01 = m.m01, n02 = m.m02, n03 = m.m03, n10 = m.m10, n11 = m.m11, n12 = m.m12, n13 = m.m13, n20 = m.m20, n21 = m.m21, n22 = m.m22, n23 = m.m23, n30 = m.m30, n31 = m.m31, n32 = m.m32, n33 = m.m33;
                    float m00 = p.m00, m01 = p.m01, m02 = p.m02, m03 = p.m03, m10 = p.m10, m11 = p.m11, m12 = p.m12, m13 = p.m13, m20 = p.m20, m21 = p.m21, m22 = p.m22, m23 = p.m23, m30 = p.m30, m31 = p.m31, m32 = p.m32, m33 = p.m33;
                    m.m00 = n00 * m00 + n01 * m10 + n02 * m20 + n03 * m30;
                    m.m01 = n00 * m01 + n01 * m11 + n02 * m21 + n03 * m31;
                    m.m02 = n00 * m02 + n01 * m12 + n02 * m22 + n03 * m32;
                    m.m03 = n00 * m03 + n01 * m13 + n02 * m23 + n03 * m33;
                    m.m10 = n10 * m00 + n11 * m10 + n12 * m20 + n13 * m30;
                    m.m11 = n10 * m01 + n11 * m11 + n12 * m21 + n13 * m31;
                    m.m12 = n10 * m02 + n11 * m12 + n12 * m22 + n13 * m32;
                    m.m13 = n10 * m03 + n11 * m13 + n12 * m23 + n13 * m33;
                    m.m20 = n20 * m00 + n21 * m10 + n22 * m20 + n23 * m30;
                    m.m21 = n20 * m01 + n21 * m11 + n22 * m21 + n23 * m31;
                    m.m22 = n20 * m02 + n21 * m12 + n22 * m22 + n23 * m32;
                    m.m23 = n20 * m03 + n21 * m13 + n22 * m23 + n23 * m33;
                    m.m30 = n30 * m00 + n31 * m10 + n32 * m20 + n33 * m30;
                    m.m31 = n30 * m01 + n31 * m11 + n32 * m21 + n33 * m31;
                    m.m32 = n30 * m02 + n31 * m12 + n32 * m22 + n33 * m32;
                    m.m33 = n30 * m03 + n31 * m13 + n32 * m23 + n33 * m33;

                    // Forward differences for stepping along the curve
                    float xx, xy, xz;

                    // Rows 1 to 3 of the product, applied to the x control values, give the
                    // starting first, second and third differences.
                    xx = m.m10*p0.x + m.m11*p1.x + m.m12*p2.x + m.m13*p3.x;
                    xy = m.m20*p0.x + m.m21*p1.x + m.m22*p2.x + m.m23*p3.x;
                    xz = m.m30*p0.x + m.m31*p1.x + m.m32*p2.x + m.m33*p3.x;

                    float yx, yy, yz;

                    // Same starting differences for the y control values.
                    yx = m.m10*p0.y + m.m11*p1.y + m.m12*p2.y + m.m13*p3.y;
                    yy = m.m20*p0.y + m.m21*p1.y + m.m22*p2.y + m.m23*p3.y;
                    yz = m.m30*p0.y + m.m31*p1.y + m.m32*p2.y + m.m33*p3.y;

                    Gdx.gl10.glPointSize(3);

                    Gdx.gl10.glLineWidth(3);

                    float lastX = p0.x;
                    float lastY = p0.y;

                    segments[0] = lastX;
                    segments[1] = lastY;

                    // Each step adds the first difference to the position, the second to the first
                    // and the third to the second, so the cubic is traced with additions only.
                    for (int k = 0; k < distance; k++) {
                        lastX += xx;
                        xx += xy;
                        xy += xz;

                        lastY += yx;
                        yx += yy;
                        yy += yz;

                        segments[k * 2 + 2] = lastX;
                        segments[k * 2 + 2 + 1] = lastY;
                    }
                    Gdx.gl10.glPointSize(1);
                }

                // Both sides use halfWidth, so the band is centered on the path.
                float thickness = style.halfWidth * 1;
                float thicknessDifference = style.halfWidth * 1;
                Vector2 currDelta = null;
                Vector2 lastPoint = new Vector2(segments[0], segments[1]);
                int pointer = arrayPointer;
                // Each pass uses the normal of the piece from the previous sample to the current
                // one.
                for (int k = 1; k < segments.length/2; k++) {
                    Vector2 currPoint = new Vector2(segments[k * 2], segments[k * 2 + 1]);

                    currDelta = new Vector2(currPoint.y - lastPoint.y, -currPoint.x + lastPoint.x);
                    currDelta.nor();

                    // The first pair writes both sides of both points, 4 vertices; later pairs add
                    // only the two sides of the new point, so n samples give 2n vertices.
                    if (k == 1) {
                        vertices[pointer + 0] = lastPoint.x + currDelta.x * thickness;
                        vertices[pointer + 1] = lastPoint.y + currDelta.y * thickness;

                        vertices[pointer + 3] = lastPoint.x - currDelta.x * thicknessDifference;
                        vertices[pointer + 4] = lastPoint.y - currDelta.y * thicknessDifference;

                        vertices[pointer + 6] = currPoint.x + currDelta.x * thickness;
                        vertices[pointer + 7] = currPoint.y + currDelta.y * thickness;

                        vertices[pointer + 9] = currPoint.x - currDelta.x * thicknessDifference;
                        vertices[pointer + 10] = currPoint.y - currDelta.y * thicknessDifference;

                        for (int i1 = 0; i1 < 4; i1++) {
                            vertices[pointer + 2 + i1*3] = alpha;
                        }

                        if ((thicknessDifference)/thickness == 2) {
                            vertices[pointer + 2 + 1*3] = clearColor;
                            vertices[pointer + 2 + 3*3] = clearColor;
                        }
                        // 12 floats, four vertices.
                        pointer += 12;
                    } else {
                        // k > 1
                        vertices[pointer + 0] = currPoint.x + currDelta.x * thickness;
                        vertices[pointer + 1] = currPoint.y + currDelta.y * thickness;

                        vertices[pointer + 3] = currPoint.x - currDelta.x * thicknessDifference;
                        vertices[pointer + 4] = currPoint.y - currDelta.y * thicknessDifference;

                        for (int i1 = 0; i1 < 2; i1++) {
                            vertices[pointer + 2 + i1*3] = alpha;
                        }

                        if ((thicknessDifference)/thickness == 2) {
                            vertices[pointer + 2 + 1*3] = clearColor;
                        }
                        // 6 floats, two vertices.
                        pointer += 6;
                    }
                    lastPoint = currPoint;
                }

                currDelta = new Vector2(currDelta.x, currDelta.y);

                // Skips 6 floats per sample; 4 samples give 24 floats, the same amount pointer
                // advanced.
                arrayPointer += segments.length/2 * 6;
            }

            short index[];

            if (style.hasSpecialFlag()) {
                // Due to special curve rendering function
                index = new short[(numPoints-2) * 3 / 2];
                for (short k = 0; k < index.length / 6; k++) {
                    index[k*6] = (short)(k*4);
                    index[k*6 + 1] = (short)(k*4 + 1);
                    index[k*6 + 2] = (short)(k*4 + 2);

                    index[k*6 + 3] = (short)(k*4 + 1);
                    index[k*6 + 4] = (short)(k*4 + 2);
                    index[k*6 + 5] = (short)(k*4 + 3);
                }
            } else {
                // An identity index 0 to numPoints-1; every term added to numPoints is even, so
                // the loop fills each slot.
                index = new short[numPoints];
                for (short w = 0; w < numPoints/2; w++) {
                    index[w*2] = (short)(w*2);
                    index[w*2+1] = (short)(w*2+1);
                }
            }

            // The ColorPacked attribute with 4 components takes one float, which gives the
            // three-float stride used above.
            Mesh mesh = new Mesh(true, numPoints, index.length, new VertexAttribute(Usage.Position, 2, "a_position"), new VertexAttribute(Usage.ColorPacked, 4, "a_color"));
            mesh.setVertices(vertices);
            mesh.setIndices(index);

            // Added together to keep meshes and styles index-aligned.
            this.styles.add(style);
            this.meshes.add(mesh);
        }
    }

    private void loadLevel(int level) {
        // Level 3 reads data/blu/liv3.blu from internal assets. The file holds curve, line and
        // segment counts, each followed by its polylines, then a label count and the labels.
        String fileName = "data/blu/liv"+level+".blu";
        try {
            FileHandle handle = Gdx.files.internal(fileName);

            DataInputStream in = new DataInputStream(handle.read());

            int numCurves = in.readInt();
            for (int i = 0; i < numCurves; i++) {
                // Curves, lines and segments share the polyline layout read by readPolyline.
                this.curves.add(readPolyline(in));
            }

            int numLines = in.readInt();
            for (int i = 0; i < numLines; i++) {
                this.lines.add(readPolyline(in));
            }

            int numSegments = in.readInt();
            for (int i = 0; i < numSegments; i++) {
                this.segments.add(readPolyline(in));
            }

            int numLabels = in.readInt();
            for (int i = 0; i < numLabels; i++) {
                ArrayList label = new ArrayList();

                float x = in.readFloat();
                // Labels use the same y flip as polylines.
                float y = -in.readFloat() + 480;
                label.add(new Vector2(x, y));

                // readUTF reads a two-byte length followed by modified UTF-8 text.
                label.add(in.readUTF());
                
                float width = in.readFloat();
                if (doubleWidth) {
                    width *= 2;
                }
                int flags = in.readInt();

                // Labels carry no tier, so 0 is stored.
                label.add(new Axle(width, flags, 0));

                // Index 1 is the text added above.
                if (label.get(1).toString().length() <= 2) {
                    label = null;
                }

                this.labels.add(label);
            }
            in.close();

        } catch (Exception e) {
            // Any read error is logged with the file name and swallowed; the lists keep whatever
            // was read before it, and the builders run on those.
            Gdx.app.log("Error assetManager", e+" "+fileName);
        }
    }

    /**
     * Quad w uses vertices 4w to 4w+3 as triangles (4w, 4w+1, 4w+2) and (4w+1, 4w+2, 4w+3); w 2
     * gives 8, 9, 10 and 9, 10, 11. index must hold 6*numPoints entries.
     */
    private static void fillIndices(short[] index, int numPoints) {
        for (short w = 0; w < numPoints; w++) {
            index[w*6] = (short)(w*4);
            index[w*6 + 1] = (short)(w*4 + 1);
            index[w*6 + 2] = (short)(w*4 + 2);

            index[w*6 + 3] = (short)(w*4 + 1);
            index[w*6 + 4] = (short)(w*4 + 2);
            index[w*6 + 5] = (short)(w*4 + 3);
        }
    }

    /**
     * Puts every line into one mesh: counts quads first, then writes them, using the count to size
     * both vertex and index arrays.
     */
    private void buildLineMesh(float color) {
        int pointsUsed = 0;

        for (int j = 0; j < lines.size(); j++) {
            ArrayList line = lines.get(j);
            Axle style = (Axle) line.get(line.size()-1);

            if (style.hasSpecialFlag()) {
                for(int k = 0; k < line.size()/2; k++) {
                    Vector2 start = (Vector2) line.get(k*2);
                    Vector2 end = (Vector2) line.get(k*2+1);

                    // A dashed pair gets one quad per 4 units, three times that when isEnabled; a
                    // pair 40 apart and enabled adds 30. The float product is truncated into the
                    // int by +=.
                    float length = start.dst(end) / 4;
                    pointsUsed += length * ((style.isEnabled() ? 3 : 1)) * 1;
                }
            } else {                    
                // One quad per start/end pair; 4 points plus style is size 5, giving 2.
                pointsUsed += line.size()/2*(1);
            }
        }

        int numVertices = pointsUsed * 4;
        int arrayPointer = 0;
        float vertices[] = new float[numVertices * 3];

        for (int j = 0; j < lines.size(); j++) {
            ArrayList line = lines.get(j);

            Axle style = (Axle) line.get(line.size()-1);
            float alpha;

            // Same faint rule as for curves.
            if (((style.tier >> 24) & 0xFF) < 255) {
                alpha = faintColor;
            } else {
                alpha = color;
            }

            for(int k = 0; k < line.size()/2; k++) {
                Vector2 start = (Vector2) line.get(k*2);
                Vector2 end = (Vector2) line.get(k*2+1);

                if (style.hasSpecialFlag()) {
                    float thickness = style.halfWidth;
                    // This local shadows the field: it comes from the style's isEnabled and
                    // chooses three-quad pieces, not the load-time doubling.
                    boolean doubleWidth = style.isEnabled();

                    Vector2 delta = new Vector2(end.x - start.x, end.y - start.y);
                    // Length 40 gives 10 pieces of length 4. A pair shorter than 4 gives 0 pieces,
                    // so the loop below never runs and nothing is written.
                    int lineSegments = (int)(delta.len()/4);

                    delta.mul(1f/lineSegments);

                    // Copies so that stepping these points leaves the stored line points
                    // unchanged; writeSegmentQuad copies coordinates into the array, so stepping
                    // afterward does not move written vertices.
                    Vector2 localP0 = start.cpy();
                    Vector2 localP1 = start.cpy().add(delta);

                    // Dashed: every other piece is written, but room is kept for all of them
                    int pointer = arrayPointer;
                    for (int i = 0; i < lineSegments; i++) {
                        // Even pieces only, so 10 pieces give 5 dashes.
                        if (i % 2 == 0) {
                            pointer += writeSegmentQuad(localP0, localP1, vertices, pointer, alpha, thickness, doubleWidth);
                        }

                        localP0.add(delta);
                        localP1.add(delta);
                    }

                    // 36 floats per piece with three quads, 12 with one.
                    arrayPointer += doubleWidth ? lineSegments * 36 : lineSegments * 12;

                } else {
                    // A solid line is one quad of halfWidth, 12 floats.
                    arrayPointer += writeSegmentQuad(start, end, vertices, arrayPointer, alpha, style.halfWidth, false);
                }
            }
        }

        // Four vertices and six indices per counted quad.
        this.lineMesh = new Mesh(true, numVertices, pointsUsed*6, new VertexAttribute(Usage.Position, 2, "a_position"), new VertexAttribute(Usage.ColorPacked, 4, "a_color"));
            this.lineMesh.setVertices(vertices);

        short index[] = new short[pointsUsed*6];
        fillIndices(index, pointsUsed);
        this.lineMesh.setIndices(index);
    }

    /**
     * Each segment is a quad given by four corners; when p1 and p2 are close, two extra quads add
     * a fading fringe on both sides.
     */
    private void buildSegmentMesh(float color) {
        int pointsUsed = 0;
        // Segments shorter than this get two extra quads
        float width = 2f;
        for (int j = 0; j < segments.size(); j++) {
            ArrayList line = segments.get(j);

            Vector2 p1 = (Vector2) line.get(1);
            Vector2 p2 = (Vector2) line.get(2);

            Vector2 diff = new Vector2(p2.x - p1.x, p2.y - p1.y);
            // p1 (0,0) and p2 (0,1.5) are 1.5 apart, under 2, so that segment counts 3 quads.
            if (diff.len() < width) {
                pointsUsed += 3;
            } else {
                pointsUsed += 1;
            }
        }

        int numVertices = pointsUsed * 4;
        int arrayPointer = 0;
        float vertices[] = new float[numVertices * 3];

        for (int j = 0; j < segments.size(); j++) {
            ArrayList line = segments.get(j);

            Vector2 p0 = (Vector2) line.get(0);
            Vector2 p1 = (Vector2) line.get(1);
            Vector2 p2 = (Vector2) line.get(2);
            Vector2 p3 = (Vector2) line.get(3);

            Vector2 diff = new Vector2(p2.x - p1.x, p2.y - p1.y);
            boolean isThin = false;
            // Must match the counting test above so the writes fit the array.
            if (diff.len() < width) {
                isThin = true;
            }

            // Order p0, p1, p3, p2, so fillIndices' triangles are p0, p1, p3 and p1, p3, p2.
            vertices[arrayPointer + 0] = p0.x;
            vertices[arrayPointer + 1] = p0.y;

            vertices[arrayPointer + 3] = p1.x;
            vertices[arrayPointer + 4] = p1.y;

            vertices[arrayPointer + 6] = p3.x;
            vertices[arrayPointer + 7] = p3.y;

            vertices[arrayPointer + 9] = p2.x;
            vertices[arrayPointer + 10] = p2.y;

            if (isThin) {
                // Second quad repeats the p0 to p1 edge and shifts it by minus diff, away from p2.
                vertices[arrayPointer + 12 + 0] = p0.x;
                vertices[arrayPointer + 12 + 1] = p0.y;

                vertices[arrayPointer + 12 + 3] = p1.x;
                vertices[arrayPointer + 12 + 4] = p1.y;

                vertices[arrayPointer + 12 + 6] = p0.x - diff.x;
                vertices[arrayPointer + 12 + 7] = p0.y - diff.y;

                vertices[arrayPointer + 12 + 9] = p1.x - diff.x;
                vertices[arrayPointer + 12 + 10] = p1.y - diff.y;

                // Third quad repeats the p2 to p3 edge and shifts it by plus diff.
                vertices[arrayPointer + 24 + 0] = p2.x;
                vertices[arrayPointer + 24 + 1] = p2.y;

                vertices[arrayPointer + 24 + 3] = p3.x;
                vertices[arrayPointer + 24 + 4] = p3.y;

                vertices[arrayPointer + 24 + 6] = p2.x + diff.x;
                vertices[arrayPointer + 24 + 7] = p2.y + diff.y;

                vertices[arrayPointer + 24 + 9] = p3.x + diff.x;
                vertices[arrayPointer + 24 + 10] = p3.y + diff.y;

                for (int i = 0; i < 12; i++) {
                    vertices[arrayPointer + 2 + i*3] = color;
                }

                // Outer edges fade to transparent
                for (int i = 6; i < 12; i++) {
                    // Vertices 6, 7, 10 and 11 are the shifted edges of the two added quads.
                    if ((i - 6) % 4 < 2) {
                        vertices[arrayPointer + 2 + i*3] = this.clearColor;
                    }
                }
                // Three quads, 36 floats.
                arrayPointer += 12 + 12 + 12;
            } else {
                for (int i = 0; i < 4; i++) {
                    vertices[arrayPointer + 2 + i*3] = color;
                }
                // One quad, 12 floats.
                arrayPointer += 12;
            }
        }

        this.segmentMesh = new Mesh(true, numVertices, pointsUsed*6, new VertexAttribute(Usage.Position, 2, "a_position"), new VertexAttribute(Usage.ColorPacked, 4, "a_color"));
            this.segmentMesh.setVertices(vertices);

        short index[] = new short[pointsUsed*6];
        fillIndices(index, pointsUsed);
        this.segmentMesh.setIndices(index);
    }

}
