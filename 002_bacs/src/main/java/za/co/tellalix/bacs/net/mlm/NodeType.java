/*
 * Maps between three forms of a network node kind: integer type codes, display names and the
 * NodeTypes enum. It also maps product codes to node kinds and to firmware-update parameters. Two
 * lazily built lists, the selectable types and the group host types, share one lock, and each call
 * returns the same list instance. Lookups are plain switch statements that fall back to UNDEFINED,
 * Undefined or "UNKNOWN" for anything they do not list. getInfoFromProductCode returns several
 * results at once through Ref holders, chosen by product code and, for some products, by firmware
 * version.
 */
package za.co.tellalix.bacs.net.mlm;

import java.util.ArrayList;
import java.util.List;

import za.co.tellalix.tools.Ref;

public class NodeType {
	/**
	 * Stays null until the first call to getNodeGroupHostTypes, which builds it under
	 * LockNodeTypes.
	 */
	private static ArrayList<NodeTypes> nodeGroupTypes = null;
	/**
	 * The lookups return this when a name or enum has no code. getTypes does not list it.
	 */
	public static final int UNDEFINED = -1;

	/**
	 * Only getTypes offers ALL, as a choice meaning every type. No lookup maps it to a name or an
	 * enum.
	 */
	public static final int ALL = 0;
	public static final int FANCOIL = 4;
	public static final int FANCOILWALLSTAT = 5;
	public static final int ACCESSPOINT = 6;
	public static final int WALL = 7;
	public static final int ONBOARDMASTER = 8;
	public static final int PCD = 9;
	public static final int DIFFUSER = 10;
	public static final int LIGHTSWITCH = 11;
	public static final int FLOW = 12;
	public static final int DISPLAY = 13;
	public static final int MCU = 14;
	public static final int USB = 15;

	/**
	 * getTypeCodeString(int) returns this for any code its switch does not list, for example ALL
	 * or UNDEFINED.
	 */
	public static final String strUnknown = "UNKNOWN";

	/**
	 * Only getTypes uses this label, for ACCESSPOINT. getTypeCodeString gives strAccessPoint for
	 * the same code, and getTypeCodeNumber("Rf") gives -1.
	 */
	public static final String strRf = "Rf";
	public static final String strDiffuser = "Diffuser";
	public static final String strOnboardMaster = "On-board Master";
	public static final String strWallstat = "Wallstat";
	public static final String strPCD = "PCD";
	public static final String strAccessPoint = "Access Point";
	
	public final static String strFlow = "Flow";
	private final static String strLightSwitch = "Light Switch";
	private final static String strFanCoil = "Fan Coil";
	private final static String strFanCoilWallstat = "Fan Coil Wallstat";

	private final static String strDisplay = "Display";
	private final static String strUsb = "USB";
	private static final String strMcu = "MCU";

	private String name;
	private int code;

	public NodeType(String name, int code) {
		this.name = name;
		this.code = code;
	}

	@Override
	public String toString() {
		// For example "Wallstat [7]".
		return name + " [" + code + "]";
	}
	/**
	 * This one lock guards both lazily built lists, so getTypes and getNodeGroupHostTypes never
	 * build them at the same time.
	 */
	private static final Object LockNodeTypes = new Object();

	private static List<NodeType> nodeTypes = null;
	/**
	 * Builds the list once and then returns the same mutable instance on every call, so a caller
	 * that changes it changes it for all later callers. The order of the entries below is the
	 * order returned, and MCU has no entry.
	 */
	public static List<NodeType> getTypes() {
		synchronized (LockNodeTypes) {
			if (nodeTypes == null) {
				nodeTypes = new ArrayList<>();
				nodeTypes.add(new NodeType("All", ALL));
				nodeTypes.add(new NodeType(strWallstat, WALL));
				nodeTypes.add(new NodeType(NodeType.strOnboardMaster, ONBOARDMASTER));
				nodeTypes.add(new NodeType(strDiffuser, DIFFUSER));
				nodeTypes.add(new NodeType(strPCD, PCD));
				// ACCESSPOINT is labelled "Rf" here, not "Access Point".
				nodeTypes.add(new NodeType(strRf, ACCESSPOINT));
				nodeTypes.add(new NodeType(NodeType.strLightSwitch, NodeType.LIGHTSWITCH));
				nodeTypes.add(new NodeType(NodeType.strFanCoil, NodeType.FANCOIL));
				nodeTypes.add(new NodeType(NodeType.strFanCoilWallstat, NodeType.FANCOILWALLSTAT));
				nodeTypes.add(new NodeType(NodeType.strFlow, NodeType.FLOW));
				nodeTypes.add(new NodeType(NodeType.strDisplay, NodeType.DISPLAY));
				nodeTypes.add(new NodeType(NodeType.strUsb, NodeType.USB));
			}
			return nodeTypes;
		}
	}
	/**
	 * Lists the same four types that isHost accepts. Like getTypes, it is built once and the one
	 * instance is shared.
	 */
	public static ArrayList<NodeTypes> getNodeGroupHostTypes() {
		synchronized (LockNodeTypes) {
			if (nodeGroupTypes == null) {
				nodeGroupTypes = new ArrayList<NodeTypes>();
				nodeGroupTypes.add(NodeTypes.Diffuser);
				nodeGroupTypes.add(NodeTypes.AccessPoint);
				nodeGroupTypes.add(NodeTypes.PCD);
				nodeGroupTypes.add(NodeTypes.FanCoil);
			}
			return nodeGroupTypes;
		}
	}

