/*
 * Shows an assertion report as a cancelable dialog built from the launching intent's extras, and
 * finishes the activity once the user cancels it. The three FIELD_ keys name the extras that the
 * starter of this activity must supply.
 */
package ru.yandex.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Bundle;

@SuppressWarnings("all")
public final class AssertHandler extends Activity implements OnCancelListener
{
    static final String FIELD_CONDITION = "condition";
    static final String FIELD_FILE      = "file";
    static final String FIELD_LINE      = "line";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A missing string extra prints as null and a missing line as -1. Passing this activity as
        // the cancel listener routes cancellation to onCancel.
        ProgressDialog.show(this, 
           "Assert", 
           getIntent().getStringExtra(FIELD_CONDITION)   + "\n" + 
           getIntent().getStringExtra(FIELD_FILE)        + ":" + 
           getIntent().getIntExtra(FIELD_LINE, -1),
           false,
           true,
           this).show();
    }


    public void onCancel(DialogInterface dialog)
    {
        finish();
    }
}
