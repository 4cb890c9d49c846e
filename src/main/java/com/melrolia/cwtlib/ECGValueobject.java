/*
 * Buffers ECG samples that arrive one at a time and regularly runs CWT heart-rate analysis on the
 * latest 4096 samples in a worker thread. InputECGRawdata has two modes. Index 0 (measure) filters
 * each sample with a FIR stage and a two-stage 101/301-point median baseline, appends it to
 * ecgArray, and every 512 samples starts a CWTtransECGforMeasure run. Index 1 (workout) stores raw
 * samples and every 2048 starts a CWTtransEKGControlObject run. Worker threads write heartrate and
 * related fields while holding the object's monitor, the same lock that InputECGRawdata and
 * getHeartRateAverage take. getInstance creates a shared instance lazily and finish drops it.
 */
package com.melrolia.cwtlib;

import android.util.Log;

import java.util.ArrayList;

public class ECGValueobject {
	/**
	 * CWT window length in samples: 8 blocks of 512 in measure mode, or 2 blocks of 2048 in
	 * workout mode.
	 */
	static final int N_SIZE = 4096;
	/**
	 * The median windows are these values plus one, that is 101 and 301 points.
	 */
	private static final int WINDOW1 = 100;
	private static final int WINDOW2 = 300;
	private static final int SAMPLERATE = 500;
	
	private static final String TAG = "ECGValueobject";
	/**
	 * Samples received in the current block; reset to 0 at 512 (measure) or 2048 (workout).
	 */
	private int ECGcount;
	
	private ArrayList<Integer> ecgArray;
	/**
	 * FIR-filtered copy of every measure sample, kept in input order so a delayed sample can be
	 * picked by index.
	 */
	private ArrayList<Integer> FIREcgArray;
	/**
	 * Workout mode only: stays false while the first 2048 samples are skipped.
	 */
	private boolean ECGArr_calculatebool;
	
	static ECGValueobject Sself;
	
	ECGFilter mECGFilter;
	private ArrayList<Integer> windowEcgArray;
	private ArrayList<Integer> window2EcgArray;
	/**
	 * Count of baseline-corrected outputs so far; FIREcgArray.get(num+200) picks the FIR sample
	 * that matches the current median window.
	 */
	int num = 0;
	
	
	private boolean mCalculateResult;
	/**
	 * Start of the current 2560-sample display page and end of the data, both recomputed after
	 * each stored sample.
	 */
	private int draw_start;
	private int draw_end;
	
