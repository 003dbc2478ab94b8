/*
 * Holds the two Battery records of a paired pack in one process-wide instance and lets callers
 * write most properties to both at once. The single instance is created eagerly and reached
 * through getInstance. Its primary and secondary fields start as fresh Battery objects, so every
 * setter can run before any init call. Each broadcast setter forwards its argument to the primary
 * record and then to the secondary, passing the same value or reference to both. initPrimary and
 * initSecondary swap in new records, clearRechargeDate resets a group of fields on the primary
 * only, and getBatVersionType classifies the primary's version string.
 */
package com.pelmenia.lt.bluetooth;

import java.util.Date;

public class BatteryPair {

    /**
     * Created during class initialisation, so getInstance needs no lazy check or locking and
     * always returns this one object.
     */
    private static final BatteryPair INSTANCE = new BatteryPair();
    /**
     * Primary record. initPrimary replaces it wholesale, so a reference obtained from
     * getPrimaryBattery before that call keeps pointing at the old object.
     */
    private Battery primaryBattery = new Battery();
    /**
     * Secondary record. initSecondary or setSecondaryBattery replaces it, with the same
     * stale-reference effect as for the primary.
     */
    private Battery secondaryBattery = new Battery();

    /**
     * Private so that INSTANCE stays the only BatteryPair.
     */
    private BatteryPair(){}

    /**
     * Returns the eagerly built instance, so every caller shares its two records.
     */
    public static final BatteryPair getInstance(){
        return INSTANCE;
    }

    /**
     * Returns the live record rather than a copy. Writes made through it bypass the pair's
     * broadcast and reach the primary only.
     */
    public Battery getPrimaryBattery() {
        return primaryBattery;
    }

    public Battery getSecondaryBattery() {
        return secondaryBattery;
    }

    /**
     * Swaps in a caller-built record as it is. Unlike initSecondary, it keeps whatever fields that
     * record already carries.
     */
    public void setSecondaryBattery(Battery secondaryBattery) {
        this.secondaryBattery = secondaryBattery;
    }

    /**
     * Discards every field written into the old secondary, including values sent through the
     * broadcast setters below, and keeps only the given BLE MAC. Broadcasts made before this call
     * have to be repeated to reach the new record.
     */
    public void initSecondary(String bleMac) {
        secondaryBattery = new Battery();
        secondaryBattery.setBleMac(bleMac);
    }

    /**
     * Works like initSecondary, but for the primary record. getBatVersionType, clearRechargeDate
     * and FrameSender's ping-flag check all read the primary, so re-initialising it clears what
     * they see.
     */
    public void initPrimary(String bleMac) {
        primaryBattery = new Battery();
        primaryBattery.setBleMac(bleMac);
    }

    /**
     * From here on, each setter writes the primary first and then the secondary. This value is one
     * of those that clearRechargeDate later nulls on the primary only, leaving the secondary's
     * copy in place.
     */
    public void setStartDate(String mStartDate) {
        primaryBattery.setStartDate(mStartDate);
        secondaryBattery.setStartDate(mStartDate);
    }

    /**
     * Takes a byte, while clearRechargeDate passes the int 255. Both go through Battery's
     * setAtivationState.
     */
    public void setAtivationState(byte mAtivationState) {
        primaryBattery.setAtivationState(mAtivationState);
        secondaryBattery.setAtivationState(mAtivationState);
    }

    /**
     * Byte argument; clearRechargeDate writes (byte) -1 through the same Battery setter on the
     * primary only.
     */
    public void setMode(byte mMode) {
        primaryBattery.setMode(mMode);
        secondaryBattery.setMode(mMode);
    }

    public void setSerialNumber(String mSerialNumber) {
        primaryBattery.setSerialNumber(mSerialNumber);
        secondaryBattery.setSerialNumber(mSerialNumber);
    }

    public void setBatSN(String mBatSN) {
        primaryBattery.setBatSN(mBatSN);
        secondaryBattery.setBatSN(mBatSN);
    }

    /**
     * Passes one array reference to both records and does not copy it here. setEppromData and
     * setRecMarker do the same with their arrays.
     */
    public void setLinkState(byte[] mLinkState) {
        primaryBattery.setLinkState(mLinkState);
        secondaryBattery.setLinkState(mLinkState);
    }

