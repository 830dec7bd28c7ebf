package am.graphics.funcxy;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

//Vertex Buffer Object class.

class VBO {
    Basic funcxy;
    int mType;
    int mNumIndices;
    boolean mUseNormals;
    boolean mUseTexCoords;
    int mVertexBufferId = 0;// OpenGL buffer ids
    int mIndexBufferId = 0;
    int mNumComponents; // components per vertex
    int mStride; // total stride in bytes

    VBO(Basic funcxy, float[] vertices, short[] indices, int type, boolean useNormals, boolean useTexture, int stride) {
        this.funcxy = funcxy;
        mType = type;
        mUseNormals = useNormals;
        mUseTexCoords = useTexture;
        mNumComponents = 3; // vertices are 3 floats
        if (useNormals) {
            mNumComponents += 3; // normals are also 3 floats
        }

        if (useTexture) {
            mNumComponents += 2; // tex coords are 2 floats
        }

        if (stride <= 0) {
            // Assume "tightly" packed
            mStride = mNumComponents * 4;
        } else {
            mStride = stride;
        }

        int[] buffers = new int[2];
        GLES20.glGenBuffers(2, buffers, 0);
        mVertexBufferId = buffers[0];
        mIndexBufferId = buffers[1];

        createVertexBuffer(GLES20.GL_ARRAY_BUFFER, vertices, mVertexBufferId);
        createIndexBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices, mIndexBufferId);
        // Indices are drawn as GL_UNSIGNED_SHORT, so at most 65536 vertices can be addressed.
        mNumIndices = indices.length;
    }

    void deleteBuffers() {
        int[] mBufs = new int[2];
        mBufs[0] = mVertexBufferId;
        mBufs[1] = mIndexBufferId;
        GLES20.glDeleteBuffers(2, mBufs, 0);
        // Zeroed ids make draw a no-op after deletion.
        mVertexBufferId = 0;
        mIndexBufferId = 0;
    }

    void draw() {
        // Not ready to draw yet: no buffers created, just return
        if (mVertexBufferId == 0) {
            return;
        }

        // Bind VBO with vertex definitions
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVertexBufferId);
        // Enable vertex array(ID=3)
        GLES20.glEnableVertexAttribArray(3);

        if (mUseNormals == true) {
            GLES20.glEnableVertexAttribArray(4);
        }

        if (mUseTexCoords == true) {
            GLES20.glEnableVertexAttribArray(5);
        }

        int offset = 0;
        int stride = mStride;

        GLES20.glVertexAttribPointer(3, 3, GLES20.GL_FLOAT, false, stride, offset);
        // The offsets follow the packing order. Texcoords start at byte 24 with normals and at
        // byte 12 without them.
        offset += 3 * 4;
        // modify offset based on what attribute is being enabled at this time.
        if (mUseNormals == true) {
            GLES20.glVertexAttribPointer(4, 3, GLES20.GL_FLOAT, false, stride, offset);
            offset += 3 * 4;
        }

        if (mUseTexCoords == true) {
            GLES20.glVertexAttribPointer(5, 2, GLES20.GL_FLOAT, false, stride, offset);
        }

        // Bind VBO with indices
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mIndexBufferId);
        GLES20.glDrawElements(mType, mNumIndices, GLES20.GL_UNSIGNED_SHORT, 0);

        // Restore buffers
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        // All three attributes are disabled whether or not they were enabled, so that no array
        // stays on for the next draw.
        GLES20.glDisableVertexAttribArray(3);
        GLES20.glDisableVertexAttribArray(4);
        GLES20.glDisableVertexAttribArray(5);
    }

    static void createVertexBuffer(int target, float[] buffer, int bufferId) {
        // float is 4 bytes, therefore we multiply the number if
        // vertices with 4.
        int size = buffer.length * 4;
        // A direct buffer in native byte order is what glBufferData reads from.
        FloatBuffer vertices = ByteBuffer.allocateDirect(size)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        vertices.put(buffer);
        // The position is rewound so the data is read from the start.
        vertices.position(0);
        createBuffer(target, vertices, size, bufferId);
    }

    static void createIndexBuffer(int target, short[] buffer, int id) {
        // short is 2 bytes, therefore we multiply the number if shorts with 2 .
        int size = buffer.length * 2;
        ShortBuffer indices = ByteBuffer.allocateDirect(size)
                .order(ByteOrder.nativeOrder())
                .asShortBuffer();
        indices.put(buffer);
        indices.position(0);
        createBuffer(target, indices, size, id);
    }

    static void createBuffer(int target, Buffer buffer, int size, int id) {
        GLES20.glBindBuffer(target, id);
        GLES20.glBufferData(target, size, buffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(target, 0);
    }
}