	public ECGValueobject(){
		Log.d(TAG, "create new ECGValueobject()");
		initialparam();
	}
	
	
	public static ECGValueobject getInstance() {
		if(Sself == null){
			Sself = new ECGValueobject();
		}
		return Sself;
	}
	
	
	/**
	 * Synchronized, so sample input, the worker threads' result updates and resetCWTParamforM
	 * exclude one another.
	 */
	public synchronized void InputECGRawdata(int iValue , int Objectindex){
		if(Objectindex == 0){ //measure type
			ECGcount ++;
			
			double iValueFilterData = 0;
			double iValueFIRFilterData = 0;
			double iValueMedianFilterData = 0;
			double iValueMedianFilter2Data = 0;
			
			iValueFIRFilterData = mECGFilter.ECG_ProcessCurrSamplefloat_067_15Hz(iValue, iValueFIRFilterData);
			
			
			FIREcgArray.add((int) iValueFIRFilterData);
			//for CWT algorithm prepare
			windowEcgArray.add(iValue);
			double []median_array;
			
			// windowEcgArray grows to 101 entries and then slides: the first median comes at
			// sample 101, and after that each new sample drops the oldest one.
			if(windowEcgArray.size() > WINDOW1){//median of 101 points, first time >100
				if(windowEcgArray.size() > WINDOW1+1){
					windowEcgArray.remove(0); // remove first index	
				}
				
				median_array = new double[WINDOW1+1];
				int whileCount = windowEcgArray.size();
				
				for(int i=0; i<whileCount; i++){
					median_array[i] = windowEcgArray.get(i);
				}
                  
				// The 101-point median of raw samples is buffered in turn, and a 301-point median
				// over those values gives the slow baseline.
				iValueMedianFilterData = Median.median_float(median_array, WINDOW1+1, iValueMedianFilterData);
                window2EcgArray.add((int)iValueMedianFilterData); 
                
                if(window2EcgArray.size() > WINDOW2){//median of 301 points, first time >300
                	if(window2EcgArray.size() > WINDOW2+1){
                		window2EcgArray.remove(0); // remove first index	
					}
                	
					median_array = new double[WINDOW2+1];
					whileCount = window2EcgArray.size();
					
					for(int i=0; i<whileCount; i++){
						median_array[i] = window2EcgArray.get(i);
					}
                    
					iValueMedianFilter2Data = Median.median_float(median_array, WINDOW2+1, iValueMedianFilter2Data);
                   
					// Alignment trace: the 301st median arrives at sample 401 and covers medians
					// centred on samples 51 to 351, whose middle is sample 201, at FIR index 200.
					// num then advances by one per sample, so output lags input by 200 samples,
					// and before this point iValueFilterData stays 0.
					iValueFilterData = FIREcgArray.get(num+200) - (iValueMedianFilter2Data);
					num++;
				}
			}
			
			// 128 is added to every stored value, so the first 400 samples are stored as 128.
			ecgArray.add((int) iValueFilterData+128);
			// Integer division rounds down to a 2560-sample page: a size of 6000 gives draw_start
			// 5120.
			draw_start = (int) (ecgArray.size() / 2560) * 2560;
			draw_end = ecgArray.size();
			
			if(ECGcount == 512){
				Log.d(TAG, "ECGcount == 512");
				ECGsecond_Index ++;
				
				if(CWT_calculateBool){
					Log.d(TAG, "ECGsecond_Index= " + ECGsecond_Index);
					ECG_copyforCWT = new double[N_SIZE]; 
					int ecgCwt_Index=0;
					// ecgArray holds ECGsecond_Index*512 samples here, so starting at
					// (ECGsecond_Index-8)*512 copies exactly the newest 4096: 0..4095 at index 8,
					// and 512..4607 at index 9.
					for(int i=(ECGsecond_Index-8)*512; i<(ECGsecond_Index-8)*512+N_SIZE; i++){
						ECG_copyforCWT[ecgCwt_Index] = ecgArray.get(i);
						ecgCwt_Index ++;
					}
					
					//refresh output rate
					final int cwtIndex = indexcount;
					new Thread(new Runnable() {
			            public void run() {
			                int cwtRate = cwttransecgM.ECGTransformM(ECG_copyforCWT.clone(), cwtIndex);
			                synchronized (ECGValueobject.this) {
			                heartrate = cwtRate;
			                
			                Log.d(TAG, "heartrate= " + heartrate);
			                
			                cwtbreathStatus = cwttransecgM.getbreath();
			                Log.d(TAG, "cwtbreathStatus= " + cwtbreathStatus);
		        			
		                	++indexcount;
		                	
		                	// Rates of zero or below are stored as 0. Once more than four rates
		                	// are kept, a rate above twice their average is set to 0 and not kept:
		                	// with an average of 70, a rate of 150 (>140) is rejected. Accepted
		                	// rates may also raise maxHeartrate.
		                	if(heartrate <= 0){
		                		heartrate = 0;
		                	}else{
		                		avgHR = getHeartRateAverage();
		                		if(HeartbeatArr.size() > 4){
		                            if(heartrate > avgHR*2) 
		                            	heartrate = 0; 
		                            else{
		                              if(heartrate > maxHeartrate || maxHeartrate == 0)maxHeartrate=heartrate;
		                              HeartbeatArr.add(heartrate); 
		                            }
		                        }else{
		                        	HeartbeatArr.add(heartrate); 
		                        }
		                	}   	
			                }
			            }
			        }).start(); 
					
				}else{
					// CWT runs are switched on at the seventh block and start at the eighth, the
					// first block with 4096 samples stored.
					if(ECGsecond_Index == 7){
						CWT_calculateBool = true;
					}
				}
				
				Log.d(TAG, "heartrate reset ECGcount!!!!!!!!!!!!!!");
				ECGcount = 0;
				
				// cwtbreathcount counts consecutive blocks whose breath status matches the
				// previous one, once indexcount exceeds 1; any change resets it to 0.
				if(indexcount>1) {
			    	if(cwtbreathlastStatus == cwtbreathStatus)
			    		cwtbreathcount++;
				    else 
				    	cwtbreathcount=0;
				}
				
			    cwtbreathlastStatus=cwtbreathStatus;
			}
			
			
		}else if(Objectindex == 1){ //workout type
			ECGcount ++;
			
			// The first 2048 workout samples are discarded, and storing begins with the next
			// block.
			if(ECGArr_calculatebool){
				ecgArray.add(iValue);
				if(ECGcount == N_SIZE/2){
					ECGsecond_Index ++;
					
					// At block 60 the buffer is cut back to its newest 2 blocks before this
					// block's window is copied, so the start index below becomes 0.
					if(ECGsecond_Index == 60){
						resetCWTParamWorkout();
					}
					
					if(CWT_calculateBool){
						ECG_copyforCWT = new double[N_SIZE]; 
						int ecgCwt_Index=0;
						// The window is the two newest 2048-sample blocks.
						for(int i=(ECGsecond_Index-2)*(N_SIZE/2); i<(ECGsecond_Index-2)*(N_SIZE/2)+N_SIZE; i++){
							ECG_copyforCWT[ecgCwt_Index] = ecgArray.get(i);
							ecgCwt_Index ++;
						}
				
						//refresh output rate
						final int cwtIndex = indexcount;
						new Thread(new Runnable() {
				            public void run() {
				                int cwtRate = cwttransecg.ECGTransform(ECG_copyforCWT.clone(), cwtIndex);
				                synchronized (ECGValueobject.this) {
				                heartrate = cwtRate;
				                ++indexcount;
			                	
			                	if(indexcount>1){
			                		if(heartrate!=0){
			                			// The shown rate averages this rate with the previous
			                			// nonzero one, so 80 and 76 give 78; a zero rate leaves
			                			// both values unchanged.
			                			workout_showrate = (heartrate+last_heartrate)/2;
			                			last_heartrate = heartrate;
			                		}
			                	}else{
			                		workout_showrate = heartrate;
				                	last_heartrate = heartrate;
			                	}
			                	
			                	sendWorkoutHeartrate();
				                }
				            }
				        }).start();
						
						
					}else{
						// Switched on at block 1, so runs begin at block 2, when 4096 samples are
						// stored.
						if(ECGsecond_Index == 1){
							CWT_calculateBool = true;
						}
					}
					
					ECGcount = 0;
				}
					
				// Midway through a block, at 1280 samples, the latest rate is shown directly if it
				// is nonzero.
				if(ECGcount == 1280){
					if(heartrate!=0){
						workout_showrate = heartrate;
					}
				}
			}else{
				if(ECGcount == N_SIZE/2){
					ECGArr_calculatebool = true;
					ECGcount = 0;
				}
			}
			
		}
		
	}
	/**
	 * Number of finished CWT runs; it is incremented inside the worker threads.
	 */
	private int indexcount;
	private CWTECGInput mCEInput;
	/**
	 * Completed block count (512 samples per block in measure mode, 2048 in workout); it sets
	 * where each CWT window starts.
	 */
	private int ECGsecond_Index;
	private boolean CWT_calculateBool;
	/**
	 * Accepted measure-mode rates; their average decides whether later rates are kept.
	 */
	private ArrayList<Integer> HeartbeatArr;
	public float getRRinterval(){
		return cwttransecgM.getRRinterval();
	}
	
