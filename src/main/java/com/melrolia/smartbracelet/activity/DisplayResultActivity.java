/*
 * Shows one stored ECG measurement on a result screen, and fills a second copy of it that can be
 * shared as a screenshot. onCreate binds both sets of views, reads the "cursorid" extra into
 * mCursorId and starts loader 0. That loader queries the ECG history provider for the row with
 * that _id. onLoadFinished turns the row into status icons, formatted values, tip texts and a
 * pointer rotation, and writes the same result into the visible and the share views. onClick swaps
 * the question and answer panels, opens ECGReportActivity for the same id, or shares the share
 * layout through Utility.
 */
package com.melrolia.smartbracelet.activity;

import android.app.ActionBar;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrolia.smartbracelet.dailysummary.ECGHistoryInfo;
import com.melrolia.smartbracelet.fragment.MeasureFragment;
import com.melrolia.smartbracelet.provider.BraceletInfo;
import com.melrolia.smartbracelet.util.Utility;
import com.jallania.WMe2.R;

import java.util.Date;
import java.util.Locale;

/**
 * Result screen for one measurement; click handling for the custom action bar's left icon is
 * passed on to CustomActionBarActivity through super.onClick.
 */
public class DisplayResultActivity extends CustomActionBarActivity {
    /**
     * Log tag used by updateMoodPointer.
     */
    private String TAG = "DisplayResultActivity";
    // Intent传过来的id 可用于从数据库里取数据
    public int mCursorId;

    // Moodpoint的指针view
    private ImageView mMoodPointer;
    // 分享的Moodpoint的指针view
    private ImageView mShareMoodPointer;
    /**
     * Clicking this layout opens the ECG report for the same mCursorId.
     */
    RelativeLayout mMoodLayout;
    // 测量值分析结果文字描述TextView
    TextView mTitleResult, mAnsage, mAgility, mBPM, mBP;

    // 分享界面测量值分析结果文字描述TextView
    private TextView mShareTitle;
    /**
     * Each share view mirrors a visible view and receives the same text; mShareDateView exists
     * only in the share panel and shows the measurement time.
     */
    TextView mShareAnsAge, mShareAgility, mShareBPM, mShareBP, mShareDateView;

    // 分享截屏布局
    LinearLayout mShareLayout;
    // 分享按钮
    Button mShareBtn;
    // 测量状态图标
    private ImageView mResultStatus;
    // 分享的测量状态图标
    private ImageView mResultStatusShare;

    // bpm content及提问结果布局
    private LinearLayout mBpmContentLayout;
    /**
     * Starts INVISIBLE; onClick swaps it with mBpmContentLayout so that only one of the two is
     * shown at a time.
     */
    private RelativeLayout mBpmAnswerLayout;
    // balance content及提问结果布局
    private LinearLayout mBalanceContentLayout;
    /**
     * Same swap as the BPM pair, driven by balance_question and balance_back.
     */
    private LinearLayout mBalanceAnwserLayout;

    // 测量状态文字提示view
    private TextView mResultStatusText;
    // 分享的测量状态文字提示view
    private TextView mResultStatusShareText;
    /**
     * Tip texts for the balance ratio and the ANS age; they are set to GONE when the row carries
     * no usable signal.
     */
    private TextView mAgilityText, mAgilityShareText, mANSAgeText, mANSAgeShareText;
    /**
     * Coloured level icons: green, yellow or blue, chosen from the ANS age minus the user's age.
     */
    private ImageView mANSAgeIndicate, mANSAgeShareIndicate;
    // LF,HF值
    float mLFValue, mHFValue;
    private static int mTime = 1;
    /**
     * Passing ZERO for HF to updateMoodPointer leaves its angle at 90, so the pointer stands
     * upright with rotation 0.
     */
    private float ZERO = 0.0f;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setContentView must run before any findViewById below, or each lookup returns null.
        super.onCreate(savedInstanceState);
        // 页面xml
        setContentView(R.layout.summary);

