/*
 * Launcher screen whose two buttons start BoundaryMapsScreen and CoverageMapsScreen. Neither click
 * handler calls finish, so this activity stays underneath whichever screen it opened.
 */
package tech.i4m.scotch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher. It stays open under the maps screens, so their Home buttons come back to it.
 */
public class HomeScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_screen);

        findViewById(R.id.homeBoundariesBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Intent is explicit, so only the target class matters. The application
                // context simply serves as its context.
                startActivity(new Intent(getApplicationContext(), BoundaryMapsScreen.class));
            }
        });
        findViewById(R.id.homeCoverageBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), CoverageMapsScreen.class));
            }
        });
    }
}
