package com.zenderel.android.screenshotit.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenderel.android.screenshotitfree.R;

/**
 * Tells how to take a screenshot with the capture method given in the "method" extra: root, through
 * adbd (5), through the running helper (6), or with the system's own keys when there is none
 * (below 0). The "first_run" extra makes it a welcome.
 */
public class Tutorial1 extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial1);
        setTitle(getIntent().getBooleanExtra(ScreenShotIt.KEY_FIRST_RUN, false) ?
            R.string.welcome : R.string.tutorial);

        int method = getIntent().getIntExtra("method", 0);
        int text = R.string.tutorial_root;

        if (method < 0)
        {
            text = R.string.tutorial_ics;
        }
        else if (method == 5)
        {
            text = R.string.tutorial_adbd;
        }
        else if (method == 6)
        {
            text = R.string.tutorial_helper;
        }
        ((TextView)findViewById(R.id.tutorial_text)).setText(text);

        findViewById(R.id.done).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }
}