	/**
	 * Goes through the int code, so Undefined becomes -1 and then "UNKNOWN". A null argument
	 * throws NullPointerException from the switch.
	 */
	public static String getTypeCodeString(NodeTypes nodeType) {
		return getTypeCodeString(getTypeCodeNumber(nodeType));
	}

	/**
	 * Any code with no case, such as ALL or UNDEFINED, keeps the initial strUnknown.
	 */
	public static String getTypeCodeString(int typeCodeNumber) {
		String typeString = strUnknown;
		switch (typeCodeNumber) {
		case DIFFUSER:
			typeString = strDiffuser;
			break;
		case ACCESSPOINT:
			typeString = strAccessPoint;
			break;
		case ONBOARDMASTER:
			typeString = strOnboardMaster;
			break;
		case PCD:
			typeString = strPCD;
			break;
		case WALL:
			typeString = strWallstat;
			break;
		case FANCOIL:
			typeString = strFanCoil;
			break;
		case FANCOILWALLSTAT:
			typeString = strFanCoilWallstat;
			break;
		case LIGHTSWITCH:
			typeString = strLightSwitch;
			break;
		case FLOW:
			typeString = strFlow;
			break;
		case DISPLAY:
			typeString = strDisplay;
			break;
		case USB:
			typeString = strUsb;
			break;
		case MCU:
			typeString = strMcu;
			break;
		}
		
		return typeString;
	}

