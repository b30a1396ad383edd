package jp.ac.galmelix.ktajima.llservey;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Sets a target's location by hand: shows "lat" and "long" as sent and hands back "lat" and "lon".
 */
public class MapsActivity extends AppCompatActivity {
    private EditText latitudeField;
    private EditText longitudeField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        Intent intent = getIntent();
        TextView placeLabel = findViewById(R.id.textView_place);
        latitudeField = findViewById(R.id.editText_lat);
        longitudeField = findViewById(R.id.editText_lon);
        placeLabel.setText(intent.getStringExtra("place"));
        latitudeField.setText(String.valueOf(intent.getDoubleExtra("lat", 0.0)));
        longitudeField.setText(String.valueOf(intent.getDoubleExtra("long", 0.0)));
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

    /**
     * A field that holds no number cancels, so the location stays as it was.
     */
    @Override
    public void onBackPressed(){
        Intent intent = new Intent();
        try {
            intent.putExtra("lat", Double.parseDouble(latitudeField.getText().toString()));
            intent.putExtra("lon", Double.parseDouble(longitudeField.getText().toString()));
            setResult(RESULT_OK, intent);
        } catch (NumberFormatException e){
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
