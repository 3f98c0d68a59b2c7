/*
 * Shows decoded video frames from an AVPlayer on a GL surface with OpenGL ES 1.1 and saves the
 * shown frame as a JPEG on request. On the GL thread, onDrawFrame decodes each frame into the heap
 * pixelBuffer, uploads its frameWidth by frameHeight corner into a square power-of-two texture,
 * and draws one quad over the whole view, cropped to that corner by texture coordinates. Callers
 * steer it through flags that the draw loop consumes: setPlayer asks for texture setup and release
 * asks for a clear, while snapshot and pauseAndWait block on lock objects until the draw thread
 * notifies them.
 */
package unnamed;

import android.graphics.Bitmap;
import android.opengl.GLES11;
import android.opengl.GLSurfaceView;
import android.os.Environment;

import com.mm.android.avplaysdk.AVErrorCenter;
import com.mm.android.avplaysdk.AVPlayer;
import com.mm.android.avplaysdk.IViewListener;

import eu.dallevo.android.lib.GLTextureView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 一些视频播放的方法，截图，播放图像的宽度和高度，预览的分辨率等
 */
public class PlayerRenderer implements GLTextureView.FrameCallback {

    /**
     * Set by setPlayer; the next onDrawFrame or onSurfaceChanged reallocates the texture at
     * textureSize and clears this flag.
     */
    private boolean textureNeedsInit = false;
    /**
     * Starts true, so the first setPlayer keeps the constructor's buffers. After release, each
     * non-null setPlayer resets sizes and rebuilds every buffer.
     */
    private boolean initialized = true;

    private int viewWidth = 0;
    private int viewHeight = 0;
    private AVPlayer player = null;
    /**
     * One-shot flag: the next draw clears to black and returns without decoding.
     */
    private boolean clearPending = false;

    /**
     * Set by snapshot; the draw thread clears it under snapshotLock after saveBitmap runs.
     */
    private boolean snapshotRequested = false;

    /**
     * While set, each draw notifies stopLock and shows black instead of decoding; resume clears
     * it.
     */
    private boolean stopRequested = false;

    private byte[] stopLock = new byte[0];

    private int frameWidth = 352;
    private int frameHeight = 288;
    /**
     * Stays a power of two: it starts at 512 and changes only by doubling or by reset to 512. The
     * default 352 by 288 frame fits inside it.
     */
    private int textureSize = 512;
    private int pixelFormat = GLES11.GL_RGBA;

    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private int[] textureIds;
    /**
     * Heap buffer, so array() can hand its backing array to the decoder; at 512 it holds 512 * 512
     * * 4 = 1,048,576 bytes of RGBA.
     */
    private ByteBuffer pixelBuffer;
    /**
     * The decoder fills it; index 0 is read as frame width and index 1 as frame height.
     */
    int[] decodeInfo = new int[3];
    private IViewListener viewListener = null;

    private String snapshotPath = null;
    private int jpegQuality = 0;
    private byte[] snapshotLock = new byte[0];
    /**
     * Result of the last saveBitmap: 0 means saved, -9 a directory, file or encoding failure, and
     * -8 storage not mounted. It is -1 before any attempt.
     */
    private int snapshotResult = -1;
    /**
     * setEnabled(false) keeps frames decoding but undrawn, and pauseAndWait then skips its wait.
     */
    private boolean playing = true;

    private GLSurfaceView glView = null;

    public PlayerRenderer() {
        // Direct native-order buffers for the GL pointer calls: 48 bytes hold four vertices of
        // three floats, and 32 bytes hold four texture points of two.
        ByteBuffer buffer = ByteBuffer.allocateDirect(3 * 4 * 4);
        buffer.order(ByteOrder.nativeOrder());
        vertexBuffer = buffer.asFloatBuffer();

        buffer = ByteBuffer.allocateDirect(2 * 4 * 4);
        buffer.order(ByteOrder.nativeOrder());
        texCoordBuffer = buffer.asFloatBuffer();
        textureIds = new int[1];
        pixelBuffer = ByteBuffer.allocate(textureSize * textureSize * 4);
    }