    public ArrayList<Integer> getRpeakArray(){
    	return cwttransecgM.getRpeakarray();
    }
    
    public ArrayList<Integer> getCurrentRpeak(){
    	ArrayList<Integer> currentRpeaktemp = cwttransecgM.getCurrentRpeak();
    	// Returns a shallow copy, so the caller's list is separate from the one cwttransecgM
    	// handed back.
    	return (ArrayList<Integer>) currentRpeaktemp.clone();
    }
	
	private int heartrate;
    private int last_heartrate;
    private int avgHR;
    private int cwtbreathcount;
    private int maxHeartrate;
	private boolean cwtbreathStatus;
	private boolean cwtbreathlastStatus;
	private int workout_showrate;
	
	
	private CWTtransEKGControlObject cwttransecg;
	public CWTtransECGforMeasure cwttransecgM;
	double []ECG_copyforCWT;
	
	public int getHeartBeat(){
		return heartrate;
	}
	
	public int getWorkoutRate(){
		return workout_showrate;
	}
	
	/**
	 * The breath phase of the latest measure window: true is inhale.
	 */
	public boolean getBreathStatus(){
		return cwtbreathStatus;
	}
	
	/**
	 * 60 - 2 = 58, the number of blocks (118784 samples) that resetCWTParamWorkout drops.
	 */
	private final int M_WORKOUT_CWT_RESTART_PERIOD = 60;
	private final int M_WORKOUT_CWT_RETAINDATA_PERIOD = 2;

