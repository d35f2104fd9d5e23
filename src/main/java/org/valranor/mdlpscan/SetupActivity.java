/*
 * Edits the idDNS value in the mdlpSettings preferences that MainActivity reads before each send.
 * On first open it fills in a random ID and stores it at once; Save stores the edited text and
 * closes the screen.
 */
package org.valranor.mdlpscan;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.security.SecureRandom;
import java.util.Random;

public class SetupActivity extends AppCompatActivity {

    /**
     * Builds a 10-character ID in which each character is drawn by SecureRandom from 36 digits and
     * lowercase letters.
     */
    private static String getRandomString() {
        String AlphaNumericString = "0123456789"
                + "qwertyuiopasdfghjklzxcvbnm";
        int stringLength = 10;
        StringBuilder sb = new StringBuilder(stringLength);
        Random random = new SecureRandom();
        for (int i = 0; i < stringLength; i++) {
            int index = random.nextInt(AlphaNumericString.length());
            sb.append(AlphaNumericString.charAt(index));
        }
        return sb.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup);

        SharedPreferences sp = getSharedPreferences("mdlpSettings", MODE_PRIVATE);

        EditText editID = findViewById(R.id.editID);
        // A random value is generated on every open but is shown only when no idDNS is stored yet.
        editID.setText(sp.getString("idDNS", getRandomString()));

        SharedPreferences.Editor editor = sp.edit();
        // Storing here keeps the shown ID even if the user leaves without pressing Save.
        editor.putString("idDNS", editID.getText().toString());
        editor.apply();

        Button btnSave = findViewById(R.id.btnSave);
        btnSave.setOnClickListener(v -> {
            editor.putString("idDNS", editID.getText().toString());
            editor.apply();
            super.finish();
        });
    }
}
