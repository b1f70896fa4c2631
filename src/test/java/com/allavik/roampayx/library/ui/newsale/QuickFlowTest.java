/*
 * Drives the QuickFlow capture screen by feeding its open camera a generated QR preview frame. The
 * first code's amount is refused on the review screen, and a rescan goes back to capture. The
 * second code is accepted and starts a sale. A camera is registered with the shadow and the camera
 * permission is granted before sign-in; tearDown clears the camera list and takes the screens
 * down.
 */
package com.allavik.roampayx.library.ui.newsale;

import static com.allavik.roampayx.library.ui.newsale.TenderTest.click;
import static com.allavik.roampayx.library.ui.newsale.TenderTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.allavik.player.android.threex.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.math.BigDecimal;

import app.payment.tender.FragmentDescriptor;
import app.payment.tender.QuickFlowCaptureFragment;
import app.payment.tender.ReviewFragment;
import app.payment.tender.TenderPickerFragment;

/** QuickFlow: a payment code read by the camera, its review, then the sale; with the biller account, whose profile enables it. */
@RunWith(RobolectricTestRunner.class)
public class QuickFlowTest {

    private MainActivity home;

    @After
    public void tearDown() {
        // The camera info added by the test is static in the shadow, so it is cleared here for the
        // next test.
        ShadowCamera.clearCameraInfo();
        MainActivityTest.reset();
    }

    private Fragment screen() {
        return home.getSupportFragmentManager().findFragmentById(R.id.activity_main_container);
    }

    /** One preview frame (NV21) of the camera the capture screen has open, showing a QR code that holds text. */
    private void showCode(String text) throws Exception {
        // Works only while the capture screen is showing and has its camera open; the frame is
        // sized to that camera's preview.
        Camera camera = ((QuickFlowCaptureFragment) screen()).camera;
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is drawn at the full preview size, so each pixel of the frame maps to one
        // BitMatrix cell.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        // NV21 holds a full-size luma plane followed by a half-size interleaved chroma plane; at
        // 640 by 480 that is 307200 plus 153600 bytes, 460800 in all.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int i = 0; i < frame.length; i++) {
            // Each luma byte gets 16 for a set cell and 235 for an unset one, read at column i %
            // width and row i / width; every chroma byte gets 128.
            frame[i] = i >= size.width * size.height ? (byte) 128 : code.get(i % size.width, i / size.width) ? (byte) 16 : (byte) 235;
        }
        // Hands the frame to the preview callback the screen registered, then settles so the
        // decode and the screen change can finish.
        shadowOf(camera).invokePreviewCallback(frame);
        TenderTest.settle();
    }

    @Test
    public void aScannedCodeIsReviewedAndStartsTheSaleOfItsAmount() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        home = MainActivityTest.signIn("biller", "Biller123!");
        ListView drawer = home.findViewById(R.id.navigationdrawer_list);
        // Row 1 is first checked to be the QuickFlow entry, so a changed drawer order fails here
        // instead of opening some other screen.
        assertEquals(QuickFlowCaptureFragment.class, ((FragmentDescriptor) drawer.getItemAtPosition(1)).fragmentClass);
        shadowOf(drawer).performItemClick(1);
        MainActivityTest.idle();
        click(screen().getView(), R.id.quickflow_capture_button_camera);

        // an amount needs two decimals: the review offers a rescan
        showCode("{\"Account\":\"ACME-1001\",\"Invoice\":\"INV42\",\"Amount\":\"12.5\"}");
        assertTrue(screen() instanceof ReviewFragment);
        View review = screen().getView();
        assertEquals(View.VISIBLE, review.findViewById(R.id.quickflow_review_error_text).getVisibility());
        assertEquals(View.GONE, review.findViewById(R.id.quickflow_review_button_next).getVisibility());
        click(review, R.id.quickflow_review_button_rescan);
        assertTrue(screen() instanceof QuickFlowCaptureFragment);

        showCode("{\"Account\":\"ACME-1001\",\"Invoice\":\"INV42\",\"Amount\":\"12.50\"}");
        review = screen().getView();
        assertEquals("ACME-1001", text(review, R.id.quickflow_summary_section_value_customref));
        assertEquals("INV42", text(review, R.id.quickflow_summary_section_value_invoiceid));
        assertEquals("USD12.50", text(review, R.id.quickflow_summary_section_value_total));
        click(review, R.id.quickflow_review_button_next);
        assertTrue(screen() instanceof TenderPickerFragment);
        assertEquals("USD12.50", text(home.getWindow().getDecorView(), R.id.menu_action_item_cart_total_text));
        // Uses compareTo rather than equals, because BigDecimal equals also compares scale.
        assertEquals(0, new BigDecimal("12.50").compareTo(home.sale.getApprovedAmount()));
        // the account and invoice go with the sale as its custom reference and invoice number
        assertEquals("ACME-1001", home.sale.mode.hint);
        assertEquals("INV42", home.sale.mode.label);
    }
}
