/*
 * Shows a dialog of three buttons pinned to the bottom of the screen at full width. Taking a photo
 * or choosing one from the phone reports the pressed button's view id to the listener given in the
 * constructor; cancel reports nothing. Every button press dismisses the dialog after any callback
 * has run.
 */
package com.melrolia.smartbracelet.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.jallania.WMe2.R;

public class ChoosePhotoMunuDialog extends Dialog implements OnClickListener {
    private Button mCancel, mTakePhoto, mChooseFromPhone;
    private onChoosePhotoLisener mOnLisener;
    private int mWidght;
    private Context mContext;

    /**
     * Receives the resource id of the pressed button, either R.id.take_photo or
     * R.id.choose_from_phone.
     */
    public interface onChoosePhotoLisener {
        public void onChoosePhotoItemClick(int id);
    }

    public ChoosePhotoMunuDialog(Context context, onChoosePhotoLisener l) {
        super(context, R.style.ChooerDialogTheme);
        setCancelable(true);
        mContext = context;
        mOnLisener = l;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chooser_menu_dialog);
        WindowManager.LayoutParams lp = ChoosePhotoMunuDialog.this.getWindow()
                .getAttributes();
        this.getWindow().setAttributes(lp);
        // Buttons are looked up only after setContentView has inflated the layout, otherwise
        // findViewById would find nothing.
        initView();

        Window theWindow = getWindow();
        theWindow.setFlags(0x00000004, 0x00000004);
        // Window gravity and MATCH_PARENT width make the dialog span the bottom edge instead of
        // floating centred.
        theWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        theWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.choose_from_phone:
            case R.id.take_photo:
                // The listener is optional; with none set, these buttons only close the dialog.
                if(mOnLisener != null)
                mOnLisener.onChoosePhotoItemClick(v.getId());
        default:
            break;
        }
        // Runs for every button, cancel included, after the listener has been called.
        dismiss();
    }

    private void initView() {
        mCancel = (Button) findViewById(R.id.cancel);
        mCancel.setOnClickListener(this);
        mTakePhoto = (Button) findViewById(R.id.take_photo);
        mTakePhoto.setOnClickListener(this);
        mChooseFromPhone = (Button) findViewById(R.id.choose_from_phone);
        mChooseFromPhone.setOnClickListener(this);
    }
}
