package za.co.tellalix.bacs.net;

import java.util.Vector;

import za.co.tellalix.bacs.Main;

/**
 * Turns a controller's config table and RAM image into Node objects. setCfgdata must come before
 * setRamdata, because per-entry RAM offsets are built from the config entries. Until both are set,
 * RAM lookups return -1 or null. getNodes walks the entries of one tc for each channel and id, and
 * feeds the matching slots to new nodes as MicroMessages.
 */
public class McuData {

	/**
	 * The four bytes at 4 + tc*4 give the index where entries for tc start, which keeps the lookup
	 * inside the header for tc 0 to 15.
	 */
	private int cfg_headersize = 68; // 68
	private byte[] configdata = null;
	private int cfgentries = 0;
	private int cfgentry_size = 4;
	private byte[] ramdata = null;
	private int[] ram_offset = null;
	private byte[] bacnetdata = null;
	public static final int SDO_REQUEST_REQUIRED = 0;
	public static final int SDO_RESPONSE_PENDING = 1;
	public static final int SDO_DATA_VALID = 2;
      	/**
      	 * These are status values for the first byte of an SDO slot; getNodes accepts only
      	 * SDO_DATA_VALID.
      	 */
      	public static final int SDO_TIMED_OUT = 3;
	
	public int getCfgEntriesSize() {
		return cfgentries;
	}
	
	public int getConfigCrc() {
		int ncrc = 0;
		return ncrc;
	}
	
	public int getTypeIdx(int tc) {
		int ret_idx = 0;
		int cntzeros = 0;
		ret_idx = configdata[4 + tc*4]<<8;   if (ret_idx == 0) cntzeros++;
		ret_idx |= configdata[4 + tc*4 + 1]; if (ret_idx == 0) cntzeros++;
		ret_idx <<= 8;
		ret_idx |= configdata[4 + tc*4 + 2]; if (ret_idx == 0) cntzeros++;
		ret_idx <<= 8;
		ret_idx |= configdata[4 + tc*4 + 3];
		// Each step that leaves the running value zero narrows the mask by one byte, which strips
		// sign extension. For example, bytes 0, 0, 0, 0x85 give cntzeros 3, and -123 is masked to
		// 133.
		if(cntzeros == 1) ret_idx &= 0xFFFFFF;
		else if(cntzeros == 2) ret_idx &= 0xFFFF;
		else if(cntzeros == 3) ret_idx &= 0xFF; 
		return ret_idx;
	}

	public void setCfgdata(byte[] cfgdata) {
		this.configdata = cfgdata;
		// Trailing partial bytes are dropped, so a 101-byte table gives (101 - 68) / 4 = 8
		// entries.
		cfgentries = (configdata.length - cfg_headersize) / cfgentry_size;		
	}
	
	/**
	 * Returns null once no whole entry remains in the table.
	 */
	public McuConfigEntry getCfgdata(int idx) {
		int idx_offset = cfg_headersize + (idx * cfgentry_size); 
		if(idx_offset + cfgentry_size <= configdata.length)
		return new McuConfigEntry(
				configdata[idx_offset], 
				configdata[idx_offset + 1],
				configdata[idx_offset + 2],
				configdata[idx_offset + 3]);
		else return null;
	}
	
	public void setRamdata(byte[] rdata) {
		System.out.println("replace ramdata");
		ramdata = rdata;
		
		if(getCfgEntriesSize() > 0) {
			int ram_off = 0;
			ram_offset = new int[getCfgEntriesSize()];
			
			for(int i = 0;i < getCfgEntriesSize();i++) {
				ram_offset[i] = ram_off;
				// Each entry owns size bytes for each of 4 channels and 15 ids, so sizes 3 and 5
				// give offsets 0 and 180.
				ram_off += getCfgdata(i).getSize() * 15 * 4;
			}
		}
	}

	public byte getRamPdoFcLp(int idx, int ch, int id) {
		byte ret = -1;
		
		if(ram_offset == null || ramdata == null) return ret;
		
		int datasize = getCfgdata(idx).getSize();
		// With size 4, ch 1 and id 3, the slot starts 60 + 8 = 68 bytes into the entry's block.
		int offset = ram_offset[idx] + ch * datasize * 15 + (id -1) * datasize;
		
		// The slot's first byte is returned only for fc 2 to 5. getNodes reads its high nibble as
		// fc and its low nibble as loop.
		if(getCfgdata(idx).getFc()  > 1 && getCfgdata(idx).getFc() < 6) 
			ret = ramdata[offset];
		
		return ret;
	}

	public byte[] getRamData(int idx, int ch, int id) {
		byte[] ret = null;
		
		if(ram_offset == null || ramdata == null) return ret;
					
		int datasize = getCfgdata(idx).getSize();
		int offset = ram_offset[idx] + ch * datasize * 15 + (id -1) * datasize;

		if(getCfgdata(idx).getFc()  < 6) {
			ret = new byte[datasize - 1];
			System.out.println("______________________________________________________");
			System.out.println("offset: " + offset + " pdo fc: " + getCfgdata(idx).getFc() + " data size: " + datasize);
			for(int i = 1;i < datasize;i++) {
				ret[i - 1] = ramdata[offset + i];
			}
			return ret;
		}
		else {
			// The SDO layout holds the status byte, a zero, the entry's pdo_sdoidx, and then slot
			// bytes 1 to size - 1, reading only inside ramdata.
			ret = new byte[datasize + 2];
			ret[0] = ramdata[offset];
			ret[1] = 0;
			ret[2] = (byte)getCfgdata(idx).getPdo_sdoidx();
			System.out.println("______________________________________________________");
			System.out.println("offset: " + offset + " sdo idx: " + ret[2] + " data size: " + datasize);
			for(int i = 1;i < datasize + 2;i++) {
				if(offset + i < ramdata.length && i + 2 < ret.length)
				ret[i + 2] = ramdata[offset + i];
			}
			return ret;
		}
	}
		
