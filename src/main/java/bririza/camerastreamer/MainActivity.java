/*
 * Shows a full-screen camera preview and runs a CameraStreamer that serves it on port 8080 at the
 * device's first non-loopback IPv4 address, which is shown as a URL. Streaming is gated by the
 * preview surface: it can start only between surfaceCreated and surfaceDestroyed, and it also
 * stops and starts with onPause and onResume. Each setting change (camera index, flash,
 * resolution) stops the current streamer and builds a new one with the updated fields. Once a
 * preview succeeds, the resolution spinner is filled from CameraDetails, and picking an entry
 * resizes the SurfaceView and restarts streaming with that index.
 */
package bririza.camerastreamer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import bririza.camerastreamer.tool.CameraDetails;
import bririza.camerastreamer.tool.CameraStreamer;

/**
 * Implements SurfaceHolder.Callback so the surface lifecycle, not only the activity lifecycle,
 * decides when a streamer may exist.
 */
public class MainActivity extends Activity implements SurfaceHolder.Callback {
    private static final String TAG = "MainActivity";
    /**
     * Acquired once in UiCasting and released in onDestroy, so the screen stays on (dimmed) for
     * the whole life of the activity.
     */
    protected PowerManager.WakeLock mWakeLock;
    private SurfaceHolder mPreviewDisplay = null;
    private String mIpAddress = "";
    private FloatingActionButton ChangeCamera, flashButton;
    private TextView mIpAddressView = null;
    private Spinner Spinner_ImageSize;
    private SurfaceView CameraSurface;

    private CameraStreamer mCameraStreamer = null;
    /**
     * True only between surfaceCreated and surfaceDestroyed; while false, StartStreaming does
     * nothing.
     */
    private boolean mPreviewDisplayCreated = false;
    private boolean mRunning = false;
    /**
     * Toggled between 0 and 1 by changeCamera and passed to CameraStreamer as the camera to open.
     */
    private int mCameraIndex = 0;
    private boolean mUseFlashLight = false;
    /**
     * Shared by the URL shown on screen and the CameraStreamer, so both always agree.
     */
    private int mPort = 8080;
    private int mJpegQuality = 40;
    /**
     * Spinner position passed to CameraStreamer; the spinner rows are built in the same order as
     * CameraDetails.getResolutionList, so a position also indexes that list.
     */
    private int mPrevieSizeIndex = 0;

