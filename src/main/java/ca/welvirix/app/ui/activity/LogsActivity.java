/*
 * Screen that only shows the activity_logs layout and adds no fragment.
 */
package ca.welvirix.app.ui.activity;

import android.os.Bundle;

import ca.welvirix.app.R;

public class LogsActivity extends WelvirixActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logs);
    }
}
