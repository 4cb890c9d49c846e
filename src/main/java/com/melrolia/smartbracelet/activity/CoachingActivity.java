package com.melrolia.smartbracelet.activity;

import android.os.Bundle;
import android.view.View;

import com.melrolia.smartbracelet.fragment.CoachingFragment;
import com.melrolia.smartbracelet.util.Utility;
import com.jallania.WMe2.R;

/**
 * Hosts CoachingFragment, the guided breathing session of the level in the "level_parameter"
 * extra. Like MeasureActivity it keeps the bracelet's ECG on while it lives.
 */
public class CoachingActivity extends FlingActivity implements
        ServiceConnectActivity.OnServiceConnectedChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_stack);
        mLeft.setImageResource(R.drawable.ic_menu_back);
        mRight.setVisibility(View.GONE);
        setTitle(R.string.coaching_title);

        if (savedInstanceState == null) {
            CoachingFragment fragment = new CoachingFragment();
            fragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction()
                    .replace(R.id.single_fragment, fragment, "CoachingFragment").commit();
        }
    }

    @Override
    public void onServiceConnected() {
        getBLEService().NotifyECGStart(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopECG();
    }

    @Override
    public void onBackPressed() {
        Utility.checkWeiWenZhen(this);
        super.onBackPressed();
    }

    @Override
    public void onClickLeft() {
        super.onClickLeft();
        Utility.checkWeiWenZhen(this);
    }
}
