/*
 * Holds the last-known state of one Bluetooth battery: readings, versions, dates and codes kept as
 * strings or ints, with -1, -2, 255 and null marking values not yet read. Dates, lock data, serial
 * and district code are stored as hex text and turned into bytes or Date objects on each read.
 * generateCheckCode, getActionCode and genResetPassword read these fields, return null while a
 * field they need is unset, and store a checksum of the bytes from index 2 in the first two bytes.
 * getEffeDate builds validity text from the same dates, and saveBattery stores the JSON snapshot
 * from getJsonString in the saved device list. Many paths branch on a battery version ending in
 * "MX"; those paths read the three rtc and end bytes as little-endian day counts and use the phone
 * date in place of the battery clock.
 */
package com.pelmenia.lt.bluetooth;

import android.content.Context;

import com.google.gson.JsonObject;
import com.pelmenia.lt.R;
import com.pelmenia.lt.util.ByteUtils;
import com.pelmenia.lt.util.Logger;
import com.pelmenia.lt.util.SettingsStore;
import com.pelmenia.lt.util.TimeUtils;

import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;


/**
 * Instances carry no constructor logic, so every field begins at its declared default; several of
 * those defaults are sentinels that the code and date builders test to decide whether the battery
 * has been read yet.
 */
public class Battery {
    private int batOnOff = 0xff;
    private byte[] recMarker;
    private String batTotalVol;
    private String batVol1;
    private String batVol2;
    private String batVol3;
    private String batVol4;
    private String batVol5;
    private String batVol6;
    private String batVol7;
    private String batVol8;
    private String batVol9;
    private String batVol10;
    private String batVol11;
    private String batVol12;
    private String batVol13;
    private String batVol14;
    private String batVol15;
    private String batVol16;
    private String batVol17;
    private String batVol18;
    private String batVol19;
    private String batVol20;
    private String batTotalCur;
    private String batTotalCur1;
    /**
     * -1 until read; a value of 255 makes generateCheckCode and getActionCode return null, and its
     * low byte is written into the check code.
     */
    private int mode = -1;
    private String batVersion;
    private String bleVersion;
    private String batSN;
    private String tempRatio;
    private String curRatio;
    private String tryout;
    /**
     * Kept as hex text of three bytes; getStartDate turns it into bytes and getStDate reads those
     * bytes as year, month and day digits.
     */
    private String startDate;  //起始日期
    private String endDate;    //结束日期
    /**
     * Hex text like startDate; in MX versions getStartDate(String), getEndDate(String) and
     * getEffeDate read its three bytes as a little-endian day count instead of a date.
     */
    private String rtc;        //当前日期
    /**
     * Phone time as "yyyy-MM-dd HH:mm:ss" text, written only through setNowDate(Date) and parsed
     * back by getNowDate.
     */
    private String nowDate = null;        //手机当前日期
    private String genDate = null;
    private String remarksData = null;
    /**
     * 1 sends the code builders down the branches that use start and end dates, other values down
     * the prestore branches, 255 makes them return null, and -1 is the unread default.
     */
    private int ativationState = -1;    //激活状态
    private String districtCode;
    private String serialNumber = null;
    private String hwVersion;
    private int randomMonth = 0;
    /**
     * getActionCode returns null unless this is 0xFF or the caller passes canIgnoreVol.
     */
    private int batVol = -1;
    private int batType = -1;
    private int batShape = -1;
    private int batCur = -1;
    private String codes;
    private String tempCode;
    private int mosStatus = -1;

    /**
     * Months added to the start date in getFactoryDate and getFactoryTime; getEffeDate multiplies
     * it by 30 for MX versions. -1 blocks generateCheckCode and getFactoryTime, and any negative
     * value makes getEffeDate return null.
     */
    private int batChangBaoTime = -1;  //出厂过保到期时间
    private int batCheckPassword = -1;
    /**
     * Starts true and only setRtc sets it false; while true generateCheckCode returns null, and
     * getTwoDateInterval can drop far-future results.
     */
    private boolean needTiming = true;  //是否需要校时
    private int tamper = -1;  //防拆信号
    private int changState = 0;
    private int tpCycle = -1;
    
    private int useType = -1;
    private String basisMin;    //门限最小电压
    private String basisMax;    //门限最大电压
    private String chargeVol;   //充电电压
    private String lastChargeVol;   //上次充电电压
    private String batMaxVol;    //实时充电最高电压
    private String lastBatMaxVol; //上次充电最高电压
    private String lockVol;     //锁电电压
    private String lockCur;     //锁电电流
    private String lockDate;    //锁电日期
    private String batTemp;    //电池温度
    private String inTemp1;    //环境温度
    private String inTemp2;     //环境温度
    private String mosTemp;    //MOS温度
    private String eachBatVol;  //分组电压	
	/**
	 * -2 marks it unread and blocks the non-activated branches of both code builders;
	 * getActionCode treats 0 as 24 months.
	 */
	private int prestoreMonth = -2;        //预存时长
    private String batLockVol;      // 电池锁电电压
    private String historyHighVol;    //历史最高电压
    private String historyLowVol;     // 历史最低电压
    private String historyMaxCur;     // 历史最大电流
    private String historyBatTemp;    //历史最高电池温度
    private String historyMosTemp;    //历史最高mos温度
    private String mosBaseVol;    //mos初始电压
    private String bleSaveBatPara;
    
    private boolean chgFull = false;
    
    private String stopTime;	  //停止时间
    private String stopNowTime;   //当前开关机
    private String paraNo;	   //参数编号
    private String mosNum;	   //mos管个数 
    private String mosVol; //mos电压
    private String anodeTemp; //阳极温度
    private String cathodeTemp; //阴极温度
    private String overCurTimes; //过流次数
    private String balanceError; //电压差
    private String balanceState; //均衡状态
    private String subUpdateInfo;
    private String showCode = "00000000";
    private int endDateError = -1;
    private int endDateMonthError = -1;
    private String updateInfo;  //升级信息
    private String reserveDate;
    private String paraVol1;
    private String paraVol2;
    private String sensorPara;  //传感器参数
    private String batAlarmFlag;  //电池告警标志
    private String batCurOverTimer;  //过流告警次数
    private String bleMac;  // MAC地址
    private String batNum;  //电池编号
    
    private String strID;

    
    private int batTotalCup = -1;
    private int batCup = -1;
    private int batCupP = -1;
    /**
     * Integer.MIN_VALUE means no count could be derived; getEffeDay overwrites it on every call,
     * so a value from setEffeDay lasts only until the next read.
     */
    private int effeDay = Integer.MIN_VALUE;
    private int rssiPhone = 0;
    private int rssiBle = 0; //广播信号 信号强度
    private int mtu = 20;//传输最大单元大小
    private byte[] writeData;
    private int pingFlag = -1;
    private int isConnect = 0;
    private int clearRecDataTime = 0;  //清除充值数据次数
    private int readRtcError = 0;  //读取RTC失败次数
    private int readStartError = 0;  //读取起始失败次数
    private int readEndError = 0;  //读取结束失败次数
    private int canShare = -1;
    private int highVol = -1;   // 高压充电
    private String imei; //imei号
	private String netState;//网络状态
	private byte[] linkState;//联网信息
    
    private byte[] eppromData;

    private byte[] beforeRechargeStartDate;//充值前，起始日期
    private byte[] beforeRechargeEndDate;//充值前，结束日期
    private byte[] beforeCalibrationStartDate;//调时前，起始日期
    private byte[] beforeCalibrationEndDate;//调时前，结束日期
    
    /**
     * Hex text; when its first byte is 0x01 and pd is 0, generateCheckCode copies its three bytes
     * into the header instead of a date.
     */
    private String lockData = null;

    public byte[] getLinkState() {
		return linkState;
	}


	public void setLinkState(byte[] linkState) {
		this.linkState = linkState;
	}


	public String getNetState() {
		return netState;
	}


	public void setNetState(String netState) {
		this.netState = netState;
	}


	public String getImei() {
		return imei;
	}


	public void setImei(String imei) {
		this.imei = imei;
	}


	public String getSensorPara() {
		return sensorPara;
	}


	public void setSensorPara(String sensorPara) {
		this.sensorPara = sensorPara;
	}


	public String getInTemp2() {
		return inTemp2;
	}


	public void setInTemp2(String inTemp2) {
		this.inTemp2 = inTemp2;
	}


	public boolean isChgFull() {
		return chgFull;
	}


	public void setChgFull(boolean chgFull) {
		this.chgFull = chgFull;
	}


	public String getUpdateInfo() {
		return updateInfo;
	}


	public void setUpdateInfo(String updateInfo) {
		this.updateInfo = updateInfo;
	}


	public int getEndDateError() {
		return endDateError;
	}


	public void setEndDateError(int endDateError) {
		this.endDateError = endDateError;
	}


	public byte[] getWriteData() {
		return writeData;
	}


	public void setWriteData(byte[] writeData) {
		this.writeData = writeData;
	}


	public int getClearRecDataTime() {
		return clearRecDataTime;
	}


	public void setClearRecDataTime(int clearRecDataTime) {
		this.clearRecDataTime = clearRecDataTime;
	}


