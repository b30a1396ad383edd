/*
 * Screen for taking and browsing the pictures of one target within a survey. onCreate reads the
 * survey and target IDs from the intent; for a known target it rebuilds the picture list from
 * ToolsUtility's shared datalist, otherwise it makes a new timestamp ID. The camera, map and tag
 * screens are started for results, and onActivityResult folds their answers into this screen's
 * state. showPictureNumber is a 1-based position in takepictures, or 0 when it is empty, and
 * setCountBar matches the counter, seek bar and buttons to it. Location updates run between
 * onResume and onPause, and onBackPressed writes the target's entries back to the datalist file
 * before finishing.
 */
package jp.ac.galmelix.ktajima.llservey;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class shootingActivity extends AppCompatActivity implements LocationListener {
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    public static final int CameraActivityCalled = 100;
    public static final int MapsActivityCalled = 200;
    public static final int TagActivityCalled = 400;
    private Button listButton;
    private Button takephotoButton;
    private Button tagsettingButton;
    private Button mapButton;
    private Button pictureNextButton;
    private Button picturePrevButton;
    private Button deleteButton;
    private ImageView imageArea;
    /**
     * 1-based position of the shown picture in takepictures; 0 means nothing is shown.
     */
    private int showPictureNumber = 0;
    /**
     * Picture files of this target in display order; deleting one here also deletes the file on
     * disk.
     */
    private ArrayList<File> takepictures = new ArrayList<File>();
    private LocationManager locationManager;
    private String provider;
    /**
     * Latest fix from the location listener; null until the first update arrives.
     */
    private Location currentLocation;
    /**
     * The single location that onBackPressed stores with every entry of this target; it comes from
     * the datalist, the fix current when a picture was taken, or the map screen.
     */
    private Location picturedLocation;
    private TextView locationLabel;
    private TextView pictureCounterLabel;
    /**
     * ID of the target whose entries this screen edits; it comes from the intent or is generated
     * in onCreate.
     */
    public String myTargetName;
    public String surveyID;
    /**
     * Set only by the list button, so that onBackPressed adds the "continue" extra to the result.
     */
    boolean nextPicture = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shooting);
        Typeface typeface = ToolsUtility.getTypefaceFromAssets(this,
                "fontawesome-webfont.ttf");

        takephotoButton = findViewById(R.id.takephoto);
        takephotoButton.setTypeface(typeface);
        takephotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoButtonClicked(v);
            }
        });

        listButton = findViewById(R.id.button_list);
        listButton.setTypeface(typeface);
        listButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextButtonClicked(v);
            }
        });

        mapButton = findViewById(R.id.button_map);
        mapButton.setTypeface(typeface);
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapOpenButtonClicked(v);
            }
        });

        tagsettingButton = findViewById(R.id.button_tags);
        tagsettingButton.setTypeface(typeface);
        tagsettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tagsettingButtonClicked(v);
            }
        });

        imageArea = findViewById(R.id.imageView);
        pictureNextButton = findViewById(R.id.button_next);
        // The navigation buttons start disabled; setCountBar enables them once pictures are
        // loaded.
        pictureNextButton.setEnabled(false);
        pictureNextButton.setTypeface(typeface);
        pictureNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pictureNextButtonClicked(v);
            }
        });

        picturePrevButton = findViewById(R.id.button_prev);
        picturePrevButton.setTypeface(typeface);
        picturePrevButton.setEnabled(false);
        picturePrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                picturePrevButtonClicked(v);
            }
        });

        deleteButton = findViewById(R.id.button_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteButtonClicked(v);
            }
        });

        pictureCounterLabel = findViewById(R.id.piccount);

        //Get Intent
        Intent intent = getIntent(); // gets the previously created intent
        if(intent != null){
            if(intent.hasExtra(ToolsUtility.IntentKey_SurveyID)){
                surveyID = intent.getStringExtra(ToolsUtility.IntentKey_SurveyID);
            }
            if(intent.hasExtra(ToolsUtility.IntentKey_PictureTargetID)){
                myTargetName = intent.getStringExtra(ToolsUtility.IntentKey_PictureTargetID);
            }
        }

        if(myTargetName != null){
            //already exists.
            ArrayList<DataListElement> elementList = ToolsUtility.getTargetData(myTargetName);
            // For a known target, each entry's file name is resolved under the survey folder; the
            // loop leaves picturedLocation at the last entry's location.
            if(elementList.size() != 0){
                for(DataListElement elem : elementList){
                    File pictureFile = ToolsUtility.makePictureFileName(surveyID, elem.getFileName());
                    takepictures.add(pictureFile);
                    picturedLocation = elem.getLocation();
                }
                // Shows the first picture, which is index 0 in 1-based numbering.
                showPictureNumber = 1;
                setCountBar();
                File picture = takepictures.get(showPictureNumber - 1);
                Bitmap bitmap = BitmapFactory.decodeFile(picture.getPath());
                imageArea.setImageBitmap(bitmap);
                deleteButton.setEnabled(true);
            } else {
                try {
                    Bitmap bitmap = ToolsUtility.getNoPictureImage(this);
                    imageArea.setImageBitmap(bitmap);
                } catch (IOException e) {

                }
                deleteButton.setEnabled(false);
            }
        } else {
            // A new target gets an ID made from the current time to the second; if the datalist
            // already holds that ID, one apostrophe is appended.
            String myID = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            if (ToolsUtility.getTargetList().contains(myID)) {
                myID = myID + "'";
            }
            myTargetName = myID;
            try {
                Bitmap bitmap = ToolsUtility.getNoPictureImage(this);
                imageArea.setImageBitmap(bitmap);
            } catch (IOException e) {

            }
            deleteButton.setEnabled(false);
        }

        locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
        Criteria criteria = new Criteria();

        // With enabledOnly set to false this returns the best provider even if it is switched off;
        // onResume requests updates from it.
        provider = locationManager.getBestProvider(criteria, false);

        locationLabel = findViewById(R.id.textview_location);
    }

    /**
     * Opens the tag screen for this target; on RESULT_OK, onActivityResult copies the shared
     * TagValueList into the survey settings.
     */
    private void tagsettingButtonClicked (View v){
        Intent intent = new Intent(this, TagsActivity.class);
        intent.putExtra(ToolsUtility.IntentKey_PictureTargetID, myTargetName);
        startActivityForResult(intent, TagActivityCalled);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks for updates at most every 400 ms and every 1 m of movement; onPause removes them,
        // so this listener gets no updates while the screen is paused.
        locationManager.requestLocationUpdates(provider, 400, 1, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        locationManager.removeUpdates(this);
    }

    /**
     * Sends the pictured location if one is set, else the current fix; with neither it sends 0, 0,
     * 0 and no "place" extra.
     */
    private void mapOpenButtonClicked (View v){
        Intent intent = new Intent(this, MapsActivity.class);
        double lat=0.0,lng=0.0,alt=0.0;
        if(picturedLocation != null) {
            lat = picturedLocation.getLatitude();
            lng = picturedLocation.getLongitude();
            alt = picturedLocation.getAltitude();
            intent.putExtra("place", "Pictured");
        } else if(currentLocation != null){
            lat = currentLocation.getLatitude();
            lng = currentLocation.getLongitude();
            alt = currentLocation.getAltitude();
            intent.putExtra("place", "Current");
        }
        intent.putExtra("lat", lat);
        intent.putExtra("long", lng);
        intent.putExtra("alt", alt);
        startActivityForResult(intent, MapsActivityCalled);
    }


    /**
     * Removes the shown picture from the list. If another picture was before it, that one is
     * shown; otherwise the number stays and now points at the former next picture. For example,
     * deleting 2 of 3 shows 1, and deleting 1 of 3 shows the former 2. The datalist itself changes
     * only when onBackPressed saves.
     */
    private void deleteButtonClicked (View v){
        if(takepictures.size() <= 0){
            return;
        }

        //delete file
        File deleteFile = null;
        if(showPictureNumber > 0){
            deleteFile = takepictures.get(showPictureNumber - 1);
            takepictures.remove(showPictureNumber - 1);
        }

        if(takepictures.size() == 0){
            //blank picture
            try {
                Bitmap bitmap = ToolsUtility.getNoPictureImage(this);
                imageArea.setImageBitmap(bitmap);
            } catch(IOException e){

            }
        } else {
            if(showPictureNumber > 1){
                showPictureNumber--;
            }
            File picture = takepictures.get(showPictureNumber - 1);
            Bitmap bitmap = BitmapFactory.decodeFile(picture.getPath());
            imageArea.setImageBitmap(bitmap);
        }
        // setCountBar resets showPictureNumber to 0 when the list becomes empty; the file on disk
        // is deleted only after the display has been updated.
        setCountBar();
        if(deleteFile != null) {deleteFile.delete();}
    }

    @Override
    public void onLocationChanged(Location location) {
        currentLocation = location;
        locationLabel.setText("Location: OK (" + location.getAccuracy() + " m)");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * The camera screen gets the survey and target IDs, and onActivityResult reads the "lastpic"
     * path from its result.
     */
    private void PhotoButtonClicked(View v){
        Intent intent = new Intent(this, CameraActivity.class);
        intent.putExtra(ToolsUtility.IntentKey_SurveyID, surveyID);
        intent.putExtra(ToolsUtility.IntentKey_PictureTargetID, myTargetName);
        startActivityForResult(intent, CameraActivityCalled);
    }

    /**
     * With 1-based numbering, index showPictureNumber is the next picture; nothing moves at the
     * end of the list, and setCountBar then sets both arrows again.
     */
    private void pictureNextButtonClicked(View v){
        if(showPictureNumber < takepictures.size()){
            File picture = takepictures.get(showPictureNumber);
            showPictureNumber++;
            Bitmap bitmap = BitmapFactory.decodeFile(picture.getPath());
            imageArea.setImageBitmap(bitmap);
        }
        picturePrevButton.setEnabled(true);
        setCountBar();
    }

    /**
     * Index showPictureNumber - 2 is the previous picture, e.g. while showing 3 it loads index 1
     * and the number becomes 2.
     */
    private void picturePrevButtonClicked(View v){
        if(showPictureNumber > 1){
            File picture = takepictures.get(showPictureNumber - 2);
            showPictureNumber--;
            Bitmap bitmap = BitmapFactory.decodeFile(picture.getPath());
            imageArea.setImageBitmap(bitmap);
        }
        setCountBar();
    }

    /**
     * Sets the seek bar to max = list size and progress = shown number. The reset to 0 comes after
     * setProgress, so for an empty list the bar's own clamping to max 0 covers it.
     */
    private void setCountBar(){
        SeekBar bar = findViewById(R.id.seekBar);
        bar.setMax(takepictures.size());
        bar.setProgress(showPictureNumber);
        if(takepictures.size() == 0){
            showPictureNumber = 0;
        }
        pictureCounterLabel.setText(showPictureNumber + "/" + takepictures.size());
        // Next is enabled only while the shown number is below the size, Prev only above 1, and
        // Delete only with pictures present; for example, 2/3 enables all three.
        if(showPictureNumber >= takepictures.size())
            pictureNextButton.setEnabled(false);
        else{
            pictureNextButton.setEnabled(true);
        }
        if(showPictureNumber <= 1){
            picturePrevButton.setEnabled(false);
        }
        else {
            picturePrevButton.setEnabled(true);
        }

        if(takepictures.size() > 0){
            deleteButton.setEnabled(true);
        }
        else {
            deleteButton.setEnabled(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_shooting, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Non-OK results, such as a cancelled camera or map screen, change nothing.
        if(resultCode != RESULT_OK){
            return;
        }
        // Appends the new picture and jumps to it. If a fix is available, picturedLocation becomes
        // that fix, so all entries of the target later share the location of the latest shot.
        if(requestCode == CameraActivityCalled) {

            File lastpic = new File(data.getStringExtra("lastpic"));
            if (lastpic != null) {
                takepictures.add(lastpic);
                pictureCounterLabel.setText(takepictures.size() + "/" + takepictures.size());
                showPictureNumber = takepictures.size();
                if (takepictures.size() > 1) picturePrevButton.setEnabled(true);
                setCountBar();
                Bitmap bitmap = BitmapFactory.decodeFile(lastpic.getPath());
                imageArea.setImageBitmap(bitmap);
                if (currentLocation != null) {
                    picturedLocation = currentLocation;
                }
            }
        } else if(requestCode == MapsActivityCalled){
            //location input
            double Latitude = data.getDoubleExtra("lat", 0.0);
            double Longitude = data.getDoubleExtra("lon", 0.0);
            // A location with provider "input" is created if none exists yet; only latitude and
            // longitude are set, so any earlier altitude remains.
            if(picturedLocation == null) picturedLocation = new Location("input");
            picturedLocation.setLongitude(Longitude);
            picturedLocation.setLatitude(Latitude);
        } else if(requestCode == TagActivityCalled){
            // Stores the shared TagValueList in this survey's settings, creating them if missing,
            // then rewrites setting.xml and asks the media scanner to index the file.
            SurveyData sdata = ToolsUtility.dataSetting.get(surveyID);
            if(sdata == null){
                sdata = new SurveyData(surveyID);
            }
            sdata.setTagList(ToolsUtility.TagValueList);
            ToolsUtility.dataSetting.put(surveyID, sdata);

            File updateFile = ToolsUtility.saveSettingXML();
            String[] paths = {updateFile.getPath()};
            String[] mimeTypes =  {"application/xml"};
            MediaScannerConnection.scanFile(getApplicationContext(), paths, mimeTypes, null);
        }
    }

    /**
     * Marks that shooting should continue and then takes the same save-and-finish path as the Back
     * key.
     */
    private void nextButtonClicked(View v){
        nextPicture = true;
        onBackPressed();
    }

    /**
     * Replaces the target's entries with one per picture and rewrites the whole datalist. All
     * entries share one location and target, and each is dated by its file's modification time. It
     * always finishes with RESULT_OK instead of calling super.onBackPressed().
     */
    @Override
    public void onBackPressed(){
        ArrayList<DataListElement> elements = new ArrayList<DataListElement>();
        for(File pictureFile : takepictures){
            DataListElement elem;
            // Each entry needs a location, so a "none" location at 0, 0, 0 is created when none
            // was ever set; it then stays in the field.
            if(picturedLocation == null){
                picturedLocation = new Location("none");
                picturedLocation.setLatitude(0.0);
                picturedLocation.setLongitude(0.0);
                picturedLocation.setAltitude(0.0);
            }
            elem = new DataListElement(surveyID, pictureFile.getName(),
                    new Date(pictureFile.lastModified()), picturedLocation, myTargetName);
            elements.add(elem);
        }
        // Dropping the target's old entries before adding the new ones also removes pictures
        // deleted on this screen from the datalist; removeAll receives the same objects that
        // getTargetData took from the shared list.
        ToolsUtility.DataListElements.removeAll(ToolsUtility.getTargetData(myTargetName));
        ToolsUtility.addDataListElements(elements);
        // saveDataList renumbers every entry from 1 and returns null when no survey folder is set,
        // in which case nothing is scanned.
        File savedCSV = ToolsUtility.saveDataList(surveyID, ToolsUtility.DataListElements);
        if(savedCSV != null) {
            String[] paths = {savedCSV.getPath()};
            String[] mimeTypes = {"text/plain"};
            MediaScannerConnection.scanFile(getApplicationContext(), paths, mimeTypes, null);
        }

        Intent intent = new Intent();
        // The "continue" extra is added only on the list-button path; both paths finish with
        // RESULT_OK.
        if(nextPicture){
            intent.putExtra("continue", "true");
        }
        setResult(RESULT_OK, intent);
        finish();
    }
}
