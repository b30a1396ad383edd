package jp.ac.galmelix.ktajima.llservey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.widget.Button;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TagsActivityTest {
    /** A recorder that fails to prepare, as a device's does when it can't take the output file. */
    @Implements(MediaRecorder.class)
    public static class UnpreparableRecorder extends ShadowMediaRecorder {
        @Implementation
        protected void prepare() {
            throw new IllegalStateException("output file can't be opened");
        }
    }

    private shootingActivity shooting;
    private Intent tagsRequest;
    private TagsActivity tags;

    @Before
    public void setUp() {
        Fixture.reset();
        ToolsUtility.addNewSurvey("bog");
        ToolsUtility.startSurvey("bog");
        shooting = Robolectric.buildActivity(shootingActivity.class,
                new Intent().putExtra(ToolsUtility.IntentKey_SurveyID, "bog")).setup().get();
        shooting.findViewById(R.id.button_tags).performClick();
        tagsRequest = Fixture.nextStarted(shooting);
        tags = Robolectric.buildActivity(TagsActivity.class, tagsRequest).setup().get();
    }

    private void pick(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Fixture.idle();
    }

    private Button button(int id) {
        return tags.findViewById(id);
    }

    /** Typed and picked tags show in the grid, go to <target>.txt, and reach setting.xml on return. */
    @Test
    public void tagsAreShownSavedAndRemembered() throws Exception {
        tags.findViewById(R.id.button_addtag).performClick();
        Fixture.answerDialog("color", DialogInterface.BUTTON_POSITIVE);
        Fixture.answerDialog("red", DialogInterface.BUTTON_POSITIVE);
        tags.findViewById(R.id.button_addtag).performClick();
        pick(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixture.idle();
        Fixture.answerDialog("blue", DialogInterface.BUTTON_POSITIVE);

        GridView grid = tags.findViewById(R.id.gridView_tag);
        assertEquals(4, grid.getAdapter().getCount());
        assertEquals("color", grid.getAdapter().getItem(2));
        assertEquals("blue", grid.getAdapter().getItem(3));
        File tagFile = new File(ToolsUtility.outputDir, shooting.myTargetName + ".txt");
        assertEquals(Collections.singletonList("color\tblue"), Files.readAllLines(tagFile.toPath()));

        tags.findViewById(R.id.button_addtag).performClick();
        pick(0);
        pick(0);
        assertEquals(4, grid.getAdapter().getCount());
        assertEquals("red", grid.getAdapter().getItem(3));

        tags.onBackPressed();
        Fixture.handBack(shooting, tagsRequest, tags);
        assertEquals(Arrays.asList("red", "blue"),
                ToolsUtility.getSettingData().get("bog").getTagElements().get("color"));
    }

    /** Record and play toggle their buttons; play needs the recorded <target>.3gp. */
    @Test
    public void voiceMemoRecordsAndPlaysTheTargetsFile() throws Exception {
        File voice = new File(ToolsUtility.outputDir, shooting.myTargetName + ".3gp");
        button(R.id.button_voiceplay).performClick();
        assertEquals("No recorded file", ShadowToast.getTextOfLatestToast());
        assertEquals("PLAY", button(R.id.button_voiceplay).getText().toString());

        button(R.id.button_voicerecord).performClick();
        assertEquals("STOP", button(R.id.button_voicerecord).getText().toString());
        assertFalse(button(R.id.button_voiceplay).isEnabled());
        MediaRecorder recorder = ReflectionHelpers.getField(tags, "voiceRecorder");
        assertEquals(voice.getPath(), shadowOf(recorder).getOutputPath());
        button(R.id.button_voicerecord).performClick();
        assertEquals("Recorded", ShadowToast.getTextOfLatestToast());
        assertEquals("RECORD", button(R.id.button_voicerecord).getText().toString());
        assertTrue(button(R.id.button_voiceplay).isEnabled());

        Files.write(voice.toPath(), new byte[] {1});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        button(R.id.button_voiceplay).performClick();
        assertEquals("STOP", button(R.id.button_voiceplay).getText().toString());
        assertFalse(button(R.id.button_voicerecord).isEnabled());
        button(R.id.button_voiceplay).performClick();
        assertEquals("PLAY", button(R.id.button_voiceplay).getText().toString());
        assertTrue(button(R.id.button_voicerecord).isEnabled());
    }

    /** A recording or a voice file that fails to prepare leaves both buttons ready to try again. */
    @Test
    @Config(shadows = UnpreparableRecorder.class)
    public void failedPrepareLeavesTheButtonsAsTheyWere() throws Exception {
        button(R.id.button_voicerecord).performClick();
        assertEquals("RECORD", button(R.id.button_voicerecord).getText().toString());
        assertTrue(button(R.id.button_voiceplay).isEnabled());

        File voice = new File(ToolsUtility.outputDir, shooting.myTargetName + ".3gp");
        Files.write(voice.toPath(), new byte[] {1});
        ShadowMediaPlayer.addException(DataSource.toDataSource(voice.getPath()), new IOException("corrupt"));
        button(R.id.button_voiceplay).performClick();
        assertEquals("PLAY", button(R.id.button_voiceplay).getText().toString());
        assertTrue(button(R.id.button_voicerecord).isEnabled());
    }

    /** Back while recording or playing stops and releases the recorder or player. */
    @Test
    public void backReleasesTheRecorderAndThePlayer() throws Exception {
        button(R.id.button_voicerecord).performClick();
        MediaRecorder recorder = ReflectionHelpers.getField(tags, "voiceRecorder");
        tags.onBackPressed();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());

        File voice = new File(ToolsUtility.outputDir, shooting.myTargetName + ".3gp");
        Files.write(voice.toPath(), new byte[] {1});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        tags = Robolectric.buildActivity(TagsActivity.class, tagsRequest).setup().get();
        button(R.id.button_voiceplay).performClick();
        MediaPlayer player = ReflectionHelpers.getField(tags, "voicePlayer");
        tags.onBackPressed();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}
