package mispClient;

/**
 * A command that failed, such as one that the server answered with a fault.
 */
public class MispCommandException extends Exception
{
	/**
	 * A fixed value, since exceptions are Serializable.
	 */
	private static final long serialVersionUID = 0L;

	public MispCommandException(String message)
	{
		super(message);
	}
}
