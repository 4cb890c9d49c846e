/*
 * Shows one guide picture. The drawable id given to the constructor is kept in saved state under
 * "guide_img_id" and is set on the layout's ImageView once the view exists; -1 means no id was
 * given, so the layout's own image stays.
 */
package com.melrolia.smartbracelet.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jallania.WMe2.R;

public class MeasureGuideFragment extends FlingFragment {
    private ImageView mGuideImage;

    private int mImgId = -1;

    public MeasureGuideFragment() {
    }

    public MeasureGuideFragment(int resId) {
        mImgId = resId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // A recreated fragment is rebuilt through the no-argument constructor, so the id comes
            // back only from this bundle. When the key is absent, the current value is kept.
            mImgId = savedInstanceState.getInt("guide_img_id", mImgId);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("guide_img_id", mImgId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle onSavedInstanceState) {
        return inflater.inflate(R.layout.coaching_guide_image, null);
    }

    @Override
    public void onViewCreated(View view, Bundle onSavedInstanceState) {
        mGuideImage = (ImageView)view.findViewById(R.id.coaching_guide_img);
        if (mImgId != -1) {
            mGuideImage.setImageResource(mImgId);
        }
        super.onViewCreated(view, onSavedInstanceState);
    }

}
