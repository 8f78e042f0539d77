/*
 * Shows the about, terms and privacy text from LegalText in a plain dialog.
 */
package pl.gallavex.radiorecorder;

import android.app.Activity;
import android.app.AlertDialog;

public final class LegalInfo {
    public static void show(Activity activity) {
        new AlertDialog.Builder(activity).setTitle("O aplikacji").setMessage(LegalText.TEXT)
                .setPositiveButton("Zamknij", null).show();
    }
}
