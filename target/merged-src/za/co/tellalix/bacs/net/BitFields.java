package za.co.tellalix.bacs.net;

/**
 * Bit masks and display names for bit field values.
 */
public class BitFields
{
	public static final int[] bitMask =
	{
		0x0001,
		0x0002,
		0x0004,
		0x0008,
		0x0010,
		0x0020,
		0x0040,
		0x0080,
		0x0100,
		0x0200,
		0x0400,
		0x0800,
		0x1000,
		0x2000,
		0x4000,
		0x8000
	};

	public static class ProcessCommand
	{
		public static final String[] names;
		
		static
		{
			names =  new String[4];
			
			names[0] = Messages.getString("BitFields.0");
			names[1] = Messages.getString("BitFields.1");
			// names[2] unused
			names[3] = Messages.getString("BitFields.2");
		}
	}

	public static class OccPresent
	{
		public static final String[] names =
		{
			"Occupancy Present"
		};
	}

	public static class TempCommandOld
	{
		public static final String[] names;
		
		static
		{
			names =  new String[8];
			
			names[0] = Messages.getString("BitFields.3");	
			names[1] = Messages.getString("BitFields.4");
			names[2] = Messages.getString("BitFields.5");
			names[3] = Messages.getString("BitFields.6");
			names[4] = Messages.getString("BitFields.7");
			// names[5] unused
			// names[6] unused
			names[7] = Messages.getString("BitFields.8");
		}
	}

	public static class TempCommandExt
	{
		public static final String[] names;
		
		static
		{
			names =  new String[8];
			
			names[0] = Messages.getString("BitFields.9");
			names[1] = Messages.getString("BitFields.10");
			names[2] = Messages.getString("BitFields.11");
			names[3] = Messages.getString("BitFields.12");
			// names[4] unused
			names[5] = Messages.getString("BitFields.13");
			// names[6] unused
			names[7] = Messages.getString("BitFields.14");
		}
	}

	public static class BmsCommand
	{
		public static final String[] names =
		{
			Messages.getString("BitFields.15"),
			Messages.getString("BitFields.16"),
			Messages.getString("BitFields.17"),
			Messages.getString("BitFields.18"),
			Messages.getString("BitFields.19")
		};
	}

	public static class BmsCommand_occupancy
	{
		public static final String[] names =
		{
			"Open",
			"Close",
			"Emergency",
			"Backoff Active",
			"Max Heat",
			"Occ Backoff Active"
		};
	}

	public static class BackOffDays
	{
		public static final String[] names =
		{
			Messages.getString("BitFields.20"),
			Messages.getString("BitFields.21"),
			Messages.getString("BitFields.22"),
			Messages.getString("BitFields.23"),
			Messages.getString("BitFields.24"),
			Messages.getString("BitFields.25"),
			Messages.getString("BitFields.26")
		};
	}

	public static class EditmodeCommand
	{
		public static final String[] names =
		{
			Messages.getString("BitFields.27"),
			Messages.getString("BitFields.28"),
			Messages.getString("BitFields.29")
		};
	}
}