	/**
	 * 600 - 300 = 300, the number of blocks that resetCWTParamforM drops and subtracts from the
	 * counters.
	 */
	private final int M_MEASURE_CWT_RESTART_PERIOD = 600;
	private final int M_MEASURE_CWT_RETAINDATA_PERIOD = 300;
	
	
	/**
	 * Creates every buffer, filter and transform object and zeroes the counters; in this class it
	 * is called only from the constructor.
	 */
	private void initialparam() {
		Log.d(TAG, "initialparam()");
		draw_start = 0;
		draw_end = 0;
		ecgArray = new ArrayList<Integer>();
		mECGFilter = new ECGFilter();
		FIREcgArray = new ArrayList<Integer>();
		windowEcgArray = new ArrayList<Integer>();
		window2EcgArray = new ArrayList<Integer>();
		num = 0;
		mCEInput = new CWTECGInput();
		
		HeartbeatArr = new ArrayList<Integer>();
		CWT_calculateBool=false;
        ECGArr_calculatebool=false;
        ECGcount = 0;
        ECGsecond_Index=0;
        indexcount=0;
        heartrate=0;
        workout_showrate=0;
        avgHR=0;
        maxHeartrate=0;
        cwttransecgM = new CWTtransECGforMeasure();
        cwttransecgM.init();
        cwttransecg = new CWTtransEKGControlObject();
        cwttransecg.init();

	}

	
	/**
	 * Integer average: 70, 71 and 73 give 214/3 = 71. The worker's synchronized block can call
	 * this because Java monitors are reentrant.
	 */
	public synchronized int getHeartRateAverage() 
    { 
        if ( HeartbeatArr.size() > 0) 
        { 
            int sum = 0; 
            for (int i = 0; i < HeartbeatArr.size(); i++) 
            { 
                sum += HeartbeatArr.get(i); 
            }  
            return sum / HeartbeatArr.size(); 
        }else{
        	return 0;
        }
    } 
	
	/**
	 * Only clears the shared reference; this instance keeps its buffers, and the next getInstance
	 * builds a fresh object.
	 */
	public void finish(){
		if(Sself != null){
			Log.d(TAG, "ECGValueobject->finish()");
			Sself = null;
		}
	}
	
