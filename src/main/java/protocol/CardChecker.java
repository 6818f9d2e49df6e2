package protocol;

import java.util.Random;

/**
 * Matrix card check. The card is ASCII digits, two a cell; the client must answer the six digits
 * of three random cells.
 */
public class CardChecker extends MatrixChecker
{
	private static Random random = new Random();
	private byte[] matrix;
	private int[] cells = new int[3];

	public CardChecker(int userid, int ip, byte[] matrix)
	{
		super(userid, ip);
		this.matrix = matrix;
	}

	// nonce = idx0 | idx1<<8 | idx2<<16
	@Override
	protected int Challenge()
	{
		int count = matrix.length / 2;
		for (int i = 0; i < 3; i++)
			cells[i] = random.nextInt(count);
		return cells[0] | (cells[1] << 8) | (cells[2] << 16);
	}

	@Override
	protected boolean Verify(int response)
	{
		int value = 0;
		for (int i = 0; i < 3; i++)
			value = value * 100 + (matrix[2 * cells[i]] - '0') * 10 + (matrix[2 * cells[i] + 1] - '0');
		return value == response;
	}
}