    /**
     * An int property, separate from the String-valued setBatVol1 to setBatVol20 further down.
     */
    public void setBatVol(int mBatVol) {
        primaryBattery.setBatVol(mBatVol);
        secondaryBattery.setBatVol(mBatVol);
    }

    public void setBatCur(int mBatCur) {
        primaryBattery.setBatCur(mBatCur);
        secondaryBattery.setBatCur(mBatCur);
    }

    public void setBatType(int mBatType) {
        primaryBattery.setBatType(mBatType);
        secondaryBattery.setBatType(mBatType);
    }

    public void setBatShape(int mBatShape) {
        primaryBattery.setBatShape(mBatShape);
        secondaryBattery.setBatShape(mBatShape);
    }

    /**
     * The version written here also becomes the primary's, which getBatVersionType then tests by
     * its suffix.
     */
    public void setBatVersion(String mBatVersion) {
        primaryBattery.setBatVersion(mBatVersion);
        secondaryBattery.setBatVersion(mBatVersion);
    }

    public void setParaNo(String mParaNo) {
        primaryBattery.setParaNo(mParaNo);
        secondaryBattery.setParaNo(mParaNo);
    }

    public void setEndDate(String mEndDate) {
        primaryBattery.setEndDate(mEndDate);
        secondaryBattery.setEndDate(mEndDate);
    }

    public void setRtc(String mRtc) {
        primaryBattery.setRtc(mRtc);
        secondaryBattery.setRtc(mRtc);
    }

    public void setDistrictCode(String mDistrictCode) {
        primaryBattery.setDistrictCode(mDistrictCode);
        secondaryBattery.setDistrictCode(mDistrictCode);
    }

    public void setLockData(String mLockData) {
        primaryBattery.setLockData(mLockData);
        secondaryBattery.setLockData(mLockData);
    }

    public void setCurRatio(String mCurRatio) {
        primaryBattery.setCurRatio(mCurRatio);
        secondaryBattery.setCurRatio(mCurRatio);
    }

    public void setTempRatio(String mTempRatio) {
        primaryBattery.setTempRatio(mTempRatio);
        secondaryBattery.setTempRatio(mTempRatio);
    }

    public void setTryout(String mTryout) {
        primaryBattery.setTryout(mTryout);
        secondaryBattery.setTryout(mTryout);
    }

    public void setBleSaveBatPara(String mBleSaveBatPara) {
        primaryBattery.setBleSaveBatPara(mBleSaveBatPara);
        secondaryBattery.setBleSaveBatPara(mBleSaveBatPara);
    }

    public void setBleVersion(String mBleVersion) {
        primaryBattery.setBleVersion(mBleVersion);
        secondaryBattery.setBleVersion(mBleVersion);
    }

    public void setEachBatVol(String mEachBatVol) {
        primaryBattery.setEachBatVol(mEachBatVol);
        secondaryBattery.setEachBatVol(mEachBatVol);
    }

    public void setParaVol1(String mParaVol1) {
        primaryBattery.setParaVol1(mParaVol1);
        secondaryBattery.setParaVol1(mParaVol1);
    }

    public void setParaVol2(String mParaVol2) {
        primaryBattery.setParaVol2(mParaVol2);
        secondaryBattery.setParaVol2(mParaVol2);
    }

    public void setBatOnOff(int mBatOnOff) {
        primaryBattery.setBatOnOff(mBatOnOff);
        secondaryBattery.setBatOnOff(mBatOnOff);
    }

    public void setBatTotalCur(String mBatTotalCur) {
        primaryBattery.setBatTotalCur(mBatTotalCur);
        secondaryBattery.setBatTotalCur(mBatTotalCur);
    }

    public void setBatTotalCur1(String mBatTotalCur1) {
        primaryBattery.setBatTotalCur1(mBatTotalCur1);
        secondaryBattery.setBatTotalCur1(mBatTotalCur1);
    }

    public void setHwVersion(String mHwVersion) {
        primaryBattery.setHwVersion(mHwVersion);
        secondaryBattery.setHwVersion(mHwVersion);
    }

