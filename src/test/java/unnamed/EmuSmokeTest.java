package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class EmuSmokeTest
{
	@Test
	public void startsTheMidlet () throws Exception
	{
		com.zenvalin.blob.Main main = Emu.start();
		assertNotNull(main);
		Emu.awaitState(1, 30000);
	}
}
