package za.co.tellalix.bacs.net.mlm;
import java.util.ArrayList;
import java.util.Vector;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlRootElement;
import za.co.tellalix.bacs.net.McuUtils.Version.Hardware;
import za.co.tellalix.bacs.net.data.FanCoilPdo2;
import za.co.tellalix.bacs.net.data.Sdo;
import za.co.tellalix.bacs.net.data.SdoHelper;
import za.co.tellalix.bacs.net.event.ConnectionStateListener;
import za.co.tellalix.bacs.net.message.McCommsManager;
import za.co.tellalix.tools.Worker;
import za.co.tellalix.tools.r;

/**
 * JAXB writes this class's properties in alphabetical order.
 */
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@XmlRootElement
public class MasterController extends Worker implements Channel.ChannelUpdateEventListener, Channel.ChannelRequestEventListener, McCommsManager.McCommsUpdateEventListener, ConnectionStateListener {


    /**
     * For each zone whose master host node is a FanCoilNode, this requests the fan coil settings
     * and the matching wall stat writes. Zones hosted by any other node type are skipped. Returns
     * true if at least one zone was a fan coil, and false for an empty list.
     */
    public boolean doFanCoilConfiguration(boolean doWallStat, ArrayList<Zone> zones, boolean heat, boolean cool, boolean changeover, boolean fanAuto, boolean dehum, boolean singleDirOnly, boolean singleSpeedOnly, boolean lowSpeed,
                                             boolean highSpeed, FanCoilPdo2.ControlMode automaticMode, FanCoilPdo2.ControlMode modbusMode, FanCoilPdo2.ControlMode autoModeWithZoneSp, int setpoint, int minTemp, int maxTemp,
                                             int lowSpeedVal, int highSpeedVal, int valveMin, int valveMax, int boostTime, int shutdownTime, int startupTime, double modbusScale, String modbusLabel, boolean filterMonitor,
                                             boolean zoneSharing, int sharingTimeOn, int sharingTimeOff, boolean diTimedStartStopEnable, boolean zuScheduleEnable, int zuSchedule, double pGain, double iGain,
                                             int gainScale, int modbusFail, String modbusFailLabel, FanCoilPdo2.ControlMode controlMode, int fanMinimum) {
        boolean anyConfigured = false;
        for (Zone zone : zones) {

            Node node = zone.gextMasterHostNode();
            if (node instanceof FanCoilNode) {
                FanCoilNode fcuNode = (FanCoilNode) node;
                FanCoilWallStatNode fcuZoneWallStat = null;
                // fcuCompartment may be null. The wall stat then stays null and every wall-stat
                // write below is skipped.
                FanCoilNodeGroup fcuCompartment = (FanCoilNodeGroup)zone.gextNodeGroupContainingNode(fcuNode);
                if(fcuCompartment != null) fcuZoneWallStat = fcuCompartment.gextFanCoilWallStatNode();

                requestSdoRequestSingleWrite(fcuNode, 60, 1, Integer.valueOf(lowSpeedVal));
                requestSdoRequestSingleWrite(fcuNode, 60, 2, Integer.valueOf(highSpeedVal));
                requestSdoRequestSingleWrite(fcuNode, 61, 1, Integer.valueOf(valveMin));
                requestSdoRequestSingleWrite(fcuNode, 61, 2, Integer.valueOf(valveMax));
                requestSdoRequestSingleWrite(fcuNode, 64, 1, Boolean.valueOf(lowSpeed));
                requestSdoRequestSingleWrite(fcuNode, 64, 2, Boolean.valueOf(highSpeed));
                requestSdoRequestSingleWrite(fcuNode, 77, 1, Boolean.valueOf(heat));
                requestSdoRequestSingleWrite(fcuNode, 77, 2, Boolean.valueOf(cool));
                requestSdoRequestSingleWrite(fcuNode, 77, 3, Boolean.valueOf(changeover));
                // Subindex 4 carries fanAuto only while dehum is on; with dehum off it is forced
                // to false. The raw dehum value goes separately to index 64 subindex 3.
                requestSdoRequestSingleWrite(fcuNode, 77, 4, Boolean.valueOf(dehum ? fanAuto : false));
                // Subindex 5 is always the inverse of cool, so it cannot be set on its own.
                requestSdoRequestSingleWrite(fcuNode, 77, 5, Boolean.valueOf(!cool));
                requestSdoRequestSingleWrite(fcuNode, 77, 6, Boolean.valueOf(singleDirOnly));
                requestSdoRequestSingleWrite(fcuNode, 77, 7, Boolean.valueOf(singleSpeedOnly));

                requestSdoRequestSingleWrite(fcuNode, 87, 1, automaticMode);
                requestSdoRequestSingleWrite(fcuNode, 73, 1, modbusMode);
                requestSdoRequestSingleWrite(fcuNode, 74, 1, autoModeWithZoneSp);
                requestSdoRequestSingleWrite(fcuNode, 88, 1, Integer.valueOf(setpoint));
                requestSdoRequestSingleWrite(fcuNode, 75, 1, Integer.valueOf(minTemp));
                requestSdoRequestSingleWrite(fcuNode, 76, 1, Integer.valueOf(maxTemp));
                requestSdoRequestSingleWrite(fcuNode, 78, 1, Integer.valueOf(boostTime));
                requestSdoRequestSingleWrite(fcuNode, 86, 1, Integer.valueOf(shutdownTime));
                requestSdoRequestSingleWrite(fcuNode, 86, 2, Integer.valueOf(startupTime));
                requestSdoRequestSingleWrite(fcuNode, 84, 1, Double.valueOf(modbusScale));
                requestSdoRequestSingleWrite(fcuNode, 84, 2, modbusLabel);
                requestSdoRequestSingleWrite(fcuNode, 64, 3, Boolean.valueOf(dehum));
                requestSdoRequestSingleWrite(fcuNode, 13, 2, Boolean.valueOf(filterMonitor));
                requestSdoRequestSingleWrite(fcuNode, 13, 7, Boolean.valueOf(zoneSharing));
                // With zone sharing, the fan coil always gets subindices 1 and 3 of index 13 set
                // true and any wall stat gets them set false, whatever doWallStat says.
                if (zoneSharing) {
                    requestSdoRequestSingleWrite(fcuNode, 13, 1, Boolean.valueOf(true));
                    requestSdoRequestSingleWrite(fcuNode, 13, 3, Boolean.valueOf(true));
                    if (fcuZoneWallStat != null) {
                        requestSdoRequestSingleWrite(fcuZoneWallStat, 13, 1, Boolean.valueOf(false));
                        requestSdoRequestSingleWrite(fcuZoneWallStat, 13, 3, Boolean.valueOf(false));
                    }

                    requestSdoRequestSingleWrite(fcuNode, 85, 1, Integer.valueOf(sharingTimeOn));
                    requestSdoRequestSingleWrite(fcuNode, 85, 2, Integer.valueOf(sharingTimeOff));
                    requestSdoRequestSingleWrite(fcuNode, 85, 3, Boolean.valueOf(diTimedStartStopEnable));
                    requestSdoRequestSingleWrite(fcuNode, 85, 4, Boolean.valueOf(zuScheduleEnable));
                    if (zuScheduleEnable) {
                        // one schedule flag per bit of zuSchedule
                        for (int i = 0; i < 6; ++i) {
                            // Each of the low six bits of zuSchedule becomes one boolean at
                            // subindex bit+1 of index 90, and higher bits are ignored. For
                            // example, zuSchedule = 5 (binary 101) writes true to subindices 1 and
                            // 3 and false to 2, 4, 5 and 6.
                            requestSdoRequestSingleWrite(fcuNode, 90, i + 1, Boolean.valueOf((zuSchedule & 1 << i) != 0));
                        }

                    }

                    Sdo pidSdo = fcuNode.getSdoList().getSdoByIndex(91);
                    // PID gains are written only when index 91 exists in this node's SDO list and
                    // its wasUpdated flag is not FALSE; a null flag still allows the write. This
                    // happens only in the zone-sharing branch.
                    if ((pidSdo != null) && (!Boolean.FALSE.equals(pidSdo.wasUpdated))) {
                        requestSdoRequestSingleWrite(fcuNode, 91, 1, Double.valueOf(pGain));
                        requestSdoRequestSingleWrite(fcuNode, 91, 2, Double.valueOf(iGain));
                        requestSdoRequestSingleWrite(fcuNode, 91, 3, Integer.valueOf(gainScale));
                    }

                } else {
                    // Without zone sharing, subindices 1 and 3 of index 13 are set true on exactly
                    // one device. If doWallStat is false, that device is the fan coil. If
                    // doWallStat is true and the group has a wall stat, it is the wall stat. If
                    // doWallStat is true but there is no wall stat, it falls back to the fan coil.
                    if (!doWallStat) {
                        requestSdoRequestSingleWrite(fcuNode, 13, 1, Boolean.valueOf(true));
                        requestSdoRequestSingleWrite(fcuNode, 13, 3, Boolean.valueOf(true));
                        if (fcuZoneWallStat != null) {
                            requestSdoRequestSingleWrite(fcuZoneWallStat, 13, 1, Boolean.valueOf(false));
                            requestSdoRequestSingleWrite(fcuZoneWallStat, 13, 3, Boolean.valueOf(false));
                        }
                    } else if (fcuZoneWallStat != null) {
                        requestSdoRequestSingleWrite(fcuNode, 13, 1, Boolean.valueOf(false));
                        requestSdoRequestSingleWrite(fcuNode, 13, 3, Boolean.valueOf(false));
                        requestSdoRequestSingleWrite(fcuZoneWallStat, 13, 1, Boolean.valueOf(true));
                        requestSdoRequestSingleWrite(fcuZoneWallStat, 13, 3, Boolean.valueOf(true));
                    } else {
                        requestSdoRequestSingleWrite(fcuNode, 13, 1, Boolean.valueOf(true));
                        requestSdoRequestSingleWrite(fcuNode, 13, 3, Boolean.valueOf(true));
                    }

                }

                if (fcuZoneWallStat != null) {
                    // The wall stat's index 13 subindex 2 is cleared in every branch; only the fan
                    // coil receives filterMonitor.
                    requestSdoRequestSingleWrite(fcuZoneWallStat, 13, 2, Boolean.valueOf(false));
                }

                requestSdoRequestSingleWrite(fcuNode, 83, 1, Integer.valueOf(modbusFail));
                if (fcuZoneWallStat != null) {
                    requestSdoRequestSingleWrite(fcuZoneWallStat, 87, 1, modbusFailLabel);
                }

                requestSdoRequestSingleWrite(fcuNode, 72, 1, controlMode);
                // fanMinimum is sent only for FanOnly and ManualFanAutoTemp. Other modes leave
                // index 65 unchanged on the device.
                if ((controlMode == FanCoilPdo2.ControlMode.FanOnly) || (controlMode == FanCoilPdo2.ControlMode.ManualFanAutoTemp)) {
                    requestSdoRequestSingleWrite(fcuNode, 65, 1, Integer.valueOf(fanMinimum));
                }

                if (fcuZoneWallStat != null) {
                    requestSdoRequestSingleWrite(fcuZoneWallStat, 72, 1, controlMode);
                    if ((controlMode == FanCoilPdo2.ControlMode.FanOnly) || (controlMode == FanCoilPdo2.ControlMode.ManualFanAutoTemp)) {
                        requestSdoRequestSingleWrite(fcuZoneWallStat, 65, 1, Integer.valueOf(fanMinimum));
                    }
                }

                if (!anyConfigured) {
                    anyConfigured = true;
                }

            }

        }
        return anyConfigured;
    }