    private List<Camera.Size> ListDimensions;
    /**
     * Pixel size of the default display, set in onCreate and used to scale the preview view.
     */
    public static int DSI_height, DSI_width;
    private static final int REQUEST_CAMERA_PERMISSION = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);
        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");

        displayDimesions();
        // The permission request is asynchronous; setup continues and the camera is opened later
        // from the surface callback.
        askPermission(REQUEST_CAMERA_PERMISSION);
        UiCasting();

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @SuppressLint("InvalidWakeLockTag")
    private void UiCasting() {

        ChangeCamera = findViewById(R.id.flt_change_camera);
        flashButton = findViewById(R.id.floatingActionButton_flash);
        Spinner_ImageSize = findViewById(R.id.imageSizeSpinner);
        CameraSurface = findViewById(R.id.camera);
        mIpAddressView = findViewById(R.id.ip_address);

        // Registering the callback makes surfaceCreated the first point at which streaming
        // actually starts.
        mPreviewDisplay = CameraSurface.getHolder();
        mPreviewDisplay.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mPreviewDisplay.addCallback(this);

        mIpAddress = tryGetIpV4Address();

        if (mIpAddress != null) {
            mIpAddressView.setText("http://" + mIpAddress + ":" + mPort + "/");
        } else {
            String error = "<font color=#f10028 >Please Connect to Wifi and restart Application</font>";
            mIpAddressView.setText(Html.fromHtml(error));
        }

        ChangeCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeCamera();
            }
        });

        // Without the flash feature the button is disabled, so triggerFlash can only run on
        // devices that report it.
        if (hasFlashLight()) {
            flashButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_flash_off));
            flashButton.setEnabled(true);
        } else {
            flashButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_flash_not_supported));
            flashButton.setEnabled(false);

        }

        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                triggerFlash();
            }
        });

        Spinner_ImageSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The new index must be stored before restarting, because StartStreaming reads
                // mPrevieSizeIndex when it builds the streamer.
                mPrevieSizeIndex = position;
                String Resolution = getSelectedResolutions(mPrevieSizeIndex);
                setAspectRatioSurfaceView(getWidth(Resolution), getHeight(Resolution));
                StopStreaming();
                StartStreaming();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Acquired here, not in onResume, so it is held across pause and resume until onDestroy.
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Camera Streamer");
        mWakeLock.acquire();
    }

    /**
     * Requests only when not already granted; the answer arrives in onRequestPermissionsResult.
     */
    private void askPermission(int PermissionType) {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, PermissionType);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION:
                // Asks again for a denied result unless the user chose not to be asked again.
                for (int i : grantResults) {
                    if (i != PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA)) {
                        askPermission(REQUEST_CAMERA_PERMISSION);
                    }
                }
        }
    }

    private boolean hasFlashLight() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Stops first so the rebuilt streamer receives the toggled flag; the icon follows the new
     * state.
     */
    private void triggerFlash() {
        StopStreaming();
        if (mUseFlashLight) {
            mUseFlashLight = false;
            flashButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_flash_off));
        } else {
            mUseFlashLight = true;
            flashButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_flash_on));
        }
        StartStreaming();
    }

    private void changeCamera() {
        StopStreaming();
        // Clearing the flag makes the next StartStreaming schedule a refresh of the resolution
        // list, because the new camera may offer different sizes.
        CameraStreamer.previewSuccess = false;
        if (mCameraIndex == 1)
            mCameraIndex = 0;
        else
            mCameraIndex = 1;
        StartStreaming();
    }

    /**
     * Walks every interface and returns the first non-loopback IPv4 address found; IPv6 addresses
     * are skipped, and any exception ends the search with null.
     */
    private static String tryGetIpV4Address() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String ip = inetAddress.getHostAddress().toUpperCase();
                        boolean isIPv4 = inetAddress instanceof Inet4Address;
                        if (isIPv4) {
                            Log.d("IP", "##### IP : " + ip);
                            return ip;
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Builds a new CameraStreamer each time, so callers stop the previous one first; this does
     * nothing until the surface exists.
     */
    private void StartStreaming() {
        if (mPreviewDisplayCreated) {
            mCameraStreamer = new CameraStreamer(mCameraIndex, mUseFlashLight, mPort, mPrevieSizeIndex, mJpegQuality,
                    mPreviewDisplay);
            mCameraStreamer.start();

            // The preview is checked once, 500 ms later; if it has succeeded by then the spinner
            // is filled, otherwise nothing retries until the next start.
            if (!CameraStreamer.previewSuccess) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (CameraStreamer.previewSuccess) {
                            setResolutionsInSpenner();
                        }
                    }
                }, 500);
            }
        }
    }

    /**
     * Clearing the field makes repeated stops harmless and lets StartStreaming replace the
     * instance.
     */
    private void StopStreaming() {
        if (mCameraStreamer != null) {
            mCameraStreamer.stop();
            mCameraStreamer = null;
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "#### surfaceCreated: ");
        // The flag is set before starting, because StartStreaming checks it.
        mPreviewDisplayCreated = true;
        StartStreaming();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // The surface goes away, so the camera must stop writing to it.
        mPreviewDisplayCreated = false;
        StopStreaming();
    }

    protected void onResume() {
        super.onResume();
        // Resetting the flag makes this start reload the resolution list; on first launch the
        // surface usually does not exist yet, so surfaceCreated does the start.
        CameraStreamer.previewSuccess = false;
        Log.d(TAG, "## onResume: mPrevieSizeIndex : " + mPrevieSizeIndex);
        StartStreaming();
    }

    protected void onPause() {
        super.onPause();
        // Cleared so the next start is treated as a fresh preview.
        CameraStreamer.previewSuccess = false;
        Log.d(TAG, "## onPause: mPrevieSizeIndex : " + mPrevieSizeIndex);
        StopStreaming();
    }

    /**
     * Each row is "W x H" in list order, which keeps spinner positions aligned with the indexes
     * CameraStreamer receives.
     */
    public void setResolutionsInSpenner() {
        List<String> list = new ArrayList<String>();

        ListDimensions = CameraDetails.getResolutionList();

        int i = 0;
        for (Camera.Size dimens : ListDimensions) {
            Log.d(TAG, "## Resolutions Available :" + dimens.width + " x " + dimens.height);
            list.add(i, dimens.width + " x " + dimens.height);
            i = i + 1; // increment i
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.mysimple_spinner_item, list);
        dataAdapter.setDropDownViewResource(R.layout.mysimple_spinner_dropdown_item);

        Spinner_ImageSize.setAdapter(dataAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mWakeLock.release();
        StopStreaming();
    }

    /**
     * Values are taken in the current orientation, and the preview scaling uses only the height.
     */
    private void displayDimesions() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        DSI_height = displayMetrics.heightPixels;
        DSI_width = displayMetrics.widthPixels;
    }

    private String getSelectedResolutions(int i) {
        String Resolutions = (Spinner_ImageSize.getItemAtPosition(i).toString());
        Log.d(TAG, "### getSelectedResolutions: Resolutions : " + Resolutions);
        return Resolutions;
    }

    /**
     * Example: "1280 x 720" splits on " x " into ["1280", "720"], giving 1280.
     */
    private int getWidth(String Resolutions) {
        String separated[] = Resolutions.split(" x "); // this is regex
        Log.d(TAG, "## getwidth: WIDTH : " + Integer.parseInt(separated[0]));
        return Integer.parseInt(separated[0]);
    }

    /**
     * Example: "1280 x 720" gives 720 from the second part.
     */
    private int getHeight(String Resolutions) {
        String separated[] = Resolutions.split(" x "); // this is regex
        Log.d(TAG, "## getHeight: HEIGHT : " + Integer.parseInt(separated[1]));
        return Integer.parseInt(separated[1]);
    }

    /**
     * Fits the view to the display height and keeps the frame ratio: with a display height of 1080
     * and 1280x720, the width is 1080*1280/720 = 1920; with 480x640 it is 1080*640/480 = 1440.
     * Multiplying first keeps the integer division precise.
     */
    private void setAspectRatioSurfaceView(int ResolutionWidth, int ResolutionHeight) {
        if (ResolutionWidth > ResolutionHeight) {
            int newWidth = DSI_height * ResolutionWidth / ResolutionHeight;
            int newHeight = DSI_height;
            updateSurfaceViewSize(newWidth, newHeight);

        } else {
            int newWidth = DSI_height * ResolutionHeight / ResolutionWidth;
            int newHeight = DSI_height;
            updateSurfaceViewSize(newWidth, newHeight);
        }
    }

    /**
     * Posts to the UI thread so the layout change is applied there whatever thread calls this.
     */
    private void updateSurfaceViewSize(final int viewWidth, final int viewHeight) {
        Log.d(TAG, "## DSI width : " + DSI_width + " height : " + DSI_height);
        Log.d(TAG, "## Surface Width : " + viewWidth + " Surface Height : " + viewHeight);

        runOnUiThread(new Runnable() {
            public void run() {
                CameraSurface.setLayoutParams(new FrameLayout.LayoutParams(viewWidth, viewHeight));
            }
        });
    }

    /**
     * Starts the other app if its launch intent resolves; otherwise opens its store page.
     */
    private void launchCameraStreamer() {
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.example.camerastreamwifipro");
        if (launchIntent != null) {
            startActivity(launchIntent);//null pointer check in case package name was not found
        } else {
            openPlaystoreCameraStream();
        }
    }

    private void openPlaystoreCameraStream() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.camerastreamwifipro"));
        startActivity(i);
    }
}