    /**
     * Each early branch returns before drawing, in this order: pending clear, texture setup, stop,
     * missing player, decode result, texture growth. glDrawArrays is reached only after all of
     * them pass.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        if (clearPending) {
            gl.glClearColor(0, 0, 0, 0);
            gl.glClear(GLES11.GL_COLOR_BUFFER_BIT);
            clearPending = false;
            return;
        }

        // Reallocates storage at textureSize and builds a pixel-unit orthographic projection, so
        // the quad corners below are in view pixels. Decoding waits for the next call.
        if (textureNeedsInit) {
            // set up the texture
            textureNeedsInit = false;
            gl.glEnable(GLES11.GL_TEXTURE_2D);
            gl.glBindTexture(GLES11.GL_TEXTURE_2D, textureIds[0]);
            gl.glTexImage2D(GLES11.GL_TEXTURE_2D, 0, pixelFormat, textureSize, textureSize, 0, pixelFormat, GLES11.GL_UNSIGNED_BYTE, pixelBuffer);

            gl.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR);
            gl.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
            gl.glViewport(0, 0, viewWidth, viewHeight);
            gl.glMatrixMode(GLES11.GL_PROJECTION);
            gl.glLoadIdentity();
            gl.glOrthof(0, viewWidth, 0, viewHeight, -1, 1);
            gl.glClearColor(0, 0, 0, 0);
            gl.glClear(GLES11.GL_COLOR_BUFFER_BIT);
            gl.glEnableClientState(GLES11.GL_VERTEX_ARRAY);
            gl.glEnableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);

            // Strip order is bottom-left, bottom-right, top-left, top-right, with t flipped so
            // buffer row 0 shows at the top. A 352 by 288 frame in a 512 texture gives s up to
            // 0.6875 and t up to 0.5625.
            float[] texCoords = new float[8];
            texCoords[0] = 0;
            texCoords[1] = (float) frameHeight / (float) textureSize;
            texCoords[2] = (float) frameWidth / (float) textureSize;
            texCoords[3] = (float) frameHeight / (float) textureSize;
            texCoords[4] = 0;
            texCoords[5] = 0f;
            texCoords[6] = (float) frameWidth / (float) textureSize;
            texCoords[7] = 0f;
            texCoordBuffer.put(texCoords);
            // put advanced the position, and GL reads from the current one, so it goes back to 0.
            texCoordBuffer.position(0);

            // The quad spans the whole view, so the frame is stretched to fit it whatever its
            // aspect ratio.
            float[] vertices = new float[12];
            vertices[0] = 0;
            vertices[1] = 0f;
            vertices[2] = 0f;

            vertices[3] = viewWidth;
            vertices[4] = 0;
            vertices[5] = 0f;

            vertices[6] = 0;
            vertices[7] = viewHeight;
            vertices[8] = 0f;

            vertices[9] = viewWidth;
            vertices[10] = viewHeight;
            vertices[11] = 0f;
            vertexBuffer.put(vertices);
            vertexBuffer.position(0);

            gl.glClearColor(0, 0, 0, 0);
            gl.glClear(GLES11.GL_COLOR_BUFFER_BIT);
            return;
        }
        if (stopRequested) {
            synchronized (stopLock) {
                System.out.println("m_StopEvent.notify()");
                stopLock.notify();
            }
            gl.glClearColor(0, 0, 0, 0);
            gl.glClear(GLES11.GL_COLOR_BUFFER_BIT);
            return;
        }

        if (player == null) {
            return;
        }

        int ret = 0;

        try {
            // A negative result triggers growth below, a positive one brings the frame size in
            // decodeInfo, and zero redraws the buffer at the current size.
            ret = player.decodeOneVideoFrame(pixelBuffer.array(), decodeInfo, true);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        if (!playing) {
            return;
        }

        // A negative result means the buffer was too small. The texture doubles (up to 4096 x
        // 4096) and this frame is skipped.
        if (ret < 0) {
            System.out.println("array not enough");
            // If that fails, playback stops: the listener gets message 1, a buffer for the default
            // 512 x 512 texture is kept, and the GL thread sleeps 2 s.
            if (textureSize >= 4096 || !resizeTexture(gl, textureSize * 2)) {
                clearPending = true;
                player = null;
                // setViewListener must have been called before playback can reach this.
                viewListener.onViewMessage(1, glView, 0);
                textureSize = 512;
                pixelBuffer = ByteBuffer.allocate(textureSize * textureSize * 4);

                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return;
        }

        if (ret > 0) {

            // A frame larger than the texture in either dimension grows it until the frame fits;
            // that frame is then skipped.
            if (decodeInfo[0] > textureSize || decodeInfo[1] > textureSize) {
                // Example: a 1920 by 1080 frame on a 512 texture asks for 2048.
                if (!resizeTexture(gl, textureSizeFor(decodeInfo[0], decodeInfo[1]))) {
                    clearPending = true;

                    player = null;

                    viewListener.onViewMessage(1, glView, 0);

                    textureSize = 512;
                    pixelBuffer = ByteBuffer.allocate(textureSize * textureSize * 4);

                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    return;
                }
                // The frame went into the dropped buffer; the next one fills the new texture.
                return;
            }
            if (decodeInfo[0] != frameWidth || decodeInfo[1] != frameHeight) {
                // refresh only when width or height is change
                frameWidth = decodeInfo[0];
                frameHeight = decodeInfo[1];
                float texCoords[] = new float[8];
                texCoords[0] = 0;
                texCoords[1] = (float) frameHeight / (float) textureSize;
                texCoords[2] = (float) frameWidth / (float) textureSize;
                texCoords[3] = (float) frameHeight / (float) textureSize;
                texCoords[4] = 0;
                texCoords[5] = 0f;
                texCoords[6] = (float) frameWidth / (float) textureSize;
                texCoords[7] = 0f;
                texCoordBuffer.put(texCoords);
                texCoordBuffer.position(0);
            }
        }

        gl.glViewport(0, 0, viewWidth, viewHeight);
        gl.glBindTexture(GLES11.GL_TEXTURE_2D, textureIds[0]);
        // Uploads the frame region from the buffer start, so the decoder's rows must be packed
        // frameWidth * 4 bytes apart.
        gl.glTexSubImage2D(GLES11.GL_TEXTURE_2D, 0, 0, 0, frameWidth, frameHeight, GLES11.GL_RGBA, GLES11.GL_UNSIGNED_BYTE, pixelBuffer);
        gl.glTexCoordPointer(2, GLES11.GL_FLOAT, 0, texCoordBuffer);
        gl.glVertexPointer(3, GLES11.GL_FLOAT, 0, vertexBuffer);
        gl.glDrawArrays(GLES11.GL_TRIANGLE_STRIP, 0, 4);

        // Done after the draw, so pixelBuffer holds the frame just shown; the notify under the
        // lock ends snapshot's wait loop.
        if (snapshotRequested) {
            saveBitmap();
            synchronized (snapshotLock) {
                snapshotRequested = false;
                snapshotLock.notify();
            }
        }

    }

    /**
     * Redoes viewport, projection, crop and quad for the new size, since the quad corners are in
     * view pixels. A pending texture setup is done here and cleared, so the next draw goes
     * straight to decoding.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {

        viewWidth = width;
        viewHeight = height;

        if (textureNeedsInit) {
            // set up the texture
            gl.glEnable(GLES11.GL_TEXTURE_2D);
            gl.glBindTexture(GLES11.GL_TEXTURE_2D, textureIds[0]);
            gl.glTexImage2D(GLES11.GL_TEXTURE_2D, 0, pixelFormat, textureSize, textureSize, 0, pixelFormat, GLES11.GL_UNSIGNED_BYTE, pixelBuffer);
            textureNeedsInit = false;

        }

        gl.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR);
        gl.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GLES11.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glOrthof(0, viewWidth, 0, viewHeight, -1, 1);
        gl.glClearColor(0, 0, 0, 0);
        gl.glClear(GLES11.GL_COLOR_BUFFER_BIT);
        gl.glEnableClientState(GLES11.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);

        float textureCoordinate[] = new float[8];
        textureCoordinate[0] = 0;
        textureCoordinate[1] = (float) frameHeight / (float) textureSize;
        textureCoordinate[2] = (float) frameWidth / (float) textureSize;
        textureCoordinate[3] = (float) frameHeight / (float) textureSize;
        textureCoordinate[4] = 0;
        textureCoordinate[5] = 0f;
        textureCoordinate[6] = (float) frameWidth / (float) textureSize;
        textureCoordinate[7] = 0f;
        texCoordBuffer.put(textureCoordinate);
        texCoordBuffer.position(0);

        float vertices[] = new float[12];
        vertices[0] = 0;
        vertices[1] = 0f;
        vertices[2] = 0f;

        vertices[3] = viewWidth;
        vertices[4] = 0;
        vertices[5] = 0f;

        vertices[6] = 0;
        vertices[7] = viewHeight;
        vertices[8] = 0f;

        vertices[9] = viewWidth;
        vertices[10] = viewHeight;
        vertices[11] = 0f;
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);
    }

    /**
     * Creates the single texture name every other method binds, with storage at textureSize taken
     * from pixelBuffer.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        gl.glEnable(GLES11.GL_TEXTURE_2D);
        gl.glGenTextures(1, textureIds, 0);
        gl.glBindTexture(GLES11.GL_TEXTURE_2D, textureIds[0]);
        gl.glTexImage2D(GLES11.GL_TEXTURE_2D, 0, pixelFormat, textureSize, textureSize, 0, pixelFormat, GLES11.GL_UNSIGNED_BYTE, pixelBuffer);
        gl.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR);
        gl.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
    }

    /**
     * A non-null player marks the texture for setup, and null makes onDrawFrame return before
     * decoding. After release, defaults and all buffers are rebuilt, because release dropped
     * pixelBuffer.
     */
    public void setPlayer(AVPlayer adecPlayer) {
        if (adecPlayer != null) {

            if (!initialized) {

                textureSize = 512;
                frameWidth = 352;
                frameHeight = 288;

                ByteBuffer buffer = ByteBuffer.allocateDirect(3 * 4 * 4);// 4个点,3维
                buffer.order(ByteOrder.nativeOrder());
                vertexBuffer = buffer.asFloatBuffer();

                buffer = ByteBuffer.allocateDirect(2 * 4 * 4);// 4个点,2维
                buffer.order(ByteOrder.nativeOrder());
                texCoordBuffer = buffer.asFloatBuffer();

                textureIds = new int[1];
                pixelBuffer = ByteBuffer.allocate(textureSize * textureSize * 4);
            }
            textureNeedsInit = true;
        }
        player = adecPlayer;
    }

