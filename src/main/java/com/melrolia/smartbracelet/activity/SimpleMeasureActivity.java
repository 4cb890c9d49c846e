package com.melrolia.smartbracelet.activity;

import android.os.Bundle;
import android.view.View;

import com.melrolia.smartbracelet.fragment.SimpleMeasureFragment;
import com.melrolia.smartbracelet.util.Utility;
import com.jallania.WMe2.R;

/**
 * Hosts SimpleMeasureFragment, the quick heart-rate measurement. Like MeasureActivity it keeps
 * the bracelet's ECG on while it lives.
 */
public class SimpleMeasureActivity extends FlingActivity implements
        ServiceConnectActivity.OnServiceConnectedChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_stack);
        mLeft.setImageResource(R.drawable.ic_menu_back);
        mRight.setVisibility(View.GONE);
        setTitle(R.string.simple_measure_title);

        if (savedInstanceState == null) {
            SimpleMeasureFragment fragment = new SimpleMeasureFragment();
            fragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction()
                    .replace(R.id.single_fragment, fragment, "SimpleMeasureFragment").commit();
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
