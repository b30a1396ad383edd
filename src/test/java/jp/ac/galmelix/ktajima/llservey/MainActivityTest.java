package jp.ac.galmelix.ktajima.llservey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() {
        Fixture.reset();
    }

    /** From the launcher through a new survey, a target, reopening it and "continue". */
    @Test
    public void userGoesFromLaunchThroughSurveyTargetsAndReopen() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("jp.ac.galmelix.ktajima.llservey");
        Activity main = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        Intent settingRequest = Fixture.nextStarted(main);
        assertEquals(SurveySettingActivity.class.getName(), settingRequest.getComponent().getClassName());
        SurveySettingActivity setting = Robolectric.buildActivity(SurveySettingActivity.class, settingRequest)
                .setup().get();
        ((EditText) setting.findViewById(R.id.editText_observer)).setText("tajima");
        setting.findViewById(R.id.button_newservey).performClick();
        Fixture.answerDialog("river", DialogInterface.BUTTON_POSITIVE);
        setting.onBackPressed();
        Fixture.handBack(main, settingRequest, setting);
        assertEquals("tajima / river", ((TextView) main.findViewById(R.id.textView_survey)).getText().toString());

        main.findViewById(R.id.button_newtarget).performClick();
        Intent shootingRequest = Fixture.nextStarted(main);
        shootingActivity shooting = Robolectric.buildActivity(shootingActivity.class, shootingRequest).setup().get();
        assertEquals("river", shooting.surveyID);
        Fixture.fix(shooting, 35.5, 139.25);
        Fixture.takePicture(shooting, "a.jpg");
        shooting.onBackPressed();
        Fixture.handBack(main, shootingRequest, shooting);
        ListView targets = main.findViewById(R.id.listView_target);
        assertEquals(1, targets.getAdapter().getCount());
        assertEquals(shooting.myTargetName, targets.getAdapter().getItem(0));
        assertEquals(1, Fixture.dataList("river").size());

        shadowOf(targets).performItemClick(0);
        Intent reopenRequest = Fixture.nextStarted(main);
        assertEquals(shooting.myTargetName, reopenRequest.getStringExtra(ToolsUtility.IntentKey_PictureTargetID));
        shootingActivity reopened = Robolectric.buildActivity(shootingActivity.class, reopenRequest).setup().get();
        assertEquals("1/1", ((TextView) reopened.findViewById(R.id.piccount)).getText().toString());
        reopened.onBackPressed();
        List<String> lines = Fixture.dataList("river");
        assertEquals(1, lines.size());
        assertTrue(lines.get(0), lines.get(0).matches("1,river,a\\.jpg,[^,]+,35\\.5,139\\.25,0\\.0," + shooting.myTargetName));

        main.findViewById(R.id.button_newtarget).performClick();
        Intent nextRequest = Fixture.nextStarted(main);
        shootingActivity next = Robolectric.buildActivity(shootingActivity.class, nextRequest).setup().get();
        next.findViewById(R.id.button_list).performClick();
        Fixture.handBack(main, nextRequest, next);
        Intent continued = Fixture.nextStarted(main);
        assertEquals(shootingActivity.class.getName(), continued.getComponent().getClassName());
        assertEquals("river", continued.getStringExtra(ToolsUtility.IntentKey_SurveyID));
    }
}