	public int getDrawStart(){
		return draw_start;
	}
	
	public int getDrawEnd(){
		return draw_end;
	}
	
	/**
	 * Returns the live list, not a copy; after a trim the field points to a new list.
	 */
	public ArrayList<Integer> getEcgArray(){
		return this.ecgArray;
	}
	
	/**
	 * Returns the same list as getEcgArray.
	 */
	public ArrayList<Integer> getEcgFilteredArray(){
		return this.ecgArray;
	}
	
	void sendWorkoutHeartrate(){
		
	}
	
	/**
	 * Clears the sample buffers and the FIR filter state only; block counters, CWT state and
	 * heart-rate history are kept.
	 */
	public void resetECG( ) 
    {
		draw_start = 0;
		draw_end = 0;
		ecgArray.clear();
		FIREcgArray.clear();
		mECGFilter.Filter_Reset();
		windowEcgArray.clear();
		window2EcgArray.clear();
    }
	
	
	void resetCWTParamWorkout(){
    	
		Log.e(TAG, "resetCWTParamWorkout 111 ecgArray size = "+ecgArray.size());
		ArrayList<Integer> ecgArray_temp = new ArrayList<Integer>();
		// 118784 = 58 x 2048, so once 60 blocks are stored only the newest 2 are kept.
		for(int i=118784; i<ecgArray.size(); i++){
			ecgArray_temp.add(ecgArray.get(i));
		}
		ecgArray = new ArrayList<Integer> (ecgArray_temp);
		Log.e(TAG, "resetCWTParamWorkout 222 ecgArray_temp size = "+ecgArray_temp.size());
		Log.e(TAG, "resetCWTParamWorkout 222 ecgArray size = "+ecgArray.size());
		
		indexcount = indexcount-58;
		ECGsecond_Index = ECGsecond_Index-58;
		Log.e(TAG, "resetCWTParamWorkout 333 indexcount = "+indexcount);
		Log.e(TAG, "resetCWTParamWorkout 333 ECGsecond_Index = "+ECGsecond_Index);
    }
	
	synchronized void resetCWTParamforM(){
		Log.e(TAG, "resetCWTParamforM 111 ecgArray size = "+ecgArray.size());
		ArrayList<Integer> ecgArray_temp = new ArrayList<Integer>();
		// 153600 = 300 x 512 samples, the same 300 blocks later subtracted from the counters, so
		// (ECGsecond_Index-8)*512 still points into the kept data.
		for(int i=153600; i<ecgArray.size(); i++){
			ecgArray_temp.add(ecgArray.get(i));
		}
		ecgArray = new ArrayList<Integer> (ecgArray_temp);
		
		ArrayList<Integer> FIRE_ecgArray_temp = new ArrayList<Integer>();
		for(int i=153600; i<FIREcgArray.size(); i++){
			FIRE_ecgArray_temp.add(FIREcgArray.get(i));
		}
		FIREcgArray = new ArrayList<Integer> (FIRE_ecgArray_temp);
		
		draw_start = (int) (ecgArray.size() / 2560) * 2560;
		draw_end = ecgArray.size();
		
		Log.e(TAG, "resetCWTParamforM 222 ecgArray size = "+ecgArray.size());
		
		indexcount=indexcount-(M_MEASURE_CWT_RESTART_PERIOD-M_MEASURE_CWT_RETAINDATA_PERIOD);
		ECGsecond_Index=ECGsecond_Index-(M_MEASURE_CWT_RESTART_PERIOD-M_MEASURE_CWT_RETAINDATA_PERIOD);
		Log.e(TAG, "resetCWTParamforM 222 indexcount = "+indexcount);
		Log.e(TAG, "resetCWTParamforM 222 ECGsecond_Index = "+ECGsecond_Index);
	}


	public int getEcgIndex() {
		return ECGsecond_Index;
	}


	

}
