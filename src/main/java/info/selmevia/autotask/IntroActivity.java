/*
 * Static help screen: six text views get event, condition and action titles and help texts from
 * string resources, and its one button closes it.
 */
package info.selmevia.autotask;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shown once at first start (MainActivity.showIntroOnce). Explains events, conditions and
 * actions; the button closes it.
 */
public class IntroActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The text views below get their text in code; each id must exist in this layout, or the
        // cast result is null and setText throws.
        setContentView(R.layout.activity_intro);
        setTitle(getString(R.string.app_name));

        ((TextView) findViewById(R.id.tvIntroEventTitle)).setText(getString(R.string.event));
        ((TextView) findViewById(R.id.tvIntroEvent)).setText(getString(R.string.event_help));
        ((TextView) findViewById(R.id.tvIntroConditionTitle)).setText(getString(R.string.conditions));
        ((TextView) findViewById(R.id.tvIntroCondition)).setText(getString(R.string.condition_help));
        ((TextView) findViewById(R.id.tvIntroActionTitle)).setText(getString(R.string.actions));
        ((TextView) findViewById(R.id.tvIntroAction)).setText(getString(R.string.action_help));

        Button btnClose = (Button) findViewById(R.id.btnIntroClose);
        btnClose.setText(getString(R.string.ok));
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish returns to the screen that started it; no result is set.
                finish();
            }
        });
    }
}
