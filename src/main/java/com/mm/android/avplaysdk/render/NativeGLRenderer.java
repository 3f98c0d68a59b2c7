/*
 * Draws decoded video frames from an AVPlayer onto a GLSurfaceView as one textured quad, using
 * OpenGL ES 1.x. The GL thread calls onSurfaceCreated, onSurfaceChanged and onDrawFrame. Each draw
 * asks the player to decode one frame into a square RGBA pixel buffer, grows the power-of-two
 * texture when the frame outgrows it, uploads only the frame's rectangle and stretches it over the
 * whole view. Other threads steer the renderer through flags that the next onDrawFrame reads.
 * snapPicture and stopRender can block on a monitor until the GL thread reaches the matching step
 * and notifies.
 */
package com.mm.android.avplaysdk.render;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.view.SurfaceView;

import com.mm.android.avplaysdk.AVErrorCenter;
import com.mm.android.avplaysdk.AVPlayer;
import com.mm.android.avplaysdk.IViewListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class NativeGLRenderer implements GLSurfaceView.Renderer {

    /**
     * Allocates the pixel buffer at the default 512x512 size (1,048,576 bytes). It also allocates
     * the direct, native-order float buffers that glVertexPointer and glTexCoordPointer read. The
     * texture name is generated later in onSurfaceCreated, once a GL context exists.
     */
    public NativeGLRenderer(SurfaceView view) {
        m_VertexBuffer = null;
        m_TexCoordBuffer = null;

        m_TextureIDs = new int[1];

        m_pBuffer = ByteBuffer.allocate(m_TextureSize * m_TextureSize * 4);

        surfaceView = view;

        // Four strip vertices of three floats, four bytes each: 48 bytes.
        ByteBuffer vbb = ByteBuffer.allocateDirect(4 * 3 * 4);
        vbb.order(ByteOrder.nativeOrder());
        m_VertexBuffer = vbb.asFloatBuffer();

        // Four vertices of two texture coordinates each: 32 bytes.
        ByteBuffer tbb = ByteBuffer.allocateDirect(4 * 2 * 4);
        tbb.order(ByteOrder.nativeOrder());
        m_TexCoordBuffer = tbb.asFloatBuffer();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // A pending clear paints one black frame and skips decoding; clear() and a failed texture
        // resize set it.
        if (m_ClearTexture) {
            gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
            m_ClearTexture = false;
            return;
        }

        // After setPlayer, this draw reallocates the texture at the current size and rebuilds the
        // projection, client arrays and both coordinate buffers, as onSurfaceChanged does. It then
        // only clears and returns, decoding nothing.
        if (m_NewTextureToAlloc) {
            m_NewTextureToAlloc = false;
            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, m_TextureIDs[0]);
            gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0,
                    m_iPixelFormat, m_TextureSize, m_TextureSize,
                    0, m_iPixelFormat, GL10.GL_UNSIGNED_BYTE, m_pBuffer);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

            gl.glViewport(0, 0, m_iViewWidth, m_iViewHeight);
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadIdentity();
            // One unit of this orthographic projection equals one view pixel, with the origin at
            // bottom-left, so the quad corners below are plain pixel positions.
            gl.glOrthof(0.0f, m_iViewWidth, 0.0f, m_iViewHeight, -1.0f, 1.0f);
            gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

            // Only the frame's corner of the texture is sampled: a 352x288 frame in a 512 texture
            // gives s up to 0.6875 and t up to 0.5625. The bottom vertices take t at the frame
            // height and the top ones t = 0, so the buffer's first row shows at the top of the
            // view.
            float[] texCoords = new float[8];
            texCoords[0] = 0;
            texCoords[1] = m_iFrameHeight / (float)m_TextureSize;
            texCoords[2] = m_iFrameWidth / (float)m_TextureSize;
            texCoords[3] = m_iFrameHeight / (float)m_TextureSize;
            texCoords[4] = 0;
            texCoords[5] = 0;
            texCoords[6] = m_iFrameWidth / (float)m_TextureSize;
            texCoords[7] = 0;
            // put writes from position 0, which the earlier position(0) left, so it overwrites the
            // old pairs; position(0) again lets GL read from the start.
            m_TexCoordBuffer.put(texCoords);
            m_TexCoordBuffer.position(0);

            // Corners in strip order are bottom-left, bottom-right, top-left and top-right, all
            // with z = 0. They cover the whole view whatever the frame's aspect ratio.
            float[] posCoords = new float[12];
            posCoords[0] = 0;
            posCoords[1] = 0;
            posCoords[2] = 0;
            posCoords[3] = m_iViewWidth;
            posCoords[4] = 0;
            posCoords[5] = 0;
            posCoords[6] = 0;
            posCoords[7] = m_iViewHeight;
            posCoords[8] = 0;
            posCoords[9] = m_iViewWidth;
            posCoords[10]= m_iViewHeight;
            posCoords[11]= 0;
            m_VertexBuffer.put(posCoords);
            m_VertexBuffer.position(0);

            gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

            return;
        }

        // The stop check comes before decoding, so once stopRender sets the flag no frame is
        // decoded. Every such draw notifies the waiting caller and clears to black until
        // startRender resets the flag.
        if (stop_render) {
            synchronized (m_StopEvent) {
                System.out.println("m_StopEvent.notify()");
                m_StopEvent.notify();
            }
            gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
            return;
        }
        if (null == mPlayer)
        {
            return;
        }

        int ret;

        try {
            // The decoder writes pixels straight into the heap buffer's backing array and the
            // frame size into m_iFrameInfo. An exception skips this draw entirely.
            ret = mPlayer.decodeOneVideoFrame(m_pBuffer.array(), m_iFrameInfo, true);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // With rendering disabled, the frame is still decoded but nothing is uploaded, drawn or
        // snapshotted.
        if (!mEnabledRender)
        {
            return;
        }

        // A negative result means the decoder's output array was too small. The texture doubles,
        // up to 4096x4096. If it is already that size or the allocation fails, the player is
        // dropped, the listener gets message 1, a MIN_MEMORY buffer replaces the pixels and the GL
        // thread sleeps 2 seconds.
        if (ret < 0) {
            System.out.println("array not enough");
            if (m_TextureSize >= 4096 || !resizeTexture(gl,m_TextureSize * 2)) {
                m_ClearTexture = true;
                mPlayer = null;
                m_bInitialized = false;
                viewListener.onViewMessage(1, surfaceView,
                        0);
                m_pBuffer = ByteBuffer.allocate(MIN_MEMORY);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return;
        }

        // A zero result skips both checks and redraws the buffer's current contents with the last
        // known frame size.
        if (ret > 0)
        {
            // The texture doubles until it holds both sides. A 1280x720 frame in a 512 texture
            // goes to 1024, then 2048, so the new buffer takes 2048*2048*4 = 16,777,216 bytes.
            if (m_iFrameInfo[0] > m_TextureSize || m_iFrameInfo[1] > m_TextureSize)
            {
                int size = m_TextureSize;
                while (size < m_iFrameInfo[0] || size < m_iFrameInfo[1]) {
                    size *= 2;
                }
                // On allocation failure the same recovery as for a negative result runs, and this
                // draw ends.
                if (!resizeTexture(gl,size)) {
                    m_ClearTexture = true;
                    mPlayer = null;
                    m_bInitialized = false;
                    viewListener.onViewMessage(1, surfaceView,
                            0);
                    m_pBuffer = ByteBuffer.allocate(MIN_MEMORY);
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return;
                }
            }

            // Texture coordinates depend on the frame and texture sizes, so they are rebuilt when
            // the reported size changes. The vertex buffer stays as set for the view.
            if (m_iFrameInfo[0] != m_iFrameWidth || m_iFrameInfo[1] != m_iFrameHeight)
            {
                m_iFrameWidth = m_iFrameInfo[0];
                m_iFrameHeight = m_iFrameInfo[1];
                float[] texCoords = new float[8];
                texCoords[0] = 0;
                texCoords[1] = m_iFrameHeight / (float)m_TextureSize;
                texCoords[2] = m_iFrameWidth / (float)m_TextureSize;
                texCoords[3] = m_iFrameHeight / (float)m_TextureSize;
                texCoords[4] = 0;
                texCoords[5] = 0;
                texCoords[6] = m_iFrameWidth / (float)m_TextureSize;
                texCoords[7] = 0;
                m_TexCoordBuffer.put(texCoords);
                m_TexCoordBuffer.position(0);
            }
        }
        // Only the frame's width x height rectangle is uploaded, into the texture's corner. The
        // rest of the texture lies outside the texture coordinates.
        gl.glViewport(0, 0, m_iViewWidth, m_iViewHeight);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, m_TextureIDs[0]);
        gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, m_iFrameWidth, m_iFrameHeight,
                GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, m_pBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, m_TexCoordBuffer);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, m_VertexBuffer);
        // Four vertices drawn as a strip form the quad's two triangles.
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

        // The snapshot is taken after a successful draw, from the buffer just uploaded. The flag
        // is cleared and snapPicture woken only after saveSnapshot has stored its result.
        if (m_bSnapshot) {
            saveSnapshot();
            synchronized (m_SnapshotLock) {
                m_bSnapshot = false;
                m_SnapshotLock.notify();
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        m_iViewWidth = width;
        m_iViewHeight = height;

        if (m_NewTextureToAlloc) {
            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, m_TextureIDs[0]);
            gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0,
                    m_iPixelFormat, m_TextureSize, m_TextureSize,
                    0, m_iPixelFormat, GL10.GL_UNSIGNED_BYTE, m_pBuffer);
            m_NewTextureToAlloc = false;
        }
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glOrthof(0.0f, m_iViewWidth, 0.0f, m_iViewHeight, -1.0f, 1.0f);
        gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        float[] texCoords = new float[8];
        texCoords[0] = 0;
        texCoords[1] = m_iFrameHeight / (float)m_TextureSize;
        texCoords[2] = m_iFrameWidth / (float)m_TextureSize;
        texCoords[3] = m_iFrameHeight / (float)m_TextureSize;
        texCoords[4] = 0;
        texCoords[5] = 0;
        texCoords[6] = m_iFrameWidth / (float)m_TextureSize;
        texCoords[7] = 0;
        m_TexCoordBuffer.put(texCoords);
        m_TexCoordBuffer.position(0);

        float[] posCoords = new float[12];
        posCoords[0] = 0;
        posCoords[1] = 0;
        posCoords[2] = 0;
        posCoords[3] = m_iViewWidth;
        posCoords[4] = 0;
        posCoords[5] = 0;
        posCoords[6] = 0;
        posCoords[7] = m_iViewHeight;
        posCoords[8] = 0;
        posCoords[9] = m_iViewWidth;
        posCoords[10]= m_iViewHeight;
        posCoords[11]= 0;
        m_VertexBuffer.put(posCoords);
        m_VertexBuffer.position(0);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glGenTextures(1, m_TextureIDs, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, m_TextureIDs[0]);
        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0,
                m_iPixelFormat, m_TextureSize, m_TextureSize,
                0, m_iPixelFormat, GL10.GL_UNSIGNED_BYTE, m_pBuffer);

        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
    }

    /**
     * A non-null player schedules a texture reallocation for the next draw. If clear() or a failed
     * resize ran, sizes first return to their defaults and all buffers are replaced. A null player
     * only detaches, and onDrawFrame then returns before decoding.
     */
    public void setPlayer(AVPlayer player) {
        if (null != player) {
            if (!m_bInitialized) {
                m_TextureSize = DEFUALT_TEXTURE_SIZE;
                m_iFrameWidth = DEFUALT_FRAME_WIDTH;
                m_iFrameHeight = DEFUALT_FRAME_HEIGHT;
                ByteBuffer vbb = ByteBuffer.allocateDirect(4 * 3 * 4);
                vbb.order(ByteOrder.nativeOrder());
                m_VertexBuffer = vbb.asFloatBuffer();

                ByteBuffer tbb = ByteBuffer.allocateDirect(4 * 2 * 4);
                tbb.order(ByteOrder.nativeOrder());
                m_TexCoordBuffer = tbb.asFloatBuffer();

                m_TextureIDs = new int[1];
                m_pBuffer = ByteBuffer.allocate(m_TextureSize * m_TextureSize * 4);
            }
            m_NewTextureToAlloc = true;
        }
        mPlayer = player;
    }

    /**
     * Drops the pixel buffer and cancels any pending reallocation, so the next draw paints black.
     * Because m_bInitialized is now false, a later setPlayer rebuilds the buffers.
     */
    public void clear() {
        m_ClearTexture = true;
        m_bInitialized = false;
        m_NewTextureToAlloc = false;
        m_pBuffer = null;
    }

    /**
     * Blocks the caller until the GL thread runs a draw that reaches the snapshot step, which
     * needs a player, rendering enabled and no stop pending. It returns true when saveSnapshot
     * stored 0 and otherwise passes the code to AVErrorCenter. An interrupt records -1, restores
     * the interrupt flag and returns false.
     */
    public boolean snapPicture(String szSnapShotName, int quality) {
        m_szSnapshotPath = szSnapShotName;
        m_iSnapshotQuality = quality;
        synchronized (m_SnapshotLock) {
            m_bSnapshot = true;
            try {
                while (m_bSnapshot) {
                    m_SnapshotLock.wait();
                }
            } catch (InterruptedException e) {
                AVErrorCenter.put(-1);
                e.printStackTrace();
                Thread.currentThread().interrupt();
                return false;
            }
        }
        if (0 != m_iSnapshotResult)
        {
            AVErrorCenter.put(m_iSnapshotResult);
            return false;
        }
        return true;
    }

    /**
     * Must run on the GL thread with the context current. The new size is stored and the old
     * buffer released before allocating, so both are not held at once; a 4096 texture needs
     * 4096*4096*4 = 67,108,864 bytes. On OutOfMemoryError it returns false with m_pBuffer null,
     * which both callers then replace. On success the texture storage is rebuilt from the zeroed
     * buffer with edge clamping.
     */
    boolean resizeTexture(GL10 gl, int newTextureSize)
    {
        m_TextureSize = newTextureSize;
        if (null != m_pBuffer)
        {
            m_pBuffer = null;
            System.gc();
        }
        try
        {
            m_pBuffer = ByteBuffer.allocate(m_TextureSize * m_TextureSize * 4);
            m_iPixelFormat = GL10.GL_RGBA;
        }
        catch (OutOfMemoryError oom)
        {
            System.gc();
            return false;
        }

        gl.glBindTexture(GL10.GL_TEXTURE_2D, m_TextureIDs[0]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0,
                m_iPixelFormat, m_TextureSize, m_TextureSize,
                0, m_iPixelFormat, GL10.GL_UNSIGNED_BYTE, m_pBuffer);

        return true;
    }

    /**
     * Sets the stop flag and, while rendering is enabled, waits for the next onDrawFrame to
     * notify. With rendering disabled it does not wait. Any exception, interruption included, is
     * printed, and clear() still runs.
     */
    public void stopRender() {
        try
        {
            synchronized (m_StopEvent)
            {
                stop_render = true;
                if(mEnabledRender)
                {
                    System.out.println("m_StopEvent.wait()");
                    m_StopEvent.wait();
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        clear();
    }

    /**
     * Lets draws decode again but does not restore buffers dropped by clear(); setPlayer does
     * that.
     */
    public void startRender() {
        stop_render = false;
    }

    public void setViewListener(IViewListener l) {
        viewListener = l;
    }

    /**
     * Runs on the GL thread and reports through m_iSnapshotResult: 0 for saved, -8 for storage not
     * mounted, -9 for any directory, file or compression failure. Raw bytes from the buffer start
     * fill an ARGB_8888 bitmap of the frame size. The rewind resets the position that
     * copyPixelsFromBuffer advanced, because later uploads pass the same buffer.
     */
    private void saveSnapshot() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File snapshot_file = null;
            FileOutputStream out = null;
            try {
                Bitmap bitmap = Bitmap.createBitmap(m_iFrameWidth, m_iFrameHeight, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(m_pBuffer);
                m_pBuffer.rewind();
                // The directory is the path up to its last '/'. A path with no '/' makes substring
                // throw, which ends in -9. mkdir creates only the last directory level.
                String szSnapshotDir = m_szSnapshotPath.substring(0,
                        m_szSnapshotPath.lastIndexOf('/'));
                File file = new File(szSnapshotDir);
                if (!file.exists() && !file.mkdir()) {
                    m_iSnapshotResult = -9;
                    return;
                }
                snapshot_file = new File(m_szSnapshotPath);
                out = new FileOutputStream(snapshot_file);
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, m_iSnapshotQuality, out))
                    m_iSnapshotResult = 0;
                else {
                    m_iSnapshotResult = -9;
                    snapshot_file.delete();
                }
            } catch (FileNotFoundException e) {
                // snapshot_file is set before the stream opens, so it is non-null here; each
                // failure path deletes any file it left.
                snapshot_file.delete();
                m_iSnapshotResult = -9;
                e.printStackTrace();
            } catch (Exception e) {
                if (null != snapshot_file) {
                    snapshot_file.delete();
                }
                m_iSnapshotResult = -9;
                e.printStackTrace();
            } finally {
                try {
                    if (null != out) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else
            m_iSnapshotResult = -8;
    }

    /**
     * When false, draws keep decoding but skip drawing and snapshots, and stopRender no longer
     * waits.
     */
    public void enableRender(boolean enable) {
        mEnabledRender = enable;
    }

    /**
     * Runs on the caller's thread with no output array, no frame info and no GL calls. It throws
     * NullPointerException when no player is set.
     */
    public void onlyDecode()
    {
        mPlayer.decodeOneVideoFrame(null, null, false);
    }

    private boolean m_NewTextureToAlloc = false;
    private boolean m_bInitialized = true;

    private int m_iViewWidth = 0;
    private int m_iViewHeight = 0;

    private AVPlayer mPlayer = null;

    private boolean m_ClearTexture = false;
    private boolean m_bSnapshot = false;
    private boolean stop_render = false;

    /**
     * Empty array used only as the monitor between stopRender and onDrawFrame.
     */
    private byte[] m_StopEvent = new byte[0];

    private int m_iPixelFormat = GL10.GL_RGBA;

    // frame width and height reported by the decoder
    int[] m_iFrameInfo = new int[3];

    private FloatBuffer m_VertexBuffer;
    private FloatBuffer m_TexCoordBuffer;

    private IViewListener viewListener = null;

    private String m_szSnapshotPath = null;
    private int m_iSnapshotQuality = 0;
    /**
     * Monitor for snapPicture's wait and the GL thread's notify; m_bSnapshot is the condition
     * checked under it.
     */
    private byte[] m_SnapshotLock = new byte[0];
    /**
     * Starts at -1 and is never reset between calls, so each call reads what saveSnapshot last
     * wrote.
     */
    private int m_iSnapshotResult = -1;

    private boolean mEnabledRender = true;
    private SurfaceView surfaceView = null;

    private int m_TextureIDs[];
    /**
     * Side of the square texture, a power of two that is 512 by default and only ever doubled.
     */
    private int m_TextureSize = 512;

    /**
     * Frame size the texture coordinates currently map. It can lag m_iFrameInfo until a frame with
     * a positive result arrives.
     */
    private int m_iFrameWidth = 352;
    private int m_iFrameHeight = 288;

    private static final int DEFUALT_TEXTURE_SIZE = 512;
    private static final int DEFUALT_FRAME_WIDTH = 352;
    private static final int DEFUALT_FRAME_HEIGHT = 288;
    private static final int MIN_MEMORY = 786432;

    private ByteBuffer m_pBuffer; // RGBA pixels, texture size squared
}