    public ArrayList<DiffuserNode> getAllAutoZonedDiffusers() {
        // Every node of type Diffuser is cast to DiffuserNode, so that type must only ever hold
        // DiffuserNode instances.
        Vector<Node> allDiffusers = getAllNodesOfType(NodeType.NodeTypes.Diffuser);
        ArrayList<DiffuserNode> autoZonedDiffusers = new ArrayList<>();
        for(Node node : allDiffusers) {
            DiffuserNode diffuser = (DiffuserNode) node;
            if (diffuser.isAutoZoningEnabled()) {
                autoZonedDiffusers.add(diffuser);
            }
        }
        return autoZonedDiffusers;
    }

    /**
     * Only diffusers with auto zoning enabled are touched. Enabling writes the diffuser's loop
     * number to index 5; disabling writes 0. Index 67 is cleared in both cases.
     */
    public void doAutoZoneConfiguration(boolean enable) {
        ArrayList<DiffuserNode> autoZonedDiffusers = getAllAutoZonedDiffusers();
        for(Node node : autoZonedDiffusers) {
            DiffuserNode diffuser = (DiffuserNode) node;
            if (diffuser.isAutoZoningEnabled()) {
                if (enable) {
                    requestSdoRequestSingleWrite(diffuser, 5, 1, Integer.valueOf(diffuser.getLoopNo()));
                } else {
                    requestSdoRequestSingleWrite(diffuser, 5, 1, Integer.valueOf(0));
                }

                requestSdoRequestSingleWrite(diffuser, 67, 1, Boolean.valueOf(false));
            }
        }
    }

