/*
 * Shows the key/value tags of one target, lets the user add or change them through chained
 * dialogs, and records or plays a voice note for that target. The target comes from the
 * ToolsUtility.IntentKey_PictureTargetID extra and is passed to ToolsUtility to load and save the
 * tag map and to locate the voice file. Adding a tag runs addTagButtonClicked, then
 * tagKeySelected, then tagValueSelected. Dialogs hand results to the next step through
 * addTextDialogString, chooseTextDialogString and selectedTagKey, read in dismiss listeners.
 * Recording and playback are toggles, each disabling the other's button while running.
 */
package jp.ac.galmelix.ktajima.llservey;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class TagsActivity extends AppCompatActivity {

    private GridView tagList;
    private Button addTagButton;
    private Button voiceRecordButton;
    private Button voicePlayButton;
    private ArrayAdapter<String> tagListAdapter;
    /**
     * Text typed into the latest add-text dialog; null until its OK button is pressed.
     */
    private String addTextDialogString;
    /**
     * Item tapped in the latest choose dialog; null if it closed any other way.
     */
    private String  chooseTextDialogString;
    /**
     * The single current value for each key of this target; replaced in onCreate by the map loaded
     * for targetID.
     */
    private HashMap<String,String> tagListMap = new HashMap<>();
    private MediaRecorder voiceRecorder;
    private MediaPlayer voicePlayer;
    /**
     * Stays null when the intent lacks the extra, and is then passed to ToolsUtility as null.
     */
    private String targetID;
    /**
     * Set by tagKeySelected and read by tagValueSelected, so a value is stored only after a key
     * step has run.
     */
    private String selectedTagKey;
    private String selectedTagValue;
    /**
     * Each flag is true between a successful start and the matching stop of its recorder or
     * player.
     */
    boolean voiceRecording = false;
    boolean voicePlaying = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tags);

        Intent intent = getIntent();
        if(intent!=null&&intent.hasExtra(ToolsUtility.IntentKey_PictureTargetID)) {
            targetID = intent.getStringExtra(ToolsUtility.IntentKey_PictureTargetID);
        }

        addTagButton = findViewById(R.id.button_addtag);
        addTagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {addTagButtonClicked(v);}

        });
        voiceRecordButton = findViewById(R.id.button_voicerecord);
        voiceRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { voiceRecordButtonClicked(v);}
        });
        voicePlayButton = findViewById(R.id.button_voiceplay);
        voicePlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                voicePlayButtonClicked(v);
            }
        });

        tagList = findViewById(R.id.gridView_tag);
        tagListAdapter = new ArrayAdapter<String> (this, R.layout.textlist);
        // The adapter is a flat list: two header cells, then each key followed by its value, so a
        // two-column grid shows one tag per row.
        tagListAdapter.add("Key");
        tagListAdapter.add("Value");
        tagListMap=ToolsUtility.openTagListFile(targetID);
        for(String key:tagListMap.keySet()){
            tagListAdapter.add(key);
            tagListAdapter.add(tagListMap.get(key));
        }
        tagList.setAdapter(tagListAdapter);
    }

    /**
     * Toggles playback of the target's voice file. A missing file shows a toast and returns only
     * when nothing is playing; while playing, the click still falls through to stop and release
     * the player.
     */
    private void voicePlayButtonClicked(View v) {
        File voiceFile = ToolsUtility.getVoiceFile(targetID);
        if(!voiceFile.exists()){
            Toast.makeText(this,"No recorded file",Toast.LENGTH_LONG).show();
            if(!voicePlaying){
                return;
            }
        }
        if(!voicePlaying){
            voicePlayer = new MediaPlayer();
            try {
                voicePlayer.setDataSource(voiceFile.getPath());
                voicePlayer.prepare();
                voicePlayer.start();
            }catch (IOException e){
                // On failure the player is released and flags and labels stay as they were, so the
                // next click tries a fresh start.
                e.printStackTrace();
                voicePlayer.release();
                return;
            }
            voicePlayButton.setText("STOP");
            voicePlaying = true;
            // Recording is blocked while playing, since both use the same file from
            // ToolsUtility.getVoiceFile.
            voiceRecordButton.setEnabled(false);
        }
        else{
            voicePlayer.stop();
            voicePlayer.release();
            voicePlayButton.setText("PLAY");
            voicePlaying = false;
            voiceRecordButton.setEnabled(true);
        }
    }

    /**
     * Toggles recording into the target's voice file: the first click starts the recorder, the
     * next stops, indexes and releases it.
     */
    private void voiceRecordButtonClicked(View v){

        final File voiceFile = ToolsUtility.getVoiceFile(targetID);

        if(!voiceRecording){
            voiceRecorder = new MediaRecorder();
            voiceRecorder.setOutputFile(voiceFile.getPath());
            voiceRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // 3GPP container with AMR narrowband audio, matching the "audio/3gpp" type given to
            // the media scanner on stop.
            voiceRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            voiceRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            try {
                voiceRecorder.prepare();
            }catch (IllegalStateException | IOException e){
                // If prepare fails the recorder is released and the state is left unchanged.
                e.printStackTrace();
                voiceRecorder.release();
                return;
            }
            voiceRecorder.start();
            voiceRecordButton.setText("STOP");
            voiceRecording = true;
            voicePlayButton.setEnabled(false);
        }
        else{
            try {
                // MediaRecorder.stop throws a RuntimeException when no data was captured, such as
                // stopping right after starting; the scan and reset are then skipped, but the
                // recorder is still released and the state reset below.
                voiceRecorder.stop();
                String[] paths = new String[]{ voiceFile.getPath() };
                String[] mimeTypes = new String[]{ "audio/3gpp" };
                // Asks the media scanner to index the new file so other apps can see it; no
                // completion callback is used.
                MediaScannerConnection.scanFile(
                        getApplicationContext(),
                        paths,
                        mimeTypes,
                        null);
                voiceRecorder.reset();
            }catch (RuntimeException e){
                e.printStackTrace();
            }
            voiceRecorder.release();

            Toast.makeText(this,"Recorded",Toast.LENGTH_LONG).show();
            voiceRecordButton.setText("RECORD");
            voiceRecording = false;
            voicePlayButton.setEnabled(true);
        }
    }

    private void addTagButtonClicked(View v){
        // Cleared so a key from an earlier pass is not reused if this pass ends without one.
        selectedTagKey=null;

        // With no known keys there is nothing to choose, so the user types a key directly.
        if(ToolsUtility.TagValueList.keySet().size()==0){
            openAddTextDialog("Add new Tag key", new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    tagKeySelected(addTextDialogString);
                }
            });
        }else {
            final String[] items =ToolsUtility.TagValueList.keySet().toArray(new String[0]);
            openChooseTagDialog("Select tag key",items, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    tagKeySelected(chooseTextDialogString);
                }
            });
        }
    }

    /**
     * Takes the key from a dialog; null (no choice, Cancel or back) ends the chain. An unseen key
     * is registered with an empty list, so for example a new key "color" finds no values and goes
     * straight to the add-value dialog, while a known key with values gets a choose dialog
     * instead.
     */
    private void tagKeySelected(String selectedkey) {
        //まず、選ばれたtagKeyの妥当性評価(NULLかどうか判断する）
        selectedTagKey=selectedkey;
        if(selectedTagKey!=null){
            if(!ToolsUtility.TagValueList.keySet().contains(selectedTagKey)){//存在しないキーの場合
                ToolsUtility.TagValueList.put(selectedTagKey,new ArrayList<String>());//Tagkeyを新規登録する。
            }
            //Tag keyに対応するリストを呼び出す。
            ArrayList<String> valueList = new ArrayList<String>();
            // Always true here after the put above; the copy leaves the shared list untouched
            // until tagValueSelected puts a new one back.
            if(ToolsUtility.TagValueList.containsKey(selectedTagKey))
                valueList.addAll(ToolsUtility.TagValueList.get(selectedTagKey));

            //リストがなければ、ダイアログを開いて入力を促す。
            if(valueList.size()==0){
                openAddTextDialog("Add new tag value", new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        //ダイアログが閉じられたら、addTextDialogStringで値を評価
                        tagValueSelected(addTextDialogString);
                    }
                });
            }else{//リストがあるなら
                //ダイアログを開いて選択を促す。
                final String[] items = valueList.toArray(new String[0]);
                openChooseValueDialog("Select tag value", items, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        tagValueSelected(chooseTextDialogString);
                    }
                });
            }
        }
    }
    /**
     * Takes the value from a dialog; null ends the chain. A new value is appended to the known
     * values for selectedTagKey without duplicates, then stored in tagListMap, the grid is redrawn
     * and the map saved.
     */
    private void tagValueSelected(String selectedValue) {
        //まず、選ばれたTagValueの妥当性評価
        selectedTagValue=selectedValue;
        if(selectedTagValue!=null){
            //Tag keyに対応するリストを呼び出す。
            ArrayList<String> valueList = new ArrayList<String>();
            if(ToolsUtility.TagValueList.containsKey(selectedTagKey))
                valueList.addAll(ToolsUtility.TagValueList.get(selectedTagKey));

            if(!valueList.contains(selectedTagValue)){
                valueList.add(selectedTagValue);
                ToolsUtility.TagValueList.put(selectedTagKey,valueList);
            }

            // The grid is refilled from tagListMap, so a key chosen again keeps one row with its
            // latest value.
            tagListMap.put(selectedTagKey,selectedTagValue);
            tagListAdapter.clear();
            tagListAdapter.addAll("Key", "Value");
            for(String key:tagListMap.keySet()){
                tagListAdapter.addAll(key, tagListMap.get(key));
            }

            // The whole tagListMap is passed on each change; only a non-null returned file is
            // handed to the media scanner.
            File updateFile = ToolsUtility.saveTagListFile(targetID,tagListMap);
            if(updateFile!=null){
                String[] paths = new String[]{ updateFile.getPath() };
                String[] mimeTypes = new String[]{ "text/plain" };
                MediaScannerConnection.scanFile(
                        getApplicationContext(),
                        paths,
                        mimeTypes,
                        null);
            }
        }
    }


    /**
     * Tapping an item stores it and closes the dialog, and the dismiss listener passes it to
     * tagKeySelected. "New" opens a nested key dialog; the outer dismiss then passes null, which
     * tagKeySelected ignores, and the nested dialog's own listener delivers the typed key.
     */
    private void openChooseTagDialog(String title, final String[] items, DialogInterface.OnDismissListener listener){
        chooseTextDialogString=null;
        Dialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        chooseTextDialogString = items[which];
                    }
                })
                .setPositiveButton("New",  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openAddTextDialog("Add new Tag key", new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                tagKeySelected(addTextDialogString);
                            }
                        });
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
        dialog.setOnDismissListener(listener);
    }

    /**
     * Same flow as openChooseTagDialog for values: an item tap reaches tagValueSelected through
     * the dismiss listener, and with "New" the outer dismiss passes null while the nested dialog
     * delivers the typed value.
     */
    private void openChooseValueDialog(String title, final String[] items, DialogInterface.OnDismissListener listener){
        chooseTextDialogString=null;
        Dialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        chooseTextDialogString = items[which];
                    }
                })
                .setPositiveButton("New",  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openAddTextDialog("Add new Tag Value", new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                tagValueSelected(addTextDialogString);
                            }
                        });
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
        dialog.setOnDismissListener(listener);
    }

    private void openAddTextDialog(String title, DialogInterface.OnDismissListener listener){
        addTextDialogString=null;
        final EditText editView = new EditText(this);
        Dialog dialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(title)
                .setView(editView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        addTextDialogString = editView.getText().toString();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
        // Set after show(); the dialog only dismisses on a later user action, and OK's handler
        // runs before it, so the listener sees the typed text.
        dialog.setOnDismissListener(listener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_map, menu);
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
        // A recording or playback still running is stopped and released before the screen closes.
        if(voiceRecording) voiceRecordButtonClicked(voiceRecordButton);
        if(voicePlaying) voicePlayButtonClicked(voicePlayButton);
        // The result carries no extras; tags were already saved as each value was chosen.
        Intent intent =new Intent();

        setResult(RESULT_OK,intent);
        finish();
    }
}
