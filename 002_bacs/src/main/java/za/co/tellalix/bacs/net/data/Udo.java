package za.co.tellalix.bacs.net.data;

/**
 * Data object whose type is not known. It cannot be copied.
 */
public class Udo extends DataObject
{

	public Udo()
	{
		super("unknown");
	}

	public Udo(String description)
	{
		super(description);
	}

	/**
	 * Always throws, so callers must never copy a Udo.
	 */
	@Override
    public DataObject copyOf() {
    	// no deep clone can be made for unknown object
    	throw new IllegalStateException("unknown data object can't be copied");
    }

	@Override
	public String toFullDetailString()
	{
		return super.toFullDetailString();
	}
}