	/**
	 * Puts each recharge field back to the sentinel it starts with, so the code builders return
	 * null until the battery is read again; the counter records how often this ran. needTiming is
	 * left as it is, since setRtc(null) yields no rtc date to compare.
	 */
	public void clearRechargeDate() {
    	clearRecDataTime ++;
    	setDistrictCode(null);
    	setRtc(null);        //当前日期
    	setStartDate(null); //起始日期
    	setEndDate(null);    //结束日期
    	setAtivationState(-1);    //激活状态
    	setPrestoreMonth(-2);        //预存时长
    	setLockData(null);
    	setMode(-1);  //模式
	}


	public int getReadStartError() {
		return readStartError;
	}


	public int getMtu() {
		return mtu;
	}


	public void setMtu(int mtu) {
		this.mtu = mtu;
	}


	public void setReadStartError(int readStartError) {
		this.readStartError = readStartError;
	}


	public int getReadEndError() {
		return readEndError;
	}


	public void setReadEndError(int readEndError) {
		this.readEndError = readEndError;
	}


	/**
	 * Reads the rssiPhone field; setRssi writes the same field, while rssiBle is kept apart.
	 */
	public int getRssi() {
		return rssiPhone;
	}


	public void setRssi(int rssi) {
		this.rssiPhone = rssi;
	}


	public int getRssiBle() {
		return rssiBle;
	}


	public void setRssiBle(int rssiBle) {
		this.rssiBle = rssiBle;
	}


	public String getStrID() {
		return strID;
	}


	public String getBatAlarmFlag() {
		return batAlarmFlag;
	}


	public void setBatAlarmFlag(String batAlarmFlag) {
		this.batAlarmFlag = batAlarmFlag;
	}


	public String getBatCurOverTimer() {
		return batCurOverTimer;
	}


	public void setBatCurOverTimer(String batCurOverTimer) {
		this.batCurOverTimer = batCurOverTimer;
	}


	public int getBatTotalCup() {
		return batTotalCup;
	}


	public void setBatTotalCup(int batTotalCup) {
		this.batTotalCup = batTotalCup;
	}


	public int getBatCup() {
		return batCup;
	}


	public void setBatCup(int batCup) {
		this.batCup = batCup;
	}


	public int getBatCupP() {
		return batCupP;
	}


	public void setBatCupP(int batCupP) {
		this.batCupP = batCupP;
	}


	public String getBleSaveBatPara() {
		return bleSaveBatPara;
	}


	public void setBleSaveBatPara(String bleSaveBatPara) {
		this.bleSaveBatPara = bleSaveBatPara;
	}



	public void setStrID(String strID) {
		this.strID = strID;
	}


	public String getGenDate() {
		return genDate;
	}


	public void setGenDate(String generationTime) {
		this.genDate = generationTime;
	}

	

	public String getRemarksData() {
		return remarksData;
	}


	public void setRemarksData(String remarksData) {
		this.remarksData = remarksData;
	}


	public int getMosStatus() {
		return mosStatus;
	}


	public void setMosStatus(int mosStatus) {
		this.mosStatus = mosStatus;
	}


	public String getCodes() {
		return codes;
	}


	public void setCodes(String codes) {
		this.codes = codes;
	}


	public String getTempCode() {
		return tempCode;
	}


	public void setTempCode(String tempCode) {
		this.tempCode = tempCode;
	}


	public int getBatChangBaoTime() {
		return batChangBaoTime;
	}


	public void setBatChangBaoTime(int batChangBaoTime) {
		this.batChangBaoTime = batChangBaoTime;
	}


	public int getPingFlag() {
		return pingFlag;
	}


	public void setPingFlag(int pingFlag) {
		this.pingFlag = pingFlag;
	}


	public boolean isNeedTiming() {
		return needTiming;
	}


	public void setNeedTiming(boolean needTiming) {
		this.needTiming = needTiming;
	}


	public String getMosNum() {
		return mosNum;
	}


	public void setMosNum(String mosNum) {
		this.mosNum = mosNum;
	}


	public String getAnodeTemp() {
		return anodeTemp;
	}


	public void setAnodeTemp(String anodeTemp) {
		this.anodeTemp = anodeTemp;
	}


	public String getCathodeTemp() {
		return cathodeTemp;
	}


	public void setCathodeTemp(String cathodeTemp) {
		this.cathodeTemp = cathodeTemp;
	}


	public String getOverCurTimes() {
		return overCurTimes;
	}


	public void setOverCurTimes(String overCurTimes) {
		this.overCurTimes = overCurTimes;
	}


	public String getBalanceError() {
		return balanceError;
	}


	public void setBalanceError(String balanceError) {
		this.balanceError = balanceError;
	}


	public String getBalanceState() {
		return balanceState;
	}


	public void setBalanceState(String balanceState) {
		this.balanceState = balanceState;
	}


	public int getBatCheckPassword() {
		return batCheckPassword;
	}


	public void setBatCheckPassword(int batCheckPassword) {
		this.batCheckPassword = batCheckPassword;
	}


	public int getChangState() {
		return changState;
	}


	public void setChangState(int changState) {
		this.changState = changState;
	}


	public int getTamper() {
		return tamper;
	}


	public void setTamper(int tamper) {
		this.tamper = tamper;
	}


	public String getEachBatVol() {
		return eachBatVol;
	}


	public void setEachBatVol(String eachBatVol) {
		this.eachBatVol = eachBatVol;
	}


	public String getParaNo() {
		return paraNo;
	}


	public void setParaNo(String paraNo) {
		this.paraNo = paraNo;
	}


	public String getStopTime() {
		return stopTime;
	}


	public void setStopTime(String stopTime) {
		this.stopTime = stopTime;
	}


	public String getStopNowTime() {
		return stopNowTime;
	}


	public void setStopNowTime(String stopNowTime) {
		this.stopNowTime = stopNowTime;
	}


	public String getMosBaseVol() {
		return mosBaseVol;
	}


	public void setMosBaseVol(String mosBaseVol) {
		this.mosBaseVol = mosBaseVol;
	}


	public String getShowCode() {
		return showCode;
	}


	public void setShowCode(String showCode) {
		this.showCode = showCode;
	}


	public String getMosVol() {
		return mosVol;
	}


	public void setMosVol(String mosVol) {
		this.mosVol = mosVol;
	}


