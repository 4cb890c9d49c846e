package com.yl.ekgrr;

/**
 * Stand-in for the vendor's HRV engine (com.yl.ekgrr.EkgRR), which can't be had: the members the
 * app calls, with no HRV model behind them. Nothing feeds it samples; the resets and the breath
 * pattern do nothing, and every result is 0 (the aligned LF/HF pass back the LF/HF given). The HRV
 * results the app shows come from cwtlib's ECGLibHandler.
 */
public class EkgRR {
    public static boolean isCoaching;
    public static boolean isECGStarted;

    public static void an_ResetEkgBuf() {
    }

    public static void an_ResetEkgResults() {
    }

    public static void initBreathParam(int inhale, int inhaleHold, int exhale, int exhaleHold) {
    }

    public static int getECGstatus() {
        return 0;
    }

    public static int getBreathStatus() {
        return 0;
    }

    public static void doMeasureResult(boolean isMale, int age, int durationSec, boolean isCoach) {
    }

    public static int getResult_Agility() {
        return 0;
    }

    public static int getResult_ANS_Age() {
        return 0;
    }

    public static int getResult_BPM() {
        return 0;
    }

    public static int getResult_SDNN() {
        return 0;
    }

    public static float getResult_VLF() {
        return 0;
    }

    public static float getResult_LF() {
        return 0;
    }

    public static float getResult_HF() {
        return 0;
    }

    public static float getAlignLF(float lf, boolean isMale, int age) {
        return lf;
    }

    public static float getAlignHF(float hf, boolean isMale, int age) {
        return hf;
    }

    public static int getEmotionStatus(float agedLF, float agedHF) {
        return 0;
    }
}