	/**
	 * Maps a type name (as returned by getTypeCodeString) to its type code, or UNDEFINED if it is not known.
	 */
	public static int getTypeCodeNumber(String hostNodeTypeString) {
		// -1 is the value of UNDEFINED. It is kept when no case matches, for example for "Rf",
		// "Display", "USB" or "MCU". A null name throws NullPointerException, as any switch on a
		// String does.
		int typeCodeNumber = -1;
		switch (hostNodeTypeString) {
		case strDiffuser:
			typeCodeNumber = DIFFUSER;
			break;
		case strAccessPoint:
			typeCodeNumber = ACCESSPOINT;
			break;
		case strOnboardMaster:
			typeCodeNumber = ONBOARDMASTER;
			break;
		case strPCD:
			typeCodeNumber = PCD;
			break;
		case strWallstat:
			typeCodeNumber = WALL;
			break;
		case strFlow:
			typeCodeNumber = FLOW;
			break;
		case strLightSwitch:
			typeCodeNumber = LIGHTSWITCH;
			break;
		case strFanCoil:
			typeCodeNumber = FANCOIL;
			break;
		case strFanCoilWallstat:
			typeCodeNumber = FANCOILWALLSTAT;
			break;
		default:
			break;
		}
		return typeCodeNumber;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Undefined falls to the default and gives UNDEFINED. A null argument throws
	 * NullPointerException from the switch.
	 */
	public static int getTypeCodeNumber(NodeTypes nodeType) {
		switch (nodeType) {
		case Diffuser:
			return DIFFUSER;
		case PCD:
			return PCD;
		case AccessPoint:
			return ACCESSPOINT;
		case OnboardMaster:
			return ONBOARDMASTER;
		case Wallstat:
			return WALL;
		case FanCoil:
			return FANCOIL;
		case FanCoilWallstat:
			return FANCOILWALLSTAT;
		case Flow:
			return FLOW;
		case LightSwitch:
			return LIGHTSWITCH;
		default:
			return UNDEFINED;
		}
	}

	/**
	 * Reverses getTypeCodeNumber(NodeTypes) for the nine listed codes. ALL, DISPLAY, USB, MCU and
	 * any other number give Undefined.
	 */
	public static NodeTypes getNodeTypesFromNumber(int typeCode) {
		switch (typeCode) {
		case DIFFUSER:
			return NodeTypes.Diffuser;
		case ACCESSPOINT:
			return NodeTypes.AccessPoint;
		case ONBOARDMASTER:
			return NodeTypes.OnboardMaster;
		case PCD:
			return NodeTypes.PCD;
		case WALL:
			return NodeTypes.Wallstat;
		case FLOW:
			return NodeTypes.Flow;
		case LIGHTSWITCH:
			return NodeTypes.LightSwitch;
		case FANCOIL:
			return NodeTypes.FanCoil;
		case FANCOILWALLSTAT:
			return NodeTypes.FanCoilWallstat;
		default:
			return NodeTypes.Undefined;
		}
	}
	/**
	 * Accepts the same four types that getNodeGroupHostTypes lists.
	 */
	public static boolean isHost(NodeTypes nodeType) {
		if (nodeType == NodeTypes.Diffuser || nodeType == NodeTypes.AccessPoint || nodeType == NodeTypes.FanCoil
				|| nodeType == NodeTypes.PCD) {
			return true;
		}
		return false;
	}

	/**
	 * Several product codes share one node kind: BT2311, BL2311, BU21 and BU22 all give Wallstat.
	 * BT2J11 has no case and stays Undefined. A null product code throws NullPointerException.
	 */
	public static NodeTypes getNodeTypeFromProductCode(ProductCode productCode) {
		NodeTypes nodeType = NodeTypes.Undefined;
		switch (productCode) {
		case BT2311:
		case BL2311:
			nodeType = NodeTypes.Wallstat;
			break;
		case BT2011:
		case BT2711:
		case BL2711:
		case DG2011:
			nodeType = NodeTypes.Diffuser;
			break;
		case DC2011:
			nodeType = NodeTypes.PCD;
			break;
		case BT2111:
		case BL2111:
			nodeType = NodeTypes.OnboardMaster;
			break;
		case DJ30:
		case DJ2011:
			nodeType = NodeTypes.FanCoil;
			break;
		case BU20:
			nodeType = NodeTypes.AccessPoint;
			break;
		case DJ2111:
			nodeType = NodeTypes.FanCoilWallstat;
			break;
		case BU21:
			nodeType = NodeTypes.Wallstat;
			break;
		case BU22:
			nodeType = NodeTypes.Wallstat;
			break;
		}
		return nodeType;
	}
	/**
	 * Results come back through the Ref holders, not a return value, so the caller must pass one
	 * non-null holder for each output. Every holder is set, even when a product keeps some of the
	 * defaults below.
	 */
	public static void getInfoFromProductCode(ProductCode productCode, Integer fwVersion, Ref<String> strEraseMode, Ref<Integer> strtAddr, Ref<Integer> endAddr, Ref<Integer> maxPayload, Ref<String> mcuType, Ref<Boolean> dualView) {
		// These defaults stay for any field a case does not assign. dualViewSupported stays false
		// for every product except BT2111.
		String eraseMode = "ERASE_MAIN";
		int startAddr = 0xe010;
		int endAddress = 0xfa00;
		int maxPayloadSize = 0x10c0;
		String mcuName = "";
		boolean dualViewSupported = false;
		// Versions are compared as numbers. A null fwVersion is treated as higher than any
		// version.
		int firmwareVersion = fwVersion == null ? Integer.MAX_VALUE : fwVersion;
		switch (productCode) {
		case BU20:
			eraseMode = "ERASE_MAIN";
			startAddr = 0x80b8;
			endAddress = 0xf000;
			maxPayloadSize = 0x1988;
			mcuName = "CC430F6137";
			break;
		case DJ2111:
			maxPayloadSize = 0x1988;
			eraseMode = "ERASE_ALL";
			startAddr = 0x80b8;
			endAddress = 0xf600;
			mcuName = "MSP430F6721";
			break;
		case BU21:
		case BU22:
			maxPayloadSize = 0x1980;
			eraseMode = "ERASE_ALL";
			startAddr = 0xe84b;
			endAddress = 0x0;
			mcuName = "CC430F6137";
			break;
		case BT2J11:
			maxPayloadSize = 0x1988;
			eraseMode = "ERASE_ALL";
			startAddr = 0x80b8;
			endAddress = 0xf600;
			mcuName = "MSP430F6721";
			break;
		case BT2111:
			// Firmware below 44 selects the first layout. For example, 43 gives start 0xe010, end
			// 0xfa00 and payload 0x10c0, while 44 gives start 0xc058, end 0xf800 and payload
			// 0x10c8.
			if (firmwareVersion < 44) {
				maxPayloadSize = 0x10c0;
				startAddr = 0xe010;
				eraseMode = "ERASE_MAIN";
				endAddress = 0xfa00;
				mcuName = "MSP430F2131";
			} else {
				maxPayloadSize = 0x10c8;
				startAddr = 0xc058;
				eraseMode = "ERASE_MAIN";
				endAddress = 0xf800;
				mcuName = "MSP430G2513";
			}
			// Only BT2111 can report dual view. It is true when the version is 56 or higher.
			dualViewSupported = firmwareVersion >= 56 || firmwareVersion >= 67;
			break;
		case DG2011:
			maxPayloadSize = 0x10c8;
			startAddr = 0xc058;
			endAddress = 0xf800;
			eraseMode = "ERASE_MAIN";
			mcuName = "MSP430G2513";
			break;
		case DJ30:
		case DJ2011:
			maxPayloadSize = 0x10c4;
			startAddr = 0x8058;
			endAddress = 0xf800;
			eraseMode = "ERASE_MAIN";
			mcuName = "MSP430G2x55";
			break;
		case DC2011:
			maxPayloadSize = 0x10c8;
			startAddr = 0xc058;
			endAddress = 0xf800;
			eraseMode = "ERASE_MAIN";
			mcuName = "MSP430G2513";
			break;
		case BL2311:
		case BL2111:
			maxPayloadSize = 0x1080;
			startAddr = 0xc010;
			endAddress = 0xf800;
			eraseMode = "ERASE_MAIN";
			// BL2311 and BL2111 share the payload and end address. Each then overrides the start
			// address and MCU name set just above: BL2311 keeps 0xC010 and BL2111 moves to 0xe010.
			if (productCode == ProductCode.BL2311) {
				mcuName = "MSP430F415";
				startAddr = 0xC010;
			} else {
				mcuName = "MSP430F2131";
				startAddr = 0xe010;
			}
			break;
		case BT2011:
			// BT2011 and BT2711 use the same split at version 44 as BT2111, but never set the
			// dual-view flag.
			if (firmwareVersion < 44) {
				maxPayloadSize = 0x10c0;
				startAddr = 0xe010;
				eraseMode = "ERASE_MAIN";
				endAddress = 0xfa00;
				mcuName = "MSP430F2131";
			} else {
				maxPayloadSize = 0x10c8;
				startAddr = 0xc058;
				eraseMode = "ERASE_MAIN";
				endAddress = 0xf800;
				mcuName = "MSP430G2513";
			}
			break;
		case BL2711:
			maxPayloadSize = 0x10c0;
			startAddr = 0xe010;
			eraseMode = "ERASE_MAIN";
			endAddress = 0xfa00;
			mcuName = "MSP430F2131";
			dualViewSupported = false;
			break;
		case BT2711:
			if (firmwareVersion < 44) {
				maxPayloadSize = 0x10c0;
				startAddr = 0xe010;
				eraseMode = "ERASE_MAIN";
				endAddress = 0xfa00;
				mcuName = "MSP430F2131";
			} else {
				maxPayloadSize = 0x10c8;
				startAddr = 0xc058;
				eraseMode = "ERASE_MAIN";
				endAddress = 0xf800;
				mcuName = "MSP430G2513";
			}
			break;
		case BT2311:
			// BT2311 splits at 55, and 55 itself takes the newer layout. 55 selects start 0xc020
			// and end 0xfa00, while 54 selects start 0xc010 and end 0xf800. Both branches use
			// ERASE_ALL.
			if (firmwareVersion >= 55) {
				maxPayloadSize = 0x10c0;
				startAddr = 0xc020;
				eraseMode = "ERASE_ALL";
				endAddress = 0xfa00;
				mcuName = "MSP430F4152";
			} else {
				maxPayloadSize = 0x10c0;
				startAddr = 0xc010;
				eraseMode = "ERASE_ALL";
				endAddress = 0xf800;
				mcuName = "MSP430F415";
			}
			break;
		}
		// The holders are written only after the switch, so each one receives the final value
		// chosen above.
		strEraseMode.set(eraseMode);
		strtAddr.set(startAddr);
		endAddr.set(endAddress);
		maxPayload.set(maxPayloadSize);
		mcuType.set(mcuName);
		dualView.set(dualViewSupported);
	}
	/**
	 * Undefined is the fallback that the lookups above return.
	 */
	public enum NodeTypes {
		AccessPoint, Diffuser, OnboardMaster, Wallstat, LightSwitch, Flow,  PCD, FanCoil, FanCoilWallstat, Undefined
	}
	/**
	 * Every constant has a case in getInfoFromProductCode. BT2J11 is the only one with no case in
	 * getNodeTypeFromProductCode.
	 */
	public enum ProductCode {
		BL2111, // Onboard Master
		BL2311, // Wallstat
		
		BL2711, // Diffuser
		
		BT2111, // Onboard Master
		BT2311, // Wallstat
		BT2011, // Diffuser
		BT2711, // Diffuser
		BT2J11,
		DG2011, // Diffuser
		DC2011, // PCD
		
		BU20, // AccessPoint
		
		BU21,
		BU22,
		
		DJ30, // FanCoil
		DJ2011, // FanCoil
		DJ2111, // FanCoil Wallstat
	}
}