    /**
     * Builds errMsg from per-zone checks and runs doCO2ComfortConfiguration only when no check
     * failed and isAutoButton is non-null. isAutoButton is passed on as machineConnected.
     * dummyCO2minPPM is written as the setpoint and dummyCO2maxPPM as the deadband. anyEconomisers
     * is only ever set to true, and checked is only set when configuration runs. With an empty
     * zone list, no error is produced and the configuration still runs.
     */
    public void doCO2ComfortChecksAndEnableCO2(Integer dummyCO2minPPM, Integer dummyCO2maxPPM, r<String> errMsg, ArrayList<Zone> allZones,
                                               r<Boolean> anyEconomisers, Boolean isAutoButton, r<Boolean> checked) {
        errMsg.s("");
        int n1_anyEcons = 0;
        for( Zone zone : allZones ) {
            for ( Node node : zone.getAllNodesOfType(10) ) {
                DiffuserNode diffuser = (DiffuserNode) node;
                if (diffuser.getDiffuserType() == 0) {
                    // The economiser message is added once, for the first type-0 diffuser found
                    // across all zones, not once per diffuser.
                    if (n1_anyEcons == 0) {
                        n1_anyEcons = 1;
                        anyEconomisers.s(true);
                        errMsg.s(errMsg.g() + String.format("\r\n" + Messages.getString("MasterController.91") + " '%s' " + Messages.getString("MasterController.93") + " %d.\r\n" + Messages.getString("MasterController.96"), diffuser.getSerialNumber(), zone.getZoneId()));
                    }
                }
            }
            WallStatNode wallStat = zone.gextFirstWallstat();
            WallStatNode wallStatNode = null;
            if (wallStat != null) {
                if (wallStat.isCO2Capable()) {
                    wallStatNode = (WallStatNode)wallStat;
                    // A CO2-capable wall stat below firmware 4.08 is reported, and its CO2
                    // presence is not then checked. A missing or non-CO2-capable wall stat gives
                    // the same per-zone message as a missing sensor.
                    if (wallStatNode.getFirmwareRevisionAsDouble() < 4.08) {
                        errMsg.s(String.format(errMsg.g() + "\r\n" + Messages.getString("MasterController.3") + " '%s' " + Messages.getString("MasterController.107") + " %d.\r\n" + Messages.getString("MasterController.2"), wallStatNode.getSerialNumber(), zone.getZoneId()));
                    } else if (!wallStatNode.isCO2Present()) {
                        errMsg.s(errMsg.g() + "\r\n" + Messages.getString("MasterController.1") + " '" + zone.getZoneId() + "'.");
                    }
                } else {
                    errMsg.s(errMsg.g() + "\r\n" + Messages.getString("MasterController.1") + " '" + zone.getZoneId() + "'.");
                }
            } else {
                errMsg.s(errMsg.g() + "\r\n" + Messages.getString("MasterController.1") + " '" + zone.getZoneId() + "'.");
            }
            // A faulty sensor is reported in addition to any message above for the same zone.
            if ((wallStat != null) && (wallStat.isCO2SensorFaulty())) {
                errMsg.s(String.format("%s\r\nCO2 sensor faulty for Wallstat %s on Zone '%s'", errMsg.g(), wallStat.getSerialNumber(), zone.getZoneId() + ""));
            }
        }
        // Any accumulated text is wrapped in a heading and a footer. An empty result becomes null,
        // which callers see as "no error".
        if (!errMsg.g().equals("")) {
            errMsg.s(Messages.getString("MasterController.6") + ":" + errMsg.g() + "\n\r" + Messages.getString("MasterController.9") + "\r\n");
        } else {
            errMsg.s(null);
            if (isAutoButton != null) {
                boolean success = doCO2ComfortConfiguration(allZones, dummyCO2minPPM, dummyCO2maxPPM, isAutoButton);
                if (checked != null) {
                    checked.s(Boolean.valueOf(success));
                }
            }
        }
    }

