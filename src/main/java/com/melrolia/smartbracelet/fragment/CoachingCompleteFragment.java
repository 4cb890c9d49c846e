/*
 * Shows the result screen after a coaching practice hosted by SummaryActivity: practice level,
 * cycle and hit counts, hit rate, a measurement status icon, heart rate, blood pressure, an LF/HF
 * balance value with a rotating dial pointer, and an ANS age compared with the user's real age.
 * Result data arrives through setSummaryResult, which copies bundle values into fields, while
 * initView binds the views. Both end by calling putValueToViews, which fills each on-screen view
 * and its twin inside the share layout. The share button screenshots that share layout. Tapping
 * the measure area opens ECGReportActivity with either a history time or the measured values.
 * Question and back icons swap each info panel between its content and its explanation.
 */
package com.melrolia.smartbracelet.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrolia.smartbracelet.activity.ECGReportActivity;
import com.melrolia.smartbracelet.activity.SummaryActivity;
import com.melrolia.smartbracelet.entity.CoachingResult;
import com.melrolia.smartbracelet.entity.MeasureResult;
import com.melrolia.smartbracelet.slidingmenu.HomeView;
import com.melrolia.smartbracelet.util.LogApp;
import com.melrolia.smartbracelet.util.Utility;
import com.jallania.WMe2.R;

/**
 * Registered as the click listener for the four question and back icons; the share button and the
 * measure area use their own anonymous listeners.
 */
public class CoachingCompleteFragment extends CommonFragment implements OnClickListener {

    private static final String TAG = "WME@CoachingCompleteFragment";
    /**
     * Owning activity, cast in onCreate; putValueToViews does nothing while this is still null.
     */
    private SummaryActivity mContext = null;

    private TextView mResultPrompt = null;

    private TextView mCycleView, mHitView, mHitRateView;

    /**
     * Twins of the visible value views inside mShareLayout; every value written to the screen is
     * also written here, so the shared screenshot shows the same numbers.
     */
    private TextView mShareCycleView = null, mShareHitView = null, mShareHitRateView = null;
    private TextView mShareDateView = null, mShareResultPrompt = null;

    private ImageView mMoodPointer = null, mShareMoodPointer = null;
    /**
     * Kept so putValueToViews can remove the previous listener before adding a new one; without
     * the removal, each call would add another listener and the pointer update would run once per
     * earlier call.
     */
    private OnLayoutChangeListener mMoodLayoutListener = null, mShareMoodLayoutListener = null;
    /**
     * mResult is a measurement status code, and putValueToViews handles 0, 2, 3, 4 and 5
     * explicitly; TPS and TPD are halved by integer division before display.
     */
    private int mResult, mAnsAgeValue, mBPMValue, mTPSValue, mTPDValue;
    /**
     * LF and HF feed the balance ratio LF/HF; an HF of zero counts as ratio 0 for the text and as
     * the dial midpoint for the pointer.
     */
    private float mHFValue, mLFValue;

    private ImageView mResultStatus = null, mResultStatusShare = null;
    private TextView mResultStatusTips = null, mResultStatusShareTips = null;
    private ImageView mANSAgeIndicate = null, mANSAgeShareIndicate = null;
    private View mShareLayout;

    private TextView mBPMText = null, mBPText = null, mAgilityText = null, mAnsAgeText = null;
    private TextView mShareBPMText = null, mShareBPText = null, mShareAgilityText = null, mShareAnsAgeText = null;
    private Button mShareBtn;
    private TextView mAgilityTips = null, mAgilityShareTips = null, mANSAgeTips = null, mANSAgeShareTips = null;
    /**
     * Set from the bundle in setSummaryResult; while it is null, putValueToViews writes nothing.
     */
    private CoachingResult mCoachingResult;
    private String mTime;
    protected MeasureResult mMeasureResult;
    
    RelativeLayout mRelativeLayout;
    private int mMeasureTime = 0;
    
