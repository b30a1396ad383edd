package jp.ac.galmelix.ktajima.llservey;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The launcher: chooses the survey through SurveySettingActivity, then lists its targets and opens
 * shootingActivity for a new or a listed target.
 */
public class MainActivity extends AppCompatActivity {
    public static final int SurveySettingActivityCalled = 100;
    public static final int shootingActivityCalled = 200;
    private TextView surveyLabel;
    private ArrayAdapter<String> targetListAdapter;
    private String observer = "";
    private String surveyID = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        surveyLabel = findViewById(R.id.textView_survey);
        Button settingButton = findViewById(R.id.button_setting);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSurveySetting();
            }
        });
        Button newTargetButton = findViewById(R.id.button_newtarget);
        newTargetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openShooting(null);
            }
        });

        ListView listView = findViewById(R.id.listView_target);
        targetListAdapter = new ArrayAdapter<String>(this, R.layout.textlist);
        listView.setAdapter(targetListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openShooting(targetListAdapter.getItem(position));
            }
        });

        // Pictures need a survey, so the setting screen comes first.
        if(savedInstanceState == null){
            openSurveySetting();
        }
    }

    private void openSurveySetting(){
        Intent intent = new Intent(this, SurveySettingActivity.class);
        intent.putExtra("observer", observer);
        intent.putExtra("surveyname", surveyID);
        startActivityForResult(intent, SurveySettingActivityCalled);
    }

    /**
     * A null targetID opens a new target.
     */
    private void openShooting(String targetID){
        Intent intent = new Intent(this, shootingActivity.class);
        intent.putExtra(ToolsUtility.IntentKey_SurveyID, surveyID);
        if(targetID != null){
            intent.putExtra(ToolsUtility.IntentKey_PictureTargetID, targetID);
        }
        startActivityForResult(intent, shootingActivityCalled);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode != RESULT_OK){
            return;
        }
        if(requestCode == SurveySettingActivityCalled){
            observer = data.getStringExtra("observer");
            surveyID = data.getStringExtra(ToolsUtility.IntentKey_SurveyID);
            ToolsUtility.startSurvey(surveyID);
            surveyLabel.setText(observer + " / " + surveyID);
        } else if(requestCode == shootingActivityCalled && data.hasExtra("continue")){
            openShooting(null);
        }
        targetListAdapter.clear();
        targetListAdapter.addAll(ToolsUtility.getTargetList());
    }
}