        // 设置actionbar
        final View customActionBarView = getLayoutInflater().inflate(R.layout.summary_action_bar, null);
        final ActionBar actionBar = getActionBar();
        // The custom view replaces the standard action bar content, and only DISPLAY_SHOW_CUSTOM
        // stays enabled.
        actionBar.setCustomView(customActionBarView, new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mTitle = (TextView) customActionBarView.findViewById(R.id.middle);
        mTitle.setText(getTitle());
        mLeft = (ImageView) customActionBarView.findViewById(R.id.left);
        mLeft.setOnClickListener(this);
        mRight = (ImageView) customActionBarView.findViewById(R.id.right);
        // The right icon stays in the layout but is hidden, so the title keeps its place.
        mRight.setVisibility(View.INVISIBLE);
        mTitleResult = (TextView) findViewById(R.id.display_measure_result);
        mMoodLayout = (RelativeLayout) findViewById(R.id.display_mood_point_layout);
        mMoodLayout.setOnClickListener(this);
        mMoodPointer = (ImageView) findViewById(R.id.display_mood_pointer);
        mShareMoodPointer = (ImageView) findViewById(R.id.display_share_mood_pointer);
        mAnsage = (TextView) findViewById(R.id.ans_age_result_value);
        mAgility = (TextView) findViewById(R.id.agility_result_value);
        mBPM = (TextView) findViewById(R.id.bpm_result_value);
        mBP = (TextView) findViewById(R.id.bp_result_value);
        mShareAnsAge = (TextView) findViewById(R.id.display_share_ans_age_value);
        mShareAgility = (TextView) findViewById(R.id.display_share_agility_value);
        mShareBPM = (TextView) findViewById(R.id.display_share_bpm_value);
        mShareBP = (TextView) findViewById(R.id.display_share_bp_value);
        mShareDateView = (TextView) findViewById(R.id.timestamp_label);
        mResultStatus = (ImageView) findViewById(R.id.display_measure_result_status);
        mShareLayout = (LinearLayout) findViewById(R.id.display_share_layout);

        mBpmContentLayout = (LinearLayout) findViewById(R.id.bpm_content);
        mBpmAnswerLayout = (RelativeLayout) findViewById(R.id.bpm_anwser);
        mBalanceContentLayout = (LinearLayout) findViewById(R.id.balance_content);
        mBalanceAnwserLayout = (LinearLayout) findViewById(R.id.balance_anwser);
        // Both content panels start visible and both answer panels start hidden, which matches the
        // state the "back" clicks restore.
        mBpmContentLayout.setVisibility(View.VISIBLE);
        mBpmAnswerLayout.setVisibility(View.INVISIBLE);
        mBalanceContentLayout.setVisibility(View.VISIBLE);
        mBalanceAnwserLayout.setVisibility(View.INVISIBLE);

        mResultStatusText = (TextView) findViewById(R.id.display_measure_result_status_text);
        mResultStatusShare = (ImageView) findViewById(R.id.display_share_measure_result_status);
        mResultStatusShareText = (TextView) findViewById(R.id.display_share_measure_result_status_text);
        mAgilityText = (TextView) findViewById(R.id.agility_result_text);
        mAgilityShareText = (TextView) findViewById(R.id.share_agility_result_text);
        mANSAgeIndicate = (ImageView) findViewById(R.id.display_ans_age_indicate);
        mANSAgeShareIndicate = (ImageView) findViewById(R.id.share_ans_age_indicate);
        mANSAgeText = (TextView) findViewById(R.id.display_ans_age_text);
        mANSAgeShareText = (TextView) findViewById(R.id.share_ans_age_text);

        mShareBtn = (Button) findViewById(R.id.display_share_btn);
        mShareBtn.setOnClickListener(this);

        Intent intent = getIntent();
        if (intent != null) {
            // 有历史测量数据的情况下， 取其cursorid值
            mCursorId = intent.getIntExtra("cursorid", 0);
            Log.i("TrendsActivity", "DisplayResultActivity mCursorId=" + mCursorId);
        }

        if (mLeft != null) {
            mLeft.setOnClickListener(this);
        }

        // Replaces the activity title that was set a few lines above.
        mTitle.setText(getResources().getString(R.string.simple_measure_result_title));

        // mCursorId must already be set here, because onCreateLoader reads it when it builds the
        // selection arguments.
        getLoaderManager().initLoader(0, null, mResultCursor);
    }

