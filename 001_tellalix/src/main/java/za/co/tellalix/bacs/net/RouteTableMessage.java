/*
 * Decodes received route-table frames into public fields and encodes outgoing ones into a 16-byte
 * array. A counter of 0 marks a header frame: on receipt it carries a row count and version, and
 * on send a command and row count. Any other counter is one route entry linking a source channel,
 * fc, loop, tc and id to a target channel, loop and zone. The receiving constructor parses hex
 * text tokens from the inherited msg array. The two sending constructors only store fields, which
 * getBytes packs after filHeaderBytes has filled the array. Every parse failure becomes a
 * MessageFormatException of type FCLoop that names the field and carries the raw message.
 */
package za.co.tellalix.bacs.net;

public class RouteTableMessage extends BacsMessage {
	public int version = 0;
	public int row_count = 0;
	public int row_countMax = 0;
	public int cmd = 0;
	public int ch_from = 0;
	public int fc_from = 0;
	public int lp_from = 0;
	public int tc_from = 0;
	public int id_from = 0;
	public int ch_to = 0;
	public int lp_to = 0;
	public int zn_to = 0;

	/**
	 * Fields outside the branch chosen by counter are left at 0, so a header frame never sets
	 * route fields and an entry frame never sets row_count or version.
	 */
	public RouteTableMessage(String message, String src_addr, int chNo, long diff) throws MessageFormatException {
		super(1, message, src_addr, chNo, diff);

		if (this.counter == 0) {
			// counter 0 carries the row count and version
			try {
				// Tokens are base 16, so "1F" gives row_count 31.
				int i = Integer.parseInt(this.msg[3], 16);
				this.row_count = i;
			} catch (NumberFormatException nfe) {
				throw new MessageFormatException("rtbl, row_count 'format'", message,
						MessageFormatException.ExceptionTypes.FCLoop);
			} catch (StringIndexOutOfBoundsException e) {
				throw new MessageFormatException("rtbl, row_count 'length'", message,
						MessageFormatException.ExceptionTypes.FCLoop);
			}
			try {
				int i = Integer.parseInt(this.msg[4], 16);
				this.version = i;
			} catch (NumberFormatException nfe) {
				throw new MessageFormatException("rtbl, version 'format'", message,
						MessageFormatException.ExceptionTypes.FCLoop);
			} catch (StringIndexOutOfBoundsException e) {
				throw new MessageFormatException("rtbl, version 'length'", message,
						MessageFormatException.ExceptionTypes.FCLoop);
			}
		} else {
			// any other counter carries one route entry
			try {
				int i = Integer.parseInt(this.msg[2], 16);
				this.ch_from = i;
			} catch (NumberFormatException nfe) {
				throw new MessageFormatException("rtbl, ch_from 'format'", message,
						MessageFormatException.ExceptionTypes.FCLoop);
			} catch (StringIndexOutOfBoundsException e) {
				throw new MessageFormatException("rtbl, ch_from 'length'", message,
						MessageFormatException.ExceptionTypes.FCLoop);
			}

			try {
				int i;
				i = Integer.parseInt(this.msg[3], 16);
				// One token holds two 4-bit values: "A5" parses to 165, giving fc_from 10 from the
				// upper nibble and lp_from 5 from the lower.
				this.fc_from = i >> 4;
				this.lp_from = i & 0xf;
			} catch (NumberFormatException nfe) {
				throw new MessageFormatException("rtbl, fclp_from 'format'", message,
						MessageFormatException.ExceptionTypes.FCLoop);
			} catch (StringIndexOutOfBoundsException e) {
				throw new MessageFormatException("rtbl, fclp_from 'length'", message,
						MessageFormatException.ExceptionTypes.FCLoop);
			}

			try {
				int i;
				i = Integer.parseInt(this.msg[4], 16);
				// Same nibble split as fc/lp: "3C" gives tc_from 3 and id_from 12.
				this.tc_from = i >> 4;
				this.id_from = i & 0xf;
			} catch (NumberFormatException nfe) {
				throw new MessageFormatException("rtbl, tcid_from 'format'", message,
						MessageFormatException.ExceptionTypes.FCLoop);
			} catch (StringIndexOutOfBoundsException e) {
				throw new MessageFormatException("rtbl, tcid_from 'length'", message,
						MessageFormatException.ExceptionTypes.FCLoop);
			}

			try {
				int i;
				i = Integer.parseInt(this.msg[5], 16);
				this.ch_to = i;
			} catch (NumberFormatException nfe) {
				throw new MessageFormatException("rtbl, ch_to 'format'", message,
						MessageFormatException.ExceptionTypes.FCLoop);
			} catch (StringIndexOutOfBoundsException e) {
				throw new MessageFormatException("rtbl, ch_to 'length'", message,
						MessageFormatException.ExceptionTypes.FCLoop);
			}

			try {
				int i;
				i = Integer.parseInt(this.msg[6], 16);
				this.lp_to = i;
			} catch (NumberFormatException nfe) {
				throw new MessageFormatException("rtbl, lp_to 'format'", message,
						MessageFormatException.ExceptionTypes.FCLoop);
			} catch (StringIndexOutOfBoundsException e) {
				throw new MessageFormatException("rtbl, lp_to 'length'", message,
						MessageFormatException.ExceptionTypes.FCLoop);
			}

			try {
				int i;
				i = Integer.parseInt(this.msg[7], 16);
				this.zn_to = i;
			} catch (NumberFormatException nfe) {
				throw new MessageFormatException("rtbl, zn_to 'format'", message,
						MessageFormatException.ExceptionTypes.FCLoop);
			} catch (StringIndexOutOfBoundsException e) {
				throw new MessageFormatException("rtbl, zn_to 'length'", message,
						MessageFormatException.ExceptionTypes.FCLoop);
			}
		}
	}

