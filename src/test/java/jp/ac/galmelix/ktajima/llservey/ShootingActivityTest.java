package jp.ac.galmelix.ktajima.llservey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShootingActivityTest.JpegCamera.class)
public class ShootingActivityTest {
    /** The device's camera: hands the JPEG callback the bytes of a real 40x30 picture. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        static byte[] jpeg;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpegCallback) {
            jpegCallback.onPictureTaken(jpeg, null);
        }
    }

    private shootingActivity shooting;

    @Before
    public void setUp() throws Exception {
        Fixture.reset();
        JpegCamera.jpeg = Fixture.jpeg(40, 30);
        ToolsUtility.startSurvey("forest");
        shooting = Robolectric.buildActivity(shootingActivity.class,
                new Intent().putExtra(ToolsUtility.IntentKey_SurveyID, "forest")).setup().get();
    }

    private String text(int id) {
        return ((TextView) shooting.findViewById(id)).getText().toString();
    }

    private int shownWidth() {
        return ((BitmapDrawable) ((ImageView) shooting.findViewById(R.id.imageView)).getDrawable()).getBitmap().getWidth();
    }

    /** Photo button -> CameraActivity -> shutter saves the camera's bytes and shows them as 1/1. */
    @Test
    public void photoButtonSavesTheCameraPictureAndShowsIt() throws Exception {
        assertEquals(64, shownWidth());
        shooting.findViewById(R.id.takephoto).performClick();
        Intent request = Fixture.nextStarted(shooting);
        assertEquals("forest", request.getStringExtra(ToolsUtility.IntentKey_SurveyID));
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, request).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) camera.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        camera.findViewById(R.id.button_shutter).performClick();
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        File picture = new File(shadowOf(camera).getResultIntent().getStringExtra("lastpic"));
        assertEquals(new File(ToolsUtility.outputBaseDir, "forest"), picture.getParentFile());
        assertTrue(picture.getName(), picture.getName().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.jpg"));
        assertArrayEquals(JpegCamera.jpeg, Files.readAllBytes(picture.toPath()));

        Fixture.handBack(shooting, request, camera);
        assertEquals("1/1", text(R.id.piccount));
        assertEquals(40, shownWidth());
    }

    /** Prev/next follow setCountBar; delete shows the previous picture, then the no-picture image. */
    @Test
    public void browsingAndDeletingFollowTheCounter() throws Exception {
        File first = Fixture.takePicture(shooting, "1.jpg");
        File second = Fixture.takePicture(shooting, "2.jpg");
        Fixture.takePicture(shooting, "3.jpg");
        assertEquals("3/3", text(R.id.piccount));
        assertFalse(shooting.findViewById(R.id.button_next).isEnabled());
        shooting.findViewById(R.id.button_prev).performClick();
        shooting.findViewById(R.id.button_prev).performClick();
        assertEquals("1/3", text(R.id.piccount));
        assertFalse(shooting.findViewById(R.id.button_prev).isEnabled());
        shooting.findViewById(R.id.button_next).performClick();
        assertEquals("2/3", text(R.id.piccount));
        assertTrue(shooting.findViewById(R.id.button_prev).isEnabled());
        assertTrue(shooting.findViewById(R.id.button_next).isEnabled());

        shooting.findViewById(R.id.button_delete).performClick();
        assertEquals("1/2", text(R.id.piccount));
        assertFalse(second.exists());
        shooting.findViewById(R.id.button_delete).performClick();
        shooting.findViewById(R.id.button_delete).performClick();
        assertEquals("0/0", text(R.id.piccount));
        assertFalse(first.exists());
        assertEquals(64, shownWidth());
        assertFalse(shooting.findViewById(R.id.button_delete).isEnabled());
    }

    /** A fix sets the label; pictures taken after it are saved, numbered, with that location. */
    @Test
    public void backSavesEachPictureWithTheLocationOfTheFix() throws Exception {
        Fixture.fix(shooting, 43.0625, 141.25);
        assertEquals("Location: OK (5.0 m)", text(R.id.textview_location));
        Fixture.takePicture(shooting, "1.jpg");
        Fixture.takePicture(shooting, "2.jpg");
        shooting.onBackPressed();

        List<String> lines = Fixture.dataList("forest");
        assertEquals(2, lines.size());
        String tail = ",43.0625,141.25,0.0," + shooting.myTargetName;
        assertTrue(lines.get(0), lines.get(0).startsWith("1,forest,1.jpg,") && lines.get(0).endsWith(tail));
        assertTrue(lines.get(1), lines.get(1).startsWith("2,forest,2.jpg,") && lines.get(1).endsWith(tail));
        List<DataListElement> read = ToolsUtility.openDataList("forest");
        assertEquals(2, read.size());
        assertEquals(lines.get(1), read.get(1).toString(2));
    }

    /** The map screen shows the current fix; what the user sets there becomes the pictured location. */
    @Test
    public void mapScreenSetsThePicturedLocation() throws Exception {
        Fixture.takePicture(shooting, "1.jpg");
        Fixture.fix(shooting, 35.5, 139.25);
        assertEquals("Current 35.5,139.25", setOnMap("", "1"));
        assertEquals("Current 35.5,139.25", setOnMap("36.25", "140.5"));
        assertEquals("Pictured 36.25,140.5", setOnMap("abc", "141"));

        shooting.onBackPressed();
        assertTrue(Fixture.dataList("forest").get(0).contains(",36.25,140.5,0.0,"));
    }

    /** Opens the map, checks what it shows, sets the fields and goes back; gives the place and location shown. */
    private String setOnMap(String latitude, String longitude) {
        shooting.findViewById(R.id.button_map).performClick();
        Intent request = Fixture.nextStarted(shooting);
        MapsActivity map = Robolectric.buildActivity(MapsActivity.class, request).setup().get();
        String shown = ((TextView) map.findViewById(R.id.textView_place)).getText() + " "
                + ((TextView) map.findViewById(R.id.editText_lat)).getText() + ","
                + ((TextView) map.findViewById(R.id.editText_lon)).getText();
        ((EditText) map.findViewById(R.id.editText_lat)).setText(latitude);
        ((EditText) map.findViewById(R.id.editText_lon)).setText(longitude);
        map.onBackPressed();
        Fixture.handBack(shooting, request, map);
        return shown;
    }
}
