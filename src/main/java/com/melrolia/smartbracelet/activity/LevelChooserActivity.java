package com.melrolia.smartbracelet.activity;

import android.os.Bundle;
import android.view.View;

import com.melrolia.smartbracelet.fragment.LevelChooserFragment;
import com.jallania.WMe2.R;

/**
 * Hosts LevelChooserFragment, where the user picks a breathing level. The fragment asks this
 * screen whether the bracelet is connected before a practice starts.
 */
public class LevelChooserActivity extends ServiceConnectActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_stack);
        mLeft.setImageResource(R.drawable.ic_menu_back);
        mRight.setVisibility(View.GONE);
        setTitle(R.string.practice_title);

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.single_fragment, new LevelChooserFragment(), "LevelChooserFragment")
                    .commit();
        }
    }
}