    /**
     * This uses the same checks as the comfort variant, plus diffuser hardware and firmware
     * limits. Each diffuser limit is reported only once in total. Configuration always runs when
     * nothing failed, with no button gate.
     */
    public void doCO2VentCo2ChecksAndEnableCO2(Integer dummyMinCO2PPM, r<String> errMsg, ArrayList<Zone> allZones, r<Boolean> anyEconomisers, r<Boolean> checked) {
        errMsg.s("");
        int n1_anyEcons = 0;
        int n1_anyHWVer40 = 0;
        int n1_anyFWVer40 = 0;
        for( Zone zone : allZones ) {
            for (Node node : zone.getAllNodesOfType( 10 )) {
                DiffuserNode diffuser = (DiffuserNode)node;
                if (diffuser.getDiffuserType() == 0) {
                    if (n1_anyEcons == 0) {
                        n1_anyEcons = 1;
                        anyEconomisers.s(true);
                        errMsg.s(errMsg.g() + String.format("\r\n" + Messages.getString("MasterController.91") + " '%s' " + Messages.getString("MasterController.93") + " %d.\r\n" + Messages.getString("MasterController.96"), diffuser.getSerialNumber(), zone.getZoneId()));
                    }
                }
                // A null hardware revision counts as too old, in the same way as a value below
                // 4.0.
                if (((diffuser.getHwRevisionAsDouble() == null) || (diffuser.getHwRevisionAsDouble() < 4.0)) &&
                        (n1_anyHWVer40 == 0)) {
                    n1_anyHWVer40 = 1;
                    errMsg.s(String.format(errMsg.g() + "\r\nDiffuser hardware version must be '4.0' or greater for node '%s' " + Messages.getString("MasterController.86") + " %d.\r\n" + Messages.getString("MasterController.89"), node.getSerialNumber(), zone.getZoneId()));
                }
                if ((diffuser.getFirmwareRevisionAsDouble() < 40.0) && (n1_anyFWVer40 == 0)) {
                    n1_anyFWVer40 = 1;
                    errMsg.s(String.format(errMsg.g() + "\r\nDiffuser firmware version must be '40' or greater for node '%s' " + Messages.getString("MasterController.107") + " %d.\r\nSee 'Node Editor View' 'Diffuser/Identification/Device ID/FW Revision'", node.getSerialNumber(), zone.getZoneId()));
                }
            }
            WallStatNode wallStat = (WallStatNode)zone.gextFirstWallstat();
            WallStatNode wallStatNode = null;
            if (wallStat != null) {
                if (wallStat.isCO2Capable()) {
                    wallStatNode = (WallStatNode)wallStat;
                    if (wallStatNode.getFirmwareRevisionAsDouble() < 4.08) {
                        errMsg.s(String.format(errMsg.g() + "\r\n" + Messages.getString("MasterController.3") + " '%s' " + Messages.getString("MasterController.107") + " %d.\r\n" + Messages.getString("MasterController.2"), wallStatNode.getSerialNumber(), zone.getZoneId()));
                    } else if (!wallStatNode.isCO2Present()) {
                        errMsg.s(errMsg.g() + "\r\n" + Messages.getString("MasterController.1") + " '" + zone.getZoneId() + "'.");
                    }
                } else {
                    errMsg.s(errMsg.g() + "\r\n" + Messages.getString("MasterController.1") + " '" + zone.getZoneId() + "'.");
                }
            } else {
                errMsg.s(errMsg.g() + "\r\n" + Messages.getString("MasterController.1") + " '" + zone.getZoneId() + "'.");
            }
            if ((wallStat != null) && (wallStat.isCO2SensorFaulty())) {
                errMsg.s(String.format("%s\r\nCO2 sensor faulty for Wallstat %s on Zone '%s'", errMsg.g(), wallStat.getSerialNumber(), zone.getZoneId() + ""));
            }
        }
        if (!errMsg.g().equals("")) {
            errMsg.s(Messages.getString("MasterController.6") + ":" + errMsg.g() + "\n\r" + Messages.getString("MasterController.9") + "\r\n");
        } else {
            errMsg.s(null);
            boolean success = doCO2VentCo2Configuration(allZones, dummyMinCO2PPM);
            if (checked != null) {
                checked.s(Boolean.valueOf(success));
            }
        }
    }

