/*
 * Abstract base activity whose onCreate only calls the superclass.
 */
package com.fendario.android.lib.common.activities;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base Activity for Application.
 */
public abstract class InitApplicationActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

}
