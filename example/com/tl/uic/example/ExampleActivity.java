/*
 * A sample screen that turns the library on when it is created, builds a label, a text box and a
 * button in code, and asks for its layout to be logged each time it resumes.
 */
package com.tl.uic.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tl.uic.Tealeaf;
import com.tl.uic.util.LayoutUtil;

/**
 * A screen as an app writes it: it enables the library and logs its layout each time it shows.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // enable does nothing once the library is on, so recreating the activity does not start
        // the core a second time.
        Tealeaf.enable(getApplication());

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        TextView label = new TextView(this);
        label.setText("Your name");
        EditText name = new EditText(this);
        name.setText("Ada");
        Button send = new Button(this);
        send.setText("Send");
        content.addView(label);
        content.addView(name);
        content.addView(send);
        setContentView(content);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, after onCreate has set the content, so the capture can find
        // the three controls in the order they were added.
        LayoutUtil.doAutoLayout(this, null);
    }
}