	/**
	 * Builds one outgoing route entry and passes entryNo where the header constructor passes 0.
	 * lp_from and id_from should stay within 0 to 15, because getBytes ORs them into the low
	 * nibble and larger values would spill into the fc or tc bits.
	 */
	public RouteTableMessage(String dst_addr, int entryNo, int ch_from, int fc_from, int lp_from, int tc_from,
			int id_from, int ch_to, int lp_to, int zn_to) {
		super(1, dst_addr, entryNo, 0x10);
		this.ch_from = ch_from;
		this.fc_from = fc_from;
		this.lp_from = lp_from;
		this.tc_from = tc_from;
		this.id_from = id_from;
		this.ch_to = ch_to;
		this.lp_to = lp_to;
		this.zn_to = zn_to;
	}

	/**
	 * Header frame to send. Version is neither set here nor written by getBytes.
	 */
	public RouteTableMessage(String dst_addr, int cmd, int row_count) {
		super(1, dst_addr, 0, 0x10);
		this.row_count = row_count;
		this.cmd = cmd;
	}

	public byte[] getBytes() {
		// Bytes not written below stay zero.
		byte bytes[] = new byte[16];

		filHeaderBytes(bytes);

		if (this.counter == 0) {
			// Casting to byte keeps only the low 8 bits, so a row_count of 300 is sent as 44.
			bytes[3] = (byte) this.cmd;
			bytes[4] = (byte) this.row_count;
		} else {
			bytes[3] = (byte) this.ch_from;
			// Reverses the receive-side split: fc_from 10 and lp_from 5 pack to 0xA5.
			bytes[4] = (byte) ((this.fc_from << 4) | this.lp_from);
			bytes[5] = (byte) ((this.tc_from << 4) | this.id_from);
			bytes[6] = (byte) this.ch_to;
			bytes[7] = (byte) this.lp_to;
			bytes[8] = (byte) this.zn_to;
		}
		return bytes;
	}

}
