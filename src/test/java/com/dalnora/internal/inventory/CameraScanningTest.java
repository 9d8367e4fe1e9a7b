/*
 * Checks that a camera frame showing a device code is scanned and beeped. setUp declares a back
 * camera and routes media playback into players. The test then picks the camera scanner, opens
 * scanning, and acts for the window system so the zxing view's camera starts previewing. It
 * reaches the Camera behind the view by reflection and hands it one NV21 frame built by frameOf.
 * Each wait must finish before the next step, because the framing rectangle, the preview and the
 * registered callback appear in that order.
 */
package com.dalnora.internal.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.view.TextureView;

import com.dalnora.internal.inventory.gui.activities.MainActivity;
import com.dalnora.internal.inventory.gui.fragments.CameraScannerFragment;
import com.dalnora.internal.inventory.service.ScannerType;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Job 15: Scanning with the camera. The test plays the host: the window system making the zxing
 * view's TextureView surface available (Robolectric's TextureView never does), and the camera
 * handing a preview frame of a real barcode to the callback the view registered.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraScanningTest {

    /**
     * ScannerFlows.playMedia fills this list in setUp and assertBeeped checks it, so the beep is
     * observed without real audio.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        AppTestSupport.prepareHost();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ScannerFlows.playMedia(players);
    }

    @Test
    public void cameraFrameOfADeviceBarcodeScansTheDeviceWithABeep() throws Exception {
        ActivityController<MainActivity> main = ScannerFlows.startWithImportedDevices();
        MainActivity activity = main.get();
        ScannerFlows.chooseScannerType(activity, "Camera");
        assertEquals(ScannerType.Camera, ScannerFlows.database(activity).getScannerType());

        CameraScannerFragment scanner = (CameraScannerFragment) ScannerFlows.scanner(ScannerFlows.openScanning(activity));
        BarcodeView view = scanner.getView().findViewById(R.id.zxing_barcode_surface);
        AppTestSupport.waitFor("the camera configured for the view", () -> view.getPreviewFramingRect() != null);
        makeSurfaceAvailable((TextureView) view.getChildAt(0));
        // The view exposes no Camera. Reflection therefore walks from its camera instance to the
        // manager and then to the Camera, so the shadow can be driven.
        Object manager = ReflectionHelpers.callInstanceMethod(view.getCameraInstance(), "getCameraManager");
        Camera camera = ReflectionHelpers.callInstanceMethod(manager, "getCamera");
        AppTestSupport.waitFor("the preview started", () -> shadowOf(camera).isPreviewing());
        // The shadow's previewCallback field is read by reflection, because invokePreviewCallback
        // can only deliver a frame once the view has set it.
        AppTestSupport.waitFor("a frame requested",
                () -> ReflectionHelpers.getField(shadowOf(camera), "previewCallback") != null);

        shadowOf(camera).invokePreviewCallback(frameOf(ScannerFlows.CODE, camera, view.getPreviewFramingRect()));
        ScannerFlows.assertScanned(activity, ScannerFlows.CODE);
        ScannerFlows.assertBeeped(players);

        main.pause();
        assertTrue(shadowOf(camera).isReleased());
    }

    /**
     * What the window system does when the view is drawn: gives the TextureView its surface and
     * tells the view's listener.
     */
    private static void makeSurfaceAvailable(TextureView texture) {
        SurfaceTexture surface = new SurfaceTexture(0);
        texture.setSurfaceTexture(surface);
        // The view's listener gets the texture's width and height, as the window system would pass
        // them.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, texture.getWidth(), texture.getHeight());
        AppTestSupport.idle();
    }

    /**
     * An NV21 frame of the camera's preview size: white, with a QR code of the text, black,
     * centred in the view's framing rectangle (in preview coordinates; no rotation here).
     */
    private static byte[] frameOf(String text, Camera camera, Rect framing) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is square, as large as the shorter side of the framing rectangle.
        int side = Math.min(framing.width(), framing.height());
        BitMatrix code = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 holds a full-size luma plane followed by interleaved chroma at a quarter of the
        // resolution. A 640 by 480 preview, for example, takes 640*480*3/2 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
        // Luma 255 makes the picture white and chroma 128 leaves it colourless. zxing decodes from
        // the luma plane, so the code is drawn into that plane alone.
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        // These values place the code's centre on the rectangle's centre. For a framing rectangle
        // 200 wide and 150 high centred at (320, 240), side is 150, left = 320 - 75 = 245 and top
        // = 240 - 75 = 165.
        int left = framing.centerX() - side / 2;
        int top = framing.centerY() - side / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (code.get(x, y)) {
                    // Each dark module becomes a black luma byte at row top + y and column left +
                    // x of the preview.
                    frame[(top + y) * size.width + left + x] = 0;
                }
            }
        }
        return frame;
    }
}
