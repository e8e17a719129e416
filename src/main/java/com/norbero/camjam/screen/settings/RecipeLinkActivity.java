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
        RecipeLink link = RecipeLink.INSTANCE;
        Intent intent = this.getIntent();
        String dataString;
        if (intent != null) {
            dataString = intent.getDataString();
        } else {
            dataString = null;
        }

        // A missing intent or URI becomes an empty string, so folder always receives a non-null
        // value.
        if (dataString == null) {
            dataString = "";
        }

        String folder = link.folder(dataString);
        Intent target;
        // A recognised link opens settings with the folder in the "recipe_link" extra. Anything
        // else goes to the main screen.
        if (folder != null) {
            target = new Intent(this, SettingsActivity.class);
            target.putExtra("recipe_link", folder);
        } else {
            target = new Intent(this, MainActivity.class);
        }

        // FLAG_ACTIVITY_NEW_TASK
        target.addFlags(268435456);
        this.startActivity(target);
        // Finishes at once so this routing activity doesn't stay in the back stack.
        this.finish();
    }
}