	/**
	 * Builds a yyyyMMdd string by putting "20" before and "30" after genDate, so "2405" becomes
	 * "20240530", the 30th of that month; null input gives null, and a parse failure prints the
	 * trace and also gives null.
	 */
	public Date getGenDate1() {
    	String temp = null;
    	
        if (genDate == null) {
            return null;
        } else {
        	temp = "20"+genDate+"30";
        }
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

        // 根据指定的格式将字符串转换成Date
        Date date = null;
        try {
            date = sdf.parse(temp);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

	/**
	 * Parses the text stored by setNowDate back into a Date; a string that fails to parse is
	 * logged and yields null.
	 */
	public Date getNowDate() {
        if (nowDate == null) {
            return null;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // 根据指定的格式将字符串转换成Date
        Date date = null;
        try {
            date = sdf.parse(nowDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }
    
	public String getBatLockVol() {
		return batLockVol;
	}


	public void setBatLockVol(String batLockVol) {
		this.batLockVol = batLockVol;
	}


	public String getHistoryHighVol() {
		return historyHighVol;
	}


	public void setHistoryHighVol(String historyHighVol) {
		this.historyHighVol = historyHighVol;
	}


	public String getHistoryLowVol() {
		return historyLowVol;
	}


	public void setHistoryLowVol(String historyLowVol) {
		this.historyLowVol = historyLowVol;
	}


	public String getHistoryMaxCur() {
		return historyMaxCur;
	}


	public void setHistoryMaxCur(String historyMaxCur) {
		this.historyMaxCur = historyMaxCur;
	}


	public String getHistoryBatTemp() {
		return historyBatTemp;
	}


	public void setHistoryBatTemp(String historyBatTemp) {
		this.historyBatTemp = historyBatTemp;
	}


	public String getHistoryMosTemp() {
		return historyMosTemp;
	}


	public void setHistoryMosTemp(String historyMosTemp) {
		this.historyMosTemp = historyMosTemp;
	}


	public int getReadRtcError() {
		return readRtcError;
	}


	public void setReadRtcError(int readRtcError) {
		this.readRtcError = readRtcError;
	}


	public String getParaVol1() {
		return paraVol1;
	}


	public void setParaVol1(String parameterVol) {
		this.paraVol1 = parameterVol;
	}


	public String getSubUpdateInfo() {
		return subUpdateInfo;
	}


	public void setSubUpdateInfo(String subUpdateInfo) {
		this.subUpdateInfo = subUpdateInfo;
	}


	public String getParaVol2() {
		return paraVol2;
	}


	public void setParaVol2(String parameterVol1) {
		this.paraVol2 = parameterVol1;
	}


	public String getNowDateString() {
		return nowDate;
	}

	/**
	 * A null date is ignored, so the previous phone time stays. Call this before setRtc, because
	 * setRtc compares the new battery date with this value to decide whether timing can be
	 * cleared.
	 */
	public void setNowDate(Date nowDate) {
		if(nowDate==null) return;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		this.nowDate = sdf.format(nowDate);
	}

    /**
     * True only when both phone and battery dates parse and differ by less than three days, that
     * is 259,200,000 ms.
     */
    public boolean rtcCalibrated() {
        if ((getNowDate()!=null)&&(getRtcDate()!=null)) {
            if (Math.abs(getNowDate().getTime() - getRtcDate().getTime()) < 3 * 24 * 60 * 60 * 1000L)
                return true;
            if (getNowDate() != null && getRtcDate() == null && getRtc() != null)
                return true;
        }
        return false;
    }

    /**
     * Returns 255 when any of start, end or rtc is missing or fails to parse as a date, 0 when
     * both the rtc and start year bytes are at most 23, and 1 otherwise.
     */
    public int canA2CalibRtc(){
		byte[] mStartDate =getStartDate();
		byte[] rtc =getRtc();
		byte[] eDate =getEndDate();
		if(rtc==null||mStartDate==null||eDate==null||geteDate()==null||getStDate()==null||getRtcDate()==null){
			return 255;
		}else{
			// The comparison uses the raw signed byte values decoded from the hex text.
			if(rtc[0]<=23&&mStartDate[0]<=23){
				return 0;
			}
			else{
				return 1;
			}
		}
	}

	// 按版本号第11~13位字符判断是否为新版本
	public boolean checkVersion()
	{
		// Decides whether the battery firmware counts as new, which enables the extra flag in
		// generateCheckCode and the fixed expiry in getActionCode; without a version the answer is
		// false.
		if(batVersion==null)
			return false;

		// Any version ending in MX counts as new before the length check.
		if(batVersion.endsWith("MX"))
			return true;

		// Bytes come from the platform default charset; for ASCII version text each byte is one
		// character, so 0x32 is '2', 0x36 is '6' and 0x31 is '1'.
		final byte bs[]=batVersion.getBytes();
		// Versions of 14 bytes or fewer that do not end in MX are not new.
		if(bs.length>14)
		{
			// With '2' at index 10, the digits at 11 and 12 must exceed "17": "218" and "220"
			// pass, "217" and "200" fail. With '6' they must exceed "15": "616" passes, "615"
			// fails. Any other character at index 10 passes.
			if(bs[10]==0x32){
				if(bs[11]>0x31)
					return true;
				else if(bs[11]==0x31&&bs[12]>0x37)
					return true;
				else
					return false;

			}else if(bs[10]==0x36){
				if(bs[11]>0x31)
					return true;
				else if(bs[11]==0x31&&bs[12]>0x35)
					return true;
				else
					return false;

			}else{
				return true;
			}
			
		}
		return false;
	}
	public String getBleMac() {
		return bleMac;
	}


	public void setBleMac(String bleMac) {
		this.bleMac = bleMac;
	}


	/**
	 * Returns the single character at index 10, the same position checkVersion tests;
	 * generateCheckCode returns null when this is null.
	 */
	public String getBatVer(){
		if(batVersion==null||batVersion.length() < 11)
			return null;
		return batVersion.substring(10,11);
	}
	
	public int getBatVol() {
		return batVol;
	}

	public void setBatVol(int batVol) {
		this.batVol = batVol;
	}

	public int getBatCur() {
		return batCur;
	}

	public int getBatType() {
		return batType;
	}

	public void setBatType(int batType) {
		this.batType = batType;
	}

	public int getBatShape() {
		return batShape;
	}

	public void setBatShape(int batShape) {
		this.batShape = batShape;
	}

	public void setBatCur(int batCur) {
		this.batCur = batCur;
	}

	public int getPrestoreMonth() {
		return prestoreMonth;
	}

	public void setPrestoreMonth(int prestoreMonth) {
		this.prestoreMonth = prestoreMonth;
	}

	/**
	 * Converts the stored hex text to bytes on each call; getHwVerString returns the text itself.
	 */
	public byte[] getHwVersion() {
		if(hwVersion == null)
			return null;
		return ByteUtils.hexToBytes(hwVersion);
	}

	public String getHwVerString() {
		return hwVersion;
	}

	public void setHwVersion(String version) {
		hwVersion = version;
	}

	public int getRandomMonth() {
		return randomMonth;
	}

	public void setRandomMonth(int randomMonth) {
		this.randomMonth = randomMonth;
	}

	public String getBatVersion() {
		return batVersion;
	}

	public void setBatVersion(String version) {
		batVersion = version;
	}

	public String getBleVersion() {
		return bleVersion;
	}

	public void setBleVersion(String bleVersion) {
		this.bleVersion = bleVersion;
	}

	/**
	 * Takes characters 8 to 10 when the version has at least 12 characters, so "ABCDEFGH123X"
	 * gives 123; shorter, missing or non-numeric text gives 0.
	 */
	public int getBleSubVersion() {
		String sub = "";
		if (bleVersion!=null && bleVersion.length()>=12)
			sub = bleVersion.substring(8, 11);
		try{
			return Integer.parseInt(sub);
		}catch(NumberFormatException e) {
		}
		return 0;
	}

	public int getBatOnOff() {
		return batOnOff;
	}

	public void setBatOnOff(int batOnOff) {
		this.batOnOff = batOnOff;
	}

	public byte[] getRecMarker() {
		return recMarker;
	}

	public void setRecMarker(byte[] recMarker) {
		this.recMarker = recMarker;
	}

	public String getBatTotalVol() {
		return batTotalVol;
	}

	public void setBatTotalVol(String batTotalVol) {
		this.batTotalVol = batTotalVol;
	}

	public String getBatVol1() {
		return batVol1;
	}

	public void setBatVol1(String batVol1) {
		this.batVol1 = batVol1;
	}

	public String getBatVol2() {
		return batVol2;
	}

	public void setBatVol2(String batVol2) {
		this.batVol2 = batVol2;
	}

	public String getBatVol3() {
		return batVol3;
	}

	public void setBatVol3(String batVol3) {
		this.batVol3 = batVol3;
	}

	public String getBatVol4() {
		return batVol4;
	}

	public void setBatVol4(String batVol4) {
		this.batVol4 = batVol4;
	}

	public String getBatVol5() {
		return batVol5;
	}

	public void setBatVol5(String batVol5) {
		this.batVol5 = batVol5;
	}

	public String getBatVol6() {
		return batVol6;
	}

	public void setBatVol6(String batVol6) {
		this.batVol6 = batVol6;
	}

	public String getBatVol7() {
		return batVol7;
	}

	public void setBatVol7(String batVol7) {
		this.batVol7 = batVol7;
	}

	public String getBatVol8() {
		return batVol8;
	}

	public void setBatVol8(String batVol8) {
		this.batVol8 = batVol8;
	}

	public String getBatVol9() {
		return batVol9;
	}

	public void setBatVol9(String batVol9) {
		this.batVol9 = batVol9;
	}

	public String getBatVol10() {
		return batVol10;
	}

	public void setBatVol10(String batVol10) {
		this.batVol10 = batVol10;
	}


	public String getBatVol11() {
		return batVol11;
	}


	public void setBatVol11(String batVol11) {
		this.batVol11 = batVol11;
	}


	public String getBatVol12() {
		return batVol12;
	}


	public void setBatVol12(String batVol12) {
		this.batVol12 = batVol12;
	}


	public String getBatVol13() {
		return batVol13;
	}


	public void setBatVol13(String batVol13) {
		this.batVol13 = batVol13;
	}


	public String getBatVol14() {
		return batVol14;
	}


	public void setBatVol14(String batVol14) {
		this.batVol14 = batVol14;
	}


	public String getBatVol15() {
		return batVol15;
	}


	public void setBatVol15(String batVol15) {
		this.batVol15 = batVol15;
	}


	public String getBatVol16() {
		return batVol16;
	}


	public void setBatVol16(String batVol16) {
		this.batVol16 = batVol16;
	}


	public String getBatVol17() {
		return batVol17;
	}


	public void setBatVol17(String batVol17) {
		this.batVol17 = batVol17;
	}


	public String getBatVol18() {
		return batVol18;
	}


	public void setBatVol18(String batVol18) {
		this.batVol18 = batVol18;
	}


	public String getBatVol19() {
		return batVol19;
	}


	public void setBatVol19(String batVol19) {
		this.batVol19 = batVol19;
	}


	public String getBatVol20() {
		return batVol20;
	}


	public void setBatVol20(String batVol20) {
		this.batVol20 = batVol20;
	}


	public String getBatTotalCur() {
		return batTotalCur;
	}

	public void setBatTotalCur(String batTotalCur) {
		this.batTotalCur = batTotalCur;
	}

	public String getBatTotalCur1() {
		return batTotalCur1;
	}

	public void setBatTotalCur1(String batTotalCur1) {
		this.batTotalCur1 = batTotalCur1;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public String getBatSN() {
		return batSN;
	}

	public void setBatSN(String batSN) {
		this.batSN = batSN;
	}

	public String getTempRatio() {
		return tempRatio;
	}

	public void setTempRatio(String tempRatio) {
		this.tempRatio = tempRatio;
	}

	public String getCurRatio() {
		return curRatio;
	}

	public void setCurRatio(String curRatio) {
		this.curRatio = curRatio;
	}

	public String getTryout() {
		return tryout;
	}

	public void setTryout(String tryout) {
		this.tryout = tryout;
	}

	public int getIsConnect() {
		return isConnect;
	}

	public void setIsConnect(int isConnect) {
		this.isConnect = isConnect;
	}

	public byte[] getBeforeCalibrationStartDate() {
		return beforeCalibrationStartDate;
	}

	public void setBeforeCalibrationStartDate(byte[] beforeCalibrationStartDate) {
		this.beforeCalibrationStartDate = beforeCalibrationStartDate;
	}

	public byte[] getBeforeCalibrationEndDate() {
		return beforeCalibrationEndDate;
	}

	public void setBeforeCalibrationEndDate(byte[] beforeCalibrationEndDate) {
		this.beforeCalibrationEndDate = beforeCalibrationEndDate;
	}

	public byte[] getBeforeRechargeStartDate() {
		return beforeRechargeStartDate;
	}

	public void setBeforeRechargeStartDate(byte[] beforeRechargeStartDate) {
		this.beforeRechargeStartDate = beforeRechargeStartDate;
	}

	public byte[] getBeforeRechargeEndDate() {
		return beforeRechargeEndDate;
	}

	public void setBeforeRechargeEndDate(byte[] beforeRechargeEndDate) {
		this.beforeRechargeEndDate = beforeRechargeEndDate;
	}

	public byte[] getEppromData() {
		return eppromData;
	}

	public void setEppromData(byte[] eppromData) {
		this.eppromData = eppromData;
	}

	/**
	 * Returns null when unset; otherwise the bytes decoded from the hex text by ByteUtils.
	 */
	public byte[] getStartDate() {
		if(startDate == null)
			return null;
		return ByteUtils.hexToBytes(startDate);
	}

	/**
	 * Reads the three start bytes as year, month and day digits by putting 0x20 in front and
	 * printing all four as hex: bytes 0x24 0x05 0x17 become "20240517", parsed as 2024-05-17.
	 * Dates rejected by ByteUtils.isValidDate, or failing to parse, give null.
	 */
	public Date getStDate() {
		if(getStartDate() == null)
			return null;
		byte[] tmpBuf = new byte[4];
		tmpBuf[0] = 0x20;
		byte[] date = getStartDate();
		if(!ByteUtils.isValidDate(date))
			return null;
		// Only the first three bytes are copied, into slots 1 to 3 after the century byte.
		System.arraycopy(date, 0, tmpBuf, 1, 3);
		String str = ByteUtils.toHexString(tmpBuf, "");
		DateFormat df = new SimpleDateFormat("yyyyMMdd");
		Date d = null;
		try {
			d = df.parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return d;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getStartDateString() {
		return startDate;
	}

	public byte[] getEndDate() {
		if(endDate == null)
			return null;
		return  ByteUtils.hexToBytes(endDate);
	}

	public int getHighVol() {
		return highVol;
	}

	public void setHighVol(int highVol) {
		this.highVol = highVol;
	}
	
	public String getEedDateString() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public byte[] getRtc() {
		if(rtc == null)
			return null;
		return ByteUtils.hexToBytes(rtc);
	}

	public String getRtcString() {
		return rtc;
	}

	/**
	 * For MX versions the phone date stands in for the battery clock. Otherwise the rtc hex text
	 * is parsed directly as yyMMdd, so "240517" reads as 2024-05-17, then reformatted with the
	 * caller's pattern; any missing or unparsable value gives null.
	 */
	public String getRTCDate(String dateFormat) {
        Date date = null;
        if (getBatVersion() != null && getBatVersion().endsWith("MX"))
            date = getNowDate(); // 新过保版本使用手机时间来代替rtc时间
        else {
            DateFormat df = new SimpleDateFormat("yyMMdd");
            if (rtc == null)
                return null;
            try {
                date = df.parse(rtc);
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }
        }
        if (date == null) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        return sdf.format(date);

    }

    /**
     * Non-MX versions format geteDate. MX versions read the rtc and end bytes as little-endian
     * numbers and add their difference in days to the phone date: rtc 0x10 0x00 0x00 is 16 and end
     * 0x2E 0x01 0x00 is 302, so the result is the phone date plus 286 days.
     */
    public String getEndDate(String dateFormat) {
        Date date = null;
        if (getBatVersion() != null && getBatVersion().endsWith("MX"))
            date = getNowDate(); // 新过保版本使用手机时间来代替rtc时间
        else {
            date = geteDate();
        }
        if (getBatVersion() != null && getBatVersion().endsWith("MX")) {
            // The MX path needs both the phone date and rtc text; without either it gives null.
            if (date == null || rtc == null)
                return null;
            // 通过rtc时间和结束时间计算有效期
            byte[] firstDate = getRtc();
            byte[] lastDate = getEndDate();
            if (firstDate == null || firstDate.length < 3 || lastDate == null
                    || lastDate.length < 3)
                return null;
            int date1 = (firstDate[2] & 0xFF) << 16 |
                    (firstDate[1] & 0xFF) << 8 |
                    (firstDate[0] & 0xFF);
            int date2 = (lastDate[2] & 0xFF) << 16 |
                    (lastDate[1] & 0xFF) << 8 |
                    (lastDate[0] & 0xFF);
            int days = date2 - date1;
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            c.add(Calendar.DAY_OF_YEAR, days);
            date = c.getTime();
        }
        if (date == null) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        return sdf.format(date);

    }

	/**
	 * In MX versions the rtc number counts days since the start, so the start is the phone date
	 * minus that count: rtc 0x10 0x00 0x00 on 2024-05-17 gives 2024-05-01. Non-MX versions format
	 * getStDate.
	 */
	public String getStartDate(String dateFormat) {
		Date date = null;
        if (getBatVersion() != null && getBatVersion().endsWith("MX"))
            date = getNowDate(); // 新过保版本使用手机时间来代替rtc时间
        else {
            date = getStDate();
        }
        if (getBatVersion() != null && getBatVersion().endsWith("MX")) {
            if (date == null || rtc == null)
                return null;
            // 通过rtc时间计算开户日期
            byte[] rtc1 = getRtc();
            if (rtc1 == null || rtc1.length < 3)
                return null;
            int rtc2 = (rtc1[2] & 0xFF) << 16 |
                    (rtc1[1] & 0xFF) << 8 |
                    (rtc1[0] & 0xFF);
            rtc2 = -rtc2;
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            c.add(Calendar.DAY_OF_YEAR, rtc2);
            date = c.getTime();
        }
        if (date == null) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        return sdf.format(date);
	}

	/**
	 * False only when rtc is set and its first byte, read as a signed value, is below 24; an unset
	 * rtc counts as corrected.
	 */
	public boolean rtcIsCorrected() {
		byte[] date = getRtc();
		if(date != null && date[0] < 24)
			return false;
		return true;
	}

	/**
	 * After storing the value, clears needTiming when the new battery date and the phone date
	 * differ by under three days. It does not set needTiming back to true, and a null or
	 * unparsable rtc leaves it unchanged.
	 */
	public void setRtc(String rtc) {
		this.rtc = rtc;
		
		Date d1 = getRtcDate();
		Date d2 = getNowDate();
		if(d1 != null && d2 != null && Math.abs(d1.getTime() - d2.getTime()) < 3 * 24 * 60 * 60 * 1000L)
			setNeedTiming(false);
	}

	public int getAtivationState() {
		return ativationState;
	}

	public void setAtivationState(int ativationState) {
		this.ativationState = ativationState;
	}

	public String getDistrictCode() {
		return districtCode;
	}
	
	/**
	 * Splits a 14-character code into groups of 4, 2, 2, 2 and 4 separated by spaces, so
	 * "12345678901234" becomes "1234 56 78 90 1234"; any other length or null gives a single
	 * space.
	 */
	public String getFormatDistrictCode() {
		if(districtCode==null || districtCode.length()!=14)
			return " ";
		return  districtCode.substring(0, 4) + " " + districtCode.substring(4, 6) + " "
				+ districtCode.substring(6, 8) + " " + districtCode.substring(8, 10) + " "
						+ districtCode.substring(10, 14);
	}

	public void setDistrictCode(String districtCode) {
		this.districtCode = districtCode;
	}

	public String getSerialNumber() {
		return serialNumber;
	}
	
	/**
	 * Hex text to bytes on each call; the code builders place these bytes from index 5.
	 */
	public byte[] getByteSerialNumber() {
		if(serialNumber==null)
			return null;
		return ByteUtils.hexToBytes(serialNumber);
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	/**
	 * Same conversion as getStDate, applied to the end bytes.
	 */
	public Date geteDate() {
		
		if(getEndDate() == null)
			return null;
		byte[] tmpBuf = new byte[4];
		tmpBuf[0] = 0x20;
		byte[] date = getEndDate();
		if(!ByteUtils.isValidDate(date))
			return null;
		System.arraycopy(date, 0, tmpBuf, 1, 3);
		String str = ByteUtils.toHexString(tmpBuf, "");
		DateFormat df = new SimpleDateFormat("yyyyMMdd");
		Date d = null;
		try {
			d = df.parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return d;
	}

	public String getReserveDate() {
		return reserveDate;
	}

	public void setReserveDate(String reserveDate) {
		this.reserveDate = reserveDate;
	}
	

	/**
	 * Same conversion as getStDate, applied to the rtc bytes; setRtc and rtcCalibrated use it for
	 * their three-day comparison.
	 */
	public Date getRtcDate() {
		if(getRtc() == null)
			return null;
		byte[] tmpBuf = new byte[4];
		tmpBuf[0] = 0x20;
		byte[] date = getRtc();
		if(!ByteUtils.isValidDate(date))
			return null;
		System.arraycopy(date, 0, tmpBuf, 1, 3);
		String str = ByteUtils.toHexString(tmpBuf, "");
		DateFormat df = new SimpleDateFormat("yyyyMMdd");
		Date d = null;
		try {
			d = df.parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return d;
	}
	
	public int getCanShare() {
		return canShare;
	}

	public void setCanShare(int canShare) {
		this.canShare = canShare;
	}
	
	public int getTpCycle() {
		return tpCycle;
	}
	public void setTpCycle(int tpCycle) {
		this.tpCycle = tpCycle;
	}

	public byte[] getLockData() {
		if(lockData == null)
			return null;
		return ByteUtils.hexToBytes(lockData);
	}

	public String getLockDataString() {
		return lockData;
	}

	public void setLockData(String lockData) {
		this.lockData = lockData;
	}

	/**
	 * Builds a 47-byte check code from the battery state, or null when a needed field is unset.
	 * Bytes 0 and 1 hold a checksum of bytes 2 to 46; bytes 2 to 4 carry a date or lock block;
	 * then come the serial number, district code, date fields, battery SN and eight single status
	 * bytes. Bytes not written stay zero and still enter the checksum.
	 */
	public byte[] generateCheckCode(byte pd, byte state) {
		byte[] randomCode;
		byte[] temp = new byte[47];
		byte[] serialNum = getByteSerialNumber();
		byte[] nowDate = getRtc();
		byte[] mStartDate =getStartDate();  //起始日期
		byte[] eDate =getEndDate();    //结束日期
		byte[] lockData = getLockData();   //锁定数据
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
		String batVersion = getBatVersion();

		// 时间需要校准
		if (isNeedTiming())
			return null;
		// Checks run in order and the first failure returns null: timing must be done, the rtc
		// must be three bytes, the version must have an 11th character and the warranty months
		// must be read.
		if (nowDate == null || nowDate.length != 3)
			return null;
		if (getBatVer() == null)
			return null;
		if (batChangBaoTime == -1)
			return null;

		// Mode or activation state 255 is refused before any bytes are written.
		if (mode == 255)
			return null;
		if (ativationState == 255)
			return null;
		byte[] date;
		// Activated batteries need three-byte start and end dates, though MX versions may lack the
		// start. Others need prestoreMonth read and a phone date, and take the rtc bytes as their
		// date.
		if (ativationState == 1) {
			if ((mStartDate == null || mStartDate.length != 3)
					&& !batVersion.endsWith("MX"))
				return null;
			if (eDate == null || eDate.length != 3)
				return null;
			date = null; // 不再使用
		} else {
			if (getPrestoreMonth() == -2)
				return null;
			if (getNowDate() == null)
				return null;
			date = getRtc();
		}
		
		// Non-MX versions need three lock bytes even when the header does not use them.
		if (!batVersion.endsWith("MX") && (lockData == null || lockData.length != 3))
			return null;
		if (districtCode == null)
			return null;
		if (serialNum == null)
			return null;
		if (batSN == null)
			return null;

		// With pd 0 and a lock block whose first byte is 0x01, the header takes the lock bytes in
		// the order 0, 2, 1.
		if ((pd == 0)
				&& (lockData != null && ((lockData[0] & 0xff) == 0x01))) {
			temp[2] = lockData[0];
			temp[3] = lockData[2];
			temp[4] = lockData[1];
		} else {
			// The two end bytes taken here are the low part of the little-endian day count that
			// getEffeDate reads.
			if (getBatVersion().endsWith("MX")) {
				// 新过保版本以0xef开头，后面两个byte取结束日期
				temp[2] = (byte) 0xef;
				temp[3] = eDate[0];
				temp[4] = eDate[1];
			} else {
				if (ativationState == 1) {
					// Encodes a date as a check byte of six times the day plus a two-byte month
					// count (year * 12 + month), high byte first. End date 0x25 0x06 0x30 decodes
					// through bcdDecode as 25, 6, 30: the check byte is 180 (0xB4) and the count
					// is 2025 * 12 + 6 = 24306 = 0x5EF2, giving 0x5E then 0xF2.
					temp[2] = (byte) (6 * ByteUtils.bcdDecode(eDate[2])); // 日期校验码
					ByteUtils.bcdDecode(eDate[0]);
					ByteUtils.bcdDecode(eDate[1]);
					int month = (ByteUtils.bcdDecode(eDate[1]))
							+ (2000 + ByteUtils.bcdDecode(eDate[0])) * 12;
					temp[3] = (byte) ((month & 0xff00) >> 8);
					temp[4] = (byte) (month & 0xff);
				} else {
					// Same encoding applied to the rtc bytes for batteries that are not activated.
					temp[2] = (byte) (6 * ByteUtils.bcdDecode(date[2])); // 日期校验码
					int month = (ByteUtils.bcdDecode(date[1]))
							+ (2000 + ByteUtils.bcdDecode(date[0])) * 12;
					temp[3] = (byte) ((month & 0xff00) >> 8);
					temp[4] = (byte) (month & 0xff);
				}
			}
		}
			// 按顺序排列：ID、地址码、日期、电池流水号、状态
			System.arraycopy(serialNum, 0, temp, 5, serialNum.length);
			// i tracks the next free slot; each later block goes right after the previous one, so
			// its offsets shift with the serial and district code lengths.
			int i = 5 + serialNum.length;
			byte[] distCode = ByteUtils.hexToBytes(districtCode);
			System.arraycopy(distCode, 0, temp, i, distCode.length);
			i += distCode.length;
			// MX versions put three zero bytes and then the raw rtc bytes; others write two
			// encoded dates of three bytes each, the start or rtc date first and the rtc date
			// second.
			if (getBatVersion().endsWith("MX")) {
				// 时分秒为00
				temp[i++] = 0;
				temp[i++] = 0;
				temp[i++] = 0;
				// 使用时间（年月日）
				temp[i++] = nowDate[0];
				temp[i++] = nowDate[1];
				temp[i++] = nowDate[2];
			} else {
				if (ativationState == 1) {
					// Activated batteries encode their start date here; the rest repeat the rtc
					// date.
					temp[i++] = (byte) (6 * ByteUtils.bcdDecode(mStartDate[2]));
					int month = (ByteUtils.bcdDecode(mStartDate[1]))
							+ (2000 + ByteUtils.bcdDecode(mStartDate[0])) * 12;
					temp[i++] = (byte) ((month & 0xff00) >> 8);
					temp[i++] = (byte) (month & 0xff);
				} else {
					temp[i++] = (byte) (6 * ByteUtils.bcdDecode(date[2]));
					int month = (ByteUtils.bcdDecode(date[1]))
							+ (2000 + ByteUtils.bcdDecode(date[0])) * 12;
					temp[i++] = (byte) ((month & 0xff00) >> 8);
					temp[i++] = (byte) (month & 0xff);
				}
				// Encodes the battery clock date in the same check-byte-and-month-count form.
				temp[i++] = (byte) (6 * ByteUtils.bcdDecode(nowDate[2])); // 日期校验码
				int month = (ByteUtils.bcdDecode(nowDate[1]))
						+ (2000 + ByteUtils.bcdDecode(nowDate[0])) * 12;
				temp[i++] = (byte) ((month & 0xff00) >> 8);
				temp[i++] = (byte) (month & 0xff);
			}

			// Battery SN bytes follow the dates; each int below is then cut to its low byte.
			byte[] tmpData = ByteUtils.hexToBytes(batSN);
			System.arraycopy(tmpData, 0, temp, i, tmpData.length);
			i += tmpData.length;
			// Mode, activation state, warranty months, pd, prestore months and state are written
			// in this fixed order.
			temp[i++] = (byte) mode;
			temp[i++] = (byte) ativationState;
			temp[i++] = (byte) batChangBaoTime;
			temp[i++] = (byte) pd;
			temp[i++] = (byte) getPrestoreMonth();
			temp[i++] = (byte) state;
			// The flag is 1 only for a new version per checkVersion, a battery in activation state
			// 0 and pd from 1 to 99.
			if (checkVersion() && ativationState == 0 && pd > 0 && pd < 100)
				temp[i++] = (byte) 1;
			else
				temp[i++] = (byte) 0;
			// The last byte written marks MX versions with 1.
			if (getBatVersion().endsWith("MX"))
				temp[i++] = (byte) 1;
			else
				temp[i++] = (byte) 0;

			randomCode = temp;
		
		// The checksum covers index 2 to the end of the array and is stored in the first two
		// bytes, so it must be computed after every other byte is written.
		byte[] crc = ByteUtils.checksum(randomCode, 2, randomCode.length);
		System.arraycopy(crc, 0, randomCode, 0, 2);
		
		return randomCode;
	}

	/**
	 * Builds a 15-byte activation code: checksum in bytes 0 and 1, an expiry block in 2 to 4, the
	 * serial number from 5 and then the district code. It returns null when the voltage is not
	 * 0xFF (unless canIgnoreVol), when the rtc is not three bytes, when mode or activation state
	 * is 255, or when district code, serial or SN is missing.
	 */
	public byte[] getActionCode(boolean canIgnoreVol) {
	        byte[] temp = new byte[15];
	        byte[] serialNum = getByteSerialNumber();
	        byte[] nowDate = getRtc(); //获取当前时间
	        byte[] lockData = getLockData();   //锁定数据

	        // The phone date is the default base; activated batteries replace it with the end date
	        // and non-MX prestore batteries with the rtc date.
	        Date date = getNowDate();
	        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");

	        if (!canIgnoreVol && getBatVol() != 0xFF) {
	            return null;
	        }
	        if (nowDate == null || nowDate.length != 3) {
	            return null;
	        }
	        if (getMode() == 255) {
	            return null;
	        }
	        if (getAtivationState() == 255) {
	            return null;
	        }
	        if (districtCode == null || serialNum == null || batSN == null) {
	            return null;
	        }
	        // Activated batteries need both start and end dates to parse; their expiry is counted
	        // from the end date.
	        if (getAtivationState() == 1) {
	            if (getStDate() == null || geteDate() == null) {
	                return null;
	            }
	            date = geteDate();
	        } else {
	            if (getPrestoreMonth() == -2) {
	                return null;
	            }
	            if (getNowDate() == null) {
	                return null;
	            }
	            // MX prestore batteries keep the phone date as base.
	            if (!getBatVersion().endsWith("MX")) {
		            byte[] userDate = getRtc();
		            date = getRtcDate();
		            if (date == null) {
		                return null;
		            }
		    	}
	        }
	        Calendar c = Calendar.getInstance();
	        c.setTime(date);
	        // A prestore of 0 counts as 24 months; the months are added to the base date.
	        int months = getPrestoreMonth() == 0 ? 24 : getPrestoreMonth();
	        c.add(Calendar.MONTH, months);
	        // The new expiry as yyMMdd text is decoded as hex, so 2026-05-17 gives "260517" and
	        // bytes 0x26 0x05 0x17.
	        byte[] stringDate = ByteUtils.hexToBytes(sdf.format(c.getTime()));
	        // Prestore 0 on a new version with activation state 0 writes 0xF8 and a fixed expiry;
	        // months is 24 in this branch.
	        if (checkVersion() && getAtivationState() == 0 && getPrestoreMonth() == 0) {
	        	// 0xD0 0x02 is 720 low byte first, the same bytes the day branch below produces
	        	// for 24 months.
	        	if (getBatVersion().endsWith("MX")) {
	        		// 新过保版本使用固定值
		            temp[2] = (byte) 0xF8;
		            temp[3] = (byte) 208;
		            temp[4] = (byte) 2;
		    	} else {
		            // months is 24 here, so expiredDay = (24 + 2019) << 2 = 8172 = 0x1FEC. The
		            // nibbles are crossed between the two bytes: byte 3 takes the high nibble of
		            // 0x1F and the low nibble of 0xEC to give 0x1C, byte 4 takes 0xF and 0xE to
		            // give 0xFE.
		            temp[2] = (byte) 0xF8;
		            int expiredDay = (months + 2019) << 2;
		            byte tmp1 = (byte) ((expiredDay & 0xFF00) >> 8);
		            byte tmp2 = (byte) (expiredDay & 0xFF);
		            temp[3] = (byte) ((tmp1 & 0xF0) | (tmp2 & 0x0F));
		            temp[4] = (byte) (((tmp1 & 0x0F) << 4) | ((tmp2 & 0xF0) >> 4));
		    	}
	        } else {
	        	if (getBatVersion().endsWith("MX")) {
	        		// 新过保版本按天数存储
		            temp[2] = (byte) (0xEF);
		            // Thirty days per month, stored low byte first: 12 months is 360 = 0x0168,
		            // written as 0x68 then 0x01.
		            int days = months * 30;
		            temp[3] = (byte) (days & 0xFF); // 转二码
		            temp[4] = (byte) (days >> 8 & 0xFF); // 转二码
		    	} else {
		            // 月数累加到当前日期，将年月转二码存储
		            temp[2] = (byte) (6 * ByteUtils.bcdDecode(stringDate[2])); // 日期校验码
		            // Same check-byte-and-month-count form as generateCheckCode: 0x26 0x05 0x17
		            // gives check byte 102 and count 2026 * 12 + 5 = 24317 = 0x5EFD.
		            int month = (ByteUtils.bcdDecode(stringDate[1]))
		                    + (2000 + ByteUtils.bcdDecode(stringDate[0])) * 12;
		            temp[3] = (byte) ((month & 0xFF00) >> 8);
		            temp[4] = (byte) (month & 0xFF);
		    	}
	        }
	        System.arraycopy(serialNum, 0, temp, 5, serialNum.length);
	        int i = 5 + serialNum.length;
	        byte[] distCode = ByteUtils.hexToBytes(districtCode);
	        // Copies the district code bytes except the last, starting just after the serial
	        // number.
	        System.arraycopy(distCode, 0, temp, i, distCode.length - 1);
	        i += distCode.length;

			// Checksum over bytes 2 to 14, stored in bytes 0 and 1 after everything else is
			// written.
			byte[] crc = ByteUtils.checksum(temp,2,temp.length);
			temp[0] = crc[0];
			temp[1] = crc[1];
	        
	        return temp;
	}

    /**
     * True only with an end date whose first byte is above 23 (signed), mode not 255, and both
     * start and end parsing as dates.
     */
    public boolean canGetEffeDay() {
		byte[] eDate = getEndDate();
		if(eDate != null && eDate[0] > 23 && mode != 255 && getStDate() != null && geteDate() != null) 
			return true;
		return false;
	}
	
	/**
	 * Recomputes and caches the count on each call; MIN_VALUE when canGetEffeDay fails.
	 */
	public int getEffeDay() {
		if(canGetEffeDay())
			effeDay = geteffeDay();
		else
			effeDay = Integer.MIN_VALUE;
		return effeDay;
	}

	public void setEffeDay(int effeDay) {
		this.effeDay = effeDay;
	}
	
	/**
	 * Days from start to end and from start to rtc come from TimeUtils.daysBetween. When more than
	 * 30 days remain, each is cut to whole 30-day blocks first: end 400 and now 45 give (13 - 1) *
	 * 30 = 360. Otherwise the plain difference is returned, which can be zero or negative.
	 */
	private int geteffeDay() {
		byte[] d1 = getStartDate();
		byte[] d2 = getRtc();
		int endDay = TimeUtils.daysBetween(d1, getEndDate());
		int nowDay = TimeUtils.daysBetween(d1, d2);
		if(endDay - nowDay > 30) 
			return (endDay / 30 - nowDay / 30) * 30;
		return endDay - nowDay;
	}


	public int getEndDateMonthError() {
		return endDateMonthError;
	}


	public void setEndDateMonthError(int endDateMonthError) {
		this.endDateMonthError = endDateMonthError;
	}


	/**
	 * Counts whole calendar months from d1 to d2, plus one when d2's day of month is later, and
	 * turns the result into localized text. From 2024-05-17 to 2025-03-20 the years differ, so
	 * months = (12 - 4) + 0 * 12 + 2 = 10 with zero-based months, and day 20 > 17 makes 11. Either
	 * date null gives null.
	 */
	private String getTwoDateInterval(Date d1, Date d2, Context context) {
        String result = null;
        if (d1 == null || d2 == null)
            return result;

        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c1.setTime(d1);
        c2.setTime(d2);
        int y1 = c1.get(Calendar.YEAR);
        int y2 = c2.get(Calendar.YEAR);
        int da1 = c1.get(Calendar.DAY_OF_MONTH);
        int da2 = c2.get(Calendar.DAY_OF_MONTH);
        int m2;
        if (y1 == y2) {
            m2 = c2.get(Calendar.MONTH) - c1.get(Calendar.MONTH);
        } else {
            m2 = (12 - c1.get(Calendar.MONTH)) + (y2 - y1 - 1) * 12
                    + c2.get(Calendar.MONTH);
        }

        if (da2 > da1)
            m2 += 1;
        // Whole days from the millisecond difference, truncated toward zero.
        int days = (int) ((d2.getTime() - d1.getTime()) / (1000 * 60 * 60 * 24));
        // Over 120 months shows the perpetual string; under 30 days shows days even when a month
        // was counted; with no month counted it falls back to days, and with no days left it shows
        // expired.
        if (m2 > 0) {
            if (m2 > 120)
                result = context.getResources().getString(
                        R.string.str_perpetual);
            else if (days < 30)
                result = days + context.getResources().getString(R.string.str_day);
            else
                result = m2 + context.getResources().getString(R.string.str_month);
        } else if (days > 0) {
            result = days + context.getResources().getString(R.string.str_day);
        } else {
            result = context.getResources().getString(R.string.str_tip_expired1);
        }

        // With an end year after 2060, timing still pending, and a perpetual or expired result,
        // null is returned instead of text.
        if (y2 > 2060 && isNeedTiming() && (m2 > 120 || days <= 0))
            return null;

        return result;
    }

    /**
     * Builds the validity text shown to the user, or null when version, warranty months or dates
     * are missing. The reference date is the rtc date when it parses, else the phone date, else
     * the current system time. For Chinese locales the text can gain a warranty line and a second
     * line with a fixed Chinese label that split the period in two.
     */
    public String getEffeDate(Context mContext) {
        if (getBatVersion() == null)
            return null;
        Date date1 = getNowDate();
        if (date1 == null)
            date1 = new Date(System.currentTimeMillis());
        Date rtcDate = getRtcDate();
        if (rtcDate != null)
            date1 = rtcDate;
        // Negative warranty months give null before either branch runs.
        int batMo = getBatChangBaoTime();
        if(batMo < 0) {
                return null;
        }
        if (getBatVersion() != null && getBatVersion().endsWith("MX")) {
            // 通过时间差计算有效期
            byte[] rtc = getRtc();
            byte[] endDate = getEndDate();
            if (endDate == null || rtc == null)
                return null;
            // Same little-endian day counts as getEndDate(String); days is the distance from the
            // rtc count to the end count.
            int date1a =
                    (rtc[2] & 0xFF) << 16 |
                            (rtc[1] & 0xFF) << 8 |
                            (rtc[0] & 0xFF);
            int date2 =
                    (endDate[2] & 0xFF) << 16 |
                            (endDate[1] & 0xFF) << 8 |
                            (endDate[0] & 0xFF);
            int days = date2 - date1a;
            String result;
            // More than 30 days rounds up to months: 95 days gives (95 - 1) / 30 + 1 = 4. More
            // than 120 whole 30-day blocks is shown as perpetual.
            if (days > 30) {
                if (days / 30 > 120)
                    return mContext.getResources().getString(R.string.str_perpetual);
                else
                    result = (days - 1) / 30 + 1 + mContext.getResources().getString(R.string.str_month);
            } else if (days > 0) {
                result = days + mContext.getResources().getString(R.string.str_day);
            } else {
                result = mContext.getResources().getString(R.string.str_tip_expired1);
            }
            // Only Chinese locales get the breakdown; others return the single line.
            if (!mContext.getResources().getConfiguration().locale.getLanguage()
                    .endsWith("zh")) {
                return result;
            } else {
                int warrantyEndDay = batChangBaoTime * 30;
                if (warrantyEndDay < date2 && days < 30 * 120) {
                    // 质保修期
                    int days1 = warrantyEndDay - date1a;
                    // 商家保
                    int days2 = date2 - warrantyEndDay;
                    result += "\r\n" + mContext.getResources().getString(R.string.str_warranty) + ": ";
                    if (days1 > 30) {
                        days1 = (days1 - 1) / 30 + 1;
                        result += days1 + mContext.getResources().getString(R.string.str_month);
                    } else if (days1 > 0) {
                        result += days1 + mContext.getResources().getString(R.string.str_day);
                    } else {
                        // A part with no days left replaces the whole text with the expired string
                        // instead of appending.
                        result = mContext.getResources().getString(R.string.str_tip_expired1);
                    }

                    result += "\r\n商家保: ";
                    if (days2 > 30) {
                        days2 = (days2 - 1) / 30 + 1;
                        result += days2 + mContext.getResources().getString(R.string.str_month);
                    } else if (days2 > 0) {
                        result += days2 + mContext.getResources().getString(R.string.str_day);
                    } else {
                        result = mContext.getResources().getString(R.string.str_tip_expired1);
                    }
                }
                return result;
            }
        } else {
            // Non-MX versions need a start date no later than the reference date, an end date and
            // a factory date derived from the warranty months.
            Date startDate = getStDate();
            if (startDate == null || startDate.getTime() > date1.getTime())
                return null;
            Date endDate = geteDate();
                Date fDate = getFactoryDate();
                if (fDate == null || endDate == null)
                    return null;
                String result = getTwoDateInterval(date1, endDate, mContext);
                if(result ==null)
                    return null;
                if (!mContext.getResources().getConfiguration().locale.getLanguage()
                        .endsWith("zh")) {
                    return result;
                } else {
                    // The split is added only when the factory date falls more than five days
                    // before the end date; both parts come from getTwoDateInterval.
                    if (fDate.getTime() + 5 * 24 * 60 * 60 * 1000L < endDate.getTime()) {
                        result += "\r\n" + mContext.getResources().getString(R.string.str_warranty) + ": ";
                        result += getTwoDateInterval(date1, fDate, mContext);
                        result += "\r\n商家保: ";
                        result += getTwoDateInterval(fDate, endDate, mContext);
                    }
                    return result;
                }
        }
    }

	
	/**
	 * Builds a 9-byte password from a district code that is exactly four characters and parses as
	 * an integer; anything else returns null. A year of 1 picks an odd key from 1 to 7 and a year
	 * of 0 an even key from 2 to 6, never 0, which would code every digit alike. Any other year
	 * leaves the key at 0.
	 */
	public byte[] genPassword(int year, String districtCode) {
		byte[] PWD = new byte[9];
		SecureRandom random = new SecureRandom();
		int key = 0; // 秘钥

		if (districtCode == null || districtCode.length() != 4) {
			return null;
		}

		if (year == 1) {
			key = random.nextInt(4) * 2 + 1; // 随机出一个1~7的奇数
		} else if (year == 0) {
			key = random.nextInt(3) * 2 + 2; // 随机出一个2~6的偶数
		}

		// nYear runs from 0 to 4 and lands in the high nibble of byte 0, beside the key in the low
		// nibble; the key is at most 7, so the two do not overlap.
		int nYear = (random.nextInt(5)); // 0~4以内

		int code;
		try {
			code = Integer.parseInt(districtCode);
		} catch (NumberFormatException e) {
			return null;
		}

		// 四位区域码按位拆分成c0~c3
		byte c0 = (byte) (((code % 10) * key + key + 15) * 2);
		// Each digit d, lowest first, becomes (d * key + key + 15) * 2 cut to a byte. With code
		// 1234 and key 3 the digits 4, 3, 2, 1 give 60 (0x3C), 54 (0x36), 48 (0x30) and 42 (0x2A).
		byte c1 = (byte) (((code / 10 % 10) * key
				+ key + 15) * 2);
		byte c2 = (byte) (((code / 100 % 10) * key
				+ key + 15) * 2);
		byte c3 = (byte) (((code / 1000 % 10) * key
				+ key + 15) * 2);

		// Byte 0 carries key and nYear together; key 3 with nYear 2 gives 0x23.
		PWD[0] = (byte) (key | (nYear << 4));
		// Bytes 1 to 6 pair the high nibble of one coded digit with the low nibble of another;
		// with the example above byte 1 is 0x30 | 0x06 = 0x36 and byte 3 is 0x30 | 0x0C = 0x3C.
		PWD[1] = (byte) (c0 & 0xF0 | c1 & 0x0F); // 拆分拼接出四位区域码
		PWD[2] = (byte) (c1 & 0xF0 | c2 & 0x0F);
		PWD[3] = (byte) (c2 & 0xF0 | c0 & 0x0F);
		PWD[4] = (byte) (c2 & 0xF0 | c3 & 0x0F);
		PWD[5] = (byte) (c1 & 0xF0 | c3 & 0x0F);
		PWD[6] = (byte) (c3 & 0xF0 | c2 & 0x0F);

		// The checksum runs over the code's text bytes, not its numeric value; both checksum bytes
		// are offset by byte 0, so they change with the random key and year.
		byte[] cc = districtCode.getBytes();
		byte[] crc = ByteUtils.checksum(cc,0,cc.length);
		PWD[7] = (byte) ((crc[0] & 0xFF) + PWD[0]);
		PWD[8] = (byte) ((crc[0] & 0xFF) + (crc[1] & 0xFF) + PWD[0]);

		return PWD;
	}

	/**
	 * Builds a 15-byte reset code from the rtc date, serial number and district code, or null when
	 * any is missing or the rtc year byte is 23 or less. Layout: checksum in 0 and 1, 0xF9 in 2, a
	 * nibble-mixed date value in 3 and 4, the serial from 5 and six district code bytes from 9.
	 */
	public byte[] genResetPassword() {
		byte[] date = getRtc();
		byte[] PWD = new byte[15];
		byte[] serialNum = getByteSerialNumber();

		if (districtCode == null || serialNum == null)
			return null;
		if (rtc == null)
			return null;
		// rtc年份需大于23
		if (date[0] <= 23)
			return null;

		PWD[2] = (byte) 0xF9;

		// The date value is (2000 + year) * 12 + month * 31 + day. For 0x24 0x05 0x17 that is
		// 24288 + 155 + 17 = 24460 = 0x5F8C; byte 3 takes the low nibble of 0x8C and the high
		// nibble of 0x5F to give 0x5C, byte 4 the high of 0x8C and the low of 0x5F to give 0x8F.
		int temp = (2000 + ByteUtils.bcdDecode(date[0])) * 12 + ByteUtils
				.bcdDecode(date[1]) * 31 + ByteUtils.bcdDecode(date[2]);
		byte temp1 = (byte) (temp & 0xFF);
		byte temp2 = (byte) ((temp >> 8) & 0xFF);

		PWD[3] = (byte) ((temp1 & 0x0F) | (temp2 & 0xF0));
		PWD[4] = (byte) ((temp1 & 0xF0) | (temp2 & 0x0F));

		// The district code goes at 9 whatever the serial length, so a four-byte serial fills 5 to
		// 8 exactly; six district bytes are copied.
		System.arraycopy(serialNum, 0, PWD, 5, serialNum.length); // 拷贝设备id到位
		byte[] keys = ByteUtils.hexToBytes(districtCode);
		System.arraycopy(keys, 0, PWD, 9, 6); // 拷贝地址码到PWD中
		// Checksum over bytes 2 to 14, written into 0 and 1 last.
		byte[] tem = ByteUtils.checksum(PWD,2,PWD.length);
		
		PWD[0] = tem[0];
		PWD[1] = tem[1]; // 复制数组

		return PWD;
		}
	
	/**
     * 计算出厂过保到期时间距离rtc时间的天数
     *
     * @return 天数，无法计算时为-1
     */
    public int getFactoryTime() {
        Date d2 = getRtcDate();
        Date d1 = getStDate();
        if (d2 == null || d1 == null || batChangBaoTime == -1) {
            return -1;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(d1);
        c.add(Calendar.MONTH, batChangBaoTime);
        // Whole days from the rtc date to start plus warranty months, truncated toward zero;
        // negative once that date has passed.
        long i = (c.getTime().getTime() - d2.getTime())
                / (1000 * 60 * 60 * 24);
        return (int) i;
    }

    /**
     * Start date plus batChangBaoTime months, or null without a start date or with negative
     * months; getEffeDate uses it to split the warranty from the later part.
     */
    public Date getFactoryDate() {
        Date d1 = getStDate();
        if (d1 == null || getBatChangBaoTime() < 0) {
            return null;
        } else {
            Calendar c = Calendar.getInstance();
            c.setTime(d1);
            c.add(Calendar.MONTH, batChangBaoTime);
            return c.getTime();
        }
    }


	public String getBasisMin() {
		return basisMin;
	}


	public void setBasisMin(String basisMin) {
		this.basisMin = basisMin;
	}


	public String getBasisMax() {
		return basisMax;
	}


	public void setBasisMax(String basisMax) {
		this.basisMax = basisMax;
	}


	public String getChargeVol() {
		return chargeVol;
	}


	public void setChargeVol(String chargeVol) {
		this.chargeVol = chargeVol;
	}


	public String getLastChargeVol() {
		return lastChargeVol;
	}


	public void setLastChargeVol(String lastChargeVol) {
		this.lastChargeVol = lastChargeVol;
	}


	public String getBatMaxVol() {
		return batMaxVol;
	}


	public void setBatMaxVol(String batMaxVol) {
		this.batMaxVol = batMaxVol;
	}


	public String getLastBatMaxVol() {
		return lastBatMaxVol;
	}


	public void setLastBatMaxVol(String lastBatMaxVol) {
		this.lastBatMaxVol = lastBatMaxVol;
	}


	public String getLockVol() {
		return lockVol;
	}


	public void setLockVol(String lockVol) {
		this.lockVol = lockVol;
	}


	public String getLockCur() {
		return lockCur;
	}


	public void setLockCur(String lockCur) {
		this.lockCur = lockCur;
	}


	public String getLockDate() {
		return lockDate;
	}


	public void setLockDate(String lockDate) {
		this.lockDate = lockDate;
	}


	public int getUseType() {
		return useType;
	}


	public void setUseType(int useType) {
		this.useType = useType;
	}


	public String getBatTemp() {
		return batTemp;
	}


	public void setBatTemp(String batTemp) {
		this.batTemp = batTemp;
	}


	public String getInTemp1() {
		return inTemp1;
	}


	public void setInTemp1(String inTemp1) {
		this.inTemp1 = inTemp1;
	}


	public String getMosTemp() {
		return mosTemp;
	}


	public void setMosTemp(String mosTemp) {
		this.mosTemp = mosTemp;
	}


	public String getBatNum() {
		return batNum;
	}


	public void setBatNum(String batNum) {
		this.batNum = batNum;
	}


	/**
	 * Builds a JSON snapshot of the stored fields under fixed key names, prints it to standard
	 * output and returns it; saveBattery stores this text. Gson adds null strings as JSON null.
	 * Only cell voltages 1 to 10 are included, and several keys use Chinese labels, which become
	 * part of the saved format.
	 */
	public   String getJsonString(){
    	JsonObject json =new JsonObject();
    	json.addProperty("batVersion", getBatVersion());
    	json.addProperty("bleVersion", getBleVersion());
    	json.addProperty("batOnOff", getBatOnOff());
    	json.addProperty("batTotalVol", getBatTotalVol());
    	json.addProperty("batTotalCur", getBatTotalCur());
    	json.addProperty("mode", getMode());
    	json.addProperty("batSN", getBatSN());
    	json.addProperty("tempRatio", getTempRatio());
    	json.addProperty("curRatio", getCurRatio());
    	json.addProperty("tryout", getTryout());
    	json.addProperty("startDate", getStartDateString());
    	json.addProperty("endDate", getEedDateString());
    	json.addProperty("rtc", getRtcString());
    	json.addProperty("nowDate", getNowDateString());
    	json.addProperty("ativationState", getAtivationState());
    	json.addProperty("districtCode", getDistrictCode());
    	json.addProperty("serialNumber", getSerialNumber());
    	json.addProperty("hwVersion", getHwVerString());
    	json.addProperty("randomMonth", getRandomMonth());
		json.addProperty("batVol", getBatVol());
		json.addProperty("batType", getBatType());
		json.addProperty("batShape", getBatShape());
		json.addProperty("batCur", getBatCur());
    	json.addProperty("batChangBaoTime", getBatChangBaoTime());
		json.addProperty("lockData", getLockDataString());
		json.addProperty("changState", getChangState());
		json.addProperty("mosStatus", getMosStatus());
		json.addProperty("codes", getCodes());
		json.addProperty("tempCode", getTempCode());
		json.addProperty("prestoreMonth", getPrestoreMonth());
		json.addProperty("eachBatVol", getEachBatVol());
		json.addProperty("useType", getUseType());
		json.addProperty("basisMax", getBasisMax());
		json.addProperty("basisMin", getBasisMin());
		json.addProperty("batTemp", getBatTemp());
		json.addProperty("mosTemp", getMosTemp());
		json.addProperty("inTemp1", getInTemp1());
		json.addProperty("inTemp2", getInTemp2());
		json.addProperty("batVol1", getBatVol1());
		json.addProperty("batVol2", getBatVol2());
		json.addProperty("batVol3", getBatVol3());
		json.addProperty("batVol4", getBatVol4());
		json.addProperty("batVol5", getBatVol5());
		json.addProperty("batVol6", getBatVol6());
		json.addProperty("batVol7", getBatVol7());
		json.addProperty("batVol8", getBatVol8());
		json.addProperty("batVol9", getBatVol9());
		json.addProperty("batVol10", getBatVol10());
		json.addProperty("canShare", getCanShare());
		json.addProperty("bleMac", getBleMac());
		json.addProperty("reserveDate", getReserveDate());
		json.addProperty("paraNo", getParaNo());
		json.addProperty("sub", getSubUpdateInfo());
		json.addProperty("needTiming", isNeedTiming());
		json.addProperty("batTotalCur1", getBatTotalCur1());
    	json.addProperty("historyBatTemp", getHistoryBatTemp());
    	json.addProperty("historyMosTemp", getHistoryMosTemp());
    	json.addProperty("historyMaxCur", getHistoryMaxCur());
    	json.addProperty("historyHighVol", getHistoryHighVol());
    	json.addProperty("historyLowVol", getHistoryLowVol());
        // Byte arrays are stored as hex text through ByteUtils.toHexString.
        json.addProperty("R起始", ByteUtils.toHexString(getBeforeRechargeStartDate(), ""));
        json.addProperty("R结束", ByteUtils.toHexString(getBeforeRechargeEndDate(), ""));
        json.addProperty("C起始", ByteUtils.toHexString(getBeforeCalibrationStartDate(), ""));
        json.addProperty("C结束", ByteUtils.toHexString(getBeforeCalibrationEndDate(), ""));
        json.addProperty("data", ByteUtils.toHexString(getEppromData(), ""));
		json.addProperty("bleSaveBatPara",getBleSaveBatPara());
		json.addProperty("marker", ByteUtils.toHexString(getRecMarker(),""));
		json.addProperty("tamper", getTamper());
		json.addProperty("batNum", getBatNum());
		json.addProperty("高压充电", getHighVol());
		json.addProperty("lockVol", getBatLockVol());
		json.addProperty("sensorPara", getSensorPara());
		json.addProperty("报警标志", getBatAlarmFlag());
		json.addProperty("imei", getImei());
    	System.out.println(json.toString());
		return json.toString();
    }

	/**
	 * Saves the JSON snapshot into the hardwareId of the stored device whose mac equals
	 * deviceAddress, then writes the whole list back. Nothing is saved before the battery version
	 * is known.
	 */
	public void saveBattery(Context context, String deviceAddress) {

        if(getBatVersion() == null)
            return;
        Logger.logDebug("Battery save"+deviceAddress+batVersion);
        int index = 0;
        List<AdvDevice> list = SettingsStore.loadDevices(context);
        // Stops at the first matching entry; when none matches, index ends equal to the list size.
        for (index = 0; index < list.size(); index++) {
            if (list.get(index).mac.equals(deviceAddress)) {
                list.get(index).hardwareId = getJsonString();
                break;
            }
        }
        // An empty list or no matching device logs a warning and skips the save.
        if (list == null || list.size() == 0 || index == list.size()) {
            Logger.logWarn("list 异常！！！！");
            return;
        }
        SettingsStore.saveDevices(list, context);
    }
	

}
