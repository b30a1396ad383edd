package jp.ac.galmelix.ktajima.llservey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SurveySettingActivityTest {
    private File base;
    private SurveySettingActivity setting;
    private ListView list;

    @Before
    public void setUp() {
        base = Fixture.reset();
        ToolsUtility.dataSetting.put("lake", new SurveyData("lake"));
        ToolsUtility.dataSetting.put("river", new SurveyData("river"));
        setting = Robolectric.buildActivity(SurveySettingActivity.class,
                new Intent().putExtra("observer", "tajima").putExtra("surveyname", "lake")).setup().get();
        list = setting.findViewById(R.id.listView_survey);
    }

    private String surveyName() {
        return ((EditText) setting.findViewById(R.id.surveyName)).getText().toString();
    }

    /** The known surveys are listed; a tap fills the name; back returns observer and surveyID. */
    @Test
    public void tappedSurveyGoesBackWithTheObserver() {
        assertEquals("lake", surveyName());
        assertEquals(2, list.getAdapter().getCount());
        int river = "river".equals(list.getAdapter().getItem(0)) ? 0 : 1;
        shadowOf(list).performItemClick(river);
        assertEquals("river", surveyName());

        setting.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
        Intent result = shadowOf(setting).getResultIntent();
        assertEquals("tajima", result.getStringExtra("observer"));
        assertEquals("river", result.getStringExtra("surveyID"));
    }

    /** OK adds the survey, its folder and its entry in setting.xml; Cancel adds nothing. */
    @Test
    public void newSurveyIsAddedOnOkOnly() throws Exception {
        setting.findViewById(R.id.button_newservey).performClick();
        Fixture.answerDialog("marsh", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("lake", surveyName());

        setting.findViewById(R.id.button_newservey).performClick();
        Fixture.answerDialog("marsh", DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("marsh", list.getAdapter().getItem(2));
        assertEquals("marsh", surveyName());
        assertTrue(new File(base, "marsh").isDirectory());
        String xml = new String(Files.readAllBytes(new File(base, "setting.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("<name>marsh</name>"));
    }
}
