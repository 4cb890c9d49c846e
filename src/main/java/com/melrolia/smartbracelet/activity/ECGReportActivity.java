/*
 * Shows one heart-measurement report: labelled metric values, the subject's name, gender and age,
 * a time stamp and an ECG trace drawn by ReportHeartRateView, with controls to save, share or
 * print it. onCreate reads the launching Intent into fields and picks the data source: values
 * carried in the Intent (guest or coaching), an ECGHistory row looked up by _id, or an ECGHistory
 * row looked up by time, with profile details coming from a second loader. Every source formats
 * the same fields by the same rules and then hands the ECG text to the chart. Those rules blank
 * invalid or negative numbers as "--" and halve TPS and TPD. Share and print run on a two-thread
 * pool and re-enable their buttons through mHandler; onDestroy stops the pool and clears the
 * handler.
 */
package com.melrolia.smartbracelet.activity;

import android.app.ActionBar;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.print.PrintHelper;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.melrolia.smartbracelet.BaseActivity;
import com.melrolia.smartbracelet.dailysummary.ECGHistoryInfo;
import com.melrolia.smartbracelet.entity.UserInfo;
import com.melrolia.smartbracelet.provider.BraceletInfo;
import com.melrolia.smartbracelet.util.LocationManager;
import com.melrolia.smartbracelet.util.Utility;
import com.melrolia.smartbracelet.view.ReportHeartRateView;
import com.jallania.WMe2.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ECGReportActivity extends BaseActivity implements android.view.View.OnClickListener{

    private static final String TAG = "ECGReportActivity";

    public LinearLayout mContentLayout;

    public LinearLayout mButtonLayout;

    public static final ArrayList<Integer> mData = new ArrayList<Integer>();
    
    private boolean mIsGuest;

    public ImageView mLeft;

    public TextView mRight;

    public TextView mTitle;

    /**
     * Metric values are filled either from Intent extras in onCreate or from an ECGHistory row in
     * a loader callback. They are then formatted into the matching _TV views.
     */
    private float mLF;

    private int mTPS;

    /**
     * Views ending in _ECG hold metric labels and views ending in _TV hold the values; onClick
     * joins each label with its value when it builds the saved report text.
     */
    private TextView mTPS_ECG;

    private float mVLF;

    private TextView mBPM_ECG;

    private float mSDNN;

    public ArrayList<Integer> mArray;

    private UserInfo mUserInfo;

    private int mAnsAge;

    private long mTime;

    private TextView mVLF_ECG;

    private TextView mTPS_TV;

    private TextView mTime_TV;

    private TextView mHF_TV;

    private TextView mSDNN_ECG;

    private TextView mTP_ECG;

    private TextView mTPD_TV;

    private TextView mLFHF_TV;

    private float mHF;

    private int mTPD;

    private float mTP;

    private TextView mLF_TV;

    private TextView mLF_ECG;

    private TextView mTPD_ECG;

    private TextView mTime_ECG;

    private TextView mBPM_TV;

    private TextView mVLF_TV;

    private TextView mName_TV;

    private TextView mLFHF_ECG;

    private TextView mName;

    private TextView mTP_TV;

    private TextView mHF_ECG;

    private int mBmp;

    private TextView mAge;

    private TextView mGender;

    private TextView mAns_ECG;

    private TextView mAge_TV;

    private TextView mGender_TV;

    private TextView mAns_TV;

    private TextView mSDNN_TV;
    
    Paint mPaint;

    /**
     * Raw bytes of the ecgData column from the most recently loaded ECGHistory row.
     * DrawReportLineThread decodes it again when it runs.
     */
    public byte mBLOBData[] = null;
    
    /**
     * ECG text passed to the chart and appended, reformatted, to the saved report text. It stays
     * empty when no source supplies ECG data.
     */
    private String mStrECG = "";

    /**
     * Duration handed to the chart together with the ECG text. It starts at 75 in onCreate and is
     * replaced by the measure_time extra, by shared-preference minutes times 60, or by the row's
     * measure_time column.
     */
    private int mMeasureTime;

    /**
     * An intent value of 3 selects the lookup of the ECGHistory row by time through
     * mCoachingECGCursor.
     */
    private int isHistory = 0;
    
    private boolean isCoaching = false;
    
    ReportHeartRateView mReportHeartRateView;
    
    private int mStatusResult;
    byte[] mECGreport;

    private Button mECGShare;

    private LinearLayout shareLayout;
    
    /**
     * Created on the main thread, so runnables posted from pool threads run on the main thread
     * where the buttons can be touched. onDestroy sets it to null, which makes late pool tasks
     * skip their post.
     */
    private Handler mHandler = new Handler();
    
    /**
     * Runs the share, print and chart-drawing tasks, at most two at once; onDestroy shuts it down
     * and sets it to null.
     */
    ExecutorService pool = Executors.newFixedThreadPool(2);
    
    private ShareReportThread mShareReportThread;
    
    private Button mECGPrint;
    
    private PrintViewThread mPrintViewThread;
    
    private DrawReportLineThread mDrawReportLineThread;
    
    /**
     * Result icon; the loader callbacks set it only for status codes 5, 4 and 2.
     */
    private ImageView mMeasureResultTypeView;
    /**
     * _id of the ECGHistory row that mECGCursor queries, taken from the "cursorid" extra.
     */
    public int mCursorId;

    public ImageView mECGReportData;

    public ScrollView mScrollView;

    public int mWidth;

    public int mHeight;

    /**
     * Builds the custom action bar, sizes the layouts and reads the Intent, then starts the
     * loaders or fills the view directly, depending on the extras. The action bar views, the _TV
     * views and the chart must be found before initGuestView runs, because it writes to all of
     * them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ecg_report);

        // The custom bar carries a left back icon, a middle title and a right save control;
        // DISPLAY_SHOW_CUSTOM replaces the default title area with it.
        View customView = getLayoutInflater().inflate(R.layout.action_bar_custom_level, null);
        ActionBar actionBar = getActionBar();
        actionBar.setCustomView(customView, new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
        // Setting options to display a custom view
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        // On Lollipop and later, the custom view's parent is cast to Toolbar so its content insets
        // can be cleared and the bar spans the full width. If the parent is not a Toolbar, the
        // exception is swallowed and the default insets remain.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            try{
                Toolbar parent =(Toolbar) customView.getParent();
                 parent.setContentInsetsAbsolute(0, 0);
            }catch (Exception e){
                
            }
            
        }

        // The content width is the screen width minus the margin on each side; for example, a 1080
        // px screen with a 24 px margin gives 1032 px. The height is read and discarded.
        Display displayMetrics =  getWindowManager().getDefaultDisplay();
        int width = displayMetrics.getWidth();
        displayMetrics.getHeight();
        mContentLayout = (LinearLayout) findViewById(R.id.content);
        ViewGroup.LayoutParams p = mContentLayout.getLayoutParams();
        int margin = getResources().getDimensionPixelSize(R.dimen.ecg_report_margin);
        p.width = width-(margin*2);
        mContentLayout.setLayoutParams(p);

        mWidth = getResources().getDimensionPixelSize(R.dimen.ecg_report_interval_width);
        mHeight = getResources().getDimensionPixelSize(R.dimen.ecg_report_interval_height);

        mLeft = (ImageView) customView.findViewById(R.id.left);
        mTitle = (TextView) customView.findViewById(R.id.middle);
        mRight = (TextView) customView.findViewById(R.id.right);
        
        mReportHeartRateView = (ReportHeartRateView) findViewById(R.id.reportHeartrateview);
        
        
        shareLayout = (LinearLayout)findViewById(R.id.share_layout);
        
        mECGShare = (Button) findViewById(R.id.ecg_share);
        mECGShare.setOnClickListener(this);
        
        
        mECGPrint = (Button) findViewById(R.id.ecg_print);
        mECGPrint.setOnClickListener(this);
        
        mMeasureResultTypeView = (ImageView) findViewById(R.id.measure_result_type_icon);
        
        // Default chart duration, used for guest and history-by-time launches unless a loaded row
        // supplies measure_time.
        mMeasureTime = 75;
        
        // The print button is shown only when the platform supports printing and
        // LocationManager.isServicesConnected returns true; otherwise it takes no space.
        if (PrintHelper.systemSupportsPrint() && LocationManager.isServicesConnected(this)) {
            mECGPrint.setVisibility(View.VISIBLE);
        }else{
            mECGPrint.setVisibility(View.GONE);
        }
        
        mButtonLayout = (LinearLayout)findViewById(R.id.button_layout);

        // The button row spans the full screen width, unlike the content area, which keeps its
        // margins.
        ViewGroup.LayoutParams buttonP = mButtonLayout.getLayoutParams();
        buttonP.width = width;
        mButtonLayout.setLayoutParams(buttonP);

        Intent intent = getIntent();
        if (intent != null) {
            isHistory = intent.getIntExtra("key_is_history", 0);
            isCoaching = intent.getBooleanExtra("key_is_coaching_measure", false);
            
            // For the by-time history launch only the time is read, and it is parsed from a string
            // extra. Long.valueOf throws NumberFormatException if the extra is absent or not
            // numeric.
            if(isHistory == 3){
                    mTime = Long.valueOf(intent.getStringExtra("time_string"));
            } else if(isCoaching){
                mUserInfo = intent.getParcelableExtra("userInfo");
                mTime = Long.valueOf(intent.getStringExtra("time_string"));
                mStatusResult = intent.getIntExtra("status_result", 0);
                mAnsAge = intent.getIntExtra("ansage", 0);
                mBmp = intent.getIntExtra("bmp", 0);
                mLF = intent.getFloatExtra("lf", 0);
                mHF = intent.getFloatExtra("hf", 0);
                mTPS = intent.getIntExtra("tps", 0);
                mTPD = intent.getIntExtra("tpd", 0);
                mTP = intent.getFloatExtra("tp", 0);
                mVLF = intent.getFloatExtra("vlf", 0);
                mSDNN = intent.getFloatExtra("sdnn", 0);
                mMeasureTime = intent.getIntExtra("measure_time", 0);
            }else {
                mCursorId = intent.getIntExtra("cursorid", 0);
                mIsGuest = intent.getBooleanExtra("isGuest", false);
                mUserInfo = intent.getParcelableExtra("userInfo");
                mTime = intent.getLongExtra("time_string", 0);
                mStatusResult = intent.getIntExtra("status_result", 0);
                mAnsAge = intent.getIntExtra("ansage", 0);
                mBmp = intent.getIntExtra("bmp", 0);
                mLF = intent.getFloatExtra("lf", 0);
                mHF = intent.getFloatExtra("hf", 0);
                mTPS = intent.getIntExtra("tps", 0);
                mTPD = intent.getIntExtra("tpd", 0);
                mTP = intent.getFloatExtra("tp", 0);
                mVLF = intent.getFloatExtra("vlf", 0);
                mSDNN = intent.getFloatExtra("sdnn", 0);
                int measureMin = Utility.getSharedPreferenceValue(getApplicationContext(), "hrv_measure_min_2", 1);
                if(measureMin != 1){
                    mMeasureTime = measureMin*60;
                }
            }
        }

        // Both action bar controls route to onClick, which switches on their ids.
        if (mLeft != null) {
            mLeft.setOnClickListener(this);
        }

        if (mRight != null) {
            mRight.setOnClickListener(this);
        }

        mTitle.setText(getResources().getString(R.string.report_ecgreport_title));
        mTime_ECG = (TextView)findViewById(R.id.ecg_report_time);
        mName = (TextView)findViewById(R.id.ecg_report_name);
        mGender = (TextView)findViewById(R.id.ecg_report_gender);
        mAge = (TextView)findViewById(R.id.ecg_report_age);
        mSDNN_ECG = (TextView)findViewById(R.id.ecg_report_sdnn);
        mBPM_ECG = (TextView)findViewById(R.id.ecg_report_bmp);
        mAns_ECG = (TextView)findViewById(R.id.ecg_report_ansage);
        mVLF_ECG = (TextView)findViewById(R.id.ecg_report_vlf);
        mLF_ECG = (TextView)findViewById(R.id.ecg_report_lf);
        mHF_ECG = (TextView)findViewById(R.id.ecg_report_hf);
        mLFHF_ECG= (TextView)findViewById(R.id.ecg_report_lf_hf);
        mTP_ECG = (TextView)findViewById(R.id.ecg_report_tp);
        mTPS_ECG = (TextView)findViewById(R.id.ecg_report_tps);
        mTPD_ECG = (TextView)findViewById(R.id.ecg_report_tpd);

        mTime_TV = (TextView)findViewById(R.id.ecg_report_time_value);
        mName_TV = (TextView)findViewById(R.id.ecg_report_name_value);
        mGender_TV = (TextView)findViewById(R.id.ecg_report_gender_value);
        mAge_TV = (TextView)findViewById(R.id.ecg_report_age_value);
        mSDNN_TV = (TextView)findViewById(R.id.ecg_report_sdnn_value);
        mBPM_TV = (TextView)findViewById(R.id.ecg_report_bpm_value);
        mAns_TV = (TextView)findViewById(R.id.ecg_report_ans_age_value);
        mVLF_TV = (TextView)findViewById(R.id.ecg_report_vlf_value);
        mLF_TV = (TextView)findViewById(R.id.ecg_report_lf_value);
        mHF_TV = (TextView)findViewById(R.id.ecg_report_hf_value);
        mLFHF_TV= (TextView)findViewById(R.id.ecg_report_lf_hf_value);
        mTP_TV = (TextView)findViewById(R.id.ecg_report_tp_value);
        mTPS_TV= (TextView)findViewById(R.id.ecg_report_tps_value);
        mTPD_TV = (TextView)findViewById(R.id.ecg_report_tpd_value);
        
        
        Log.i("ReportTrace","ECGReportActivity mMeasureTime="+mMeasureTime);
        
        // Guest launches use only intent values and start no loader. By-time history starts the
        // ECG loader (id 1) and the profile loader (id 0). Coaching fills the view from intent
        // values at once and then lets the profile loader overwrite name, gender and age. The
        // default path starts the profile loader (id 1) and the ECG loader by _id (id 0); the ids
        // only need to be distinct within this activity.
        if(mIsGuest){
            initGuestView();        
        }else {
            if(isHistory == 3){
                getLoaderManager().initLoader(1, null, mCoachingECGCursor);
                getLoaderManager().initLoader(0, null, mECGProfileCursor);
                
            }else if(isCoaching){
                initGuestView();
                getLoaderManager().initLoader(0, null, mECGProfileCursor);
            }else {
                getLoaderManager().initLoader(1, null, mECGProfileCursor);
                getLoaderManager().initLoader(0, null, mECGCursor);
            }
        }
        initPaint();
    }
    
    public void initPaint() {
        mPaint = new Paint();
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(1);
    }
    
    /**
     * Fills every value view from fields set from the Intent, so it must run after onCreate has
     * read the extras. The name is always the guest label; gender and age are set only when
     * mUserInfo is present, and otherwise keep their layout text.
     */
    public void initGuestView(){
        String strTime,strSDNN,strBmp,strAnsAge,strVLF,strLF,LFHF;
        String strTPS,strTPD,strHF,strTP;
        String strMin = "--";
        
        mName_TV.setText(getString(R.string.guest_label));
        if(mUserInfo != null){
            int gander = mUserInfo.getGender();
            // Gender code 0 shows female; any other value shows male.
            if(gander == 0){
                mGender_TV.setText(getResources().getString(R.string.profile_gender_female));    
             }else {
                mGender_TV.setText(getResources().getString(R.string.profile_gender_male));
            }
            mAge_TV.setText(String.valueOf(mUserInfo.getAge()));
        }
        
        // mTime is treated as epoch milliseconds and formatted in the device's default time zone
        // and locale.
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date d1 = new Date(mTime);  
        strTime = s.format(d1);
        mTime_TV.setText(String.valueOf(strTime));
        
        strBmp = String.valueOf(mBmp);
        strAnsAge = String.valueOf(mAnsAge);
        // Negative SDNN, VLF and TP are blanked here. Negative BPM, ANS age, LF and HF are checked
        // later, when their views are set.
        strSDNN = mSDNN<0?strMin:Utility.formatString2(mSDNN) ;
        // Integer halving truncates toward zero: 7 gives 3 and -3 gives -1. The later negative
        // check uses the unhalved fields.
        strTPS = String.valueOf(mTPS/2);
        strTPD = String.valueOf(mTPD/2);
        strVLF = mVLF<0?strMin:Utility.formatString2(mVLF);
        strLF = Utility.formatString2(mLF);
        strHF = Utility.formatString2(mHF);
        strTP = mTP<0?strMin:Utility.formatString2(mTP);
        // The LF/HF ratio is computed only when HF is nonzero, otherwise "0" is shown; for
        // example, LF 1.5 and HF 0.5 give 3.0 before formatting.
        if(mHF != 0){
            LFHF = Utility.formatString2(mLF/mHF);
        }else{
            LFHF = String.valueOf(0);
        }
        
        // When Utility.isMeasureFailed is true, the stored status is overwritten with 4 before the
        // switch.
        if(Utility.isMeasureFailed()){
            mStatusResult = 4;
        }
        // Codes 1 and 4 keep their numbers only when Utility.getMeasureResultStatus() returns 0;
        // otherwise they fall into case 2, which blanks every metric. Every path through case 2
        // also reaches case 3, which blanks TPS and TPD when either raw value is zero. Any other
        // code keeps the formatted numbers.
        switch (mStatusResult) {
        case 1:
        case 4:
            if (Utility.getMeasureResultStatus() == 0) {
                break;
            }
            // falls through: the measurement is invalid
        case 2:
            strSDNN = "--";
            strBmp = "--";
            strAnsAge = "--";
            strVLF = "--";
            strLF = "--";
            strHF = "--";
            LFHF = "--";
            strTP = "--";
            strTPS = "--";
            strTPD = "--";
            // falls through
        case 3:
            if (mTPS == 0 || mTPD == 0) {
                strTPS = "--";
                strTPD = "--";
            }
            break;
        default:
            break;
        }
        
        mSDNN_TV.setText(strSDNN);
        
        // The raw-value checks run after the switch, so a negative value shows "--" even when the
        // switch kept the number.
        if(mBmp<0){
            mBPM_TV.setText("--");    
        }else{
            mBPM_TV.setText(strBmp);
        }
        
        if(mAnsAge<0){
            mAns_TV.setText("--");
        }else{
            mAns_TV.setText(strAnsAge);
        }
        
        mVLF_TV.setText(strVLF);
        
        if(mLF<0){
            mLF_TV.setText("--");
        }else{
            mLF_TV.setText(strLF);
        }
        
        // A negative HF blanks the ratio as well, because the ratio is built from HF.
        if(mHF<0){
            mHF_TV.setText("--");
            mLFHF_TV.setText("--");
        }else{
            mHF_TV.setText(strHF);
            mLFHF_TV.setText(LFHF);
        }
        
        mTP_TV.setText(strTP);
        
        if(mTPS < 0 || mTPD < 0){
            mTPS_TV.setText("--");
            mTPD_TV.setText("--");
        }else{
            mTPS_TV.setText(strTPS);
            mTPD_TV.setText(strTPD);
        }
        
        // ECG text comes from the static SummaryActivity.mMeasureECGData and is decoded with the
        // platform default charset. When that is null the chart is not given data and mStrECG
        // stays empty.
        if(SummaryActivity.mMeasureECGData != null ){
            mStrECG = new String(SummaryActivity.mMeasureECGData);          
            Log.i(TAG,"mStrECG="+mStrECG);
            mReportHeartRateView.setString(mMeasureTime, mStrECG);
        }
    }
    
    /**
     * Rewrites list-like text with one value per line: "[\n" becomes "\n", ",\n" becomes "\n", and
     * "\n]" becomes a space. For example, "[\n1,\n2\n]" becomes "\n1,\n2\n]", then "\n1\n2\n]",
     * then "\n1\n2 ".
     */
    private String updateStringToArrayListInteger(String str) {
        String ranges = str.replace("[\n", "\n");
        String ranges2 = ranges.replace(",\n", "\n");
        String ranges3 = ranges2.replace("\n]", " ") ;
        return ranges3;
    }
    

    /**
     * The left control closes the screen and the right control opens the save screen. Share and
     * print each disable their button and hand the work to the pool.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                finish();
                break;
            case R.id.right:
                // Every value is read from the views, so the saved text reflects whatever the
                // loaders or initGuestView have written by the time of the tap.
                Intent intent2 = new Intent();
                intent2.putExtra("ecgreport_time", mTime_TV.getText().toString());

                StringBuffer strBuf = new StringBuffer();
                strBuf.append(mTime_ECG.getText().toString()).append(":").append(mTime_TV.getText()
                        .toString()).append("\n");
                strBuf.append(mName.getText().toString()).append(":")
                        .append(mName_TV.getText().toString()).append("\n");
                strBuf.append(mGender.getText().toString()).append(":")
                        .append(mGender_TV.getText().toString()).append("\n");
                strBuf.append(mAge.getText().toString()).append(":")
                        .append(mAge_TV.getText().toString()).append("\n");
                strBuf.append(mSDNN_ECG.getText().toString()).append(":")
                        .append(mSDNN_TV.getText().toString()).append("\n");
                strBuf.append(mBPM_ECG.getText().toString()).append(":")
                        .append(mBPM_TV.getText().toString()).append("\n");
                strBuf.append(mAns_ECG.getText().toString()).append(":")
                        .append(mAns_TV.getText().toString()).append("\n");
                strBuf.append(mVLF_ECG.getText().toString()).append(":")
                        .append(mVLF_TV.getText().toString()).append("\n");
                strBuf.append(mLF_ECG.getText().toString()).append(":")
                        .append(mLF_TV.getText().toString()).append("\n");
                strBuf.append(mHF_ECG.getText().toString()).append(":")
                        .append(mHF_TV.getText().toString()).append("\n");
                strBuf.append(mLFHF_ECG.getText().toString()).append(":")
                        .append(mLFHF_TV.getText().toString()).append("\n");
                strBuf.append(mTP_ECG.getText().toString()).append(":")
                        .append(mTP_TV.getText().toString()).append("\n");
                strBuf.append(mTPS_ECG.getText().toString()).append(":")
                        .append(mTPS_TV.getText().toString()).append("\n");
                strBuf.append(mTPD_ECG.getText().toString()).append(":")
                        .append(mTPD_TV.getText().toString()).append("\n");
                // The PWV line repeats the displayed TPS and TPD values separated by a slash, for
                // example "PWV:60/40" or "PWV:--/--".
                strBuf.append("PWV:")
                .append(mTPS_TV.getText().toString()).append("/")
                .append(mTPD_TV.getText().toString()).append("\n");
                strBuf.append("ECG ").append(getResources().getString(R.string.report_raw_data)).append(":")
                        .append(updateStringToArrayListInteger(mStrECG));
                intent2.putExtra("ecgreport_string", strBuf.toString());

                intent2.setClass(getApplicationContext(), SaveECGReportLogActivity.class);
                startActivity(intent2);
                break;
            case R.id.ecg_share:
                // The button stays disabled until the task's delayed re-enable runs, 500 ms after
                // the share call returns, so repeated taps cannot queue duplicate shares.
                mECGShare.setEnabled(false);
                mShareReportThread = new ShareReportThread();
                pool.execute(mShareReportThread);
                break;
            case R.id.ecg_print:
                mECGPrint.setEnabled(false);
                mPrintViewThread = new PrintViewThread();
                pool.execute(mPrintViewThread);
                break;
            default:
                break;
        }
    }
    /**
     * Queries ECGHistory for the row whose _id equals mCursorId, using ECGHistoryInfo.PROJECTION;
     * the id is passed as a string selection argument.
     */
    private LoaderManager.LoaderCallbacks<Cursor> mECGCursor = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Uri Query = BraceletInfo.ECGHistory.CONTENT_URI;
            
            String CursorId = "_id= ?";
            String[] arg = new String[] {
                   "" + mCursorId
            };
            
            return new CursorLoader(getApplicationContext(), Query, ECGHistoryInfo.PROJECTION,
                    CursorId, arg, null);
        }
        
        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // Only the first row is read. A null or empty cursor leaves every view as it was.
            if(data != null && data.moveToFirst()){
                String strSDNN,strBmp,strAnsage,strVLF,strLF,strLFHF;
                String strMin,strTPS,strTPD,strHF,strTP;
                String strMin2 = "--";
                int nStatusResult;
                
                nStatusResult = data.getInt(data.getColumnIndex("measureResult"));
                // The time column is read as text and parsed to a long, then shown in the same
                // pattern that initGuestView uses.
                long dateString = Long.valueOf(data.getString(data.getColumnIndex("time")));
                
                mTime_TV.setText(Utility.getDisplayDate(dateString, "yyyy-MM-dd HH:mm:ss"));
                // Row values overwrite the fields copied from the Intent, so onClick and the chart
                // use the stored measurement.
                mMeasureTime = data.getInt(data.getColumnIndex("measure_time"));
                mSDNN = data.getFloat(data.getColumnIndex("SDNN"));
                mBmp = data.getInt(data.getColumnIndex("BPM"));
                mAnsAge = data.getInt(data.getColumnIndex("ansAge"));
                mVLF = data.getFloat(data.getColumnIndex("VLF"));
                mLF = data.getFloat(data.getColumnIndex("LF"));
                mHF = data.getFloat(data.getColumnIndex("HF"));
                mTP = data.getFloat(data.getColumnIndex("TP"));
                mTPS = data.getInt(data.getColumnIndex("TPS"));
                mTPD = data.getInt(data.getColumnIndex("TPD"));
                
                Log.i("CustomLog", "mSDNN: " + mSDNN + "\nmBmp: " + mBmp + "\nmAnsAge: " + mAnsAge + "\nmVLF: " + mVLF + "\nmLF: " + mLF + "\nmHF: " + mHF + "\nmTP: " + mTP + "\nmTPS: " + mTPS + "\nmTPD: " + mTPD);
                
                // Formatting matches initGuestView. The status is kept in the local nStatusResult,
                // so mStatusResult is not changed here.
                strMin = "--";
                strVLF = mVLF<0?strMin:Utility.formatString2(mVLF);
                strTP = mTP<0?strMin:Utility.formatString2(mTP);
                strLF = Utility.formatString2(mLF);
                strHF = Utility.formatString2(mHF);
                strTPS = String.valueOf(mTPS/2);
                strTPD = String.valueOf(mTPD/2);
                strSDNN = mSDNN<0?strMin:Utility.formatString2(mSDNN) ;
                strBmp = String.valueOf(mBmp);
                strAnsage = String.valueOf(mAnsAge);
                
                if(mHF != 0){
                    strLFHF =  Utility.formatString2(mLF/mHF);
                }else {
                    strLFHF = String.valueOf(0);
                }
                
                if(Utility.isMeasureFailed()){
                    nStatusResult = 4;
                }
                
                // Same status rules as initGuestView: 1 and 4 keep numbers only when
                // getMeasureResultStatus() is 0, case 2 blanks everything, and case 3 blanks TPS
                // and TPD when either is zero.
                switch (nStatusResult) {
                case 1:
                case 4:
                    if (Utility.getMeasureResultStatus() == 0) {
                        break;
                    }
                    // falls through: the measurement is invalid
                case 2:
                    strSDNN = "--";
                    strBmp = "--";
                    strAnsage = "--";
                    strVLF = "--";
                    strLF = "--";
                    strHF = "--";
                    strLFHF = "--";
                    strTP = "--";
                    strTPS = "--";
                    strTPD = "--";
                    // falls through
                case 3:
                    if (mTPS == 0 || mTPD == 0) {
                        strTPS = "--";
                        strTPD = "--";
                    }
                    break;
                default:
                    break;
                }
                
                // Each value view is written only if it was found in the layout.
                if(mSDNN_TV != null){
                    mSDNN_TV.setText(strSDNN);
                }
                
                if(mBPM_TV != null){
                    if(mBmp<0){
                        mBPM_TV.setText(strMin2);
                    }else{
                        mBPM_TV.setText(strBmp);
                    }
                }
                
                if(mAns_TV != null){
                    if(mAnsAge<0){
                        mAns_TV.setText(strMin2);
                    }else{
                        mAns_TV.setText(strAnsage);
                    }
                }
                
                if(mVLF_TV != null){
                    mVLF_TV.setText(strVLF);
                }
                
                if(mLF_TV != null){
                    if(mLF<0){
                        mLF_TV.setText(strMin2);
                    }else{
                        mLF_TV.setText(strLF);
                    }
                }
                
                if(mHF_TV != null){
                    if(mHF<0){
                        mHF_TV.setText(strMin2);
                        if(mLFHF_TV != null){
                            mLFHF_TV.setText(strMin2);
                        }
                    }else{
                        mHF_TV.setText(strHF);
                        if(mLFHF_TV != null){
                            mLFHF_TV.setText(strLFHF);
                        }
                    }
                }
                
                if(mTP_TV != null){
                    mTP_TV.setText(strTP);
                }
                
                // Unlike the views above, TPS and TPD are written without a null check.
                if(mTPS<0 || mTPD< 0){
                    mTPS_TV.setText(strMin2);
                    mTPD_TV.setText(strMin2);
                }else{
                    mTPS_TV.setText(strTPS);
                    mTPD_TV.setText(strTPD);    
                }
                
                // Only codes 5, 4 and 2 change the icon; any other code leaves the image the
                // layout gives it.
                if(nStatusResult == 5){
                    mMeasureResultTypeView.setImageResource(R.drawable.icon_arrhythmia);
                }else if (nStatusResult == 4){
                   mMeasureResultTypeView.setImageResource(R.drawable.icon_measure_err); 
                }else if (nStatusResult == 2){
                    mMeasureResultTypeView.setImageResource(R.drawable.icon_measure_fail); 
                }
                
                // The blob read and decode are guarded, so a missing or unreadable ecgData column
                // leaves the chart empty instead of ending the callback.
                try {
                    // The blob is decoded here and decoded again inside DrawReportLineThread,
                    // which is what feeds the chart.
                    mBLOBData = data.getBlob(data.getColumnIndex("ecgData"));  
                    mStrECG = new String(mBLOBData);
                    
                    mDrawReportLineThread = new DrawReportLineThread();
                    pool.execute(mDrawReportLineThread);
                } catch (Exception e) {
                    Log.i(TAG,"Exception");
                    e.printStackTrace();
                }
            }
            
        }
        
        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            
        }
    };
    
    /**
     * Decodes mBLOBData with the platform default charset and passes it to the chart together with
     * mMeasureTime. It runs on a pool thread and reads both fields when it runs, so a row loaded
     * before it starts changes what it draws.
     */
    class DrawReportLineThread implements Runnable {

        @Override
        public void run() {
            mStrECG = new String(mBLOBData);
            mReportHeartRateView.setString(mMeasureTime, mStrECG);            
        }
    }
    
    /**
     * Sends shareLayout to Utility.printImage. After that call returns, it posts the re-enable of
     * the print button 500 ms later.
     */
    class PrintViewThread implements Runnable {

        @Override
        public void run() {
            Utility.printImage(ECGReportActivity.this,getShareView());
             // The field is copied to a local first so the null check and the post use the same
             // reference, even if onDestroy clears the field in between.
             Handler handler = mHandler;
             if(handler != null){
                 handler.postDelayed(new Runnable() {
                     
                     @Override
                     public void run() {
                         mECGPrint.setEnabled(true);
                     }
                 }, 500);
             }
        }
    }
    
    /**
     * Sends shareLayout to Utility.shareViewECGScreenShot, then re-enables the share button 500 ms
     * later through mHandler, when the handler still exists.
     */
    class ShareReportThread implements Runnable {

        @Override
        public void run() {
            Utility.shareViewECGScreenShot(ECGReportActivity.this, getShareView());
            Handler handler = mHandler;
            if(handler != null){
                handler.postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        mECGShare.setEnabled(true);
                    }
                }, 500);
            }
        }
    }
    
    /**
     * Only defers to the default back handling, which finishes the activity.
     */
    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }
    
    /**
     * Queries the whole Profile table with no projection or selection, and uses the first row
     * returned.
     */
    private LoaderManager.LoaderCallbacks<Cursor> mECGProfileCursor = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Uri query = BraceletInfo.Profile.CONTENT_URI;
            CursorLoader loader = new CursorLoader(getApplicationContext(), query, null, null, null,
                    null);
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

            // Name, gender and age are replaced by the profile row; age comes from Utility.getAge
            // on the stored birthday. On coaching launches this runs after initGuestView and
            // overwrites its guest label, gender and age.
            if (data != null && data.moveToFirst()) {
                mName_TV.setText(data.getString(data.getColumnIndex("name")));
                int gander = data.getInt(data.getColumnIndex("gender"));
                if(gander == 0){
                    mGender_TV.setText(getResources().getString(R.string.profile_gender_female));    
                }else {
                    mGender_TV.setText(getResources().getString(R.string.profile_gender_male));
                }
                String birthday = data.getString(data.getColumnIndex("birthday"));
                int Age = Utility.getAge(birthday);
                mAge_TV.setText(String.valueOf(Age));
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    };
    
    /**
     * The layout region that share and print capture.
     */
    public View getShareView() {
        return shareLayout;
    }
    
    /**
     * Queries ECGHistory for the row whose time column equals mTime converted to a string. Only an
     * exact textual match finds the row.
     */
    private LoaderManager.LoaderCallbacks<Cursor> mCoachingECGCursor = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Uri Query = BraceletInfo.ECGHistory.CONTENT_URI;
            
            String CursorId = "time= ?";
            String[] arg = new String[] {
                   "" + mTime
            };
            
            return new CursorLoader(getApplicationContext(), Query, ECGHistoryInfo.PROJECTION,
                    CursorId, arg, null);
        }
        
        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // Same reading, formatting and status handling as mECGCursor, applied to the row found
            // by time.
            if(data != null && data.moveToFirst()){
                String strSDNN,strBmp,strAnsage,strVLF,strLF,strLFHF;
                String strMin,strTPS,strTPD,strHF,strTP;
                int nStatusResult;
                String strMin2 = "--";
                
                nStatusResult = data.getInt(data.getColumnIndex("measureResult"));
                long dateString = Long.valueOf(data.getString(data.getColumnIndex("time")));
                mTime_TV.setText(Utility.getDisplayDate(dateString, "yyyy-MM-dd HH:mm:ss"));
                mMeasureTime = data.getInt(data.getColumnIndex("measure_time"));
                mSDNN = data.getFloat(data.getColumnIndex("SDNN"));
                mBmp = data.getInt(data.getColumnIndex("BPM"));
                mAnsAge = data.getInt(data.getColumnIndex("ansAge"));
                mVLF = data.getFloat(data.getColumnIndex("VLF"));
                mLF = data.getFloat(data.getColumnIndex("LF"));
                mHF = data.getFloat(data.getColumnIndex("HF"));
                mTP = data.getFloat(data.getColumnIndex("TP"));
                mTPS = data.getInt(data.getColumnIndex("TPS"));
                mTPD = data.getInt(data.getColumnIndex("TPD"));
                
                strMin = "--";
                strVLF = mVLF<0?strMin:Utility.formatString2(mVLF);
                strTP = mTP<0?strMin:Utility.formatString2(mTP);
                strLF = Utility.formatString2(mLF);
                strHF = Utility.formatString2(mHF);
                strTPS = String.valueOf(mTPS/2);
                strTPD = String.valueOf(mTPD/2);
                strSDNN = mSDNN<0?strMin:Utility.formatString2(mSDNN) ;
                strBmp = String.valueOf(mBmp);
                strAnsage = String.valueOf(mAnsAge);
                
                
                if(mHF != 0){
                    strLFHF =  Utility.formatString2(mLF/mHF);
                }else {
                    strLFHF = String.valueOf(0);
                }
                
                
                if(Utility.isMeasureFailed()){
                    nStatusResult = 4;
                }
                
                // Codes 1 and 4 keep numbers only when getMeasureResultStatus() is 0; case 2
                // blanks every metric and continues into case 3, which blanks TPS and TPD when
                // either raw value is zero.
                switch (nStatusResult) {
                case 1:
                case 4:
                    if (Utility.getMeasureResultStatus() == 0) {
                        break;
                    }
                    // falls through: the measurement is invalid
                case 2:
                    strSDNN = "--";
                    strBmp = "--";
                    strAnsage = "--";
                    strVLF = "--";
                    strLF = "--";
                    strHF = "--";
                    strLFHF = "--";
                    strTP = "--";
                    strTPS = "--";
                    strTPD = "--";
                    // falls through
                case 3:
                    if (mTPS == 0 || mTPD == 0) {
                        strTPS = "--";
                        strTPD = "--";
                    }
                    break;
                default:
                    break;
                }
    
                if(mSDNN_TV != null){
                    mSDNN_TV.setText(strSDNN);
                }
                
                if(mBPM_TV != null){
                    if(mBmp<0){
                        mBPM_TV.setText(strMin2);
                    }else{
                        mBPM_TV.setText(strBmp);
                    }
                }
                
                if(mAns_TV != null){
                    if(mAnsAge<0){
                        mAns_TV.setText(strMin2);
                    }else{
                        mAns_TV.setText(strAnsage);
                    }
                }
                
                if(mVLF_TV != null){
                    mVLF_TV.setText(strVLF);
                }
                
                if(mLF_TV != null){
                    if(mLF<0){
                        mLF_TV.setText(strMin2);
                    }else{
                        mLF_TV.setText(strLF);
                    }
                }
                
                if(mHF_TV != null){
                    if(mHF<0){
                        mHF_TV.setText(strMin2);
                        if(mLFHF_TV != null){
                            mLFHF_TV.setText(strMin2);
                        }
                    }else{
                        mHF_TV.setText(strHF);
                        if(mLFHF_TV != null){
                            mLFHF_TV.setText(strLFHF);
                        }
                    }
                }
                
                if(mTP_TV != null){
                    mTP_TV.setText(strTP);
                }
                
                if(mTPS<0 || mTPD< 0){
                    mTPS_TV.setText(strMin2);
                    mTPD_TV.setText(strMin2);
                }else{
                    mTPS_TV.setText(strTPS);
                    mTPD_TV.setText(strTPD);    
                }
    
                // As in mECGCursor, only codes 5, 4 and 2 set the result icon.
                if(nStatusResult == 5){
                    mMeasureResultTypeView.setImageResource(R.drawable.icon_arrhythmia);
                }else if(nStatusResult == 4){
                mMeasureResultTypeView.setImageResource(R.drawable.icon_measure_err);
                }else if (nStatusResult == 2){
                    mMeasureResultTypeView.setImageResource(R.drawable.icon_measure_fail);
                }
                
                try {
                    // A failure reading or decoding the blob is caught, so the text views stay
                    // filled and only the chart is left without data.
                    mBLOBData = data.getBlob(data.getColumnIndex("ecgData"));
                    mStrECG = new String(mBLOBData);
                    
                    mDrawReportLineThread = new DrawReportLineThread();
                    pool.execute(mDrawReportLineThread);
                } catch (Exception e) {
                    Log.i(TAG,"Exception");
                    e.printStackTrace();
                }
            }
            
        }
        
        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };
    
    /**
     * shutdownNow interrupts running tasks and drops queued ones. Clearing mHandler makes any task
     * still running skip its button re-enable, since each task checks the handler for null.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pool != null && !pool.isShutdown()) {
            pool.shutdownNow();
            pool = null;
        }
        mHandler = null;
        Log.i("LifecycleTrace", "ECGReportActivity : onDestroy");
    }
}
