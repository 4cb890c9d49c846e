/*
 * Builds a settings row by inflating a shared layout that holds a title, an optional left icon and
 * trailing widgets. An integer type chooses which widget shows: a forward arrow, an on/off Switch,
 * a two-way RectSwitch, or a text holding the stored HRV measure setting. The constructor reads
 * type, icon and title from XML attributes before initDefault inflates the layout, because
 * findDefaulIconView applies them while it looks up the child views. The RectSwitch methods pass
 * calls on to the inflated RectSwitch when the layout has one.
 */
package com.melrolia.smartbracelet.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.melrolia.smartbracelet.util.Utility;
import com.jallania.WMe2.R;

public class SettingItemView extends RelativeLayout {
    /**
     * These values match the type attribute read at index 0; TYPE_BLANK hides every trailing
     * widget.
     */
    private static final int TYPE_BLANK = 0;
    private static final int TYPE_NEXT = 1;
    private static final int TYPE_ONOFF = 2;
    private static final int TYPE_RADIO = 3;
    private static final int TYPE_SETDEFAULT = 4;
    private static final String TAG = "Sjx";
    private Drawable mLeftIcon = null;
    private CharSequence mText = null;
    private TextView mShowDefaultValue;
    private int mType = TYPE_BLANK;
    private TextView mTextView; //text view
    private ImageView mLeftImage;
    private ImageView mForwordImage;
    private Switch  mSwitch = null;
    private RectSwitch mRadioGroup = null;
    private RectSwitch.OnSelectedChangeListener mOnSelectedChangeListener;
	protected Context mContext;


    public SettingItemView(Context context, AttributeSet attrs, int defStyle) {
          super(context, attrs, defStyle);
          Log.i(TAG,"SettingItemView...3");
          TypedArray setting_layout = context.obtainStyledAttributes(attrs, R.styleable.SettingItemLayout, defStyle, 0);
          // getIndexCount covers only the attributes set in XML, so unset ones keep the field
          // defaults: no icon, a null title and TYPE_BLANK.
          int n = setting_layout.getIndexCount();
          for (int i = 0; i < n; i++) {
              int attr = setting_layout.getIndex(i);
              switch (attr) {
              case 1:
            	  mLeftIcon = setting_layout.getDrawable(attr);
            	  break;
              case 2:
            	  mText = setting_layout.getText(attr);
            	  Log.i(TAG,"mText = " + mText);
            	  break;
              case 0:
        	  mType = setting_layout.getInt(attr, mType);
		  break;

              }
          }
          setting_layout.recycle();
          
          // This has to run after the attribute loop, because the title, icon and type are applied
          // while the child views are looked up.
          initDefault(context);
          
    }
    
    public SettingItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        Log.i(TAG,"SettingItemView...2");
    }
    
    public SettingItemView(Context context) {
        // This constructor reads no attributes, so the row has no title or icon and uses the blank
        // type.
        super(context);
        Log.i(TAG,"SettingItemView...");
        initDefault(context);
    }
    
    private void initDefault(Context context) {
    	Log.i(TAG,"initDefault...");
        // mContext is assigned before findDefaulIconView because setHrvMeasureValue reads
        // preferences through it.
        mContext = context;
        LayoutInflater mInflater = LayoutInflater.from(context);
        // The inflated children are attached directly to this RelativeLayout.
        mInflater.inflate(R.layout.setting_item_layout, this, true);
        findDefaulIconView();
    }
    
    private void findDefaulIconView() {
    	mTextView = (TextView) findViewById(R.id.titleTxt);
    	mTextView.setText(mText);
    	mLeftImage = (ImageView)findViewById(R.id.item_icon);
        if (mLeftImage != null && mLeftIcon != null) {
            mLeftImage.setImageDrawable(mLeftIcon);
        }
        mForwordImage = (ImageView)findViewById(R.id.item_forword);
        mSwitch = (Switch) findViewById(R.id.switched);
        mRadioGroup = (RectSwitch) findViewById(R.id.radio);
        mShowDefaultValue = (TextView) findViewById(R.id.showdefaultvalue);
        
        // The stored value text is set for every type, even when that view is then hidden.
        setHrvMeasureValue();
        // Unknown type values fall to default and keep the visibilities declared in the layout.
        switch (mType) {
        case TYPE_BLANK:
        	mShowDefaultValue.setVisibility(View.GONE);
        	mForwordImage.setVisibility(View.GONE);
        	mSwitch.setVisibility(View.GONE);
        	mRadioGroup.setVisibility(View.GONE);
        	break;
        case TYPE_NEXT:
        	mForwordImage.setVisibility(View.VISIBLE);
        	mSwitch.setVisibility(View.GONE);
        	mRadioGroup.setVisibility(View.GONE);
            mShowDefaultValue.setVisibility(View.GONE);
        	break;
        case TYPE_ONOFF:
        	mForwordImage.setVisibility(View.GONE);
        	mSwitch.setVisibility(View.VISIBLE);
            mRadioGroup.setVisibility(View.GONE);
            mShowDefaultValue.setVisibility(View.GONE);
        	break;
        case TYPE_RADIO:
        	mForwordImage.setVisibility(View.GONE);
        	mSwitch.setVisibility(View.GONE);
        	mRadioGroup.setVisibility(View.VISIBLE);
        	mShowDefaultValue.setVisibility(View.GONE);
        	break;
        case TYPE_SETDEFAULT:
            mForwordImage.setVisibility(View.GONE);
            mSwitch.setVisibility(View.GONE);
            mRadioGroup.setVisibility(View.GONE);
            mShowDefaultValue.setVisibility(View.VISIBLE);
            break;
        default:
        	break;
        }
    }
    
    //RectSwitch set 
    public void setOnCheckedChangeListener (RectSwitch.OnSelectedChangeListener listener) {
   	 // The listener is stored and handed on right away; if there is no RectSwitch, it is only
   	 // stored.
   	 mOnSelectedChangeListener = listener;
   	 if (mRadioGroup != null) {
   		 mRadioGroup.setOnCheckedChangeListener(mOnSelectedChangeListener);  
   	 }
    }
    
    public void initSelected(RectSwitch.DIRECTION dir) {
   	 if (mRadioGroup != null) {
   		 mRadioGroup.initSelected(dir);  
   	 }
    }
    
    public RectSwitch getRectSwitch() {
   	return mRadioGroup;
    }
    
    public void setRectSwitchLeftText(String tmp) {
   	 if (mRadioGroup != null) {
   		 mRadioGroup.setLeftText(tmp);
   	 }
    }
    
    public void setRectSwitchRightText(String tmp) {
   	 if (mRadioGroup != null) {
   		 mRadioGroup.setRightText(tmp);
   	 }
    }
    
    public RectSwitch.DIRECTION getDirection() {
   	// Returns DIRECTION.NULL when the layout has no RectSwitch.
   	return (mRadioGroup != null? mRadioGroup.mSelected : RectSwitch.DIRECTION.NULL);
    }
 
    public void setHrvMeasureValue() {
        // The stored value defaults to 1 when the key is absent. A value of 1 shows the
        // default-label string, and any other value shows the number, so 5 shows "5".
        int mHrvMeasureMin = Utility.getSharedPreferenceValue(mContext, "hrv_measure_min_2", 1);

        String hrvDefaultString = String.valueOf(mHrvMeasureMin);
        if (mHrvMeasureMin == 1) {
            mShowDefaultValue.setText(getResources().getString(R.string.hrv_set_measure_default));
        } else {
            mShowDefaultValue.setText(hrvDefaultString);
        }
    }

}
