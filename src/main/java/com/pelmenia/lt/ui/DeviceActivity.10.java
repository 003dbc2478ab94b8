package com.pelmenia.lt.ui;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.text.TextUtils;
import com.clj.fastble.BleManager;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.pelmenia.lt.R;
import com.pelmenia.lt.bluetooth.BatteryPair;
import com.pelmenia.lt.bluetooth.BleOtaManager;
import com.pelmenia.lt.ui.admin.AdminFragment;
import com.pelmenia.lt.ui.admin.AuthorityFragment;
import com.pelmenia.lt.ui.admin.ControlFragment;
import com.pelmenia.lt.ui.admin.DeviceCheckFragment;
import com.pelmenia.lt.ui.admin.HomeFragment;
import com.pelmenia.lt.ui.admin.SettingsFragment;
import com.pelmenia.lt.ui.file.CurRatio;
import com.pelmenia.lt.util.ByteUtils;
import com.pelmenia.lt.util.Logger;
import java.util.List;

/**
 * Shares one BatteryPair and one BleOtaManager with its admin fragments. commandCount grows by one
 * for each call below, and connectStep sets how often the periodic branches run.
 */
public class DeviceActivity extends BaseActivity 
        implements AdminFragment.OnCommandListener,
        AuthorityFragment.OnFragmentInteractionListener,
        ControlFragment.ScanCallback,
        DeviceCheckFragment.CommandListener,
        HomeFragment.OnHomeInteractionListener,
        SettingsFragment.OnFragmentInteractionListener {

    private boolean autoConnect = true;
    private BleOtaManager bleCommander;
    private int connectStep = 0;

	private int bleUpdateState = 0;
    private int batUpdateState = 0;
    private int commandCount = 0;
    private int actionState = 0;

    /**
     * Holds a hex string, four code characters then an optional payload; see sendQueryCommands.
     */
    private String lastInput = "";
    private String lastCommand = "0";
    private int bleRetryCount = 0;
    private int pollCount = 0;
    private int lockState = 0;
    private int previousActionCode = 0;
    private int errorCount = 0;
    private int deviceCount = 0;
    private int soundCode = 0;

    AlertDialog dialog;

    private List<CurRatio> cachedCurRatios;
    private List<CurRatio> presetCurRatios;

    BatteryPair bleManager;

    private void checkActivation() {
		if(bleManager.getPrimaryBattery().getBatVersion() != null) {
			if (bleManager.getPrimaryBattery().getBatVersion().endsWith("CA") ||
					bleManager.getPrimaryBattery().getBatVersion().endsWith("GD")) {
				if (bleManager.getPrimaryBattery().getAtivationState() == 0) {
					// This runs on even connectStep values only (0, 2, 4…), and only while
					// getBatVol is exactly 0xFF (255) and getPrestoreMonth is 0.
					if (bleManager.getPrimaryBattery().getBatVol() == 0xFF &&
							bleManager.getPrimaryBattery().getPrestoreMonth() == 0 &&
							connectStep % 2 == 0) {
						Logger.logDebug("\u6ca1\u6fc0\u6d3b  \u6ca1\u53c2\u6570");
						byte[] sendBytes = bleManager.getPrimaryBattery().getActionCode(false);
						if (sendBytes != null && !bleManager.getPrimaryBattery().isNeedTiming()) {
							bleCommander.a(0x0393, sendBytes, sendBytes.length);
							commandCount++;
						}
					}
				} else {
					byte[] endDateBytes = bleManager.getPrimaryBattery().getEndDate();
					if (bleManager.getPrimaryBattery().getBatVol() == 0xFF &&
							endDateBytes != null && endDateBytes[0] > 0x18 && connectStep % 2 == 0 &&
							bleManager.getPrimaryBattery().getStDate() != null &&
							bleManager.getPrimaryBattery().geteDate() != null &&
							bleManager.getPrimaryBattery().getStDate().getTime() ==
									bleManager.getPrimaryBattery().geteDate().getTime()) {// 激活 无参数 没预测
						Logger.logDebug("\u6fc0\u6d3b  \u6ca1\u53c2\u6570  \u6ca1\u9884\u6d4b");
						byte[] sendBytes = bleManager.getPrimaryBattery().getActionCode(false);
						if (sendBytes != null && !bleManager.getPrimaryBattery().isNeedTiming()) {
							bleCommander.a(0x0393, sendBytes, sendBytes.length);
							commandCount++;
						}
					}
					// The timing call fires on multiples of 3 (0, 3, 6…), so on 0 and 6 it can
					// coincide with the even-step branch above.
					if (connectStep % 3 == 0 && bleManager.getPrimaryBattery().isNeedTiming()) {
						if (bleManager.getPrimaryBattery().getNowDate() != null) {
							bleCommander.a(bleManager.getPrimaryBattery().getNowDate());
							commandCount++;
						}
					}
				}
				// Moving bleUpdateState from 2 to 1 lets message 38 show once per transition. It
				// is held back while batUpdateState is 2.
				if (bleManager.getPrimaryBattery().getBleVersion() != null &&
						batUpdateState != 2 && bleUpdateState == 2) {
					bleUpdateState = 1;
					sendMessage(38, getResources().getString(R.string.str_tip_ble_update));
				}
			}
		}
		// This runs regardless of the branches above: after more than 8 polls with no battery
		// version, state is set to 1 and 0x0101 is called.
		if (pollCount > 8 && bleManager.getPrimaryBattery().getBatVersion() == null) {
			bleCommander.setState(1);
			bleCommander.a(0x0101,null,0);
			commandCount++;
		}
	}

	private void sendQueryCommands() {
		if (lastInput.length() >= 4) {
			commandCount++;
			byte[] tempData = ByteUtils.hexToBytes(lastInput);
			// The first two bytes form a big-endian code, and & 0xff stops a byte above 0x7F from
			// going negative. For example, 0x03 and 0x93 give (0x03 << 8) + 0x93 = 0x0393; without
			// the mask 0x93 would read as -109.
			int sendCode = ((tempData[0] & 0xff) << 8) + (tempData[1] & 0xff);
			if (tempData.length > 2) {
				// Characters from index 4 onward are the payload, after the four hex characters of
				// the code. Input of exactly four characters takes the null, 0 branch instead.
				byte[] tData = ByteUtils.hexToBytes(lastInput.substring(4));
				bleCommander.a(sendCode, tData, tData.length);
			} else {
				bleCommander.a(sendCode, null, 0);
			}
			bleCommander.u(sendCode);
			// lastInput is cleared only when lastCommand starts with "0". That is the initial
			// value, so by default a typed input is used once; any other lastCommand repeats it on
			// every call.
			if (lastCommand.startsWith("0")) {
				lastInput = "";
			}
		}
		commandCount++;
		bleCommander.a(925, null, 0);

		if (bleManager.getPrimaryBattery().getBatVersion() != null &&
				bleManager.getPrimaryBattery().getBatVersion().endsWith("GD")) {
			commandCount++;
			bleCommander.a(960, null, 0);
		}

		if (bleManager.getPrimaryBattery().getSensorPara() == null){
			commandCount++;
			bleCommander.a(1031,null, 0);
		}

		if (bleManager.getPrimaryBattery().getBatOnOff() != 0){
			bleCommander.a(898,null, 0);
			commandCount++;
			bleCommander.a(901,null, 0);
			commandCount++;
			bleCommander.a(897,null, 0);
			commandCount++;
		}
		bleCommander.a(899,null, 0);
		commandCount++;

		bleCommander.a(928,null, 0);
		commandCount++;

		bleCommander.a(958,null, 0);
		commandCount++;

		if (bleManager.getPrimaryBattery().getBatLockVol() == null) {
			bleCommander.a(550,null, 0);
			commandCount++;
		}
		if (bleManager.getPrimaryBattery().getReserveDate() == null){
			bleCommander.a(946, null, 0);
			commandCount++;
		}
		if (bleManager.getPrimaryBattery().getRecMarker() == null){
			bleCommander.a(956, null, 0);
			commandCount++;
		}

		if (bleManager.getPrimaryBattery().getBatSN() == null) {
			bleCommander.a(514,null, 0);
			commandCount++;
		}

		if (bleManager.getPrimaryBattery().getBatVersion() != null) {
			if (bleManager.getPrimaryBattery().getBatVersion().endsWith("PQ")) {
				bleCommander.a(961,null, 0);
				commandCount++;
				bleCommander.a(962,null, 0);
				commandCount++;
			}
		}

		if (bleManager.getPrimaryBattery().getCurRatio() != null &&
				cachedCurRatios != null && presetCurRatios != null) {
			// parseInt throws NumberFormatException unless getCurRatio is a plain decimal integer.
			int ratio = Integer.parseInt(bleManager.getPrimaryBattery().getCurRatio());
			if (bleManager.getPrimaryBattery().getBatType() != -1 &&
					bleManager.getPrimaryBattery().getBatCur() != -1 &&
					bleManager.getPrimaryBattery().getBatVol() != -1) {
				int curVal = bleManager.getPrimaryBattery().getBatCur();
				int volVal = bleManager.getPrimaryBattery().getBatVol();
				// Only the low four bits of type and shape take part in the match.
				int shapeVal = bleManager.getPrimaryBattery().getBatType() & 0x0f;
				int typeVal = bleManager.getPrimaryBattery().getBatShape() & 0x0f;
				boolean exists = false;
				// The cached list is checked only if the battery's exact vol, cur, type, shape and
				// ratio tuple appears in the preset list. With no such match, nothing below runs.
				for (CurRatio curRatio : presetCurRatios) {
					if (curRatio.getVol() == volVal &&
							curRatio.getCur() == curVal &&
							curRatio.getType() == typeVal &&
							curRatio.getShape() == shapeVal &&
							curRatio.getRatio() == ratio) {
						exists = true;
						break;
					}
				}
				if (exists) {
					for (CurRatio curRatio : cachedCurRatios) {
						if (curRatio.getVol() == volVal &&
								curRatio.getCur() == curVal &&
								curRatio.getType() == typeVal &&
								curRatio.getShape() == shapeVal &&
								curRatio.getRatio() != ratio) {
							// ratio is reassigned inside the loop, so later cached entries are
							// compared against the new value. A second entry with the same ratio
							// does not trigger another 0x0213 call.
							ratio = curRatio.getRatio();
							byte[] sendBytes = new byte[2];
							// The 0x0213 payload is low byte first: ratio 1000 (0x03E8) becomes
							// {0xE8, 0x03}. Bits above 0xFFFF are dropped.
							sendBytes[0] = (byte) (ratio & 0xFF);
							sendBytes[1] = (byte) ((ratio >> 8) & 0xFF);
							bleCommander.a(0x0213, sendBytes, sendBytes.length);
						}
					}
				}
			}
		} else {
			// Both lists are loaded lazily here, so the ratio comparison above can only start on a
			// later call.
			if (cachedCurRatios == null || presetCurRatios == null) {
				cachedCurRatios = loadCurRatio(DeviceActivity.this);
				presetCurRatios = loadCurRatioError(DeviceActivity.this);
			}
		}

		bleCommander.a(1030,null, 0);
		commandCount++;

		if (bleManager.getPrimaryBattery().getLockData() == null) {
			bleCommander.a(933,null, 0);
			commandCount++;
		} else if (bleManager.getPrimaryBattery().getBatVersion() != null) {
			if (bleManager.getPrimaryBattery().getBatVersion().endsWith("CA") ||
					bleManager.getPrimaryBattery().getBatVersion().endsWith("GD")) {
				if (!bleManager.getPrimaryBattery().checkVersion()){
					return;
				}
				byte[] lockData = bleManager.getPrimaryBattery().getLockData();
				if (lockState == 0 && lockData != null && lockData.length > 1) {
					if (lockData[0] == 1) {
						lockState = 1;
					}
				}
			}
		}
	}

    private void sendPendingQueries() {
		// Most calls below happen only while their field still reads null or -1, so repeated runs
		// stop asking once a value is present.
		if (bleManager.getPrimaryBattery().getPingFlag() == -1) {
			byte[] sendBytes = new byte[1];
			sendBytes[0] = 1;
			bleCommander.a(1029, sendBytes, 1);
			commandCount++;
		}
		if (connectStep % 2 == 0) {
			bleCommander.a(515, null, 0);
			commandCount++;
		}
		// 0x049E is repeated either while the BLE version is unknown or once bleRetryCount exceeds
		// 2.
		if (bleManager.getPrimaryBattery().getBleVersion() == null || bleRetryCount > 2) {
			bleCommander.a(0x049E, null, 0);
			commandCount++;
		}

		if (bleManager.getPrimaryBattery().getBatVersion() != null && bleManager.getPrimaryBattery().getBatVersion().endsWith("GD")) {
			if (bleManager.getPrimaryBattery().getImei() == null){
				bleCommander.a(561, null, 0);
				commandCount++;
			}
		}

		bleCommander.a(920, null, 0);
		commandCount++;

		if (bleManager.getPrimaryBattery().getBleSaveBatPara() == null){
			bleCommander.a(1028, null, 0);
			commandCount++;
		}

		bleCommander.a(919, null, 0);
        commandCount++;

		if (bleManager.getPrimaryBattery().getMode() == -1) {

			bleCommander.a(922, null, 0);
			commandCount++;

		}

		if (bleManager.getPrimaryBattery().getEndDate() == null){

			bleCommander.a(923, null, 0);
			commandCount++;

		}

		if (bleManager.getPrimaryBattery().getRtc() == null) {

			bleCommander.a(904, null, 0);
			commandCount++;

		}

		if (bleManager.getPrimaryBattery().getStartDate() == null){

			bleCommander.a(902, null, 0);
			commandCount++;

		}

		if (bleManager.getPrimaryBattery().getBatChangBaoTime() == -1) {

			bleCommander.a(941, null, 0);
			commandCount++;

		}

		if (bleManager.getPrimaryBattery().getSerialNumber() == null) {

			bleCommander.a(918, null, 0);
			commandCount++;

		}

		if (bleManager.getPrimaryBattery().getDistrictCode() == null) {

			bleCommander.a(908, null, 0);
			commandCount++;

		}

		// Only one of 535 and 934 is called per run; 535 wins when getPrestoreMonth is -2 and
		// getBleSubVersion is 0 or above 105.
		if (bleManager.getPrimaryBattery().getPrestoreMonth() == -2 &&
				(bleManager.getPrimaryBattery().getBleSubVersion() == 0 ||
					bleManager.getPrimaryBattery().getBleSubVersion() > 105)) {
			bleCommander.a(535, null, 0);
			commandCount++;
		} else if (bleManager.getPrimaryBattery().getHwVersion() == null) {
			bleCommander.a(934, null, 0);
			commandCount++;
		}

		if (bleManager.getPrimaryBattery().getCurRatio() == null){
			bleCommander.a(931,null, 0);
			commandCount++;
		}

		if (bleManager.getPrimaryBattery().getTempRatio() == null){
			bleCommander.a(932,null, 0);
			commandCount++;
		}

		// The MX and CA/GD suffixes exclude each other, so 542 and 954 are called at most once per
		// run.
		if (bleManager.getPrimaryBattery().getBatVersion() != null) {
			if (bleManager.getPrimaryBattery().getBatVersion().endsWith("MX")) {
				if (BatteryPair.getInstance().getPrimaryBattery().getBatCurOverTimer() == null) {
					bleCommander.a(542, null, 0);
					commandCount++;
				}
				bleCommander.a(961,null, 0);
				commandCount++;

				bleCommander.a(962,null, 0);
				commandCount++;

				if (bleManager.getPrimaryBattery().getTamper() == -1) {
					bleCommander.a(954, null, 0);
					commandCount++;
				}
			}
		}
		if (bleManager.getPrimaryBattery().getBatVersion() != null) {
			if (bleManager.getPrimaryBattery().getBatVersion().endsWith("CA") ||
					bleManager.getPrimaryBattery().getBatVersion().endsWith("GD")) {
				if (BatteryPair.getInstance().getPrimaryBattery().getBatCurOverTimer() == null) {
					bleCommander.a(542, null, 0);
					commandCount++;
				}
				if (bleManager.getPrimaryBattery().getBasisMin() == null) {
					bleCommander.a(950,null, 0);
					commandCount++;
				}
				if (bleManager.getPrimaryBattery().getUseType() == -1) {
					bleCommander.a(948, null, 0);
					commandCount++;
				}

                boolean needVerify = false;
                if (bleManager.getPrimaryBattery().checkVersion()){
                    if (bleManager.getPrimaryBattery().getSerialNumber() != null){
                        needVerify = true;
                    }
                }
                if (needVerify){
                    // A password is not generated while a dialog is showing. A null result from
                    // genPassword reports message 100 instead of calling 942.
                    if (bleManager.getPrimaryBattery().getBatCheckPassword() == -1 && (dialog == null || !dialog.isShowing())) {
		                String password = findPassword(DeviceActivity.this,bleManager.getPrimaryBattery().getSerialNumber());
		                byte[] sendByte = bleManager.getPrimaryBattery().genPassword(1,password);
                        if (sendByte == null) {
                            sendMessage(100, getResources().getString(R.string.str_tips_data_error));
                        } else {
                            bleCommander.a(942, sendByte, sendByte.length);
                            commandCount++;
                        }
                    }
                    if (bleManager.getPrimaryBattery().getTpCycle() == -1) {
                        bleCommander.a(952, null, 0);
                        commandCount++;
                    }
                }

				if (bleManager.getPrimaryBattery().getTamper() == -1) {
					bleCommander.a(954, null, 0);
					commandCount++;
				}

			}
		}

		if (bleManager.getPrimaryBattery().getBatVersion() != null &&
				bleManager.getPrimaryBattery().getBatVersion().endsWith("GD") &&
				bleManager.getPrimaryBattery().getNetState() == null ) {
			bleCommander.a(960, null, 0);
			commandCount++;
		}

        Logger.logDebug("mSendNum: " + connectStep);
        // Past step 3 with actionState 0, autoConnect is turned off. The loading view is dismissed
        // on the UI thread, as Android views must only be touched there.
        if (connectStep > 3 && actionState == 0) {
			autoConnect = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissLoading();
                }
            });
		}
	}

    private void buildStatusText() {
        Resources res = getResources();
        StringBuilder displaySb = new StringBuilder();
        StringBuilder stateSb = new StringBuilder();
        StringBuilder batteryTempSb = new StringBuilder();
        StringBuilder batteryTempTitleSb = new StringBuilder();
        StringBuilder actionCodeSb = new StringBuilder();
        StringBuilder actionCodeTitleSb = new StringBuilder();
        StringBuilder batteryVolSb = new StringBuilder();
        StringBuilder batteryTotalSb = new StringBuilder();

        int mosStatus = bleManager.getPrimaryBattery().getMosStatus();
        // -1 means no MOS status, which leaves two blank lines.
        if (mosStatus != -1) {
            stateSb.append("     ");
            stateSb.append(res.getString(R.string.str_chang_state)).append("   ");
            stateSb.append(res.getString(R.string.str_chang_state_dischang)).append("   ");
            stateSb.append("HCC_S ").append(" TCC_S ").append(" CCC_S").append(" LVC_S ").append("\r\n");
            // Bit 0x80 picks the charge or discharge label for the first column. Bits 0x10, 0x08,
            // 0x04, 0x02 and 0x01 fill the next five columns in order; 0x40 and 0x20 are not
            // shown. For example, 0x91 gives the charge label, then on, off, off, off, on.
            if ((mosStatus & 0x80) == 0x80) {
                stateSb.append("                ").append(res.getString(R.string.str_chang_state_chang));
            } else {
                stateSb.append("                ").append(res.getString(R.string.str_chang_state_dischang));
            }
            if ((mosStatus & 0x10) == 0x10) {
                stateSb.append("     ").append(res.getString(R.string.str_on));
            } else {
                stateSb.append("     ").append(res.getString(R.string.str_off));
            }
            if ((mosStatus & 0x08) == 0x08) {
                stateSb.append("     ").append(res.getString(R.string.str_on));
            } else {
                stateSb.append("     ").append(res.getString(R.string.str_off));
            }
            if ((mosStatus & 0x04) == 0x04) {
                stateSb.append("     ").append(res.getString(R.string.str_on));
            } else {
                stateSb.append("     ").append(res.getString(R.string.str_off));
            }
            if ((mosStatus & 0x02) == 0x02) {
                stateSb.append("     ").append(res.getString(R.string.str_on));
            } else {
                stateSb.append("     ").append(res.getString(R.string.str_off));
            }
            if ((mosStatus & 0x01) == 0x01) {
                stateSb.append("     ").append(res.getString(R.string.str_on)).append("\r\n");
            } else {
                stateSb.append("     ").append(res.getString(R.string.str_off)).append("\r\n");
            }
        } else {
            stateSb.append("").append("\r\n");
            stateSb.append("\r\n");
        }

		if (bleManager.getPrimaryBattery().getBatTotalCur() != null) {
			batteryTempSb.append("                ").append(res.getString(R.string.str_current));
			batteryTempTitleSb.append("                ").append(bleManager.getPrimaryBattery().getBatTotalCur());
		} else {
			batteryTempSb.append("").append("                    ");
			batteryTempTitleSb.append("").append("                    ");
		}
		if (bleManager.getPrimaryBattery().getBatTemp() != null) {
			batteryTempSb.append("    ").append(res.getString(R.string.str_battery_temp)).append("    ");
			batteryTempSb.append(res.getString(R.string.str_motherboard_temp)).append("    ");
			batteryTempSb.append(res.getString(R.string.str_in_temp)).append("1    ").append(res.getString(R.string.str_in_temp)).append("2 ").append("\r\n");

			batteryTempTitleSb.append("        ").append(bleManager.getPrimaryBattery().getBatTemp());
			batteryTempTitleSb.append("        ").append(bleManager.getPrimaryBattery().getMosTemp());
			batteryTempTitleSb.append("        ").append(bleManager.getPrimaryBattery().getInTemp1());
			batteryTempTitleSb.append("        ").append(bleManager.getPrimaryBattery().getInTemp2()).append("\r\n");
		} else {
			batteryTempSb.append("").append("\r\n");
			batteryTempTitleSb.append("").append("\r\n");
		}

        if (bleManager.getPrimaryBattery().getCodes() != null) {
            actionCodeSb.append("                ").append(res.getString(R.string.str_last_action_code)).append("    ").append(res.getString(R.string.str_last_sound_code)).append("    ");
			actionCodeSb.append(res.getString(R.string.str_previous_action_code)).append("    ").append(res.getString(R.string.str_previous_sound_code)).append("    ");
            actionCodeSb.append(res.getString(R.string.str_self_checking_code)).append("\r\n");

            byte[] data = ByteUtils.hexToBytes(bleManager.getPrimaryBattery().getCodes());
            if (data != null && data.length > 1) {
                byte[] showByte = new byte[4];
                showByte[0] = data[0];
                showByte[1] = data[1];

                // 值变化时保留上一次的值
                if (deviceCount != data[0]) {
                    // data[0] is sign-extended, so 0x90 is stored and shown as -112.
                    // previousActionCode changes only when the value changes: readings 5, 5, 7
                    // leave it 0 until 7 arrives, then 5.
                    previousActionCode = deviceCount;
                    deviceCount = data[0];
                }
                showByte[2] = (byte) previousActionCode;
                if (data.length > 1) {
                    if (soundCode != data[1]) {
                        errorCount = soundCode;
                        soundCode = data[1];
                    }
                }
                showByte[3] = (byte) errorCount;
                bleManager.setShowCode(ByteUtils.toHexString(showByte,""));
                actionCodeTitleSb.append("                ").append(previousActionCode).append("            ").append(errorCount).append("        ").append(deviceCount);
                actionCodeTitleSb.append("            ").append(soundCode).append("        ");
                // The self-check value and its line break are appended only when the codes hold at
                // least three bytes.
                if (data.length > 2) {
                    actionCodeTitleSb.append((int) data[2]).append("\r\n");
                }
            }
        }

		if (bleManager.getPrimaryBattery().getBatTotalVol() != null) {
			batteryVolSb.append("\r\n");
			batteryVolSb.append("                bat10    bat9    bat8    bat7    bat6");
			batteryVolSb.append("\r\n");

			// The column labelled bat10 shows getBatVol1, and so on downward; the second row maps
			// bat5 to getBatVol6.
			batteryVolSb.append("                ").append(bleManager.getPrimaryBattery().getBatVol1());
			batteryVolSb.append("    ").append(bleManager.getPrimaryBattery().getBatVol2());
			batteryVolSb.append("    ").append(bleManager.getPrimaryBattery().getBatVol3());
			batteryVolSb.append("    ").append(bleManager.getPrimaryBattery().getBatVol4());
			batteryVolSb.append("    ").append(bleManager.getPrimaryBattery().getBatVol5());
			batteryVolSb.append("\r\n");

			batteryVolSb.append("                bat5    bat4    bat3    bat2    bat1");
			batteryVolSb.append("\r\n");

			batteryVolSb.append("                ").append(bleManager.getPrimaryBattery().getBatVol6());
			batteryVolSb.append("    ").append(bleManager.getPrimaryBattery().getBatVol7());
			batteryVolSb.append("    ").append(bleManager.getPrimaryBattery().getBatVol8());
			batteryVolSb.append("    ").append(bleManager.getPrimaryBattery().getBatVol9());
			batteryVolSb.append("    ").append(bleManager.getPrimaryBattery().getBatVol10());
			batteryVolSb.append("\r\n");

			batteryTotalSb.append("\r\n");
			batteryTotalSb.append("                               Total(").append(bleManager.getPrimaryBattery().getBatTotalVol()).append("V)");
		}

        // batteryTotalSb is appended before batteryVolSb, so the total line comes above the cell
        // table.
        displaySb.append(stateSb).append(batteryTempSb).append(batteryTempTitleSb).append(actionCodeSb).append(actionCodeTitleSb).append(batteryTotalSb).append(batteryVolSb);
        String otherVolSb = null;
        String otherVolTitle = null;
        if (bleManager.getPrimaryBattery().getMosVol() != null) {
            otherVolSb = "\r\n                MOSVol";
            otherVolTitle = "\r\n                " + bleManager.getPrimaryBattery().getMosVol();
        }

		// High and low voltages are hidden only when both are null or both read exactly "0.00".
		if (bleManager.getPrimaryBattery().getParaVol1() != null && bleManager.getPrimaryBattery().getParaVol2() != null &&
				(!bleManager.getPrimaryBattery().getParaVol1().equals("0.00") || !bleManager.getPrimaryBattery().getParaVol2().equals("0.00"))) {
			if (otherVolSb != null) {
				otherVolSb += "    HighVol    LowVol";
				otherVolTitle += "    " + bleManager.getPrimaryBattery().getParaVol1() + "    " + bleManager.getPrimaryBattery().getParaVol2();
			} else {
				otherVolSb = "\r\n                HighVol    LowVol";
				otherVolTitle = "\r\n                " + bleManager.getPrimaryBattery().getParaVol1() + "    " + bleManager.getPrimaryBattery().getParaVol2();
			}
		}

		// && binds tighter than ||, so a version ending in GD is enough on its own. The other path
		// needs both temps set, a non-MX version, and getBatVer not "1", "2", "3", "5" or "6".
		if (bleManager.getPrimaryBattery().getAnodeTemp() != null && bleManager.getPrimaryBattery().getCathodeTemp() != null
				&& bleManager.getPrimaryBattery().getBatVersion() != null && !bleManager.getPrimaryBattery().getBatVersion().endsWith("MX")
				&& !bleManager.getPrimaryBattery().getBatVer().equals("1") && !bleManager.getPrimaryBattery().getBatVer().equals("2")
				&& !bleManager.getPrimaryBattery().getBatVer().equals("3") && !bleManager.getPrimaryBattery().getBatVer().equals("5")
				&& !bleManager.getPrimaryBattery().getBatVer().equals("6")
				|| bleManager.getPrimaryBattery().getBatVersion() != null && bleManager.getPrimaryBattery().getBatVersion().endsWith("GD")) {
			if (otherVolSb != null) {
				otherVolSb += "    P temp     N temp";
				otherVolTitle += "    " + bleManager.getPrimaryBattery().getAnodeTemp() + "    " + bleManager.getPrimaryBattery().getCathodeTemp();
			} else {
				otherVolSb = "\r\n                P temp    N temp";
				otherVolTitle = "\r\n                " + bleManager.getPrimaryBattery().getAnodeTemp() + "    " + bleManager.getPrimaryBattery().getCathodeTemp();
			}
		}

        if (otherVolSb != null && otherVolTitle != null) {
            displaySb.append(otherVolSb).append(otherVolTitle);
        }
		displaySb.append("\r\n");

		sendMessage(54, displaySb.toString());
    }

    private void startScan() {
		String serverName = "RDG";
		String[] serverNames;
		if (TextUtils.isEmpty(serverName)) {
			serverNames = null;
		} else {
			// The name filter is a comma-separated list, so "RDG" yields a single entry.
			serverNames = serverName.split(",");
		}
		BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder()
				.setServiceUuids(null)
				.setDeviceName(true, serverNames)
				.setDeviceMac(null)
				.setAutoConnect(false)
				.setScanTimeOut(0L)
				.build();
		// The rule is stored in the BleManager singleton and used by scans started after this
		// call.
		BleManager.getInstance().initScanRule(scanRule);
	}

}