    /**
     * Asks the next draw to clear and makes the next setPlayer reallocate; the player reference is
     * kept.
     */
    public void release() {
        clearPending = true;
        initialized = false;
        textureNeedsInit = false;
        pixelBuffer = null;

    }

    /**
     * Blocks until a draw completes with the flag set, so it must not be called on the GL thread
     * and keeps waiting while no frame is drawn. Returns true only when saveBitmap reported 0;
     * other codes go to AVErrorCenter.
     */
    public boolean snapshot(String fileName, int quality) {
        snapshotPath = fileName;
        jpegQuality = quality;
        snapshotRequested = true;
        boolean ret = true;

        synchronized (snapshotLock) {
            try {
                while (snapshotRequested) {
                    snapshotLock.wait();
                }
            } catch (InterruptedException e1) {
                AVErrorCenter.put(-1);/* 失败 */
                e1.printStackTrace();
            }
        }
        if (snapshotResult != 0) {
            AVErrorCenter.put(snapshotResult);/* 失败 */
            ret = false;
        }

        return ret;
    }

    /**
     * Frees the old buffer before allocating, so old and new need not coexist; a size of 1024
     * needs 4,194,304 bytes. On OutOfMemoryError it returns false with pixelBuffer null and
     * textureSize already changed.
     */
    boolean resizeTexture(GL10 gl, int size) {

        textureSize = size;
        if (pixelBuffer != null) {

            pixelBuffer = null;
            System.gc();
        }

        try {
            pixelBuffer = ByteBuffer.allocate(textureSize * textureSize * 4);

            pixelFormat = GLES11.GL_RGBA;

        } catch (OutOfMemoryError e) {
            System.gc();
            return false;
        }

        gl.glBindTexture(GLES11.GL_TEXTURE_2D, textureIds[0]);

        gl.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR);

