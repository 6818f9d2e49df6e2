package protocol;

/**
 * A second-step check (card, handset, phone token): Challenge gives the nonce sent to the client,
 * Verify checks its answer.
 */
public abstract class MatrixChecker
{
	private int userid;
	private int ip;

	public MatrixChecker()
	{
	}

	public MatrixChecker(int userid, int ip)
	{
		this.userid = userid;
		this.ip = ip;
	}

	public int GetUid()
	{
		return userid;
	}

	public int GetIp()
	{
		return ip;
	}

	protected abstract int Challenge();

	protected abstract boolean Verify(int response);
}