    /**
     * FrameSender.send reads the primary's ping flag. A value of exactly 1 selects 19-byte chunks
     * with a count/index trailer; any other value selects plain 20-byte chunks.
     */
    public void setPingFlag(int mPingFlag) {
        primaryBattery.setPingFlag(mPingFlag);
        secondaryBattery.setPingFlag(mPingFlag);
    }

    public void setRandomMonth(int mRandomMonth) {
        primaryBattery.setRandomMonth(mRandomMonth);
        secondaryBattery.setRandomMonth(mRandomMonth);
    }

    public void setEppromData(byte[] mEppromData) {
        primaryBattery.setEppromData(mEppromData);
        secondaryBattery.setEppromData(mEppromData);
    }

    /**
     * After clearRechargeDate, the primary holds -2 here, so readers see either that value or
     * whatever was last written through this setter.
     */
    public void setPrestoreMonth(int mPrestoreMonth) {
        primaryBattery.setPrestoreMonth(mPrestoreMonth);
        secondaryBattery.setPrestoreMonth(mPrestoreMonth);
    }

    public void setGenDate(String mGenDate) {
        primaryBattery.setGenDate(mGenDate);
        secondaryBattery.setGenDate(mGenDate);
    }

    public void setRemarksData(String mRemarksData) {
        primaryBattery.setRemarksData(mRemarksData);
        secondaryBattery.setRemarksData(mRemarksData);
    }

    /**
     * clearRechargeDate writes -1 here for the primary only.
     */
    public void setBatChangBaoTime(int mBatChangBaoTime) {
        primaryBattery.setBatChangBaoTime(mBatChangBaoTime);
        secondaryBattery.setBatChangBaoTime(mBatChangBaoTime);
    }

    public void setBasisMax(String mBasisMax) {
        primaryBattery.setBasisMax(mBasisMax);
        secondaryBattery.setBasisMax(mBasisMax);
    }

    public void setBasisMin(String mBasisMin) {
        primaryBattery.setBasisMin(mBasisMin);
        secondaryBattery.setBasisMin(mBasisMin);
    }

    public void setChargeVol(String mChargeVol) {
        primaryBattery.setChargeVol(mChargeVol);
        secondaryBattery.setChargeVol(mChargeVol);
    }

    public void setBatMaxVol(String mBatMaxVol) {
        primaryBattery.setBatMaxVol(mBatMaxVol);
        secondaryBattery.setBatMaxVol(mBatMaxVol);
    }

    public void setLastChargeVol(String mLastChargeVol) {
        primaryBattery.setLastChargeVol(mLastChargeVol);
        secondaryBattery.setLastChargeVol(mLastChargeVol);
    }

    public void setLastBatMaxVol(String mLastBatMaxVol) {
        primaryBattery.setLastBatMaxVol(mLastBatMaxVol);
        secondaryBattery.setLastBatMaxVol(mLastBatMaxVol);
    }

    public void setLockVol(String mLockVol) {
        primaryBattery.setLockVol(mLockVol);
        secondaryBattery.setLockVol(mLockVol);
    }

    public void setLockCur(String mLockCur) {
        primaryBattery.setLockCur(mLockCur);
        secondaryBattery.setLockCur(mLockCur);
    }

    public void setLockDate(String mLockDate) {
        primaryBattery.setLockDate(mLockDate);
        secondaryBattery.setLockDate(mLockDate);
    }

    public void setHistoryHighVol(String mHistoryHighVol) {
        primaryBattery.setHistoryHighVol(mHistoryHighVol);
        secondaryBattery.setHistoryHighVol(mHistoryHighVol);
    }

    public void setHistoryLowVol(String mHistoryLowVol) {
        primaryBattery.setHistoryLowVol(mHistoryLowVol);
        secondaryBattery.setHistoryLowVol(mHistoryLowVol);
    }

    public void setHistoryMaxCur(String mHistoryMaxCur) {
        primaryBattery.setHistoryMaxCur(mHistoryMaxCur);
        secondaryBattery.setHistoryMaxCur(mHistoryMaxCur);
    }

    public void setHistoryBatTemp(String mHistoryBatTemp) {
        primaryBattery.setHistoryBatTemp(mHistoryBatTemp);
        secondaryBattery.setHistoryBatTemp(mHistoryBatTemp);
    }

