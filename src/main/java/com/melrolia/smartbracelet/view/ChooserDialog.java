/*
 * Shows a dialog that edits one profile value and hands the edited array to a listener when Done
 * is pressed. onCreate reads the incoming strings once and sets up either the date picker or the
 * value, inch and unit pickers. showValue and getValue translate between a single number and those
 * pickers, and the unit listener uses both to convert when the unit changes. Nothing reaches the
 * listener until onClick, which also dismisses the dialog.
 */
package com.melrolia.smartbracelet.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.jallania.WMe2.R;

import java.util.Locale;

/**
 * Picks a height (type 1), a weight (type 2) or a birthday (type 3). Height and weight come in
 * and go back as {value, unit}: unit 0 is cm / kg, 1 is total inches / lb, and switching the unit
 * converts the value. The birthday is {"yyyy/MM/dd"}.
 */
public class ChooserDialog extends Dialog implements View.OnClickListener {
    public static final int TYPE_HEIGHT = 1;
    public static final int TYPE_WEIGHT = 2;
    public static final int TYPE_BIRTHDAY = 3;

    private final int mType;
    private final String[] mValue;
    private final onCompleteResultLisener mLisener;
    private NumberPicker mValuePicker, mInchPicker, mUnitPicker;
    private DatePicker mDatePicker;

    public interface onCompleteResultLisener {
        public void onResult(String[] value, int dialogType);
    }

    /**
     * value is kept as given and only parsed in onCreate, so it must already hold the form for
     * type: {"yyyy/MM/dd"} for a birthday, otherwise {number, unit} as integer strings.
     */
    public ChooserDialog(Context context, int type, String[] value, onCompleteResultLisener l) {
        super(context, R.style.ChooerDialogTheme);
        setCancelable(true);
        mType = type;
        mValue = value;
        mLisener = l;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chooser_dialog);
        TextView title = (TextView) findViewById(R.id.chooser_title);
        mValuePicker = (NumberPicker) findViewById(R.id.chooser_value);
        mInchPicker = (NumberPicker) findViewById(R.id.chooser_inch);
        mUnitPicker = (NumberPicker) findViewById(R.id.chooser_unit);
        mDatePicker = (DatePicker) findViewById(R.id.chooser_date);
        findViewById(R.id.done).setOnClickListener(this);
        if (mType == TYPE_BIRTHDAY) {
            title.setText(R.string.profile_birthday);
            findViewById(R.id.chooser_pickers).setVisibility(View.GONE);
            String[] date = mValue[0].split("/");
            // DatePicker months run from 0, so the stored month is lowered by one here and raised
            // again in onClick.
            mDatePicker.init(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1,
                    Integer.parseInt(date[2]), null);
            return;
        }
        mDatePicker.setVisibility(View.GONE);
        title.setText(mType == TYPE_HEIGHT ? R.string.chooser_height_dialog_title
                : R.string.chooser_weight_dialog_title);
        Context c = getContext();
        // The range is set first so it covers the two labels given below.
        mUnitPicker.setMinValue(0);
        mUnitPicker.setMaxValue(1);
        mUnitPicker.setDisplayedValues(mType == TYPE_HEIGHT
                ? new String[] { c.getString(R.string.profile_unit_cm), c.getString(R.string.profile_unit_ft) }
                : new String[] { c.getString(R.string.profile_unit_kg), c.getString(R.string.profile_unit_lb) });
        mInchPicker.setMinValue(0);
        mInchPicker.setMaxValue(11);
        int unit = Integer.parseInt(mValue[1]);
        mUnitPicker.setValue(unit);
        showValue(Integer.parseInt(mValue[0]), unit);
        // Attached after the first showValue, so the pickers already hold the value in the old
        // unit when getValue(oldUnit) reads them.
        mUnitPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldUnit, int newUnit) {
                int value = getValue(oldUnit);
                if (mType == TYPE_HEIGHT) {
                    // Example: 170 cm becomes round(170 / 2.54) = 67 inches, shown as 5 ft 7 in;
                    // going back, round(67 * 2.54) = 170.
                    showValue((int) Math.round(newUnit == 1 ? value / 2.54 : value * 2.54), newUnit);
                } else {
                    // Example: 70 kg becomes round(70 * 2.2046) = 154 lb, and 154 lb goes back to
                    // round(154 * 0.45359) = 70 kg.
                    showValue((int) Math.round(newUnit == 1 ? value * 2.2046 : value * 0.45359), newUnit);
                }
            }
        });
    }

    /** A height in inches shows as feet and inches. */
    private void showValue(int value, int unit) {
        boolean inches = mType == TYPE_HEIGHT && unit == 1;
        mInchPicker.setVisibility(inches ? View.VISIBLE : View.GONE);
        mValuePicker.setMinValue(0);
        // Upper bounds are 8 feet, 250 cm, 660 lb or 300 kg.
        mValuePicker.setMaxValue(inches ? 8 : (mType == TYPE_HEIGHT ? 250 : (unit == 1 ? 660 : 300)));
        // Inches are split into feet here and the remainder below, so 67 shows as 5 and 7; the
        // inch picker is set even while hidden, where getValue does not read it.
        mValuePicker.setValue(inches ? value / 12 : value);
        mInchPicker.setValue(value % 12);
    }

    private int getValue(int unit) {
        if (mType == TYPE_HEIGHT && unit == 1) {
            // Inverse of showValue's split: 5 ft 7 in gives 5 * 12 + 7 = 67.
            return mValuePicker.getValue() * 12 + mInchPicker.getValue();
        }
        return mValuePicker.getValue();
    }

    @Override
    public void onClick(View v) {
        String[] result;
        if (mType == TYPE_BIRTHDAY) {
            // The month goes back to 1-based and the fields are zero-padded, matching the form
            // onCreate parses.
            result = new String[] { String.format(Locale.US, "%04d/%02d/%02d", mDatePicker.getYear(),
                    mDatePicker.getMonth() + 1, mDatePicker.getDayOfMonth()) };
        } else {
            int unit = mUnitPicker.getValue();
            // Both parts go back as strings in the order they came in, with the value in the unit
            // now picked.
            result = new String[] { String.valueOf(getValue(unit)), String.valueOf(unit) };
        }
        if (mLisener != null) {
            mLisener.onResult(result, mType);
        }
        dismiss();
    }
}