        gl.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);

        gl.glTexParameterx(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_CLAMP_TO_EDGE);

        gl.glTexParameterx(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_CLAMP_TO_EDGE);

        gl.glTexImage2D(GLES11.GL_TEXTURE_2D, 0, pixelFormat, textureSize, textureSize, 0, pixelFormat, GLES11.GL_UNSIGNED_BYTE, pixelBuffer);
        return true;

    }

    @Override
    public void onSurfaceDestroyed(GL10 gl) {

    }

    /**
     * When playing is false, releases without waiting. Otherwise waits, a second at most, for the GL
     * thread to draw a stopped frame: none comes once the stream has stopped sending or the surface
     * is gone. resume only clears the stop flag.
     */
    public void pauseAndWait() {
        try {
            synchronized (stopLock) {
                // Set under the lock, and the draw thread needs the lock to notify, so no notify
                // lands before this wait starts.
                stopRequested = true;
                if (playing) {
                    System.out.println("m_StopEvent.wait()");
                    stopLock.wait(1000);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        release();

    }

    public void resume() {
        stopRequested = false;
    }

    public void setViewListener(IViewListener iViewListener) {
        this.viewListener = iViewListener;

    }

    /**
     * Called on the GL thread and reports through snapshotResult rather than throwing; any
     * exception deletes the file and yields -9.
     */
    private void saveBitmap() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            FileOutputStream outStream = null;
            Bitmap bitmap = null;

            File file = null;
            try {
                
                AppUtils.logInfoTagged("G2008", "w=" +  frameWidth +"    h=" +  frameHeight);
                bitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
                // copyPixelsFromBuffer advances the position, and rewinding keeps later texture
                // uploads reading from the start.
                bitmap.copyPixelsFromBuffer(pixelBuffer);
                pixelBuffer.rewind();
                String mStrFilePath;
                // A path without a slash makes substring throw, which the catch below turns into
                // -9.
                mStrFilePath = snapshotPath.substring(0, snapshotPath.lastIndexOf('/'));
                File dir = new File(mStrFilePath);
                // mkdir creates only one level, so a missing parent also gives -9.
                if (!dir.exists() && !dir.mkdir()) {
                    AppUtils.logInfoTagged("G2008", "4");
                    snapshotResult = -9;
                    return;
                }
                AppUtils.logInfoTagged("G2008", "1");
                file = new File(snapshotPath);
                outStream = new FileOutputStream(file);
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, outStream)) {
                    snapshotResult = 0;
                    AppUtils.logInfoTagged("G2008", "2");
                } else {
                 
                    snapshotResult = -9;
                    file.delete();
                    AppUtils.logInfoTagged("G2008", "3");
                }
            } catch (FileNotFoundException e) {
                if (file != null) {
                    file.delete();
                }
                snapshotResult = -9;
                e.printStackTrace();
            } catch (Exception e) {

                if (file != null) {
                    file.delete();
                }
                snapshotResult = -9;
                
                e.printStackTrace();
            } finally {

                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
           
        } else {
            snapshotResult = -8;
        }

    }

    public void setEnabled(boolean enabled) {
        this.playing = enabled;
    }

    /**
     * Doubles from the current size until both sides fit: from 512, a 1280 by 720 frame gives
     * 1024, then 2048.
     */
    private int textureSizeFor(int width, int height) {
        int size = textureSize;
        while (size < width || size < height) {
            size *= 2;
        }
        return size;
    }

    /**
     * Calls the decoder with no output buffer or info array; player must be non-null, as it is
     * used directly.
     */
    public void drainFrame() {
        player.decodeOneVideoFrame(null, null, false);
    }
}