    public void setHistoryMosTemp(String mHistoryMosTemp) {
        primaryBattery.setHistoryMosTemp(mHistoryMosTemp);
        secondaryBattery.setHistoryMosTemp(mHistoryMosTemp);
    }

    public void setUseType(int mUseType) {
        primaryBattery.setUseType(mUseType);
        secondaryBattery.setUseType(mUseType);
    }

    public void setTpCycle(int mTpCycle) {
        primaryBattery.setTpCycle(mTpCycle);
        secondaryBattery.setTpCycle(mTpCycle);
    }

    public void setReserveDate(String mReserveDate) {
        primaryBattery.setReserveDate(mReserveDate);
        secondaryBattery.setReserveDate(mReserveDate);
    }

    public void setRecMarker(byte[] mRecMarker) {
        primaryBattery.setRecMarker(mRecMarker);
        secondaryBattery.setRecMarker(mRecMarker);
    }

    public void setStopTime(String mStopTime) {
        primaryBattery.setStopTime(mStopTime);
        secondaryBattery.setStopTime(mStopTime);
    }

    public void setStopNowTime(String mStopNowTime) {
        primaryBattery.setStopNowTime(mStopNowTime);
        secondaryBattery.setStopNowTime(mStopNowTime);
    }

    public void setTamper(int mTamper) {
        primaryBattery.setTamper(mTamper);
        secondaryBattery.setTamper(mTamper);
    }

    public void setBatCurOverTimer(String mBatCurOverTimer) {
        primaryBattery.setBatCurOverTimer(mBatCurOverTimer);
        secondaryBattery.setBatCurOverTimer(mBatCurOverTimer);
    }

    public void setChangState(int mChangState) {
        primaryBattery.setChangState(mChangState);
        secondaryBattery.setChangState(mChangState);
    }

    public void setHighVol(int mHighVol) {
        primaryBattery.setHighVol(mHighVol);
        secondaryBattery.setHighVol(mHighVol);
    }

    public void setSensorPara(String mSensorPara) {
        primaryBattery.setSensorPara(mSensorPara);
        secondaryBattery.setSensorPara(mSensorPara);
    }

    public void setImei(String mImei) {
        primaryBattery.setImei(mImei);
        secondaryBattery.setImei(mImei);
    }

    public void setBatLockVol(String mBatLockVol) {
        primaryBattery.setBatLockVol(mBatLockVol);
        secondaryBattery.setBatLockVol(mBatLockVol);
    }

    public void setAnodeTemp(String mAnodeTemp) {
        primaryBattery.setAnodeTemp(mAnodeTemp);
        secondaryBattery.setAnodeTemp(mAnodeTemp);
    }

    public void setCathodeTemp(String mCathodeTemp) {
        primaryBattery.setCathodeTemp(mCathodeTemp);
        secondaryBattery.setCathodeTemp(mCathodeTemp);
    }

    public void setMosNum(String mMosNum) {
        primaryBattery.setMosNum(mMosNum);
        secondaryBattery.setMosNum(mMosNum);
    }

    public void setBalanceError(String mBalanceError) {
        primaryBattery.setBalanceError(mBalanceError);
        secondaryBattery.setBalanceError(mBalanceError);
    }

    public void setOverCurTimes(String mOverCurTimes) {
        primaryBattery.setOverCurTimes(mOverCurTimes);
        secondaryBattery.setOverCurTimes(mOverCurTimes);
    }

    public void setMosBaseVol(String mMosBaseVol) {
        primaryBattery.setMosBaseVol(mMosBaseVol);
        secondaryBattery.setMosBaseVol(mMosBaseVol);
    }

    public void setMosVol(String mMosVol) {
        primaryBattery.setMosVol(mMosVol);
        secondaryBattery.setMosVol(mMosVol);
    }

    public void setBalanceState(String mBalanceState) {
        primaryBattery.setBalanceState(mBalanceState);
        secondaryBattery.setBalanceState(mBalanceState);
    }

    public void setCodes(String mCodes) {
        primaryBattery.setCodes(mCodes);
        secondaryBattery.setCodes(mCodes);
    }