    /**
     * Value of key_is_history from the bundle; only 3 is tested, and it selects the shorter bundle
     * read and the shorter set of ECG report extras.
     */
    private int isHistory = 0;
    byte[] mECGreport;
    private String mECGDATA;
    
    private LinearLayout mBpmContentLayout, mBalanceContentLayout, mBalanceAnwserLayout;
    private RelativeLayout mBpmAnswerLayout;
    private ImageView mBpmQuestionImage, mBpmBackImage, mBalanceQuestionImage, mBalanceBackImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Casts without a check, so this fragment can only be hosted by SummaryActivity.
        mContext = (SummaryActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle onSavedInstanceState) {
        // With a null parent, the root's layout_* attributes in coaching_complete are not resolved
        // against a container.
        View view = inflater.inflate(R.layout.coaching_complete, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((SummaryActivity) getActivity()).setVisibleFragmentIndex(2);
        initView(view);
    }

    private void initView(View view) {
        mResultPrompt = (TextView) view.findViewById(R.id.practice_result_prompt);
        mShareResultPrompt = (TextView) view.findViewById(R.id.share_practice_result_prompt);

        // Requires arguments with a level_class string; the prompt reads as that level, a space,
        // then the complete string, and a missing key shows the text null.
        String level = getArguments().getString("level_class");
        Resources res = mContext.getResources();
        mResultPrompt.setText(level + " " + res.getString(R.string.complete));
        mShareResultPrompt.setText(level + " " + res.getString(R.string.complete));

        mCycleView = (TextView)view.findViewById(R.id.cycle_value);
        mShareCycleView = (TextView)view.findViewById(R.id.share_cycle_value);

        mHitView = (TextView)view.findViewById(R.id.hit_value);
        mShareHitView = (TextView)view.findViewById(R.id.share_hit_value);

        mHitRateView = (TextView)view.findViewById(R.id.hitrate_value);
        mShareHitRateView = (TextView)view.findViewById(R.id.share_hitrate_value);

        mShareLayout = view.findViewById(R.id.coaching_share_layout);
        mShareDateView = (TextView)view.findViewById(R.id.timestamp_label);

        // The share timestamp is the time the view was built, not the measurement time held in
        // mTime.
        mShareDateView.setText(HomeView.getCurrentTime());
        mRelativeLayout = (RelativeLayout) view.findViewById(R.id.coaching_measure_click_layout);

        mResultStatus = (ImageView) view.findViewById(R.id.coaching_result_status);
        mResultStatusTips = (TextView) view.findViewById(R.id.coaching_result_status_text);
        mResultStatusShare = (ImageView) view.findViewById(R.id.coaching_result_share_status);
        mResultStatusShareTips = (TextView) view.findViewById(R.id.coaching_result_share_status_text);

        mBPMText = (TextView) view.findViewById(R.id.coaching_bpm_value);
        mBPText = (TextView) view.findViewById(R.id.coaching_bp_value);
        mAgilityText = (TextView) view.findViewById(R.id.coaching_agility_value);
        mAnsAgeText = (TextView) view.findViewById(R.id.coaching_ans_age_value);
        mMoodPointer = (ImageView) view.findViewById(R.id.coaching_mood_pointer);
        mShareMoodPointer = (ImageView) view.findViewById(R.id.coashing_share_mood_pointer);

        mShareBPMText = (TextView) view.findViewById(R.id.coaching_share_bpm_value);
        mShareBPText = (TextView) view.findViewById(R.id.coaching_share_bp_value);
        mShareAgilityText = (TextView) view.findViewById(R.id.coaching_share_agility_value);
        mShareAnsAgeText = (TextView) view.findViewById(R.id.coaching_share_ans_age_value);

        mAgilityTips = (TextView) view.findViewById(R.id.coaching_agility_result_text);
        mAgilityShareTips = (TextView) view.findViewById(R.id.coaching_agility_result_share_text);
        mANSAgeIndicate = (ImageView) view.findViewById(R.id.coaching_ans_age_indicate);
        mANSAgeShareIndicate = (ImageView) view.findViewById(R.id.coaching_ans_age_share_indicate);
        mANSAgeTips = (TextView) view.findViewById(R.id.coaching_ans_age_text);
        mANSAgeShareTips = (TextView) view.findViewById(R.id.coaching_ans_age_share_text);
        
        mBpmContentLayout = (LinearLayout) view.findViewById(R.id.bpm_content);
        mBpmAnswerLayout = (RelativeLayout) view.findViewById(R.id.bpm_anwser);
        mBpmQuestionImage = (ImageView) view.findViewById(R.id.bpm_question);
        mBpmBackImage = (ImageView) view.findViewById(R.id.bpm_back);
        
        
        
        mBpmQuestionImage.setOnClickListener(this);
        mBpmBackImage.setOnClickListener(this);
        
        mBalanceContentLayout = (LinearLayout) view.findViewById(R.id.balance_content);
        mBalanceAnwserLayout = (LinearLayout) view.findViewById(R.id.balance_anwser);
        mBalanceQuestionImage = (ImageView) view.findViewById(R.id.balance_question);
        mBalanceBackImage = (ImageView) view.findViewById(R.id.balance_back);
        mBalanceQuestionImage.setOnClickListener(this);
        mBalanceBackImage.setOnClickListener(this);
        
        // Each info panel starts on its content with the explanation hidden; INVISIBLE keeps the
        // hidden panel's space, so the card keeps its size when toggled.
        mBpmContentLayout.setVisibility(View.VISIBLE);
        mBpmAnswerLayout.setVisibility(View.INVISIBLE);
        mBalanceContentLayout.setVisibility(View.VISIBLE);
        mBalanceAnwserLayout.setVisibility(View.INVISIBLE);

        mShareBtn = (Button) view.findViewById(R.id.coaching_result_share_btn);
        mShareBtn.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Captures the share layout with its duplicated values rather than the visible
                // screen.
                Utility.shareViewScreenShot(getActivity(), getShareView());
            }
        });
        
        mRelativeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentECG = new Intent();
                intentECG.setClass(getActivity(), ECGReportActivity.class);
                // For history records only the record time travels; otherwise every measured value
                // is forwarded, including SDNN, VLF, TP and measure time, which setSummaryResult
                // fills only on the non-history path.
                if (isHistory == 3) {
                    intentECG.putExtra("key_is_history", 3);
                    intentECG.putExtra("time_string", mTime);
                }else {
                    intentECG.putExtra("key_is_coaching_measure", true);
                    intentECG.putExtra("time_string", mTime);
                    intentECG.putExtra("status_result", mResult);
                    intentECG.putExtra("ansage", mAnsAgeValue);
                    intentECG.putExtra("bmp", mBPMValue);
                    intentECG.putExtra("lf", mLFValue);
                    intentECG.putExtra("hf", mHFValue);
                    intentECG.putExtra("tps", mTPSValue);
                    intentECG.putExtra("tpd", mTPDValue);
                    intentECG.putExtra("tp", mTPValue);
                    intentECG.putExtra("vlf", mVLFValue);
                    intentECG.putExtra("sdnn", mSDNNValue);
                    intentECG.putExtra("measure_time", mMeasureTime);
                }
                startActivity(intentECG);
            }
        });
        // Fills the views now if setSummaryResult already supplied data; otherwise a later
        // setSummaryResult call fills them.
        putValueToViews();
    }
    
    /**
     * Writes the stored values into both sets of views. It returns at once unless both the
     * activity and the coaching result are present. It can run more than once, from initView and
     * from setSummaryResult, so each step here must be repeatable.
     */
    private void putValueToViews() {
        if(mContext != null && mCoachingResult != null) {
            int cycle = mCoachingResult.getCycle();
            if(mCycleView != null) {
                mCycleView.setText(Integer.toString(cycle));
                mShareCycleView.setText(Integer.toString(cycle));
            }

            int hit = mCoachingResult.getHit();
            if(mHitView != null) {
                mHitView.setText(Integer.toString(hit));
                mShareHitView.setText(Integer.toString(hit));
            }

            // Hit rate comes from Utility.getHitRate with hit and cycle and is shown with a
            // percent sign.
            int hitRate = Utility.getHitRate(hit, cycle);
            if(mHitRateView != null) {
                mHitRateView.setText(Integer.toString(hitRate) + "%");
                mShareHitRateView.setText(Integer.toString(hitRate) + "%");
            }

            // The pointer rotation needs the view's measured width and height, so it is applied
            // from a layout listener rather than directly here.
            mMoodPointer.removeOnLayoutChangeListener(mMoodLayoutListener);
            mMoodLayoutListener = new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                        int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Skips layout passes where the pointer still has zero width.
                    if (right - left > 0) {
                        updateMoodPointer();
                    }
                }
            };
            mMoodPointer.addOnLayoutChangeListener(mMoodLayoutListener);

            // Same arrangement for the pointer inside the share layout.
            mShareMoodPointer.removeOnLayoutChangeListener(mShareMoodLayoutListener);
            mShareMoodLayoutListener = new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                        int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (right - left > 0) {
                        updateShareMoodPointer();
                    }
                }
            };
            mShareMoodPointer.addOnLayoutChangeListener(mShareMoodLayoutListener);

            Log.i("Morgan", "mResult="+mResult);
			if (mResultStatus != null  && mResultStatusTips != null
                && mResultStatusShare != null && mResultStatusShareTips != null) {
                // Status 5 shows the arrhythmia icon, 4 the hand-shaking error, 0 the completed
                // check, and 2 or any unlisted code (including 1 and 3) the no-signal failure;
                // each choice is mirrored on the share view.
                if(mResult == 5) {
                    mResultStatus.setImageResource(R.drawable.icon_arrhythmia);
                    mResultStatusTips.setText(R.string.mesaure_result_arrhythmia);

                    mResultStatusShare.setImageResource(R.drawable.icon_arrhythmia);
                    mResultStatusShareTips.setText(R.string.mesaure_result_arrhythmia);
                } else if(mResult == 4) {
                    mResultStatus.setImageResource(R.drawable.icon_measure_err);
                    mResultStatusTips.setText(R.string.mesaure_result_hand_shaking);

                    mResultStatusShare.setImageResource(R.drawable.icon_measure_err);
                    mResultStatusShareTips.setText(R.string.mesaure_result_hand_shaking);
                } else if(mResult == 2) {
                    mResultStatus.setImageResource(R.drawable.icon_measure_fail);
                    mResultStatusTips.setText(R.string.mesaure_result_no_signal);

                    mResultStatusShare.setImageResource(R.drawable.icon_measure_fail);
                    mResultStatusShareTips.setText(R.string.mesaure_result_no_signal);
                } else if(mResult == 0) {
                    mResultStatus.setImageResource(R.drawable.icon_greencheck);
                    mResultStatusTips.setText(R.string.mesaure_result_completed);

                    mResultStatusShare.setImageResource(R.drawable.icon_greencheck);
                    mResultStatusShareTips.setText(R.string.mesaure_result_completed);
                } else {
                    mResultStatus.setImageResource(R.drawable.icon_measure_fail);
                    mResultStatusTips.setText(R.string.mesaure_result_no_signal);

                    mResultStatusShare.setImageResource(R.drawable.icon_measure_fail);
                    mResultStatusShareTips.setText(R.string.mesaure_result_no_signal);
                }
			}
            String UnknownStr = "--";
            float agilityVal;
            String agilityStr;
            // The balance ratio is LF/HF, with an HF of zero giving 0 instead of an infinite or
            // NaN float; for example, LF 3.0 and HF 1.5 give 2.0.
            if (mHFValue == 0) {
                agilityVal = 0;
            } else {
                agilityVal = mLFValue/mHFValue;
            }
            agilityStr = Utility.formatString1(agilityVal);
            String ageStr = String.valueOf(mAnsAgeValue);
            String bpmStr = String.valueOf(mBPMValue);
            String bpStr;
            // Blood pressure values are halved with integer division, so TPS 241 and TPD 161 show
            // as 120/80; a negative value in either shows --/--.
            if (mTPSValue >= 0 && mTPDValue >= 0) {
                bpStr = String.valueOf(mTPSValue / 2) + "/" + String.valueOf(mTPDValue / 2);
            } else {
                bpStr = UnknownStr + "/" + UnknownStr;
            }
           
            // Status 2 replaces every value with --, status 3 blanks the pressure when either raw
            // value is zero, and the other codes keep the values computed above.
            if(mResult == 0 || mResult == 1) {
                
            }else if(mResult == 2) {
                agilityStr = UnknownStr;
                ageStr = UnknownStr;
                bpmStr = UnknownStr;
                bpStr = UnknownStr + "/" + UnknownStr;
            } else if (mResult == 3) { 
                if (mTPSValue == 0 || mTPDValue == 0) {
                    bpStr = UnknownStr + "/" + UnknownStr;
                }
            } else if (mResult == 4) {
                
            } else {
            
            }

            if (mAgilityText != null) {
                // A negative HF shows -- even though agilityVal was computed; ANS age and BPM
                // below follow the same rule for negative inputs.
                if(mHFValue < 0) {
                    mAgilityText.setText(UnknownStr);
                    mShareAgilityText.setText(UnknownStr);
                } else {
                    mAgilityText.setText(agilityStr);
                    mShareAgilityText.setText(agilityStr);
                }
            }
            
            if(mAnsAgeText != null) {
                if (mAnsAgeValue < 0) {
                    mAnsAgeText.setText(UnknownStr);
                    mShareAnsAgeText.setText(UnknownStr);
                } else {
                    mAnsAgeText.setText(ageStr);
                    mShareAnsAgeText.setText(ageStr);
                }
            }

            if(mBPMText != null) {
                if(mBPMValue < 0) {
                    mBPMText.setText(UnknownStr);
                    mShareBPMText.setText(UnknownStr);
                } else {
                    mBPMText.setText(bpmStr);
                    mShareBPMText.setText(bpmStr);
                }
            }
            
            // No separate check is needed here because bpStr already carries --/-- for the unknown
            // cases.
            if(mBPText != null) {
                mBPText.setText(bpStr);
                mShareBPText.setText(bpStr);
            }

            if (mAgilityTips != null && mAgilityShareTips != null) {
                // Tip bands: above 4 gives the big tip, 0.8 to 4 inclusive the normal tip, and
                // below 0.8 the small tip; since they use agilityVal, an HF of zero lands in the
                // small band.
                if (agilityVal > 4) {
                    mAgilityTips.setText(R.string.ans_balance_big_tip);
                    mAgilityShareTips.setText(R.string.ans_balance_big_tip);
                } else if (agilityVal <= 4 && agilityVal >= 0.8) {
                    mAgilityTips.setText(R.string.ans_balance_normal_tip);
                    mAgilityShareTips.setText(R.string.ans_balance_normal_tip);
                } else if (agilityVal < 0.8) {
                    mAgilityTips.setText(R.string.ans_balance_small_tip);
                    mAgilityShareTips.setText(R.string.ans_balance_small_tip);
                }
            }

            // Real age comes from the stored birthday. The difference to ANS age picks the tip:
            // within 6 years either way is green, an older ANS age is yellow, and a younger one is
            // blue. For age 40, ANS age 46 is green, 48 yellow and 33 blue.
            String birthday = Utility.getUserBirthday(getActivity().getApplicationContext());
            int age = Utility.getAge(birthday);
            int agingSpeed = mAnsAgeValue - age;
            if (mANSAgeTips != null && mANSAgeShareTips != null && mANSAgeIndicate != null && mANSAgeShareIndicate != null) {
                if(Math.abs(agingSpeed) <= 6) {
                    mANSAgeTips.setText(R.string.ans_age_normal_tip);
                    mANSAgeShareTips.setText(R.string.ans_age_normal_tip);
                    mANSAgeIndicate.setImageResource(R.drawable.healthhevel_green);
                    mANSAgeShareIndicate.setImageResource(R.drawable.healthhevel_green);
                }else if (age < mAnsAgeValue){
                    mANSAgeTips.setText(R.string.ans_age_big_tip);
                    mANSAgeShareTips.setText(R.string.ans_age_big_tip);
                    mANSAgeIndicate.setImageResource(R.drawable.healthhevel_yellow);
                    mANSAgeShareIndicate.setImageResource(R.drawable.healthhevel_yellow);
                }else if (age > mAnsAgeValue){
                    mANSAgeTips.setText(R.string.ans_age_small_tip);
                    mANSAgeShareTips.setText(R.string.ans_age_small_tip);
                    mANSAgeIndicate.setImageResource(R.drawable.healthhevel_blue);
                    mANSAgeShareIndicate.setImageResource(R.drawable.healthhevel_blue);
                }
            }
            // For status 2 the balance and age tips are hidden; this method never makes them
            // visible again.
            if (mResult == 2) {
                mAgilityTips.setVisibility(View.GONE);
                mAgilityShareTips.setVisibility(View.GONE);
                mANSAgeTips.setVisibility(View.GONE);
                mANSAgeShareTips.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Entry point for result data from the host; a null bundle is ignored. Measured values are
     * read only when the bundle carries a coachingResult parcelable, and then the views are
     * refreshed.
     */
    public void setSummaryResult(Bundle bundle) {
    	LogApp.Logd("Lin", "setSummaryResult(Bundle bundle)");
        if(bundle != null) {
            mCoachingResult = bundle.getParcelable("coachingResult");
            isHistory = bundle.getInt("key_is_history",0);
            mTime = bundle.getString("time_string");
            if(mCoachingResult != null) {
            	// History records read only the ansage, bmp, tps, tpd, hf, lf and measure_result
            	// keys; SDNN, VLF, TP and measure time keep their earlier values.
            	if (isHistory == 3) {
            		mAnsAgeValue = bundle.getInt("ansage", 0);
                    mBPMValue = bundle.getInt("bmp", 0);
                    mTPDValue = bundle.getInt("tps", 0);
                    mTPSValue = bundle.getInt("tpd", 0);
                    mHFValue = bundle.getFloat("hf", 0);
                    mLFValue = bundle.getFloat("lf", 0);
                    mResult = bundle.getInt("measure_result", 0);
            	} else {
                    mAnsAgeValue = bundle.getInt("ansage", 0);
                    mBPMValue = bundle.getInt("bmp", 0);
                    mTPSValue = bundle.getInt("tps", 0);
                    mTPDValue = bundle.getInt("tpd", 0);
                    mHFValue = bundle.getFloat("hf", 0);
                    mLFValue = bundle.getFloat("lf", 0);
                    mResult = bundle.getInt("measure_result", 0);
                    mTime = bundle.getString("time_string");
                    mSDNNValue = bundle.getFloat("sdnn", 0);
                    mVLFValue = bundle.getFloat("vlf", 0);
                    mTPValue = bundle.getFloat("tp", 0);
                    mMeasureTime = bundle.getInt("measure_time", 0);
            	}
            }
            putValueToViews();
        }
    }
    /**
     * Returns the layout that the share button screenshots; it is null before initView runs.
     */
    public View getShareView() {
        return mShareLayout;
    }
    /**
     * Rotates the dial pointer by LF/HF. Ratios below 1 map to 90 times the ratio. Ratios of 1 and
     * above map to 85.5 plus 4.5 times the ratio, capped at 180. The result is then shifted by
     * -90, so ratio 0.5 gives -45, ratio 1 gives 0, ratio 2 gives 4.5, and ratio 21 or more gives
     * 90.
     */
    private void updateMoodPointer() {
        if(mMoodPointer != null && mMoodPointer.getWidth() > 0) {
            float rotation;

            // Map the LF/HF ratio onto a 0..180 degree dial
            if(mHFValue == 0) {
                // An HF of zero gives the midpoint, which is rotation 0 after the shift.
                rotation = 90f;
            } else {
                float angle = mLFValue/mHFValue;
                if(angle >= 1) {
                    rotation = (float)(0.95*90+90*(angle*0.05));
                } else {
                    rotation = (float)(0.05*90*(angle*20));
                }
            }

            if(rotation > 180) {
                rotation = 180;
            }

            // The pivot is the horizontal centre at a point 10 dp above the bottom edge; it
            // depends on the measured size, which is why this waits for layout.
            final int rotateX = mMoodPointer.getWidth()/2;
            final int rotateY = mMoodPointer.getHeight()-Utility.dip2px(getActivity(), 10);
            rotation = -90+rotation;

            Log.i(TAG, "updateMoodPointer : rotation:"+rotation+" rotateX:"+rotateX+" rotateY:"+rotateY);
            mMoodPointer.setPivotX(rotateX);
            mMoodPointer.setPivotY(rotateY);
            mMoodPointer.setRotation(rotation);
            mMoodPointer.invalidate();
        } else {
            Log.i(TAG, "updateMoodPointer mMoodPointer is null or width is 0");
        }
    }

    /**
     * Same computation as updateMoodPointer for the pointer inside the share layout; both must
     * change together to keep the screenshot matching the screen.
     */
    private void updateShareMoodPointer() {
        if(mShareMoodPointer != null && mShareMoodPointer.getWidth() > 0) {
            float rotation;

            // Map the LF/HF ratio onto a 0..180 degree dial
            if(mHFValue == 0) {
                rotation = 90f;
            } else {
                float angle = mLFValue/mHFValue;
                if(angle >= 1) {
                    rotation = (float)(0.95*90+90*(angle*0.05));
                } else {
                    rotation = (float)(0.05*90*(angle*20));
                }
            }

            if(rotation > 180) {
                rotation = 180;
            }

            final int rotateX = mShareMoodPointer.getWidth()/2;
            final int rotateY = mShareMoodPointer.getHeight()-Utility.dip2px(getActivity(), 10);
            rotation = -90+rotation;

            Log.i(TAG, "updateShareMoodPointer : rotation:"+rotation+" rotateX:"+rotateX+" rotateY:"+rotateY);
            mShareMoodPointer.setPivotX(rotateX);
            mShareMoodPointer.setPivotY(rotateY);
            mShareMoodPointer.setRotation(rotation);
            mShareMoodPointer.invalidate();
        } else {
            Log.i(TAG, "updateShareMoodPointer mShareMoodPointer is null or width is 0");
        }
    }
    
    /**
     * Filled only on the non-history path of setSummaryResult and forwarded to the ECG report.
     */
    private float mTPValue,mSDNNValue,mVLFValue;

    @Override
    public void onClick(View v) {
        // Each question icon hides its panel's content and shows its explanation, and each back
        // icon reverses that; the two panels toggle independently.
        switch(v.getId()){
        case R.id.bpm_question:
            mBpmContentLayout.setVisibility(View.INVISIBLE);
            mBpmAnswerLayout.setVisibility(View.VISIBLE);
            break;
        case R.id.balance_question:
            mBalanceContentLayout.setVisibility(View.INVISIBLE);
            mBalanceAnwserLayout.setVisibility(View.VISIBLE);
            break;
        case R.id.balance_back:
            mBalanceContentLayout.setVisibility(View.VISIBLE);
            mBalanceAnwserLayout.setVisibility(View.INVISIBLE);
            break;
        case R.id.bpm_back:
            mBpmContentLayout.setVisibility(View.VISIBLE);
            mBpmAnswerLayout.setVisibility(View.INVISIBLE);
            break;
        default:
            break;
        }
        
    }
}
