/*
 * Shows the outcome of one measurement (autonomic balance as the LF/HF ratio, ANS age, BPM and
 * blood pressure) with a status icon, tip texts and a rotating mood pointer. Every value is also
 * written into a second "share" layout, which is captured as a screenshot when the share button is
 * tapped. Values arrive through setSummaryResult, which stores them in fields and updates any text
 * views that are already bound. onViewCreated then renders whatever the fields hold, so calling
 * setSummaryResult before or after the view exists both end with the values on screen. Tapping the
 * mood area opens ECGReportActivity, either with guest values taken from SummaryActivity or with
 * the id of the newest ECG history row.
 */
package com.melrolia.smartbracelet.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrolia.smartbracelet.BraceletApplication;
import com.melrolia.smartbracelet.activity.ECGReportActivity;
import com.melrolia.smartbracelet.activity.SummaryActivity;
import com.melrolia.smartbracelet.entity.MeasureResult;
import com.melrolia.smartbracelet.entity.UserInfo;
import com.melrolia.smartbracelet.provider.BraceletInfo;
import com.melrolia.smartbracelet.slidingmenu.HomeView;
import com.melrolia.smartbracelet.util.Utility;
import com.jallania.WMe2.R;

/**
 * Must be hosted by SummaryActivity, because onViewCreated and the mood-area click handler cast
 * getActivity() to it without a check.
 */