    /**
     * When machineConnected is true, the first RHT wall stat gets index 12 subindex 4 set true,
     * the onboard master gets it set false, and the CO2 override is selected. Setpoint and
     * deadband are written in every case, as doubles of their int values. Both must be non-null
     * whenever a zone has a wall stat, or intValue() throws.
     */
    public boolean doCO2ComfortConfiguration(ArrayList<Zone> allZones, Integer co2SetpointVal, Integer deadbandVal, boolean machineConnected) {
        boolean anyConfigured = false;

        for ( Zone zone : allZones ) {

            WallStatNode rhtWallStat = zone.gextFirstWallstat();
            OnboardMasterNode masterWallStat = zone.gextOnboardMasterNodeFromCO2WallstatNodeGroup();
            if (rhtWallStat != null) {
                if (machineConnected) {
                    requestSdoRequestSingleWrite(rhtWallStat, 12, 4, Boolean.valueOf(true));
                    if (masterWallStat != null) {
                        requestSdoRequestSingleWrite(masterWallStat, 12, 4, Boolean.valueOf(false));
                    }

                    requestSdoRequestSingleWrite(rhtWallStat, 75, 1, FanCoilPdo2.Co2RhtOverride.CO2);
                }

                requestSdoRequestSingleWrite(rhtWallStat, 57, 1, Double.valueOf(co2SetpointVal.intValue()));
                requestSdoRequestSingleWrite(rhtWallStat, 57, 2, Double.valueOf(deadbandVal.intValue()));
                if (!anyConfigured) {
                    anyConfigured = true;
                }
            }
        }
        return anyConfigured;
    }

