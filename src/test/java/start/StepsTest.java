package start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

/** The words of the start's steps: quoted values, key=value, and how a view is named. */
public class StepsTest
{
	@Test
	public void stepWords()
	{
		Map<String, String> m = Start.pairs("cause=1 name=\"Bob  Baker\" empty=");
		assertEquals("{cause=1, name=Bob  Baker, empty=}", m.toString());
		assertArrayEquals(new Object[] {null, 0, "Call"}, Start.target("\"Call\""));
		assertArrayEquals(new Object[] {"digit1", 2, null}, Start.target("digit1[2]"));
		assertArrayEquals(new Object[] {"pairText", 0, null}, Start.target(" pairText "));
	}

	@Test(expected = IllegalArgumentException.class)
	public void pushNeedsKeyValue()
	{
		Start.pairs("cause 1");
	}
}