    public void setMosStatus(byte mMosStatus) {
        primaryBattery.setMosStatus(mMosStatus);
        secondaryBattery.setMosStatus(mMosStatus);
    }

    public void setBatNum(String mBatNum) {
        primaryBattery.setBatNum(mBatNum);
        secondaryBattery.setBatNum(mBatNum);
    }

    /**
     * The first of twenty per-index String setters, setBatVol1 to setBatVol20, each forwarded to
     * both records in the same way.
     */
    public void setBatVol1(String mBatVol1) {
        primaryBattery.setBatVol1(mBatVol1);
        secondaryBattery.setBatVol1(mBatVol1);
    }

    public void setBatVol2(String mBatVol2) {
        primaryBattery.setBatVol2(mBatVol2);
        secondaryBattery.setBatVol2(mBatVol2);
    }

    public void setBatVol3(String mBatVol3) {
        primaryBattery.setBatVol3(mBatVol3);
        secondaryBattery.setBatVol3(mBatVol3);
    }

    public void setBatVol4(String mBatVol4) {
        primaryBattery.setBatVol4(mBatVol4);
        secondaryBattery.setBatVol4(mBatVol4);
    }

    public void setBatVol5(String mBatVol5) {
        primaryBattery.setBatVol5(mBatVol5);
        secondaryBattery.setBatVol5(mBatVol5);
    }

    public void setBatVol6(String mBatVol6) {
        primaryBattery.setBatVol6(mBatVol6);
        secondaryBattery.setBatVol6(mBatVol6);
    }

    public void setBatVol7(String mBatVol7) {
        primaryBattery.setBatVol7(mBatVol7);
        secondaryBattery.setBatVol7(mBatVol7);
    }

    public void setBatVol8(String mBatVol8) {
        primaryBattery.setBatVol8(mBatVol8);
        secondaryBattery.setBatVol8(mBatVol8);
    }

    public void setBatVol9(String mBatVol9) {
        primaryBattery.setBatVol9(mBatVol9);
        secondaryBattery.setBatVol9(mBatVol9);
    }

    public void setBatVol10(String mBatVol10) {
        primaryBattery.setBatVol10(mBatVol10);
        secondaryBattery.setBatVol10(mBatVol10);
    }

    public void setBatVol11(String mBatVol11) {
        primaryBattery.setBatVol11(mBatVol11);
        secondaryBattery.setBatVol11(mBatVol11);
    }

    public void setBatVol12(String mBatVol12) {
        primaryBattery.setBatVol12(mBatVol12);
        secondaryBattery.setBatVol12(mBatVol12);
    }

    public void setBatVol13(String mBatVol13) {
        primaryBattery.setBatVol13(mBatVol13);
        secondaryBattery.setBatVol13(mBatVol13);
    }

    public void setBatVol14(String mBatVol14) {
        primaryBattery.setBatVol14(mBatVol14);
        secondaryBattery.setBatVol14(mBatVol14);
    }

    public void setBatVol15(String mBatVol15) {
        primaryBattery.setBatVol15(mBatVol15);
        secondaryBattery.setBatVol15(mBatVol15);
    }

    public void setBatVol16(String mBatVol16) {
        primaryBattery.setBatVol16(mBatVol16);
        secondaryBattery.setBatVol16(mBatVol16);
    }

    public void setBatVol17(String mBatVol17) {
        primaryBattery.setBatVol17(mBatVol17);
        secondaryBattery.setBatVol17(mBatVol17);
    }

    public void setBatVol18(String mBatVol18) {
        primaryBattery.setBatVol18(mBatVol18);
        secondaryBattery.setBatVol18(mBatVol18);
    }

    public void setBatVol19(String mBatVol19) {
        primaryBattery.setBatVol19(mBatVol19);
        secondaryBattery.setBatVol19(mBatVol19);
    }

    public void setBatVol20(String mBatVol20) {
        primaryBattery.setBatVol20(mBatVol20);
        secondaryBattery.setBatVol20(mBatVol20);
    }

    public void setChgFull(boolean mChgFull) {
        primaryBattery.setChgFull(mChgFull);
        secondaryBattery.setChgFull(mChgFull);
    }

