package com.dalnora.internal.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.dalnora.internal.inventory.gui.activities.MainActivity;
import com.dalnora.internal.inventory.gui.fragments.CameraScannerFragment;
import com.dalnora.internal.inventory.service.ScannerType;
import com.journeyapps.barcodescanner.BarcodeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 15: Scanning with the camera. Robolectric's TextureView never makes its surface available,
 * so the zxing view never starts the preview nor registers a preview callback, and no frame can
 * reach its decoder: the test checks the camera's part up to there.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraScanningTest {

    @Before
    public void setUp() {
        AppTestSupport.prepareHost();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    @Test
    public void cameraTypeOpensTheCameraForTheBarcodeViewAndReleasesItOnPause() throws Exception {
        ActivityController<MainActivity> main = ScannerFlows.startWithImportedDevices();
        MainActivity activity = main.get();
        ScannerFlows.chooseScannerType(activity, "Camera");
        assertEquals(ScannerType.Camera, ScannerFlows.database(activity).getScannerType());

        CameraScannerFragment scanner = (CameraScannerFragment) ScannerFlows.scanner(ScannerFlows.openScanning(activity));
        BarcodeView view = scanner.getView().findViewById(R.id.zxing_barcode_surface);
        AppTestSupport.waitFor("the camera configured for the view", () -> view.getPreviewFramingRect() != null);
        Object manager = ReflectionHelpers.callInstanceMethod(view.getCameraInstance(), "getCameraManager");
        Camera camera = ReflectionHelpers.callInstanceMethod(manager, "getCamera");
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertFalse(shadowOf(camera).isReleased());

        main.pause();
        assertTrue(shadowOf(camera).isReleased());
    }
}
