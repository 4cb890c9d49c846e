/*
 * Finds heart rate and Q, R, S and T peak positions in blocks of ECG samples, using a continuous
 * wavelet transform with a Mexican hat wavelet. ECGTransformM copies a block into the shared
 * samples buffer and takes local maxima of transform row 7 as R candidates. It filters them by
 * amplitude, by spacing and, optionally, by QRST shape, then searches the raw samples around each
 * R for Q, S and T. The threshold, minimum R spacing and RR reference carry over between calls and
 * reset when indexcount is 0 or a block yields no usable intervals. init must run before the first
 * transform, since it creates the working lists.
 */
package com.melrolia.cwtlib;

import android.util.Log;

import com.melrolia.cwtlib.RangeFunctor.LinearRangeFunctor;
import com.melrolia.cwtlib.Wavelet.MexicanHat;
import com.melrolia.cwtlib.Wavelet.Wavelet;

import java.util.ArrayList;

public class CWTtransECGforMeasure
{
	public static boolean ENABLE_CWT_LOG=true;
	public static boolean ENABLE_CWT_DETAIL_LOG=true;
	public static String TAG="CWTtransECGforMeasure";
	public static String TAG_DETAIL="CWTtransECGforMeasure_DETAIL";
	/**
	 * Length of the shared sample buffer. Each block passed in must not be longer than this, or
	 * the copy loop overruns the buffer.
	 */
	public static final int N = 4096; /* Number of data points */
	public static final double AMIN = 1;
	public static final double AMAX = 8;
	public static final double ASTP = 1;
	public static final int DEFAULT_THRESHOLD=30;
	public static final int DEFAULT_R_INTERVAL=125;
	public static final double DEFAULT_THR_F=0.1;//threshold factor
	public static final double DEFAULT_AVG_F=0.8;//avg_R_value factor
	public static final double DEFAULT_LB_F=0.4;//avg_R_value lowbound factor
	public static final int MaxBound=1000;
	/**
	 * Shared by all peak-search helpers. Each call overwrites only the first ecgArr.length
	 * entries.
	 */
	double[] samples = new double[N];

	float Avg_F;
	float LB_F;
	float Thr_F;
	
	int activityType;
	
    boolean calcul_ref, QRSTfilterBool, FactorBool;
    
	ArrayList<Integer> Ravgtemp;
	ArrayList<Integer> RRtempArr;
	ArrayList<Integer> QtempArr;
	ArrayList<Integer> StempArr;
	ArrayList<Integer> TtempArr;
	
	ArrayList<Integer> Qpeakarray;
	ArrayList<Integer> Rpeakarray;
	ArrayList<Integer> Speakarray;
	ArrayList<Integer> Tpeakarray;
	
	ArrayList<Integer> RcurrentArray;
	
	ArrayList<Integer> deleteIndexArr;
	
	boolean breath;
	int threshold;
	float dynamic_Rinterval;
	float RRinterval;
	float RRinterval_ref;
	float heartbeat;
	double avgR_value;
	double avgR1_value;
	double avgR_final;
	
	/* Get wavelet handle */
	public static final Wavelet WAVELET = new MexicanHat();

	/**
	 * Creates every working and result list and clears the mode flags. Calling it again discards
	 * the peak positions gathered so far.
	 */
	public void init()
	{
		calcul_ref=false;
		QRSTfilterBool=false;
		setAvgFactor();
		
		 Ravgtemp = new ArrayList<Integer>();
		 RRtempArr = new ArrayList<Integer>();
		 QtempArr = new ArrayList<Integer>();
		 StempArr = new ArrayList<Integer>();
		 TtempArr = new ArrayList<Integer>();
		
		 Qpeakarray = new ArrayList<Integer>();
		 Rpeakarray = new ArrayList<Integer>();
		 Speakarray = new ArrayList<Integer>();
		 Tpeakarray = new ArrayList<Integer>();
		 RcurrentArray = new ArrayList<Integer>();
		 
		 deleteIndexArr = new ArrayList<Integer>();
		 
		 breath=true;
	}
	void setQRSTFilter(boolean QRSTBool)
	{
		QRSTfilterBool=QRSTBool;
	}
	void setAvgFactorEnable(boolean AFE)
	{
		FactorBool=AFE;
		setAvgFactor();
	}
	/**
	 * Loads the default factors whatever FactorBool holds. The threshold update uses Thr_F and
	 * Avg_F, and the low-amplitude rejection uses LB_F.
	 */
	void setAvgFactor()
	{
		Avg_F=(float) DEFAULT_AVG_F;
		LB_F=(float) DEFAULT_LB_F;
		Thr_F=(float) DEFAULT_THR_F;
		activityType=0;
	}
	
