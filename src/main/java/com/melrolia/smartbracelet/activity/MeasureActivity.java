package com.melrolia.smartbracelet.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import com.melrolia.smartbracelet.fragment.MeasureFragment;
import com.melrolia.smartbracelet.util.Utility;
import com.jallania.WMe2.R;
import com.yl.ekgrr.EkgRR;

/**
 * Hosts MeasureFragment, the HRV measurement that PracticeMeasurePrepareActivity hands over to.
 * The extras (guest, PWV calibration) become the fragment's arguments. The bracelet's ECG runs
 * while this screen lives, however long noise makes the measurement, and stops when it goes.
 * SimpleMeasureActivity and CoachingActivity host their sessions the same way.
 */
public class MeasureActivity extends FlingActivity implements
        ServiceConnectActivity.OnServiceConnectedChangeListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_stack);
        mLeft.setImageResource(R.drawable.ic_menu_back);
        mRight.setVisibility(View.GONE);
        setTitle(R.string.measure_title);

        if (savedInstanceState == null) {
            Fragment fragment = newFragment();
            fragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction()
                    .replace(R.id.single_fragment, fragment, fragment.getClass().getSimpleName()).commit();
        }
    }

    /** The session this screen hosts. */
    protected Fragment newFragment() {
        return new MeasureFragment();
    }

    /**
     * Called by MeasureFragment as its view is made: what the EKG engine holds from here on is
     * this measurement's.
     */
    public void initValues() {
        EkgRR.an_ResetEkgBuf();
        EkgRR.an_ResetEkgResults();
        EkgRR.isECGStarted = true;
    }

    @Override
    public void onServiceConnected() {
        // The prepare screen asked for the ECG of one measurement's length; it is asked again
        // with no end, as the countdown stops while the signal is noisy.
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