    /**
     * For every zone with a wall stat, this writes the setpoint to index 56, sets index 50
     * subindex 4 true and selects the CO2 override. It returns true if any zone had a wall stat.
     */
    public boolean doCO2VentCo2Configuration(ArrayList<Zone> allZones, Integer co2SetpointVal) {
        boolean anyConfigured = false;

        for (Zone zone : allZones) {
            WallStatNode rhtWallStat = (WallStatNode)zone.gextFirstWallstat();
            zone.gextOnboardMasterNodeFromCO2WallstatNodeGroup();
            if (rhtWallStat != null) {
                requestSdoRequestSingleWrite(rhtWallStat, 56, 1, Double.valueOf(co2SetpointVal.intValue()));
                requestSdoRequestSingleWrite(rhtWallStat, 50, 4, Boolean.valueOf(true));
                requestSdoRequestSingleWrite(rhtWallStat, 75, 1, FanCoilPdo2.Co2RhtOverride.CO2);
                if (!anyConfigured)
                    anyConfigured = true;
            }
        }
        return anyConfigured;
    }

    /**
     * result starts true and becomes false only when the flow coefficient file over UDP is
     * outdated or missing. A null reply means the connection failed: that adds a message but
     * leaves result true.
     */
    public void doFlowMcuChecks(r<String> mcuVersion, r<Boolean> result, r<String> errorMessage) {
        result.s(true);
        errorMessage.s("");
        double masterVer = Hardware.getMcuVersionAsDouble(getAddress());
        mcuVersion.s(masterVer+"");

        // The cast truncates the version, so both 5.0 and 5.99 count as major version 5. A major
        // version of 5 adds its own message and skips the data-version and flow-file checks.
        int masterVerInt = (int)masterVer;
        if (masterVerInt == 5) {
            errorMessage.s(errorMessage.g() + "\r\n" + Messages.getString("MasterController.121"));
        } else if ((masterVer >= 6.0D) && (masterVer < 6.08D)) {
            errorMessage.s(errorMessage.g() + "\r\n" + Messages.getString("MasterController.123"));
        }

        if (masterVerInt != 5) {
            double dataVersion = SdoHelper.getMlmDataDescription().gextScaledVersion();
            if (dataVersion < 8.0D) {
                errorMessage.s(errorMessage.g() + "\r\n" + Messages.getString("MasterController.125") + Messages.getString("MasterController.8"));
            }
        }

        if (masterVerInt != 5) {
            // The flow coefficient file is only checked over UDP; MSTP adds nothing.
            if (getAddress().connectionType == ConnectionType.UDP) {
                r<Integer> mcuFlowFile = new r<>(null);
                Boolean stillWorking = checkIsMCUFlowCoefFileUpToDateAndExistsViaEthernet(mcuFlowFile, new r<>(null));
                if (stillWorking != null) {
                    if (!stillWorking.booleanValue() || mcuFlowFile.g() == null) {
                        errorMessage.s(errorMessage.g() + "\r\n" + Messages.getString("MasterController.127"));
                        result.s(false);
                    }
                } else {
                    errorMessage.s(errorMessage.g() + "\r\nNot able to connect to read/check MCU Flow Coef file.  Connection Problem.");
                }
            }
            else if (getAddress().connectionType == ConnectionType.MSTP) {
                errorMessage.s(errorMessage.g() + "");

            }
        }
        if (!errorMessage.g().equals("")) {
            errorMessage.s(Messages.getString("MasterController.130") + ":" + errorMessage.g());
        } else
            errorMessage.s(null);
    }

