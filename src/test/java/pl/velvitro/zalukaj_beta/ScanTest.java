/*
 * Tests the receipt scanner and its camera layer. ScanActivity talks to the panel server that
 * Host.panel returns, and the server records each endpoint call and uploaded file in its calls and
 * uploads collections, which the tests read after pumping the main looper. OCR input is given by
 * passing bitmaps keyed by frame id to onOcrPictureReceived and mocked TextBlock detections to
 * receiveDetections. The tests then check the parsed fields, the uploads and the activity's
 * result. The last two tests exercise CameraSource2 against Robolectric's camera shadow and
 * PreviewSurfaceView's touch focus on their own.
 */
package pl.velvitro.zalukaj_beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.Text;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import panel.PanelServer;
import pl.velvitro.scan.camera.CameraPreview;
import pl.velvitro.scan.camera.CameraSource2;
import pl.velvitro.scan.camera.PreviewSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * Set by open() or by the test, and read by call() and assertCancelledForGood.
     */
    private PanelServer panel;
    private ActivityController<ScanActivity> controller;

    /** Opens the scanner for a signed-in user, with both permissions, once billstorage has answered. */
    private ScanActivity open(String token) throws Exception {
        // Host.panel clears earlier calls and uploads, so lookups see only this test's requests.
        panel = Host.panel();
        User user = new User();
        user.apiToken = token;
        user.id = 42;
        // Saved before the activity is built, because it is the token the activity sends in the
        // billstorage request that follows.
        PrefUtils.setCurrentUser(user, RuntimeEnvironment.getApplication());
        // Granting both permissions before the build means no permission request is made;
        // permissionsGrantedOneByOneStartRecognition covers the other path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(ScanActivity.class).setup();
        ScanActivity activity = controller.get();
        Host.waitFor(() -> call("billstorage") != null);
        // A null token never yields a hash_id, so failedStorageShowsErrorAndCancels waits for the
        // error dialog instead.
        if (token != null) {
            // The call is recorded before it is answered: wait until the answer reached the activity.
            Host.waitFor(() -> ReflectionHelpers.getField(activity, "hash_id") != null);
        }
        return activity;
    }

    private Map<String, String> call(String endpoint) {
        // Server threads add to the list while this runs, so iteration holds its lock. The result
        // is the first call to that endpoint as a parameter map, or null if there is none.
        synchronized (panel.calls) {
            return panel.calls.stream().filter(c -> c.get("endpoint").equals(endpoint)).findFirst().orElse(null);
        }
    }

    /** What the OCR engine reports: one block, one line per string, its words side by side. */
    private static Detector.Detections<TextBlock> receipt(String... lines) {
        // Word x of line y spans left 100x to 100x+90 and top 40y to 40y+20. For example, the
        // second word of the third line has corners (100,80) to (190,100), so lines never overlap
        // and words read left to right.
        List<Text> lineTexts = new ArrayList<>();
        for (int y = 0; y < lines.length; y++) {
            List<Text> words = new ArrayList<>();
            String[] values = lines[y].split(" ");
            for (int x = 0, l = 0, t = y * 40; x < values.length; x++, l += 100) {
                Text word = mock(Text.class);
                doReturn(values[x]).when(word).getValue();
                doReturn(new Point[]{new Point(l, t), new Point(l + 90, t), new Point(l + 90, t + 20), new Point(l, t + 20)}).when(word).getCornerPoints();
                words.add(word);
            }
            Text line = mock(Text.class);
            doReturn(words).when(line).getComponents();
            lineTexts.add(line);
        }
        TextBlock block = mock(TextBlock.class);
        doReturn(lineTexts).when(block).getComponents();
        SparseArray<TextBlock> blocks = new SparseArray<>();
        blocks.put(0, block);
        // The detections carry default frame metadata and are marked as coming from an operational
        // detector.
        return new Detector.Detections<>(blocks, new Frame.Metadata(), true);
    }

    /**
     * Collects text depth-first, and each TextView contributes its text and one space. That is why
     * the expected strings end in a space, and why subclasses such as Button count as leaves.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null while no dialog exists, so waitFor can poll it without a
        // NullPointerException.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void scansReceiptAndReturnsHash() throws Exception {
        ScanActivity activity = open("tok");
        activity.findViewById(R.id.button_start).performClick();
        activity.onOcrPictureReceived(1, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        // Parsing, shown by the table below: hyphens are stripped from the NIP, decimal commas
        // become dots, the date is taken from the date-time line, the number comes after Nr wydr.
        // and the register number after Kasa.
        activity.receiveDetections(receipt("SKLEP", "NIP 525-000-00-00", "2024-03-15 12:30", "PARAGON FISKALNY",
                "Chleb 1 x 4,50 4,50 C", "SUMA PLN 4,50", "Nr wydr. 4711", "Kasa 2 Kasjer 5"));
        TextView finish = activity.findViewById(R.id.button_finish);
        // The finish button is enabled only once the parsing has filled the table.
        Host.waitFor(finish::isEnabled);
        assertEquals("Dalej", finish.getText().toString());
        assertEquals("NIP:  5250000000 DATA:  2024-03-15 NUMER:  4711 SUMA:  4.50 NR KASY:  2 ", texts(activity.findViewById(R.id.tl1)));
        assertEquals("NAZWA KOSZT Chleb 4.50 ", texts(activity.findViewById(R.id.tl2)));

        finish.performClick();
        Host.waitFor(activity::isFinishing);
        String url = panel.uploads.keySet().iterator().next();
        // The hash is the text between the first and second dot of the upload's URL.
        String hash = url.split("\\.")[1];
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(hash, shadowOf(activity).getResultIntent().getData().toString());
        assertTrue(panel.uploads.get(url).length > 0);
        // The upload is reported with its URL, and the scan is then marked finished with the hash
        // as api_id.
        assertEquals(url, call("billimagenotify").get("url"));
        assertEquals(hash, call("billmarkfinish").get("api_id"));
    }

    @Test
    public void keepsQueuedFrameAndSkipsRefusedFrameStorage() throws Exception {
        ScanActivity activity = open("tok");
        activity.findViewById(R.id.button_start).performClick();
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        activity.onOcrPictureReceived(1, picture);
        activity.receiveDetections(receipt("NIP 525-000-00-00", "SUMA PLN 4,50"));
        // The first reading uploads frame 1, after which billimagenotify is called.
        Host.waitFor(() -> call("billimagenotify") != null);

        // The same reading again: its frame goes, and the frame queued for upload stays.
        activity.onOcrPictureReceived(2, picture);
        activity.receiveDetections(receipt("NIP 525-000-00-00", "SUMA PLN 4,50"));
        // getFile is private and gives the file path for a frame id.
        File queued = ReflectionHelpers.callInstanceMethod(activity, "getFile", ClassParameter.from(int.class, 1));
        File unchanged = ReflectionHelpers.callInstanceMethod(activity, "getFile", ClassParameter.from(int.class, 2));
        Host.waitFor(() -> !unchanged.exists());
        assertTrue(queued.exists());

        // A changed reading whose frame storage is refused: that frame is not uploaded.
        activity.onOcrPictureReceived(3, picture);
        activity.receiveDetections(receipt("NIP 525-000-00-00", "SUMA PLN 5,50"));
        User user = PrefUtils.getCurrentUser(activity);
        // With an empty token the frame storage request is refused. The call is recorded with a
        // frame key, and the sleep and idle below give an upload time to happen, so one upload
        // proves it did not.
        user.apiToken = "";
        PrefUtils.setCurrentUser(user, activity);
        Host.waitFor(() -> panel.calls.stream().anyMatch(c -> c.containsKey("frame")));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, panel.uploads.size());
        assertFalse(activity.isFinishing());
    }

    /** The user grants the permission that the activity asks for. */
    private static void grant(Activity activity, String permission) {
        // The permission is granted in the shadow app first. The pending request intent is then
        // answered with the extra keys the platform uses for permission names and results.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_GRANTED}));
    }

    @Test
    public void permissionsGrantedOneByOneStartRecognition() throws Exception {
        panel = Host.panel();
        PrefUtils.setCurrentUser(new User(), RuntimeEnvironment.getApplication());
        // Built with no permissions granted, so the activity asks for each in turn.
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
        Host.waitFor(() -> call("billstorage") != null);
        View start = activity.findViewById(R.id.button_start);
        grant(activity, Manifest.permission.CAMERA);
        // Camera permission alone leaves start disabled; start is enabled only after both
        // permissions.
        assertFalse(start.isEnabled());
        grant(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(start.isEnabled());
    }

    @Test
    public void cancelReturnsCanceledAndReleasesRecognizer() throws Exception {
        ScanActivity activity = open("tok");
        TextRecognizer recognizer = mock(TextRecognizer.class);
        // The private recognizer is swapped for a mock so the test can check that destroy calls
        // release.
        ReflectionHelpers.setField(activity, "mTextRecognizer", recognizer);
        activity.findViewById(R.id.button_cancel).performClick();
        assertTrue(activity.isFinishing());
        assertCancelledForGood(activity);
        controller.pause().stop().destroy();
        // Release happens when the activity is destroyed, not when cancel is pressed.
        verify(recognizer).release();
    }

    @Test
    public void failedStorageShowsErrorAndCancels() throws Exception {
        ScanActivity activity = open(null);
        // A null token makes the panel refuse billstorage, and the activity shows this exact
        // message.
        Host.waitFor(() -> "Brak autoryzacji.".equals(dialogMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(activity::isFinishing);
        assertCancelledForGood(activity);
    }

    /** The uploader's later onUploadFinished neither marks the scan finished nor turns the result to OK. */
    private void assertCancelledForGood(ScanActivity activity) throws InterruptedException {
        // Idle, sleep and idle again give a background upload time to finish and then run its
        // main-thread callbacks.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(call("billmarkfinish"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void helpAfterSixSecondsSendsReport() throws Exception {
        ScanActivity activity = open("tok");
        activity.findViewById(R.id.button_start).performClick();
        // ScanActivity reads System.currentTimeMillis, the real clock here: app classes are not instrumented.
        Thread.sleep(6000);
        // A detection pass after the six seconds is what makes the help button appear.
        activity.receiveDetections(receipt("NIP 525-000-00-00"));
        View help = activity.findViewById(R.id.button_err);
        Host.waitFor(() -> help.getVisibility() == View.VISIBLE);
        help.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.errlay).getVisibility());
        ((EditText) activity.findViewById(R.id.error_text_edit)).setText("Nie czyta sumy");
        activity.findViewById(R.id.error_send_button).performClick();
        Host.waitFor(() -> "Dziękujemy za przesłanie zgłoszenia.".equals(dialogMessage()));
        // The report text typed by the user is sent unchanged as billerror's text parameter.
        assertEquals("Nie czyta sumy", call("billerror").get("text"));
    }

    /** A detector of the test's own: it keeps the frames it gets. */
    static class FrameDetector extends Detector<Object> {
        /**
         * detect runs on the camera source's processing thread while the test reads the list, so a
         * copy-on-write list is used.
         */
        final List<Frame> frames = new CopyOnWriteArrayList<>();

        @Override
        public SparseArray<Object> detect(Frame frame) {
            frames.add(frame);
            return new SparseArray<>();
        }
    }

    @Test
    public void cameraSourceFeedsFramesFlashFocusAndReleases() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo()); // facing back
        FrameDetector detector = new FrameDetector();
        // The mocked processor receives the detection results, which are always empty here.
        detector.setProcessor(mock(Detector.Processor.class));
        Map<Integer, Bitmap> pictures = new ConcurrentHashMap<>();
        CameraSource2 source = new CameraSource2.Builder(RuntimeEnvironment.getApplication(), detector)
                .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(320, 240)
                .setOcrPictureListener(pictures::put)
                .build();
        SurfaceView surface = new SurfaceView(RuntimeEnvironment.getApplication());
        SurfaceHolder holder = surface.getHolder();
        source.start(holder);
        // The private camera field is read so the test can drive its shadow.
        Camera camera = ReflectionHelpers.getField(source, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(holder, shadowOf(camera).getPreviewDisplay());

        // A red 320x240 NV21 frame: the Y plane, then V and U pairs.
        byte[] nv21 = new byte[320 * 240 * 3 / 2];
        // The sizes follow NV21: 320*240 = 76800 luma bytes, then 38400 bytes of V/U pairs, 115200
        // bytes in all.
        Arrays.fill(nv21, 0, 320 * 240, (byte) 82);
        for (int i = 320 * 240; i < nv21.length; i += 2) {
            nv21[i] = (byte) 240;
            nv21[i + 1] = (byte) 90;
        }
        // Frame ids count up from 1, one per accepted frame.
        for (int n = 1; n <= 2; n++) {
            int count = n;
            // A frame coming while the last one is processed is dropped: offer it again.
            Host.waitFor(() -> {
                if (detector.frames.size() < count) {
                    shadowOf(camera).invokePreviewCallback(nv21);
                }
                return detector.frames.size() >= count;
            });
        }
        Frame.Metadata first = detector.frames.get(0).getMetadata();
        assertEquals(Arrays.asList(1, 320, 240, ImageFormat.NV21), Arrays.asList(first.getId(), first.getWidth(), first.getHeight(), first.getFormat()));
        assertEquals(2, detector.frames.get(1).getMetadata().getId());
        // The picture listener receives frame 1 converted to a full-size bitmap, checked as red at
        // one pixel.
        Bitmap picture = pictures.get(1);
        assertEquals(Arrays.asList(320, 240, Color.RED), Arrays.asList(picture.getWidth(), picture.getHeight(), picture.getPixel(5, 5)));

        // Torch is refused and ON is accepted; the accepted mode is written to the camera's
        // parameters.
        assertFalse(source.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH));
        assertTrue(source.setFlashMode(Camera.Parameters.FLASH_MODE_ON));
        assertEquals(Camera.Parameters.FLASH_MODE_ON, camera.getParameters().getFlashMode());

        // The focus area is passed to the camera unchanged, and the autofocus result is forwarded
        // to the given callback.
        Rect area = new Rect(-100, -100, 100, 100);
        Camera.AutoFocusCallback focused = mock(Camera.AutoFocusCallback.class);
        source.doTouchFocus(area, focused);
        assertEquals(area, camera.getParameters().getFocusAreas().get(0).rect);
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        verify(focused).onAutoFocus(true, camera);

        // The callback list is copied so callbacks may change the original while it is walked;
        // surface destruction must release the camera.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceDestroyed(holder);
        }
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void touchBecomesFocusArea() {
        PreviewSurfaceView view = new PreviewSurfaceView(RuntimeEnvironment.getApplication(), null);
        view.layout(0, 0, 200, 400);
        CameraPreview preview = mock(CameraPreview.class);
        view.setListener(preview);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 190, 100, 0));
        // In a 200x400 view, a touch at (190,100) must become this focus rectangle, which is given
        // in camera focus coordinates, not view pixels.
        verify(preview).doTouchFocus(new Rect(400, -750, 1000, -250));
    }
}