public class SummaryFragment extends CommonFragment implements
		View.OnClickListener {
	private static final String TAG = "WME@SummaryFragment";
	/**
	 * Read from the "type" argument, defaulting to 1; it is not read again in this class.
	 */
	private int mType;
	/**
	 * Chooses the data source in two places. The mood-area click sends guest values from
	 * SummaryActivity instead of a database row id. ANS age is compared against mUserInfo's age
	 * instead of the stored user birthday.
	 */
	private boolean mIsGuest;
	private UserInfo mUserInfo;

	private ImageView mMoodPointer = null;
	private ImageView mShareMoodPointer = null;
	private ImageView mResultStatus = null;

	private LinearLayout mAnsAgeLayout;
	private LinearLayout mAgilityLayout;
	private RelativeLayout mBpmLayout;
	private RelativeLayout mImageLayout;

	private TextView mAgilityText;
	private TextView mAnsAgeText;
	private TextView mBPMText;
	private TextView mBPText;

	private TextView mShareAgilityText;
	private TextView mShareAnsAgeText;
	private TextView mShareBPMText;
	private TextView mShareBPText;
	private TextView mShareTitle;
	TextView mShareDateView;

	private TextView mTitleResult;

	private TextView mResultStatusTips;
	private ImageView mResultStatusShare;
	private TextView mResultStatusShareTips;

	private LinearLayout mShareLayout;

	private LinearLayout mBpmContentLayout;
	private RelativeLayout mBpmAnswerLayout;
	private ImageView mBpmQuestionImage;
	private ImageView mBpmBackImage;

	private LinearLayout mBalanceContentLayout;
	private LinearLayout mBalanceAnwserLayout;
	private ImageView mBalanceQuestionImage;
	private ImageView mBalanceBackImage;

	private TextView mAgilityTips;
	private TextView mAgilityShareTips;

	private ImageView mANSAgeIndicate;
	private ImageView mANSAgeShareIndicate;

	private TextView mANSAgeTips;
	private TextView mANSAgeShareTips;

	/**
	 * Status code from the MeasureResult. Its 0 default makes onViewCreated show the "completed"
	 * check icon when no result was delivered.
	 */
	private int mResult = 0;
	private Button mShareBtn;

	/**
	 * Raw measurement values set by setSummaryResult. They stay at 0 until a bundle with a
	 * MeasureResult arrives, and negative values are rendered as "--".
	 */
	private int mBPMValue;
	private int mTPSValue;
	private int mTPDValue;
	private float mLFValue;
	private float mHFValue;
	private int mAnsAgeValue;

	/**
	 * Guest-mode copies filled from SummaryActivity getters just before they are put into the
	 * ECGReportActivity intent.
	 */
	private long mTime;
	private int mStatusResult;
	private int mAnsAge;
	private int mBmp;
	private float mLF;
	private float mHF;
	private int mTPS;
	private int mTPD;
	private float mTP;
	private float mVLF;
	private float mSDNN;
	byte[] mECGreport;
	/**
	 * Holds the _id from getECGDBSize at the moment the mood area is tapped; it is sent as the
	 * "cursorid" extra.
	 */
	public int mCursorId;

	static Activity mActivity;

	/**
	 * Either the parcelable received by setSummaryResult or, if none came, a snapshot of the field
	 * values built at the end of onViewCreated.
	 */
	protected MeasureResult mMeasureResult;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments may be absent, in which case the mode stays non-guest and mUserInfo stays
		// null.
		Bundle b = getArguments();
		if (b != null) {
			mType = b.getInt("type", 1);
			mIsGuest = b.getBoolean("isGuest", false);
			mUserInfo = b.getParcelable("userInfo");
		}
	}

	@Override
	public void onActivityGlobalLayout() {
		super.onActivityGlobalLayout();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent; the fragment framework attaches the returned view to the
		// container.
		View v = inflater.inflate(R.layout.summary, null);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Tells the host that this fragment is the one at index 1.
		SummaryActivity activity = (SummaryActivity) getActivity();
		activity.setVisibleFragmentIndex(1);

		mAnsAgeLayout = (LinearLayout) view.findViewById(R.id.ans_age_layout);
		mAgilityLayout = (LinearLayout) view.findViewById(R.id.agility_layout);
		mBpmLayout = (RelativeLayout) view.findViewById(R.id.bpm_layout);

		mImageLayout = (RelativeLayout) view
				.findViewById(R.id.display_mood_point_layout);
		// The guest branch reads every value fresh from SummaryActivity on each tap, so the report
		// always reflects the activity's current result rather than this fragment's fields.
		mImageLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (mIsGuest) {
					mTime = ((SummaryActivity) getActivity()).getTime();
					mStatusResult = ((SummaryActivity) getActivity())
							.getResult();
					mAnsAge = ((SummaryActivity) getActivity()).getAnsage();
					mBmp = ((SummaryActivity) getActivity()).getBMP();
					mLF = ((SummaryActivity) getActivity()).getLF();
					mHF = ((SummaryActivity) getActivity()).getHF();
					mTPS = ((SummaryActivity) getActivity()).getTPS();
					mTPD = ((SummaryActivity) getActivity()).getTPD();
					mTP = ((SummaryActivity) getActivity()).getTP();
					mVLF = ((SummaryActivity) getActivity()).getVLF();
					mSDNN = ((SummaryActivity) getActivity()).getSDNN();
					Log.i(TAG, "SummaryFragment mECGreport=" + mECGreport);

					Intent intent = new Intent();
					intent.setClass(getActivity(), ECGReportActivity.class);
					intent.putExtra("isGuest", mIsGuest);
					intent.putExtra("userInfo", mUserInfo);
					intent.putExtra("time_string", mTime);
					intent.putExtra("status_result", mStatusResult);
					intent.putExtra("ansage", mAnsAge);
					intent.putExtra("bmp", mBmp);
					intent.putExtra("lf", mLF);
					intent.putExtra("hf", mHF);
					intent.putExtra("tps", mTPS);
					intent.putExtra("tpd", mTPD);
					intent.putExtra("tp", mTP);
					intent.putExtra("vlf", mVLF);
					intent.putExtra("sdnn", mSDNN);
					startActivity(intent);
				} else {
					// Non-guest reports are looked up by the _id of the last ECG history row at
					// tap time, not by anything stored in this fragment.
					mCursorId = getECGDBSize();
					Intent intent = new Intent();
					intent.setClass(getActivity(), ECGReportActivity.class);
					intent.putExtra("cursorid", mCursorId);
					startActivity(intent);
				}
			}
		});

		mMoodPointer = (ImageView) view.findViewById(R.id.display_mood_pointer);
		mShareMoodPointer = (ImageView) view
				.findViewById(R.id.display_share_mood_pointer);

		mAgilityText = (TextView) view.findViewById(R.id.agility_result_value);
		mAnsAgeText = (TextView) view.findViewById(R.id.ans_age_result_value);
		mBPMText = (TextView) view.findViewById(R.id.bpm_result_value);
		mBPText = (TextView) view.findViewById(R.id.bp_result_value);

		mTitleResult = (TextView) view.findViewById(R.id.display_measure_result);

		mBpmContentLayout = (LinearLayout) view.findViewById(R.id.bpm_content);
		mBpmAnswerLayout = (RelativeLayout) view.findViewById(R.id.bpm_anwser);
		mBpmQuestionImage = (ImageView) view.findViewById(R.id.bpm_question);
		mBpmBackImage = (ImageView) view.findViewById(R.id.bpm_back);
		mBpmQuestionImage.setOnClickListener(this);
		mBpmBackImage.setOnClickListener(this);

		mBalanceContentLayout = (LinearLayout) view
				.findViewById(R.id.balance_content);
		mBalanceAnwserLayout = (LinearLayout) view
				.findViewById(R.id.balance_anwser);
		mBalanceQuestionImage = (ImageView) view
				.findViewById(R.id.balance_question);
		mBalanceBackImage = (ImageView) view.findViewById(R.id.balance_back);
		mBalanceQuestionImage.setOnClickListener(this);
		mBalanceBackImage.setOnClickListener(this);

		// Both help panels start on their content side. INVISIBLE rather than GONE keeps the
		// hidden panel's space so toggling does not shift the layout.
		mBpmContentLayout.setVisibility(View.VISIBLE);
		mBpmAnswerLayout.setVisibility(View.INVISIBLE);

		mBalanceContentLayout.setVisibility(View.VISIBLE);
		mBalanceAnwserLayout.setVisibility(View.INVISIBLE);

		mResultStatusTips = (TextView) view
				.findViewById(R.id.display_measure_result_status_text);

		mResultStatusShare = (ImageView) view
				.findViewById(R.id.display_share_measure_result_status);
		mResultStatusShareTips = (TextView) view
				.findViewById(R.id.display_share_measure_result_status_text);

		mAgilityTips = (TextView) view.findViewById(R.id.agility_result_text);

		mAgilityShareTips = (TextView) view
				.findViewById(R.id.share_agility_result_text);

		mANSAgeIndicate = (ImageView) view
				.findViewById(R.id.display_ans_age_indicate);
		mANSAgeShareIndicate = (ImageView) view
				.findViewById(R.id.share_ans_age_indicate);

		mANSAgeTips = (TextView) view.findViewById(R.id.display_ans_age_text);
		mANSAgeShareTips = (TextView) view
				.findViewById(R.id.share_ans_age_text);

		mShareBtn = (Button) view.findViewById(R.id.display_share_btn);
		mShareBtn.setOnClickListener(this);

		// Guests take the failure flag from SummaryActivity.getMeasureResult(), and signed-in
		// users from Utility.isMeasureFailed(). Either way, only the title text changes here.
		if (mIsGuest) {
			if (!((SummaryActivity) getActivity()).getMeasureResult()) {
				mTitleResult.setText(R.string.measure_result_fail_prompt);
			}

		} else {
			if (Utility.isMeasureFailed()) {
				mTitleResult.setText(R.string.measure_result_fail_prompt);
			}
		}
		mResultStatus = (ImageView) view
				.findViewById(R.id.display_measure_result_status);

		// Sets the status icon and text on both the main and share layouts. Codes 1 and 3, and any
		// code not listed, leave the icons as laid out. Code 4 also sets the failure title unless
		// MeasureFragment.callBackMeasureResult is set.
		if (mResultStatus != null && mResultStatusShare != null
				&& mResultStatusShare != null && mResultStatusShareTips != null) {

			Log.i("CustomLog", "Result: " + mResult);
			switch (mResult) {
			case 0:
				mResultStatus.setImageResource(R.drawable.icon_greencheck);
				mResultStatusTips.setText(R.string.mesaure_result_completed);

				mResultStatusShare.setImageResource(R.drawable.icon_greencheck);
				mResultStatusShareTips
						.setText(R.string.mesaure_result_completed);
				break;
			case 1:
				break;
			case 2:
				mTitleResult.setText(R.string.measure_result_fail_prompt);
				mResultStatus.setImageResource(R.drawable.icon_measure_fail);
				mResultStatusTips.setText(R.string.mesaure_result_no_signal);

				mResultStatusShare.setImageResource(R.drawable.icon_measure_fail);
				mResultStatusShareTips
						.setText(R.string.mesaure_result_no_signal);
				break;
			case 3:
				break;
			case 4:
				if (!MeasureFragment.callBackMeasureResult) {
					mTitleResult.setText(R.string.measure_result_fail_prompt);
				}
				mResultStatus.setImageResource(R.drawable.icon_measure_err);
				mResultStatusTips.setText(R.string.mesaure_result_hand_shaking);

				mResultStatusShare.setImageResource(R.drawable.icon_measure_err);
				mResultStatusShareTips
						.setText(R.string.mesaure_result_hand_shaking);
				break;
			case 5:
				mResultStatus.setImageResource(R.drawable.icon_arrhythmia);
				mResultStatusTips.setText(R.string.mesaure_result_arrhythmia);

				mResultStatusShare.setImageResource(R.drawable.icon_arrhythmia);
				mResultStatusShareTips
						.setText(R.string.mesaure_result_arrhythmia);
				break;
			}
		}

		mShareLayout = (LinearLayout) view.findViewById(R.id.display_share_layout);

		mShareAgilityText = (TextView) view
				.findViewById(R.id.display_share_agility_value);
		mShareAnsAgeText = (TextView) view
				.findViewById(R.id.display_share_ans_age_value);
		mShareBPMText = (TextView) view
				.findViewById(R.id.display_share_bpm_value);
		mShareBPText = (TextView) view
				.findViewById(R.id.display_share_bp_value);

		mShareDateView = (TextView) view.findViewById(R.id.timestamp_label);
		// The share timestamp is the current time when the view is built, not the measurement
		// time.
		mShareDateView.setText(HomeView.getCurrentTime());

		String invalidStr = "--";

		// For a hand-shaking result with no callback and a failed measurement, HF is forced to 0.
		// That makes agility 0 below and leaves the mood pointer upright.
		if (mResult == 4 && !MeasureFragment.callBackMeasureResult) {
			if (Utility.isMeasureFailed()) {
				mHFValue = 0;
			}
		}

		// Agility is LF/HF, with 0 used when HF is 0 to avoid division by zero. For example, LF 3
		// and HF 2 give 1.5.
		float mAgility = mHFValue == 0 ? 0 : (mLFValue / mHFValue);

		String formatAgility = Utility.formatString1(mAgility);
		float tempAgility = mAgility;

		// tempAgility is the formatted value parsed back, so the tip thresholds below compare the
		// same precision that is displayed. If the formatted text does not parse, the unrounded
		// ratio is kept.
		try {
			tempAgility = Float.valueOf(formatAgility);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		String formatAnsAge = String.valueOf(mAnsAgeValue);
		String formatBPM = String.valueOf(mBPMValue);
		// Stored pressures are halved with integer division, e.g. TPS 240 and TPD 161 give
		// "120/80". A negative value on either side gives "--/--".
		String formatBP = (mTPSValue >= 0 && mTPDValue >= 0) ? (String
				.valueOf((int) (mTPSValue / 2)) + "/" + String
				.valueOf((int) (mTPDValue / 2))) : (invalidStr + "/" + invalidStr);

		Log.i("CustomLog", "Result_2: " + mResult);
		// Codes 1 and 2 blank every value. Code 3 blanks only the pressure when either side is 0.
		// Code 4 blanks everything only when Utility.getMeasureResultStatus() is non-zero.
		switch (mResult) {
		case 1:
		case 2:
			formatAgility = invalidStr;
			formatAnsAge = invalidStr;
			formatBPM = invalidStr;
			formatBP = invalidStr + "/" + invalidStr;
			break;
		case 3:
			if (mTPSValue == 0 || mTPDValue == 0) {
				formatBP = invalidStr + "/" + invalidStr;
			}
			break;
		case 4:
			if (Utility.getMeasureResultStatus() != 0) {
				formatAgility = invalidStr;
				formatAnsAge = invalidStr;
				formatBPM = invalidStr;
				formatBP = invalidStr + "/" + invalidStr;
			}
			break;
		default:
			break;
		}

		Log.i("CustomLog", "MeasureResult: " + mAnsAgeValue + ", "
				+ mBPMValue + ", " + mTPDValue + ", " + mTPSValue + ", "
				+ mHFValue + ", " + mLFValue + ", " + mResult);

		// A negative raw value shows "--" even when its formatted string was kept. Pressure was
		// already handled in formatBP, so it is set as is.
		if (mAgilityText != null) {
			if (mHFValue < 0) {
				mAgilityText.setText(invalidStr);
			} else {
				mAgilityText.setText(formatAgility);
			}
		}
		if (mAnsAgeText != null) {
			if (mAnsAgeValue < 0) {
				mAnsAgeText.setText(invalidStr);
			} else {
				mAnsAgeText.setText(formatAnsAge);
			}
		}
		if (mBPMText != null) {
			if (mBPMValue < 0) {
				mBPMText.setText(invalidStr);
			} else {
				mBPMText.setText(formatBPM);
			}
		}
		if (mBPText != null) {
			mBPText.setText(formatBP);
		}

		// Share values are copied from the main texts, so this must run after them. It also
		// requires those four main views to exist.
		mShareAgilityText.setText(mAgilityText.getText());
		mShareAnsAgeText.setText(mAnsAgeText.getText());
		mShareBPMText.setText(mBPMText.getText());
		mShareBPText.setText(mBPText.getText());

		// Tips use the parsed agility even when "--" is shown. For example, 4.5 gives the big tip,
		// 1.5 the normal tip and 0.5 the small tip. The main and share tips are always set
		// together.
		if (mAgilityTips != null && mAgilityShareTips != null) {
			if (tempAgility > 4) {
				mAgilityTips.setText(R.string.ans_balance_big_tip);

				mAgilityShareTips.setText(R.string.ans_balance_big_tip);
			} else if (tempAgility <= 4 && tempAgility >= 0.8) {
				mAgilityTips.setText(R.string.ans_balance_normal_tip);

				mAgilityShareTips.setText(R.string.ans_balance_normal_tip);
			} else if (tempAgility < 0.8) {
				mAgilityTips.setText(R.string.ans_balance_small_tip);

				mAgilityShareTips.setText(R.string.ans_balance_small_tip);

			}
		}

		// Guests need a non-null mUserInfo here. Other users' ages come from the birthday stored
		// for the application context.
		int age = mIsGuest ? mUserInfo.getAge()
				: Utility.getAge(Utility.getUserBirthday(getActivity()
						.getApplicationContext()));
		int diffAge = mAnsAgeValue - age;

		if (mANSAgeTips != null && mANSAgeShareTips != null
				&& mANSAgeIndicate != null && mANSAgeShareIndicate != null) {
			// A gap of up to 6 years either way is normal (green). For example, age 30 with ANS
			// age 35 gives diff 5 and green, while ANS age 38 gives diff 8 and yellow. An ANS age
			// of 23 gives blue.
			if (Math.abs(diffAge) <= 6) {
				mANSAgeTips.setText(R.string.ans_age_normal_tip);
				mANSAgeShareTips.setText(R.string.ans_age_normal_tip);

				mANSAgeIndicate.setImageResource(R.drawable.healthhevel_green);
				mANSAgeShareIndicate
						.setImageResource(R.drawable.healthhevel_green);
			} else {
				if (age < mAnsAgeValue) {
					mANSAgeTips.setText(R.string.ans_age_big_tip);
					mANSAgeShareTips.setText(R.string.ans_age_big_tip);

					mANSAgeIndicate
							.setImageResource(R.drawable.healthhevel_yellow);
					mANSAgeShareIndicate
							.setImageResource(R.drawable.healthhevel_yellow);
				} else if (age > mAnsAgeValue) {
					mANSAgeTips.setText(R.string.ans_age_small_tip);
					mANSAgeShareTips.setText(R.string.ans_age_small_tip);

					mANSAgeIndicate
							.setImageResource(R.drawable.healthhevel_blue);
					mANSAgeShareIndicate
							.setImageResource(R.drawable.healthhevel_blue);
				}
			}
		}

		Log.i("CustomLog", "Result_3: " + mResult);

		// Hides all tip texts for a no-signal result, or a hand-shaking result without the
		// callback flag. Indicators and values stay visible.
		if (mResult == 2 || (mResult == 4 && !MeasureFragment.callBackMeasureResult)) {
			mAgilityTips.setVisibility(View.GONE);
			mAgilityShareTips.setVisibility(View.GONE);
			mANSAgeTips.setVisibility(View.GONE);
			mANSAgeShareTips.setVisibility(View.GONE);
		}

		// Rotation needs the pointer's measured size for its pivot, so it is applied from layout
		// changes once the width is positive, not directly in onViewCreated.
		mMoodPointer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				if (right - left > 0) {
					updateMoodPointer();
				}
			}
		});

		mShareMoodPointer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				if (right - left > 0) {
					updateShareMoodPointer();
				}
			}
		});

		// Keeps any result received through setSummaryResult. Otherwise it records the current
		// fields, which are all 0 if nothing was ever delivered.
		if (mMeasureResult == null) {
			Log.i("CustomLog", "MeasureResult_2: " + mAnsAgeValue + ", "
					+ mBPMValue + ", " + mTPDValue + ", " + mTPSValue + ", "
					+ mHFValue + ", " + mLFValue + ", " + mResult);

			mMeasureResult = new MeasureResult();
			mMeasureResult.setAnsAge_Plus(mAnsAgeValue);
			mMeasureResult.setBpm_Plus(mBPMValue);
			mMeasureResult.setTPD_Plus(mTPDValue);
			mMeasureResult.setTPS_Plus(mTPSValue);
			mMeasureResult.setAgeHF_Plus(mHFValue);
			mMeasureResult.setAgeLF_Plus(mLFValue);
			mMeasureResult.setResult_Plus(mResult);
		}
	}

	@Override
	public void onClick(View v) {
		// Question and back icons swap each help panel between its content and answer sides. Ids
		// not listed are ignored.
		switch (v.getId()) {
		case R.id.bpm_question:
			mBpmContentLayout.setVisibility(View.INVISIBLE);
			mBpmAnswerLayout.setVisibility(View.VISIBLE);
			break;

		case R.id.balance_question:
			mBalanceContentLayout.setVisibility(View.INVISIBLE);
			mBalanceAnwserLayout.setVisibility(View.VISIBLE);
			break;

		// The screenshot is taken of mShareLayout, which onViewCreated filled with the same values
		// and tips as the main layout.
		case R.id.display_share_btn:
			Utility.shareViewScreenShot(getActivity(), getShareView());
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

	/**
	 * Queries the whole ECG history table and returns the _id of the row that moveToLast reaches
	 * in the provider's default order. It returns 0 when the cursor is null or empty, and the
	 * cursor is always closed once obtained.
	 */
	public static int getECGDBSize() {
		int cursorid = 0;

		Uri uri = BraceletInfo.ECGHistory.CONTENT_URI;

		Cursor mCursor = BraceletApplication.getInstance()
				.getContentResolver().query(uri, null, null, null, null);
		if (mCursor != null) {
			if (mCursor.moveToLast()) {
				cursorid = mCursor.getInt(mCursor.getColumnIndex("_id"));
			}
			mCursor.close();
		}

		return cursorid;
	}

	/**
	 * Does nothing when the bundle is null or has no "measureResult". Views are updated only if
	 * already bound, since before onViewCreated they are null and onViewCreated renders the fields
	 * instead.
	 */
	public void setSummaryResult(Bundle bundle) {
		if (bundle != null) {
			mMeasureResult = bundle.getParcelable("measureResult");
			if (mMeasureResult != null) {
				mAnsAgeValue = mMeasureResult.getAnsAge_Plus();
				mBPMValue = mMeasureResult.getBpm_Plus();
				mTPDValue = mMeasureResult.getTPD_Plus();
				mTPSValue = mMeasureResult.getTPS_Plus();
				mLFValue = mMeasureResult.getAgeLF_Plus();
				mHFValue = mMeasureResult.getAgeHF_Plus();
				mResult = mMeasureResult.getResult_Plus();

				// Only the title changes on failure; status icons are set solely in onViewCreated.
				if (mTitleResult != null) {
					if (Utility.isMeasureFailed()) {
						mTitleResult.setText(R.string.measure_result_fail_prompt);
					}
				}

				// Same HF reset as in onViewCreated, so agility shows 0 for a failed hand-shaking
				// measurement without the callback.
				if (mResult == 4) {
					if (!MeasureFragment.callBackMeasureResult) {
						if (Utility.isMeasureFailed()) {
							mHFValue = 0;
						}
					}
				}

				String invalidStr = "--";

				float mAgility = mHFValue == 0 ? 0 : (mLFValue / mHFValue);

				String formatAgility = Utility.formatString1(mAgility);
				String formatAnsAge = String.valueOf(mAnsAgeValue);
				String formatBPM = String.valueOf(mBPMValue);
				String formatBP = (mTPSValue >= 0 && mTPDValue >= 0) ? (String.valueOf((int) (mTPSValue / 2)) + "/" + String.valueOf((int)( mTPDValue / 2))) : (invalidStr + "/" + invalidStr);

				// Here code 1 blanks values only when Utility.getMeasureResultStatus() is
				// non-zero, like code 4. Code 2 always blanks them, and code 3 blanks only a
				// pressure containing 0.
				switch (mResult) {
				case 1:
				case 4:
					if (Utility.getMeasureResultStatus() != 0) {
						formatAgility = invalidStr;
						formatAnsAge = invalidStr;
						formatBPM = invalidStr;
						formatBP = invalidStr + "/" + invalidStr;
					}
					break;
				case 2:
					formatAgility = invalidStr;
					formatAnsAge = invalidStr;
					formatBPM = invalidStr;
					formatBP = invalidStr + "/" + invalidStr;
					break;
				case 3:
					if (mTPSValue == 0 || mTPDValue == 0) {
						formatBP = invalidStr + "/" + invalidStr;
					}
					break;
				default:
					break;
				}

				// Share texts and tips are not refreshed here; they are filled only when
				// onViewCreated runs.
				if (mAgilityText != null) {
					if (mHFValue < 0) {
						mAgilityText.setText(invalidStr);
					} else {
						mAgilityText.setText(formatAgility);
					}
				}
				if (mAnsAgeText != null) {
					if (mAnsAgeValue < 0) {
						mAnsAgeText.setText(invalidStr);
					} else {
						mAnsAgeText.setText(formatAnsAge);
					}
				}
				if (mBPMText != null) {
					if (mBPMValue < 0) {
						mBPMText.setText(invalidStr);
					} else {
						mBPMText.setText(formatBPM);
					}
				}
				if (mBPText != null) {
					mBPText.setText(formatBP);
				}
			}
		}
	}

	/**
	 * update mood pointer's rotation
	 */
	private void updateMoodPointer() {
		// Skipped until the pointer has been laid out, because the pivot is derived from its width
		// and height.
		if ((mMoodPointer != null) && (mMoodPointer.getWidth() > 0)) {
			float rotation = 90;
			// Ratios of 1 and above map to 85.5 + 4.5×ratio degrees, and ratios below 1 to
			// 90×ratio. For example, 2 gives 94.5, 0.5 gives 45 and 1 gives 90. The two formulas
			// meet at 90, and HF 0 leaves the default 90.
			if (mHFValue != 0) {
				float gailiRate = (float) (mLFValue / mHFValue);
				if (gailiRate >= 1) {
					rotation = (float) (85.5 + 90 * (0.05 * gailiRate));
				} else {
					rotation = (float) (4.5 * (20.0F * gailiRate));
				}
			}

			// Caps the angle at 180, which is reached for ratios above 21.
			if (rotation > 180) {
				rotation = 180;
			}
			
			// The pivot is the horizontal centre, 10 dp above the bottom edge.
			int rotateX = mMoodPointer.getWidth() / 2;
			int rotateY = mMoodPointer.getHeight() - (int)Utility.dip2px(getActivity(), 10);
			
			// Shifting by 90 makes 90 the upright position. For example, a ratio of 2 ends at
			// +4.5° clockwise, and 0.5 ends at −45°.
			rotation = rotation - 90;
			Log.i(TAG, "updateMoodPointer : rotation:" + rotation + " rotateX:" + rotateX + " rotateY:" + rotateY);
			mMoodPointer.setPivotX(rotateX);
			mMoodPointer.setPivotY(rotateY);
			mMoodPointer.setRotation(rotation);
			mMoodPointer.invalidate();
		} else {
			Log.i(TAG, "updateMoodPointer mMoodPointer is null or width is 0");
		}
	}

	/**
	 * update share mood pointer's rotation
	 */
	private void updateShareMoodPointer() {
		// Uses the same angle formula, clamp and pivot as updateMoodPointer, applied to the
		// pointer inside the share layout so the screenshot matches the screen.
		if ((mShareMoodPointer != null) && (mShareMoodPointer.getWidth() > 0)) {
			float rotation = 90;
			if (mHFValue != 0) {
				float gailiRate = (float) (mLFValue / mHFValue);
				if (gailiRate >= 1) {
					rotation = (float) (85.5 + 90 * (0.05 * gailiRate));
				} else {
					rotation = (float) (4.5 * (20.0F * gailiRate));
				}
			}

			if (rotation > 180) {
				rotation = 180;
			}
			
			int rotateX = mShareMoodPointer.getWidth() / 2;
            int rotateY = mShareMoodPointer.getHeight() - (int)Utility.dip2px(getActivity(), 10);
			
			rotation = rotation - 90;
			Log.i(TAG, "updateShareMoodPointer : rotation:" + rotation + " rotateX:" + rotateX + " rotateY:" + rotateY);
			mShareMoodPointer.setPivotX(rotateX);
			mShareMoodPointer.setPivotY(rotateY);
			mShareMoodPointer.setRotation(rotation);
			mShareMoodPointer.invalidate();
		} else {
			Log.i(TAG, "updateShareMoodPointer mShareMoodPointer is null or width is 0");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Returns null until onViewCreated has bound the share layout.
	 */
	public View getShareView() {
		return mShareLayout;
	}

}