	public boolean isTcChIdActive(int tc, int ch, int id) {
		boolean ret = false;
		
		int idx = this.getTypeIdx(tc);
		McuConfigEntry cfgdata = this.getCfgdata(idx);
		// Walks consecutive entries from the tc's start index while the tc matches. A slot is
		// active when any PDO data byte after the first is non-zero.
		if(cfgdata != null) do {
			if(cfgdata.getTc() != tc) break;
			McuConfigEntry cfgentry = this.getCfgdata(idx);
			int fc = cfgentry.getFc();
			if(fc < 6) {
				byte[] data = new byte[cfgentry.getSize()];
				data = getRamData(idx, ch, id);
				for(int j = 0;j < data.length;j++){
					int chkff = data[j]; chkff &= 0xff;
					if(chkff != 0) {
						System.out.println("ch: " + ch + " fc:" + fc + " id: " + id + " active: " + chkff);
						ret = true;
						break;
					}
				}
				if(ret) break;
			}
			idx++;
			cfgdata = this.getCfgdata(idx);
		} while (cfgdata != null);
		
		return ret;
	}

	public Vector<Node> getNodes(int tc) {
		Vector<Node> retnodes = new Vector<Node>();
		int ch = 0, id = 0;
		boolean bupdated = false;
		
		for(ch = 0;ch < 4;ch++) for(id = 1;id < 16;id++) {
			Node node = null;
			bupdated = false;
			byte fclp = this.getRamPdoFcLp(this.getTypeIdx(tc), ch, id);
			int chklp = fclp & 0xf;
			int chkfc = fclp >> 4;
				
			if(this.isTcChIdActive(tc, ch, id)) {
				System.out.println("ch: " + ch + " tc:" + tc + " " +
									   "id: " + id + "chklp: " + chklp + " chkfc: " + chkfc);
				// Only tc 7, 8, 10 and 12 produce a node; any other code adds nothing.
				if(tc == 7) 	 	node = new WallStatNode(new Channel(ch), id, new int[8]);
				else if(tc == 8) 	node = new AnalogNode(new Channel(ch), id, new int[8]);
				else if(tc == 10) 	node = new InterfaceNode(new Channel(ch), id, new int[8]);
				else if(tc == 12)  	node = new FlowNode(new Channel(ch), id, new int[8]);

				if(node != null)
				{
					int i = this.getTypeIdx(tc);
					McuConfigEntry cfgdata = this.getCfgdata(i);
					if(cfgdata != null) do {
						if(cfgdata.getTc() != tc) break;
						int fc = cfgdata.getFc();
						int[] 	data;
						byte[] 	tmpdata = getRamData(i, ch, id);
						int 	loop = 0;
						boolean allzeros = true;

						fclp = this.getRamPdoFcLp(i, ch, id);
						
						if(fc != 7) {
							data = new int[tmpdata.length];
							for(int j = 0; j < tmpdata.length; j++) {
								int tmp = tmpdata[j]; tmp &= 0xFF;
								if(tmp != 0) allzeros = false;
								data[j] = tmp;
							}
							int lp = 0;
							if(fclp != -1) {
								lp = fclp & 0xf;
								int checkfc = fclp >> 4;
								// The node is updated only when the slot's fc nibble equals this
								// entry's fc and some data byte is non-zero.
								if(checkfc == fc && !allzeros) {
									loop = lp;
									System.out.println("pdo update loop: " + loop + " fc: " + fc);
									MicroMessage mm = new MicroMessage(Main.getNetworkModel().getCurrentMasterController().getAddress(), ch, this.getCfgdata(i).getFc(), lp, tc, id, (int [])data);
									System.out.println("pdo update mm: " + mm.toString() + " " + mm.deCode());
									node.update(mm);
									bupdated = true;
								}
							}
							
						} else {
							// For an SDO entry, the bytes after the status byte become unsigned
							// ints only when the status equals SDO_DATA_VALID.
							if(tmpdata[0] == SDO_DATA_VALID) {
								data = new int[tmpdata.length - 1];
								for(int j = 1; j < tmpdata.length; j++) {
									int tmp = tmpdata[j]; tmp &= 0xFF;
									data[j - 1] = tmp;
								}
								MicroMessage mm = new MicroMessage(Main.getNetworkModel().getCurrentMasterController().getAddress(), ch, this.getCfgdata(i).getFc(), 0, tc, id, (int [])data);
								System.out.println("sdo update mm: " + mm.toString() + " " + mm.deCode());
								System.out.println("-------------------------------------------------------");
								node.update(mm);
								bupdated = true;
							}
						}
						
						i++;
						cfgdata = this.getCfgdata(i);
					} while (cfgdata != null);
				}
				// A node with no applied update is discarded even when its slot was active.
				if(bupdated) {
					node.setLastUpdate(System.currentTimeMillis());
					retnodes.add(node);
				}
			}
		}
		
		return retnodes;
	}

	public Vector<Node> getAllNodes() {
				
		Vector<Node> nodes = new Vector<Node>();
		// Results come in tc order 7, 8, 10, 12, each ordered by channel and then id.
		nodes.addAll(getNodes(7));
		nodes.addAll(getNodes(8));
		nodes.addAll(getNodes(10));
		nodes.addAll(getNodes(12));

		return nodes;
	}
}
