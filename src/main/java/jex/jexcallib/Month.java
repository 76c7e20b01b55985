/*
 * Holds one month as 31 Day slots; the constructor and clear() fill every slot with a new Day
 * whose fields start at zero.
 */
package jex.jexcallib;

import java.io.Serializable;

/**
 *	１ヶ月分のカレンダーデータ
 */
public class Month implements Serializable {
	private static final long serialVersionUID = 1L;
	public Day days[] = new Day[31];

	public Month()
	{
		clear();
	}

	public void clear()
	{
		for (int i = 0, len = days.length; i < len; i++)
			days[i] = new Day();
	}
}