    @Override
    public void onClick(View v) {
        // Each case is keyed on the clicked view's id; unknown ids do nothing here but still reach
        // super.onClick.
        switch (v.getId()) {
            case R.id.left:
                // The left action bar icon closes the screen.
                finish();
                break;
            case R.id.bpm_question:
                mBpmContentLayout.setVisibility(View.INVISIBLE);
                mBpmAnswerLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.bpm_back:
                mBpmContentLayout.setVisibility(View.VISIBLE);
                mBpmAnswerLayout.setVisibility(View.INVISIBLE);
                break;
            case R.id.balance_question:
                mBalanceContentLayout.setVisibility(View.INVISIBLE);
                mBalanceAnwserLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.balance_back:
                mBalanceContentLayout.setVisibility(View.VISIBLE);
                mBalanceAnwserLayout.setVisibility(View.INVISIBLE);
                break;
            case R.id.display_mood_point_layout:
                Intent intentECG = new Intent();
                intentECG.setClass(getApplicationContext(), ECGReportActivity.class);
                // The report screen gets the same row id, so it opens on the same measurement.
                intentECG.putExtra("cursorid", mCursorId);
                startActivity(intentECG);
                break;
            case R.id.display_share_btn:
                // The screenshot is taken of mShareLayout, which onLoadFinished fills with the
                // same values as the visible views.
                Utility.shareViewScreenShot(this, getShareView());
                break;
            default:
                break;
        }
        // Runs after every case, including finish(), so the base class also sees each click.
        super.onClick(v);
    }