	/**
	 * Returns the index of the largest sample in [i-l/2, i+l/2), clipped to the buffer. On ties
	 * the earliest index wins. For example, i=10 and l=40 scan indices 0 to 29.
	 */
	private int Maxecg_i(int i,int l)
	{
		int min_i=0,min_temp=0;
		min_temp=i-l/2;
		if(min_temp<0) min_i=0;
		else min_i=min_temp;
		int max_temp=0,max_i=0;
		max_temp=l/2+i;
		if(max_temp>=0+N) max_i=0+N;
		else max_i=max_temp;   
		double maxium = samples[min_i]; 
		int maxi=min_i;
		for(int x = min_i; x < max_i-1; x++) { 
			if(samples[x+1] > maxium) { 
				maxium = samples[x+1]; 
				maxi=x+1;
			} 
		}
		return maxi;
	}
	private int Minecg_i(int i,int l)
	{
		int min_i=0,min_temp=0;
		min_temp=i-l/2;
		if(min_temp<0) min_i=0;
		else min_i=min_temp;
		int max_temp=0,max_i=0;
		max_temp=l/2+i;
		if(max_temp>=0+N) max_i=0+N;
		else max_i=max_temp;
		double minium = samples[min_i]; 
		int mini=min_i;
		for(int x = min_i; x < max_i-1; x++) { 
			if(samples[x+1] < minium) { 
				minium = samples[x+1]; 
				mini=x+1; 
			} 
		}
		return mini;
	}
	/**
	 * Scans from i-l (floored at 0) up to and including i. The strict comparison keeps the
	 * earliest of equal minima.
	 */
	private int BackwardMin(int i,int l)
	{
		int min_i=0,min_temp=0;
		min_temp=i-l;
		if(min_temp<0) min_i=0;
		else min_i=min_temp;
		double minium = samples[min_i]; //assume to be first min 
		for(int x =min_i+1; x <= i; x++) { 
			if(samples[x] < minium) { 
				minium = samples[x]; 
				min_i=x;
			} 
		}
		return min_i;	 
	}
	/**
	 * Walks down from i+l (capped at N-1) to i. Because the comparison is strict, the later index
	 * wins among equal minima.
	 */
	private int ForwardMin(int i,int l)
	{
		int min_i=0,min_temp=0;
		min_temp=i+l;
		if(min_temp>=N) min_i=N-1;
		else min_i=min_temp;
		double minium = samples[min_i]; //assume to be first min 
		for(int x =min_i-1; x >=i; x--) { 
			if(samples[x] < minium) { 
				minium = samples[x]; 
				min_i=x;
			} 
		}
		return min_i;	 
	}
	/**
	 * Returns the first local maximum x with i <= x < i+l and x < N-1, or i if there is none. The
	 * i != 0 guard keeps samples[x-1] in range.
	 */
	private int ForwardT(int i,int l)
	{
		if(i!=0)
		{
			for(int x = i; x < i+l && x<N-1; x++)
			{
				if(samples[x]>samples[x-1] && samples[x]>samples[x+1])
				{
					return x;
				}
			}
		}
		return i;
	}
	/**
	 * On the first block the result list is replaced. On later blocks only peaks past N-512 are
	 * appended, shifted by indexcount*512. For example, x=4000 in block 2 is stored as 5024.
	 */
	void executepeakarray(ArrayList<Integer> tempArray,ArrayList<Integer> destArray,int indexcount)
	{
		if(indexcount==0)
		{
			destArray.clear();
			destArray.addAll(tempArray);
		}
		else
		{
			for(int i=0;i<tempArray.size();i++)
			{
				int x=tempArray.get(i);
				if(x>N-512)
				{
					destArray.add(indexcount*512+x);
				}
			}
		}
	}
	void executeCurrentpeakarray(ArrayList<Integer> tempArray,ArrayList<Integer> destArray,int indexcount)
	{
		destArray.clear();
		for(int i=0;i<tempArray.size();i++)
		{
			int x=tempArray.get(i);
			destArray.add(indexcount*512+x);
		}
		
	}
	/**
	 * Returns the heart rate as an int, or 0 when no RR interval was usable or the previous call
	 * set calcul_ref. The synchronized modifier serialises use of the shared buffer and lists.
	 */
	public synchronized int ECGTransformM(double[] ecgArr,int indexcount)
	{
		int R1_count=0,Rcount=0,Rtemp=0,intervalcount=0,R125count=0,dropcount=0,i=0, QRSTcount=0 ;
		RRinterval=0;
		avgR_value=0;
		avgR_final=0;
		avgR1_value=0;	
		// A first block restarts all adaptive state from the defaults.
		if(indexcount==0)
		{
			RRinterval_ref=0;
			threshold=DEFAULT_THRESHOLD;
			dynamic_Rinterval=(float) DEFAULT_R_INTERVAL;
		}
		for(int x=0;x<ecgArr.length;x++)
		{
			samples[x]=ecgArr[x];
		}
		Signal mSignal = new Signal(N, samples, null, 1.0, "Signal_NEW");
		/* Generate scales */
		LinearRangeFunctor Scales = new LinearRangeFunctor(AMIN, ASTP, AMAX); //ASTP is step
		
		WTransform wt = CWTalgorithm.cwtft(mSignal, Scales, WAVELET, "WT_NEW");
		
		int index=0,tempcount=0;
		for(i=1;i<N-2;i++)
		{
			// Every local maximum above the fixed 30 feeds the R1 statistics. A candidate becomes
			// an R only if it is also above the adaptive threshold, under MaxBound, and more than
			// 125 samples after the last accepted candidate. Candidates that are too close are
			// only counted.
			if(wt.re(7, i)>DEFAULT_THRESHOLD && wt.re(7, i)>wt.re(7, i-1) && wt.re(7, i)>wt.re(7, i+1))
			{
				R1_count+=1;
				avgR1_value+=wt.re(7, i);
				
				if(wt.re(7, i)>threshold && wt.re(7, i)<MaxBound)
				{
					if(Rcount!=0 && i-Rtemp<=DEFAULT_R_INTERVAL)
					{
						R125count++;
					}
					else
					{
						Rtemp=i;
						Ravgtemp.add(i);
						
						if(wt.re(7, i)>MaxBound)
						{
							tempcount+=1;
						}
						else
						{
							avgR_value+=wt.re(7, i);
						}
						Rcount+=1;
					}
				}
			}
		}
		avgR_value=avgR_value/(Rcount-tempcount);
		avgR1_value=avgR1_value/R1_count;
		
		if(ENABLE_CWT_LOG) Log.d(TAG, "avgR_value = " + avgR_value+" ,avgR1_value = "+avgR1_value+" ,Rcount = "+Rcount+",R1_count = "+R1_count+",R125count = "+R125count);
		for(i=0;i<Ravgtemp.size();i++)
		{
			// Rejects candidates above 15 times or below LB_F times the mean amplitude. With a
			// mean of 200, only values from 80 to 3000 survive. Indices are collected in ascending
			// order and removed back to front, so earlier indices stay valid.
			if(wt.re(7, Ravgtemp.get(i))>avgR_value*15)
			{
				deleteIndexArr.add(i);
			}
			else if(wt.re(7, Ravgtemp.get(i))<avgR_value*LB_F)
			{		
	 			deleteIndexArr.add(i);
	 			if(ENABLE_CWT_DETAIL_LOG) Log.d(TAG_DETAIL,"Delete by lowbound! value = "+(wt.re(7, Ravgtemp.get(i))) + " index = "+Ravgtemp.get(i));
			}
		}
		int Avg_Delete=deleteIndexArr.size();
		if(ENABLE_CWT_DETAIL_LOG) Log.d(TAG_DETAIL,"Delete by lowbound count= "+Avg_Delete);
		for(i=Avg_Delete-1;i>=0;i--)
		{
			Ravgtemp.remove((int)deleteIndexArr.get(i));
		}
		deleteIndexArr.clear();
		////////RRinterval filter section/////////
		Rcount=0;tempcount=0;Rtemp=0;
		for(i=0;i<Ravgtemp.size();i++)
		{
			// Rtemp becomes the raw-sample maximum within ±20 of the candidate, and the next
			// spacing test measures from that refined position. RRtempArr gets refined positions
			// while Ravgtemp keeps wavelet positions, and both stay index-aligned.
			if(Rcount == 0 || (float)Ravgtemp.get(i)-(float)Rtemp > dynamic_Rinterval)//first R peak, or far enough from the previous one
			{
				Rtemp=Maxecg_i(Ravgtemp.get(i),40);
				Rcount+=1;
				index=Rcount-1;
				RRtempArr.add(Rtemp);
				if(ENABLE_CWT_LOG) Log.d(TAG,"RRtempArr["+index+"] = "+RRtempArr.get(index));
			}
			else
			{
				deleteIndexArr.add(i);
				tempcount+=1;
			}
		}
		for(i=deleteIndexArr.size()-1;i>=0;i--)
		{
			Ravgtemp.remove((int)deleteIndexArr.get(i));
		}
		deleteIndexArr.clear();
		///////////////////////////end////////////
		for(i=0;i<Ravgtemp.size();i++)
		{
			int temp=Ravgtemp.get(i);
			// Q is the lowest sample in the 70 before R, then re-centred on the lowest sample
			// within ±20 of it.
			int QQ=BackwardMin(temp,70);
			temp=Minecg_i(QQ,40);
			QtempArr.add(temp);
		}
		for(i=0;i<Ravgtemp.size();i++)
		{
			int temp=Ravgtemp.get(i);
			// S is the lowest sample in the 50 after R, refined the same way.
			int SS=ForwardMin(temp,50);
			temp=Minecg_i(SS,40);
			StempArr.add(temp);
		}
		for(i=0;i<Ravgtemp.size();i++)
		{
			int temp=StempArr.get(i);
			// T is the first local maximum within 130 samples after S, re-centred on the highest
			// sample within ±20.
			int TT=ForwardT(temp,130);
			temp=Maxecg_i(TT,40);
			TtempArr.add(temp);
		}
		
		for(i=0;i<Ravgtemp.size();i++)
		{
			// A beat passes when Q is below R, S is below Q and T is below R. Failing beats are
			// removed from all five parallel lists only when the QRST filter is on.
			if(samples[QtempArr.get(i)]<samples[Ravgtemp.get(i)]&&samples[StempArr.get(i)]<samples[QtempArr.get(i)] && samples[TtempArr.get(i)]<samples[Ravgtemp.get(i)])
			{
				QRSTcount++;
			}
			else if(QRSTfilterBool)
			{
				deleteIndexArr.add(i);
			}
		}
		int QRST_Delete=deleteIndexArr.size();
		for(i=deleteIndexArr.size()-1;i>=0;i--)
		{
			QtempArr.remove((int)deleteIndexArr.get(i));
			Ravgtemp.remove((int)deleteIndexArr.get(i));
			StempArr.remove((int)deleteIndexArr.get(i));
			TtempArr.remove((int)deleteIndexArr.get(i));
			RRtempArr.remove((int)deleteIndexArr.get(i));
		}
		deleteIndexArr.clear();

		if(ENABLE_CWT_LOG) Log.d(TAG, "Total Rcount = "+Rcount + ", Ravgtemp = "+Ravgtemp.size() + ", RRtempArr.count = "+RRtempArr.size());
		if(ENABLE_CWT_LOG) Log.d(TAG, "QtempArr.count = "+QtempArr.size()+" ,StempArr.count = "+StempArr.size()+" ,TtempArr.count = "+TtempArr.size()+"  QRSTcount = "+QRSTcount);
		if(ENABLE_CWT_LOG) Log.d(TAG, "RRinterval_ref = "+RRinterval_ref);
		for(i=0;i<Ravgtemp.size();i++)
		{
			avgR_final+=wt.re(7, Ravgtemp.get(i));
			if(ENABLE_CWT_DETAIL_LOG) Log.d(TAG_DETAIL,"Ravg objectAtIndex:"+i+" index = "+(Ravgtemp.get(i)+indexcount*(N))+" value = "+(wt.re(7, Ravgtemp.get(i))));
		}	
		avgR_final/=Ravgtemp.size();
		
		if(RRtempArr.size()>1)
	    {  
	    	for (i=0;i<RRtempArr.size()-1;i++)
	        {  
	        	// Without a reference, every interval is averaged. Otherwise, intervals above 1.4
	        	// times the reference are dropped, so with a reference of 400 anything over 560 is
	        	// discarded.
	        	if(indexcount==0||RRinterval_ref==0)
	        	{
	        		RRinterval += (float)(RRtempArr.get(i+1)-RRtempArr.get(i));
	        		intervalcount+=1;
	        	}
	        	else
	        	{
	        		float tempRRinterval = (float)(RRtempArr.get(i+1)-RRtempArr.get(i));
	        		if (tempRRinterval > RRinterval_ref*1.4)
	        		{
	        			if(ENABLE_CWT_DETAIL_LOG) Log.d(TAG_DETAIL,"RRinterval_ref*1.4  = "+(RRinterval_ref*1.4) + ", tempRRinterval = " + tempRRinterval+" ,RRinterval drop,intervalcount = "+intervalcount);
	        			dropcount+=1;
	        		}
	        		else
	        		{
	        			intervalcount+=1;
	        			RRinterval+=tempRRinterval;
	        		}
	        	}
	        }
	    }
		if(ENABLE_CWT_LOG) Log.d(TAG, "Rcount = " + Rcount +", Avg_Delete = " + Avg_Delete+", QRST_Delete = " + QRST_Delete+", RRdropcount = "+dropcount+", RRintervalcount = "+intervalcount);
		
		if(intervalcount==0){RRinterval_ref=0;heartbeat=0;}
		else 
		{
			RRinterval_ref = (float)(RRinterval/intervalcount);//RRinterval_ref is reused for the next input data
			// 60 times 510 divided by the mean interval. A mean of 510 samples gives 60, and 255
			// gives 120.
			heartbeat=(float) ((1/(RRinterval_ref/510))*60);
		}
		Log.d(TAG, "heartbeat = "+heartbeat);
		// calcul_ref still holds the previous call's verdict here. In that case this block reports
		// 0 and leaves the threshold and spacing unchanged.
		if(calcul_ref) heartbeat=0;
		else
		{
			// Moving average toward 0.8 of the final mean R amplitude. With threshold 30 and a
			// final mean of 200, the result is 30*0.9 + 200*0.8*0.1 = 43. The spacing becomes 0.6
			// of the reference, so 400 gives 240.
			threshold = (int) (threshold*(1-Thr_F)+((float)avgR_final*Avg_F)*Thr_F);
			dynamic_Rinterval = (float)(0.6*RRinterval_ref);
		}
		
		// The flag is set when no interval counted or drops reach the number of R peaks. The next
		// block then starts from the default threshold and spacing.
		if((intervalcount==0 || dropcount >= RRtempArr.size())==false) calcul_ref=false;
		else
		{
			calcul_ref=true;
			if(ENABLE_CWT_LOG) Log.d(TAG,"calcul_ref = TRUE");
			threshold=DEFAULT_THRESHOLD;
			dynamic_Rinterval=(float) DEFAULT_R_INTERVAL;
		}
		executepeakarray(QtempArr,Qpeakarray,indexcount);
		executepeakarray(RRtempArr,Rpeakarray,indexcount);
		executepeakarray(StempArr,Speakarray,indexcount);
		executepeakarray(TtempArr,Tpeakarray,indexcount);
		if(RRtempArr.size()>3) // three samples check
		{
				// Compares the last three R amplitudes. If all three are equal the flag toggles.
				// It becomes false when they are non-decreasing and true when they are
				// non-increasing.
				if(samples[RRtempArr.get(RRtempArr.size()-1)]==samples[RRtempArr.get(RRtempArr.size()-2)] && samples[RRtempArr.get(RRtempArr.size()-2)]==samples[RRtempArr.get(RRtempArr.size()-3)])
				{
					breath=!breath;
					if(ENABLE_CWT_LOG) Log.d(TAG, "\ns[[[RRtempArr objectAtIndex:[RRtempArr count]-1] intValue]]="+
							samples[RRtempArr.get(RRtempArr.size()-1)]+
							"\n,s[[[RRtempArr objectAtIndex:[RRtempArr count]-2] intValue]]="+
							samples[RRtempArr.get(RRtempArr.size()-2)]+
							"\n,s[[[RRtempArr objectAtIndex:[RRtempArr count]-3] intValue]]="+
							samples[RRtempArr.get(RRtempArr.size()-3)]);
				}
				else if(samples[RRtempArr.get(RRtempArr.size()-1)]>=samples[RRtempArr.get(RRtempArr.size()-2)] && samples[RRtempArr.get(RRtempArr.size()-2)]>=samples[RRtempArr.get(RRtempArr.size()-3)]) breath=false;
				else if(samples[RRtempArr.get(RRtempArr.size()-1)]<=samples[RRtempArr.get(RRtempArr.size()-2)] && samples[RRtempArr.get(RRtempArr.size()-2)]<=samples[RRtempArr.get(RRtempArr.size()-3)]) breath=true;
		}

		if(ENABLE_CWT_LOG) Log.d(TAG, "breath = "+breath);

		//release the data
		Ravgtemp.clear();
		// The working lists are emptied so the next block starts fresh. Only the peak arrays and
		// adaptive fields carry over.
		RRtempArr.clear();
		QtempArr.clear();
		StempArr.clear();
		TtempArr.clear();
		
		deleteIndexArr.clear();
		
		if(ENABLE_CWT_LOG) Log.d(TAG, "return heartbeat = "+heartbeat);
		return (int)heartbeat;
		
	}
	/**
	 * Unboxes each element into a primitive array, so a null element throws NullPointerException
	 * before any state changes.
	 */
	public synchronized int ECGTransformM(Double[] ecgArr,int indexcount)
	{
		double Tmp_ecgArr[]=new double[ecgArr.length];
		for(int i=0;i<ecgArr.length;i++)
		{
			Tmp_ecgArr[i]=ecgArr[i];
		}
		return ECGTransformM(Tmp_ecgArr,indexcount);
	}
	boolean getbreath()
	{
		return breath;
	}
	public ArrayList<Integer> getQpeakarray()
	{
		return Qpeakarray;
	}
	/**
	 * Returns the mean RR interval in samples from the last call, or 0 when none was usable.
	 */
	public float getRRinterval()
	{
		return RRinterval_ref;
	}
	public ArrayList<Integer> getRpeakarray()
	{
		return Rpeakarray;
	}
	public ArrayList<Integer> getSpeakarray()
	{
		return Speakarray;
	}
	public ArrayList<Integer> getTpeakarray()
	{
		return Tpeakarray;
	}
	public String getRpeakstring()
	{
		return "";
	}
	public ArrayList<Integer> getCurrentRpeak()
	{
		return RcurrentArray;
	}
}