    public void setBatTotalVol(String mBatTotalVol) {
        primaryBattery.setBatTotalVol(mBatTotalVol);
        secondaryBattery.setBatTotalVol(mBatTotalVol);
    }

    public void setTempCode(String mTempCode) {
        primaryBattery.setTempCode(mTempCode);
        secondaryBattery.setTempCode(mTempCode);
    }

    public void setBatTemp(String mBatTemp) {
        primaryBattery.setBatTemp(mBatTemp);
        secondaryBattery.setBatTemp(mBatTemp);
    }

    public void setMosTemp(String mMosTemp) {
        primaryBattery.setMosTemp(mMosTemp);
        secondaryBattery.setMosTemp(mMosTemp);
    }

    public void setInTemp1(String mInTemp1) {
        primaryBattery.setInTemp1(mInTemp1);
        secondaryBattery.setInTemp1(mInTemp1);
    }

    public void setInTemp2(String mInTemp2) {
        primaryBattery.setInTemp2(mInTemp2);
        secondaryBattery.setInTemp2(mInTemp2);
    }

    public void setStrID(String mStrID) {
        primaryBattery.setStrID(mStrID);
        secondaryBattery.setStrID(mStrID);
    }

    public void setShowCode(String showCode) {
        primaryBattery.setShowCode(showCode);
        secondaryBattery.setShowCode(showCode);
    }

    public void setIsConnect(int isConnect) {
        primaryBattery.setIsConnect(isConnect);
        secondaryBattery.setIsConnect(isConnect);
    }

    public void setBatCupP(int batCupP) {
        primaryBattery.setBatCupP(batCupP);
        secondaryBattery.setBatCupP(batCupP);
    }

    /**
     * The one Date instance is handed to both records. This is the only member that uses the
     * java.util.Date import.
     */
    public void setNowDate(Date date) {
        primaryBattery.setNowDate(date);
        secondaryBattery.setNowDate(date);
    }

    /**
     * Resets nine primary fields, either to null or to the values 255, -2 and -1. The secondary
     * record and every other primary field are left unchanged, so after a reset the secondary can
     * still show the old values.
     */
    public void clearRechargeDate() {
        primaryBattery.setDistrictCode(null);
        primaryBattery.setRtc(null);
        primaryBattery.setStartDate(null);
        primaryBattery.setEndDate(null);
        // This compiles with the int literal 255, so Battery's setter accepts an int here, whereas
        // setAtivationState above forwards a byte.
        primaryBattery.setAtivationState(255);
        primaryBattery.setPrestoreMonth(-2);
        primaryBattery.setLockData(null);
        // The cast makes this the byte value -1, the same type that setMode forwards.
        primaryBattery.setMode((byte) -1);
        primaryBattery.setBatChangBaoTime(-1);
    }

    /**
     * Tries the checks below in order and returns at the first match, so the order decides the
     * result when a suffix satisfies more than one check.
     */
    public int getBatVersionType() {
        // A null version returns 0 before any endsWith call is made.
        if (primaryBattery.getBatVersion() == null) return 0;
        // Example: a version ending in "MX" returns 3 here, whatever getBatVer holds.
        if (primaryBattery.getBatVersion().endsWith("CA") ||
                primaryBattery.getBatVersion().endsWith("MX") ||
                primaryBattery.getBatVersion().endsWith("GD")) return 3;
        // Java binds && tighter than ||, so this reads (C8 and getBatVer not "2") or CC. Example:
        // "X1C8" with getBatVer "3" returns 2, while with "2" it falls through to the next check.
        if (primaryBattery.getBatVersion().endsWith("C8") && !primaryBattery.getBatVer().equals("2") ||
                primaryBattery.getBatVersion().endsWith("CC")) return 2;
        // Example: "X1C8" with getBatVer "2" fails both earlier checks and returns 1 here.
        if (primaryBattery.getBatVer().equals("1") &&
                (primaryBattery.getBatVersion().endsWith("CA") || primaryBattery.getBatVersion().endsWith("GD"))||
                primaryBattery.getBatVer().equals("2") && primaryBattery.getBatVersion().endsWith("C8")) return 1;
        // Any version matching none of the checks, e.g. "X1AB", gets 4.
        return 4;
    }
}
