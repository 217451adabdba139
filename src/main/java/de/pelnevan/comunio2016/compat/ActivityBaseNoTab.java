/*
 * Base for single-view activities: onCreate picks a layout with or without the navigation drawer,
 * then builds the ad bar and drawer. Both post-load hooks return true, so only LoadInBackground's
 * result can fail loading.
 */
package de.pelnevan.comunio2016.compat;

import android.os.Bundle;

import de.pelnevan.comunio2016.R;

public abstract class ActivityBaseNoTab extends ActivityBase {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A subclass must set showNav before this point, such as in a field initializer.
        if (showNav)
            setContentView(R.layout.defaultviewwithnav);
        else
            setContentView(R.layout.defaultviewnonav);

        // Runs after setContentView because it looks up the AdBar and drawer views in the chosen
        // layout.
        CreateBaseView();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected boolean PostFillDataThread() {
        return true;
    }

    @Override
    protected boolean PostUpdateDataThread() {
        return true;
    }
}
