/*
 * Lets the user set an observer name and pick or add a survey name, then hands both back to the
 * calling screen. onCreate fills the two fields from the extras "observer" and "surveyname" and
 * lists the keys of ToolsUtility.dataSetting. Tapping a row copies its name into the survey field.
 * The add button opens a text dialog whose OK text is kept in addTextDialogString and read by the
 * dismiss listener, which lists the name and passes it to ToolsUtility.addNewSurvey. Pressing back
 * returns both fields with RESULT_OK.
 */
package jp.ac.galmelix.ktajima.llservey;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

public class SurveySettingActivity extends AppCompatActivity {

    private  EditText userNameLabel;
    private EditText surveyNameLabel;
    private ListView listView;
    private ArrayAdapter<String> surveyListAdapter;
    private String addTextDialogString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey_setting);

        userNameLabel = findViewById(R.id.editText_observer);
        surveyNameLabel = findViewById(R.id.surveyName);
        // Not focusable, so the keyboard cannot edit it; its text comes only from the intent, a
        // list tap or the new-survey dialog.
        surveyNameLabel.setFocusable(false);

        Intent intent = this.getIntent();
        if(intent!=null){
            if(intent.hasExtra("observer"))
                userNameLabel.setText(intent.getStringExtra("observer"));
            if(intent.hasExtra("surveyname"))
                surveyNameLabel.setText(intent.getStringExtra("surveyname"));
        }

        // Row order follows the key iteration order of ToolsUtility.dataSetting.
        final ArrayList<String> surveys = new ArrayList<String>();
        surveys.addAll(ToolsUtility.dataSetting.keySet());

        listView = findViewById(R.id.listView_survey);
        surveyListAdapter =  new ArrayAdapter<String>(this, R.layout.textlist);
        for(String surveyName : surveys){
            surveyListAdapter.add(surveyName);
        }
        listView.setAdapter(surveyListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter holds exactly the rows shown, including names added later, so
                // position maps straight to a name.
                String sname = surveyListAdapter.getItem(position);
                Log.i("sname",sname);
                listElementClicked(sname);
            }
        });

        Button addNewSurveyButton = findViewById(R.id.button_newservey);
        addNewSurveyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newSurveyButtonClicked(v);
            }
        });
    }

    private void newSurveyButtonClicked(View v){
        // The dismiss listener runs however the dialog closes (OK, Cancel or back), so
        // newSurveyNameFixed tells these apart only by the stored text.
        openAddTextDialog("Input new Survey Name", new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog) {
                newSurveyNameFixed();
            }
        });
    }

    private void newSurveyNameFixed() {
        // Null means the dialog closed without OK; OK on a blank field still gives "" and is
        // added, and a name already listed is added as a second row.
        if(addTextDialogString!=null){
            surveyListAdapter.add(addTextDialogString);
            surveyNameLabel.setText(addTextDialogString);
            ToolsUtility.addNewSurvey(addTextDialogString);
        }

    }

    private void openAddTextDialog(String title, DialogInterface.OnDismissListener listener){
        // Reset first so text from an earlier dialog is not mistaken for this one's OK.
        addTextDialogString=null;
        final EditText editView = new EditText(this);
        Dialog dialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(title)
                .setView(editView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The button handler runs before the dialog is dismissed, so the dismiss
                        // listener already sees this text.
                        addTextDialogString = editView.getText().toString();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
        // Set after show(); this still works because dismissal only follows a later user action.
        dialog.setOnDismissListener(listener);
    }

    private void listElementClicked(String surveyName) {
        surveyNameLabel.setText(surveyName);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_survey_setting, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed(){
        Intent intent =new Intent();
        intent.putExtra("observer",userNameLabel.getText().toString());
        // The survey name goes back under ToolsUtility.IntentKey_SurveyID, not under the
        // "surveyname" key read in onCreate, and RESULT_OK is set even if nothing changed.
        intent.putExtra(ToolsUtility.IntentKey_SurveyID,surveyNameLabel.getText().toString());
        setResult(RESULT_OK,intent);
        finish();
    }
}
