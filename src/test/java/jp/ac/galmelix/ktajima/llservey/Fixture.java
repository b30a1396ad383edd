package jp.ac.galmelix.ktajima.llservey;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

/** Test helpers: a fresh LLPictures folder and survey state, and the hand-offs between screens. */
final class Fixture {
    private Fixture() {}

    /** ToolsUtility keeps static state across tests; each test starts from an empty LLPictures. */
    static File reset() {
        ToolsUtility.outputBaseDir = new File(Environment.getExternalStorageDirectory(), "LLPictures");
        ToolsUtility.outputBaseDir.mkdirs();
        ToolsUtility.outputDir = null;
        ToolsUtility.dataSetting = new HashMap<String, SurveyData>();
        ToolsUtility.DataListElements = new ArrayList<DataListElement>();
        ToolsUtility.TagValueList = new HashMap<String, ArrayList<String>>();
        return ToolsUtility.outputBaseDir;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types text into the latest text dialog and presses one of its buttons. */
    static void answerDialog(String text, int whichButton) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(whichButton).performClick();
        idle();
    }

    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** Hands the finished child's result back to the activity that started it with request. */
    static void handBack(Activity parent, Intent request, Activity child) {
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
    }

    /** The camera result: a picture file handed back as "lastpic" after the photo button. */
    static File takePicture(shootingActivity shooting, String name) throws IOException {
        shooting.findViewById(R.id.takephoto).performClick();
        Intent request = nextStarted(shooting);
        File picture = ToolsUtility.makePictureFileName(shooting.surveyID, name);
        picture.getParentFile().mkdirs();
        Files.write(picture.toPath(), jpeg(40, 30));
        shadowOf(shooting).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("lastpic", picture.getPath()));
        return picture;
    }

    /** A location fix as the GPS provider would deliver it. */
    static void fix(Activity activity, double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    static byte[] jpeg(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    static List<String> dataList(String survey) throws IOException {
        return Files.readAllLines(new File(ToolsUtility.outputBaseDir, survey + "/datalist.txt").toPath(),
                StandardCharsets.UTF_8);
    }
}