    public void doWirelessMcuChecks(r<String> mcuVersion, r<String> errorMessage) {
        errorMessage.s("");
        // Over USB every check is skipped, so errorMessage ends as null and mcuVersion is left
        // unset.
        if (getAddress().connectionType != ConnectionType.USB) {
            double masterVer = Hardware.getMcuVersionAsDouble(getAddress());
            mcuVersion.s(masterVer+"");

            int masterVerInt = (int)masterVer;
            if (masterVerInt == 5) {
                errorMessage.s(errorMessage.g() + "\r\n" + Messages.getString("MasterController.5"));
            } else if ((masterVer >= 6.0D) && (masterVer < 6.21D)) {
                errorMessage.s(errorMessage.g() + "\r\n" + Messages.getString("MasterController.10"));
            }

            if (masterVerInt != 5) {
                double dataVersion = SdoHelper.getMlmDataDescription().gextScaledVersion();
                if (dataVersion < 14.0D) {
                    errorMessage.s(errorMessage.g() + "\r\n" + Messages.getString("MasterController.7") + Messages.getString("MasterController.8"));
                }
            }
        }
        if (!errorMessage.g().equals("")) {
            errorMessage.s(Messages.getString("MasterController.11") + ":" + errorMessage.g());
        } else
            errorMessage.s(null);
    }

    public void doCO2McuChecks(r<String> errorMessage) {
        errorMessage.s("");
        // Over USB nothing is checked. Otherwise the data version must be at least 16.
        if (getAddress().connectionType != ConnectionType.USB) {
            double dataVersion = SdoHelper.getMlmDataDescription().gextScaledVersion();
            if (dataVersion < 16.0D) {
                errorMessage.s(errorMessage.g() + "\r\n" + Messages.getString("MasterController.12") + Messages.getString("MasterController.8"));
            }
        }
        if (!errorMessage.g().equals("")) {
            errorMessage.s(Messages.getString("MasterController.11") + ":" + errorMessage.g());
        } else
            errorMessage.s(null);
    }


}
