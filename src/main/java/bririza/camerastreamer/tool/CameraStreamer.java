/*
 * Opens one camera on a dedicated HandlerThread, applies the chosen preview size and torch, binds
 * a server socket, and streams every preview frame to all connected sockets as parts of one
 * multipart JPEG response. start launches the HandlerThread, whose onLooperPrepared runs
 * startStreaming; that in turn starts a second thread that accepts clients. The accept thread adds
 * sockets to mClients, and onPreviewFrame writes to them and drops the ones that fail. stop must
 * come after start: it ends the HandlerThread, then stopStreaming releases the camera, closes the
 * server, waits for the accept thread and closes every client.
 */
package bririza.camerastreamer.tool;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.HandlerThread;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shows one camera's preview and serves each preview frame as JPEG to HTTP clients on a port (MJPEG).
 */
public class CameraStreamer implements Camera.PreviewCallback {
    private static final String TAG = "CameraStreamer";
    /** Set on the streamer's thread once the preview runs. Only the activity clears it. */
    public static volatile boolean previewSuccess = false;

    private final int mCameraIndex;
    private final boolean mUseFlashLight;
    private final int mPort;
    /**
     * Index into the camera's supported preview sizes; one out of range makes startStreaming throw
     * an IndexOutOfBoundsException, which it logs before tearing the streamer down.
     */
    private final int mPreviewSizeIndex;
    private final int mJpegQuality;
    private final SurfaceHolder mPreviewDisplay;
    /**
     * The accept thread adds while the frame callback iterates and removes; a copy-on-write list
     * iterates over a snapshot, so neither side gets a ConcurrentModificationException.
     */
    private final List<Socket> mClients = new CopyOnWriteArrayList<Socket>();
    private HandlerThread mThread;
    private Thread mServerThread;
    private Camera mCamera;
    private ServerSocket mServer;
    /**
     * Set before the preview starts and read by onPreviewFrame to encode each frame at the same
     * dimensions.
     */
    private Camera.Size mSize;

    public CameraStreamer(int cameraIndex, boolean useFlashLight, int port, int previewSizeIndex, int jpegQuality,
                          SurfaceHolder previewDisplay) {
        mCameraIndex = cameraIndex;
        mUseFlashLight = useFlashLight;
        mPort = port;
        mPreviewSizeIndex = previewSizeIndex;
        mJpegQuality = jpegQuality;
        mPreviewDisplay = previewDisplay;
    }

    /** Returns at once. The camera and the port are opened on the streamer's thread. */
    public void start() {
        // onLooperPrepared runs on the new thread, so the camera and the port are opened there and
        // not on the caller's thread.
        mThread = new HandlerThread(TAG) {
            @Override
            protected void onLooperPrepared() {
                startStreaming();
            }
        };
        mThread.start();
    }

    /** Ends the streamer's thread, releases the camera and closes the port, for the next streamer. */
    public void stop() {
        // Joining after quit ensures that startStreaming has finished setting its fields before
        // stopStreaming reads them; mThread is set only in start, so calling stop without start
        // throws.
        mThread.quit();
        join(mThread);
        stopStreaming();
    }

    private void startStreaming() {
        try {
            mCamera = Camera.open(mCameraIndex);
            Camera.Parameters parameters = mCamera.getParameters();
            // Published before a size is picked, so the list is filled even when mPreviewSizeIndex
            // is out of range.
            CameraDetails.sResolutionList = parameters.getSupportedPreviewSizes();
            mSize = CameraDetails.sResolutionList.get(mPreviewSizeIndex);
            parameters.setPreviewSize(mSize.width, mSize.height);
            if (mUseFlashLight) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            }
            mCamera.setParameters(parameters);
            mCamera.setPreviewDisplay(mPreviewDisplay);
            mCamera.setPreviewCallback(this);

            mServer = new ServerSocket();
            // A restart binds the port again while the last clients' connections still linger.
            mServer.setReuseAddress(true);
            mServer.bind(new InetSocketAddress(mPort));
            mServerThread = new Thread(new Runnable() {
                public void run() {
                    acceptClients();
                }
            }, TAG + " server");
            mServerThread.start();

            // Starting the preview last means that a failed bind jumps to the catch block before
            // any frame flows, and previewSuccess stays false.
            mCamera.startPreview();
            previewSuccess = true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Camera " + mCameraIndex + " could not be streamed", e);
            // Tears down only what was set up, because each step there checks for null first.
            stopStreaming();
        }
    }

    private void stopStreaming() {
        if (mCamera != null) {
            // Clearing the callback first stops onPreviewFrame from receiving frames from a camera
            // that is being released.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        if (mServer != null) {
            // Closing the socket makes the blocked accept throw, which ends acceptClients.
            closeQuietly(mServer);
            // The port is free again only once the accept blocked on it has returned.
            join(mServerThread);
            mServer = null;
        }
        // Clients are closed only after the accept thread has returned, so no socket can be added
        // after the list is cleared.
        for (Socket client : mClients) {
            closeQuietly(client);
        }
        mClients.clear();
    }

    private void acceptClients() {
        while (true) {
            Socket client;
            try {
                client = mServer.accept();
            } catch (IOException e) {
                return; // closed by stopStreaming
            }
            try {
                // The response header goes out before the socket joins mClients, so no frame part
                // can come ahead of it; each part then opens with the boundary line "--frame".
                client.getOutputStream().write(("HTTP/1.0 200 OK\r\nCache-Control: no-cache\r\n"
                        + "Content-Type: multipart/x-mixed-replace; boundary=frame\r\n\r\n").getBytes());
                mClients.add(client);
            } catch (IOException e) {
                closeQuietly(client);
            }
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames are dropped without being encoded while no one is connected.
        if (mClients.isEmpty()) {
            return;
        }
        // Encodes once per frame and sends the same bytes to every client.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        new YuvImage(data, ImageFormat.NV21, mSize.width, mSize.height, null)
                .compressToJpeg(new Rect(0, 0, mSize.width, mSize.height), mJpegQuality, jpeg);
        // The leading CRLF ends the previous part; for example, a 12345-byte JPEG gives the line
        // "Content-Length: 12345".
        byte[] header = ("\r\n--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.size()
                + "\r\n\r\n").getBytes();
        for (Socket client : mClients) {
            try {
                OutputStream out = client.getOutputStream();
                out.write(header);
                jpeg.writeTo(out);
            } catch (IOException e) { // the client went away
                // Removing during the loop is allowed because the loop iterates over the list's
                // snapshot.
                mClients.remove(client);
                closeQuietly(client);
            }
        }
    }

    private static void join(Thread thread) {
        try {
            thread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag; in that case the method returns without having waited
            // for the thread.
            Thread.currentThread().interrupt();
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
