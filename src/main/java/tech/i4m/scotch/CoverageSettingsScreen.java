package tech.i4m.scotch;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

/**
 * Edits the cover width and machine length, in metres, that CoverageWorkScreen reads from prefs.
 * CoverageWorkScreen finishes itself on the way here, so Back opens it again.
 */
public class CoverageSettingsScreen extends AppCompatActivity {

    SharedPreferences prefs;
    float coverWidthM;
    float machineLengthM;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coverage_settings_screen);

        prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        // The same defaults as CoverageWorkScreen.getPrefs.
        coverWidthM = prefs.getFloat("coverWidthM", 12.0F);
        machineLengthM = prefs.getFloat("machineLengthM", 1.0F);
        ((TextView) findViewById(R.id.cssWidthEdit)).setText(String.format(Locale.US, "%.2f", coverWidthM));
        ((TextView) findViewById(R.id.cssLengthEdit)).setText(String.format(Locale.US, "%.2f", machineLengthM));

        findViewById(R.id.cssBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putFloat("coverWidthM", readMetres(R.id.cssWidthEdit, coverWidthM));
                editor.putFloat("machineLengthM", readMetres(R.id.cssLengthEdit, machineLengthM));
                editor.apply();
                startActivity(new Intent(getApplicationContext(), CoverageWorkScreen.class));
                finish();
            }
        });
    }

    /**
     * The number typed in the field, or oldValue when the field is empty or not a number.
     */
    float readMetres(int fieldId, float oldValue) {
        try {
            return Float.parseFloat(((TextView) findViewById(fieldId)).getText().toString().trim());
        } catch (NumberFormatException e) {
            return oldValue;
        }
    }
}
