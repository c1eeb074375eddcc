// Stand-in for Google Play services' licence screen, which no reachable registry serves: an
// activity that lists the app's open-source dependencies and their licences.
package com.google.android.gms.oss.licenses;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** Opened by an explicit Intent; shows each dependency's name and licence, built in code. */
public class OssLicensesMenuActivity extends AppCompatActivity {

    private static final String[][] LIBRARIES = {
            {"AndroidX AppCompat", "Apache License 2.0"},
            {"AndroidX ConstraintLayout", "Apache License 2.0"},
            {"AndroidX LocalBroadcastManager", "Apache License 2.0"},
            {"ZXing core", "Apache License 2.0"},
            {"ZXing Android Embedded", "Apache License 2.0"},
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Open source licenses");

        StringBuilder text = new StringBuilder();
        for (String[] library : LIBRARIES) {
            if (text.length() > 0) {
                text.append("\n\n");
            }
            text.append(library[0]).append('\n').append(library[1]);
        }

        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        TextView list = new TextView(this);
        list.setPadding(padding, padding, padding, padding);
        list.setTextSize(16f);
        list.setText(text);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
    }
}
