/*
 * Routes an incoming link by passing the intent's data string to RecipeLink.folder. A non-null
 * folder opens SettingsActivity with the folder as an extra; otherwise MainActivity opens. The
 * activity then finishes itself.
 */
package com.norbero.camjam.screen.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.norbero.camjam.recipe.RecipeLink;
import com.norbero.camjam.screen.main.MainActivity;

public final class RecipeLinkActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        String dataString;
        if (intent != null) {
            dataString = intent.getDataString();
        } else {
            dataString = null;
        }

        // A missing intent or data URI becomes an empty string, so folder never receives null.
        if (dataString == null) {
            dataString = "";
        }

        String folder = RecipeLink.INSTANCE.folder(dataString);
        Intent target;
        if (folder != null) {
            target = new Intent(this, SettingsActivity.class);
            target.putExtra(SettingsFragment.EXTRA_RECIPE_LINK, folder);
        } else {
            target = new Intent(this, MainActivity.class);
        }

        target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(target);
        this.finish();
    }
}