    /**
     * 按mCursorId读取测量结果，并且把结果显示在UI
     */
    private LoaderManager.LoaderCallbacks<Cursor> mResultCursor = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // A bound "?" argument selects exactly the row whose _id equals mCursorId.
            String selection = "_id= ?";
            String[] selectionArgs = {
                String.valueOf(mCursorId)
            };
            return new CursorLoader(getApplicationContext(), BraceletInfo.ECGHistory.CONTENT_URI,
                    ECGHistoryInfo.PROJECTION, selection, selectionArgs, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // Only the first row is read; a null or empty cursor goes to the else branch, which
            // fills every field with placeholders.
            if (cursor != null && cursor.moveToFirst()) {
                // 从数据库读取id为mCursorId的数据
                try {
                    String time = cursor.getString(cursor.getColumnIndex("time"));
                    // The time column holds epoch milliseconds as text; a value that is not a
                    // number throws, and the outer catch then shows placeholders.
                    Long timestamp = Long.valueOf(time);

                    mShareDateView.setText(DisplayResultActivity.getCurrentTime(timestamp));
                    int mResult = cursor.getInt(cursor
                            .getColumnIndex("measureResult"));
                    mLFValue = cursor.getFloat(cursor
                            .getColumnIndex("LF"));
                    mHFValue = cursor.getFloat(cursor
                            .getColumnIndex("HF"));
                    int mAnsAgeValue = cursor.getInt(cursor
                            .getColumnIndex("ansAge"));
                    int mBPMValue = cursor.getInt(cursor
                            .getColumnIndex("BPM"));
                    int mTPSValue = cursor.getInt(cursor
                            .getColumnIndex("TPS"));
                    int mTPDValue = cursor.getInt(cursor
                            .getColumnIndex("TPD"));

                    //根据measureStatus的值判断此次测量SUCCESS or FAIL
                    int measureStatus = cursor.getInt(cursor.getColumnIndex("measureStatus"));
                    if (mTitleResult != null) {
                        if (measureStatus != 0) {
                            mTitleResult.setText(R.string.measure_result_fail_prompt);
                        }
                    }

                    if (mResultStatus != null && mResultStatusShare != null
                            && mResultStatusShare != null && mResultStatusShareText != null) {
                        // Result codes map as 5 arrhythmia, 4 hand shaking, 2 no signal, 0
                        // completed; every other code, 1 and 3 included, gets the no-signal icon
                        // and text.
                        if (mResult == 5) {
                            mResultStatus.setImageResource(R.drawable.icon_arrhythmia);
                            mResultStatusText.setText(R.string.mesaure_result_arrhythmia);
                            mResultStatusShare.setImageResource(R.drawable.icon_arrhythmia);
                            mResultStatusShareText.setText(R.string.mesaure_result_arrhythmia);
                        } else if (mResult == 4) {
                            mResultStatus.setImageResource(R.drawable.icon_measure_err);
                            mResultStatusText.setText(R.string.mesaure_result_hand_shaking);
                            mResultStatusShare.setImageResource(R.drawable.icon_measure_err);
                            mResultStatusShareText.setText(R.string.mesaure_result_hand_shaking);
                        } else if (mResult == 2) {
                            mResultStatus.setImageResource(R.drawable.icon_measure_fail);
                            mResultStatusText.setText(R.string.mesaure_result_no_signal);
                            mResultStatusShare.setImageResource(R.drawable.icon_measure_fail);
                            mResultStatusShareText.setText(R.string.mesaure_result_no_signal);
                        } else if (mResult == 0) {
                            mResultStatus.setImageResource(R.drawable.icon_greencheck);
                            mResultStatusText.setText(R.string.mesaure_result_completed);
                            mResultStatusShare.setImageResource(R.drawable.icon_greencheck);
                            mResultStatusShareText.setText(R.string.mesaure_result_completed);
                        } else {
                            mResultStatus.setImageResource(R.drawable.icon_measure_fail);
                            mResultStatusText.setText(R.string.mesaure_result_no_signal);
                            mResultStatusShare.setImageResource(R.drawable.icon_measure_fail);
                            mResultStatusShareText.setText(R.string.mesaure_result_no_signal);
                        }
                    }

                    String mNoValue = "--";
                    // 如果运动过多的情况下，UI显示为--
                    if (mResult == 4 && !MeasureFragment.callBackMeasureResult) {
                        if (Utility.isMeasureFailed()) {
                            mHFValue = 0;
                        }
                    }
                    float mAgilityValue;
                    // The balance ratio is LF/HF, so LF 3.0 with HF 1.5 gives 2.0; an HF of 0
                    // yields 0 instead of dividing.
                    if (mHFValue == 0) {
                        mAgilityValue = 0;
                    } else {
                        mAgilityValue = mLFValue / mHFValue;
                    }
                    String agility = Utility.formatString1(mAgilityValue);
                    float ansAge;
                    // ansAge is the ratio parsed back from its formatted string, so the tip
                    // thresholds below compare against the value as displayed; if parsing fails,
                    // the raw ratio is used.
                    try {
                        ansAge = Float.valueOf(agility);
                    } catch (NumberFormatException e) {
                        ansAge = mAgilityValue;
                        e.printStackTrace();
                    }
                    String normal = formatInt(mAnsAgeValue);
                    String BPM = formatInt(mBPMValue);
                    String BP;
                    // The stored pressures are halved with integer division, so TPS 240 and TPD
                    // 160 give "120/80", and 241 also gives 120; a negative value on either side
                    // gives "--/--".
                    if (mTPSValue >= 0 && mTPDValue >= 0) {
                        BP = String.valueOf(mTPSValue / 2) + "/" + String.valueOf(mTPDValue / 2);
                    } else {
                        BP = mNoValue + "/" + mNoValue;
                    }

                    // Codes 0 and 1 keep every value; code 2 blanks all four; code 3 blanks only
                    // the pressure when either side is 0.
                    if (mResult == 0
                            || mResult == 1) {

                    } else if (mResult == 2) {
                        agility = mNoValue;
                        normal = mNoValue;
                        BPM = mNoValue;
                        BP = mNoValue + "/" + mNoValue;
                    } else if (mResult == 3) {
                        if (mTPSValue == 0 || mTPDValue == 0) {
                            BP = mNoValue + "/" + mNoValue;
                        }
                    }
                    if (mAnsage != null) {
                        // A negative stored ANS age shows "--" even when the result code kept the
                        // number.
                        if (mAnsAgeValue < 0) {
                            mAnsage.setText(mNoValue);
                            mShareAnsAge.setText(mNoValue);
                        } else {
                            mAnsage.setText(normal);
                            mShareAnsAge.setText(normal);
                        }
                    }
                    if (mAgility != null) {
                        // Checks HF after the possible reset above, so a negative stored HF shows
                        // "--" instead of the ratio.
                        if (mHFValue < 0) {
                            mAgility.setText(mNoValue);
                            mShareAgility.setText(mNoValue);
                        } else {
                            mAgility.setText(agility);
                            mShareAgility.setText(agility);
                        }
                    }

                    if (mBPM != null) {
                        if (mBPMValue < 0) {
                            mBPM.setText(mNoValue);
                            mShareBPM.setText(mNoValue);
                        } else {
                            mBPM.setText(BPM);
                            mShareBPM.setText(BPM);
                        }
                    }
                    if (mBP != null) {
                        mBP.setText(BP);
                        mShareBP.setText(BP);
                    }
                    // Code 1 zeroes LF and HF only after the ratio text is built, so the numbers
                    // stay visible while the pointer is centred.
                    if (mResult == 1) {
                        mHFValue = ZERO;
                        mLFValue = ZERO;
                    }
                    // LF,HF indictor
                    updateMoodPointer(mHFValue, mLFValue);
                    if (mAgilityText != null && mAgilityShareText != null) {
                        // Ratio above 4 gives the "big" tip, 0.8 to 4 inclusive gives "normal",
                        // below 0.8 gives "small"; for example, 2.0 is normal.
                        if (ansAge > 4) {
                            mAgilityText.setText(R.string.ans_balance_big_tip);
                            mAgilityShareText.setText(R.string.ans_balance_big_tip);
                        } else if (ansAge <= 4 && ansAge >= 0.8) {
                            mAgilityText.setText(R.string.ans_balance_normal_tip);
                            mAgilityShareText.setText(R.string.ans_balance_normal_tip);
                        } else if (ansAge < 0.8) {
                            mAgilityText.setText(R.string.ans_balance_small_tip);
                            mAgilityShareText.setText(R.string.ans_balance_small_tip);
                        }
                    }
                    int age = Utility.getAge(Utility.getUserBirthday(getApplicationContext()));
                    // The difference is the ANS age minus the user's age worked out from the
                    // stored birthday; with a user aged 30, an ANS age of 36 is green, 40 is
                    // yellow and 20 is blue.
                    int mIndictor = mAnsAgeValue - age;
                    if (mANSAgeText != null && mANSAgeShareText != null && mANSAgeIndicate != null
                            && mANSAgeShareIndicate != null) {
                        if (Math.abs(mIndictor) <= 6) {
                            mANSAgeText.setText(R.string.ans_age_normal_tip);
                            mANSAgeShareText.setText(R.string.ans_age_normal_tip);
                            mANSAgeIndicate.setImageResource(R.drawable.healthhevel_green);
                            mANSAgeShareIndicate.setImageResource(R.drawable.healthhevel_green);
                        } else if (age < mAnsAgeValue) {
                            mANSAgeText.setText(R.string.ans_age_big_tip);
                            mANSAgeShareText.setText(R.string.ans_age_big_tip);
                            mANSAgeIndicate.setImageResource(R.drawable.healthhevel_yellow);
                            mANSAgeShareIndicate.setImageResource(R.drawable.healthhevel_yellow);
                        } else if (age > mAnsAgeValue) {
                            mANSAgeText.setText(R.string.ans_age_small_tip);
                            mANSAgeShareText.setText(R.string.ans_age_small_tip);
                            mANSAgeIndicate.setImageResource(R.drawable.healthhevel_blue);
                            mANSAgeShareIndicate.setImageResource(R.drawable.healthhevel_blue);
                        }
                    }
                    // For no signal, or excess motion without the fragment flag, both tip texts
                    // are hidden, while the "--" values stay.
                    if (mResult == 2
                            || (mResult == 4 && !MeasureFragment.callBackMeasureResult)) {
                        mAgilityText.setVisibility(View.GONE);
                        mAgilityShareText.setVisibility(View.GONE);
                        mANSAgeText.setVisibility(View.GONE);
                        mANSAgeShareText.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    // Any exception while reading or formatting gives the same placeholder state
                    // as a missing row.
                    updateMoodPointer(ZERO, ZERO);
                    mAnsage.setText("--");
                    mShareAnsAge.setText("--");
                    mAgility.setText("--");
                    mShareAgility.setText("--");
                    mBPM.setText("--");
                    mShareBPM.setText("--");
                    mBP.setText("--/--");
                    mShareBP.setText("--/--");
                    mAgilityText.setVisibility(View.GONE);
                    mAgilityShareText.setVisibility(View.GONE);
                    mANSAgeText.setVisibility(View.GONE);
                    mANSAgeShareText.setVisibility(View.GONE);
                }
            } else {
                updateMoodPointer(ZERO, ZERO);
                mAnsage.setText("--");
                mShareAnsAge.setText("--");
                mAgility.setText("--");
                mShareAgility.setText("--");
                mBPM.setText("--");
                mShareBPM.setText("--");
                mBP.setText("--/--");
                mShareBP.setText("--/--");
                mAgilityText.setVisibility(View.GONE);
                mAgilityShareText.setVisibility(View.GONE);
                mANSAgeText.setVisibility(View.GONE);
                mANSAgeShareText.setVisibility(View.GONE);
            }
            if (cursor != null) {
                // Puts the cursor back before its first row, the position it had before
                // moveToFirst.
                cursor.moveToPosition(-1);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> arg0) {

        }
    };

    /**
     * 把int型格式化为String类型的数字字符
     * 
     * @param value
     * @return
     */
    private String formatInt(int value) {
        // Plain decimal text, so a negative number keeps its minus sign; callers show "--" for
        // negatives instead.
        String frmatValue;
        frmatValue = String.valueOf(value);

        return frmatValue;
    }

    /***
     * 更新Mood Point指针角度、位置
     * 
     * @param HF
     * @param LF
     */
    private void updateMoodPointer(float HF, float LF) {

        // Before layout the pointer's width is 0 and the pivot cannot be computed, so a load
        // finishing that early only logs and leaves the pointer unrotated.
        if (mMoodPointer != null && mMoodPointer.getWidth() > 0) {
            // Angle on a 0-180 half circle, with 90 as upright; 90 stays when HF is 0.
            float n = 90;
            if (HF != 0) {
                float proportion = LF / HF;
                // 计算过程： 当LF/HF等于1的时候我们认为是分界线
                if (proportion >= 1) {
                    // 将LF/HF的值换算成指针角度（90度以上），整个半圆为180度。
                    n = (float) (85.5+(90.0*(0.05*proportion)));
                } else {
                    // 将0-1之间的LF/HF值换算成0-90度的指针角度。
                    n = (float) (4.5*(20.0f*proportion));
                }

                // A ratio of 21 would give 180.0; anything larger is capped at 180.
                if (n>180) {
                    n=180;
                }
            } 
            // The pivot is the horizontal centre, 10dp above the bottom edge, so the needle turns
            // about its base.
            int rotateX = mMoodPointer.getWidth() / 2;
            int rotateY = mMoodPointer.getHeight() - Utility.dip2px(getApplicationContext(), 10);
            // Converts the angle to a rotation from upright: 45 becomes -45 (tilted left), and 180
            // becomes +90.
            float rotation = n - 90;
            Log.i(TAG, "updateMoodPointer : rotation:" + rotation + " rotateX:" + rotateX
                    + " rotateY:" + rotateY);
            mMoodPointer.setPivotX(rotateX);
            mMoodPointer.setPivotY(rotateY);
            mMoodPointer.setRotation(rotation);
            // The share pointer uses the pivot computed from the visible pointer's size.
            mShareMoodPointer.setPivotX(rotateX);
            mShareMoodPointer.setPivotY(rotateY);
            mShareMoodPointer.setRotation(rotation);
            mMoodPointer.invalidate();
            mShareMoodPointer.invalidate();
        } else {
            Log.i(TAG, "updateMoodPointer mMoodPointer is null or width is 0");
        }
    }

    /*** 获取分享截屏图片View ***/
    public View getShareView() {
        // The layout passed to Utility.shareViewScreenShot for the screenshot.
        return mShareLayout;
    }

    public static String getCurrentTime(long date) {
        String date1;
        Date date3 = new Date(date);
        // Both patterns are resolved for the default locale, so field order and month names follow
        // the device language.
        String mDateFormat1 = DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMMd");
        String mDateFormat2 = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEE");
        // Joins the localized month-and-day text, a comma and the full weekday name.
        date1 = DateFormat.format(mDateFormat1, date3).toString() + ", " + DateFormat.format(mDateFormat2, date3);
        return date1;
    }

    /**
     * Callback pair for telling a double click apart from a single click on a view.
     */
    public interface OnDoubleClickListener {
        public void OnDoubleClick(View v);

        public void OnSingleClick(View v);
    }

}
