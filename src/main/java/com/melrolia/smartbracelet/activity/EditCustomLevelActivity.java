/*
 * Lets the user edit four positive integers (inhale, hold and exhale durations and a cycle count)
 * and hands them back to the activity that launched it. onCreate builds a custom action bar whose
 * left and right views send their clicks to onClick. It then fills the four fields from the
 * launching intent's extras. The right view checks the fields and returns them under the same
 * extra keys with result code 300. The left view only finishes, so no data is returned.
 */
package com.melrolia.smartbracelet.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import com.melrolia.smartbracelet.BaseActivity;
import com.jallania.WMe2.R;

public class EditCustomLevelActivity extends BaseActivity implements View.OnClickListener {

    private EditText mTextInhaleDuration = null;
    private EditText mTextHoldDuration = null;
    private EditText mTextExhaleDuration = null;
    private EditText mTextCycle = null;
    public ImageView mLeft;
    public TextView mTitle;
    public TextView mRight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_cus_level);

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.action_bar_custom_level, null);
        ActionBar bar = getActionBar();
        bar.setCustomView(view, new ActionBar.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        // On API 21 and later the custom view's parent is expected to be a Toolbar; zeroing its
        // content insets lets the custom layout span the whole bar, and any cast or lookup failure
        // is swallowed so the default insets stay.
        if (bar != null && Build.VERSION.SDK_INT >= 21) {
            try {
                Toolbar parent = (Toolbar)view.getParent();
                parent.setContentInsetsAbsolute(0, 0);
            } catch (Exception ignored) {
            }
        }
        mLeft = (ImageView) view.findViewById(R.id.left);
        mTitle = (TextView) view.findViewById(R.id.middle);
        mRight = (TextView) view.findViewById(R.id.right);
        if (mLeft != null) {
            mLeft.setOnClickListener(this);
        }
        if (mRight != null) {
            mRight.setOnClickListener(this);
        }

        mTextInhaleDuration = (EditText) findViewById(R.id.edittext_inhale_duration);
        mTextHoldDuration = (EditText) findViewById(R.id.edittext_hold_duration);
        mTextExhaleDuration = (EditText) findViewById(R.id.edittext_exhale_duration);
        mTextCycle = (EditText) findViewById(R.id.edittext_cycle);

        // Extras missing from the intent fall back to 2, 1, 4 and 20, and these defaults are what
        // the fields then show.
        Intent i = getIntent();
        int inhale = i.getIntExtra("cuslevel_inhale_duration", 2);
        int hold = i.getIntExtra("cuslevel_hold_duration", 1);
        int exhale = i.getIntExtra("cuslevel_exhale_duration", 4);
        int cycle = i.getIntExtra("cuslevel_cycle", 20);

        mTextInhaleDuration.setText(Integer.toString(inhale));
        mTextHoldDuration.setText(Integer.toString(hold));
        mTextExhaleDuration.setText(Integer.toString(exhale));
        mTextCycle.setText(Integer.toString(cycle));
    }

    public void onClickLeft() {
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                onClickLeft();
                break;

            case R.id.right:
                // Each value starts at 0. Parsing stops at the first exception, so a field that is
                // empty or not a number keeps that field and every later one at 0, and the check
                // below rejects it. For example, "3", "x", "5", "10" leaves hold, exhale and cycle
                // at 0 and only the toast is shown.
                int inhale = 0, hold = 0, exhale = 0, cycle = 0;
                try {
                    inhale = Integer.parseInt(mTextInhaleDuration.getText().toString());
                    hold = Integer.parseInt(mTextHoldDuration.getText().toString());
                    exhale = Integer.parseInt(mTextExhaleDuration.getText().toString());
                    cycle = Integer.parseInt(mTextCycle.getText().toString());
                } catch (Exception e) {
                }
                if (inhale <= 0 || hold <= 0 || exhale <= 0 || cycle <= 0) {
                    Toast.makeText(this, R.string.cuslevel_input_valid,
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                Intent intent = new Intent();
                intent.putExtra("cuslevel_inhale_duration", inhale);
                intent.putExtra("cuslevel_hold_duration", hold);
                intent.putExtra("cuslevel_exhale_duration", exhale);
                intent.putExtra("cuslevel_cycle", cycle);
                // Result code 300 and the same four keys used for the incoming extras let the
                // caller read the values back the way it supplied them.
                setResult(300, intent);
                finish();
                break;

            default:
                break;
        }
    }
}
