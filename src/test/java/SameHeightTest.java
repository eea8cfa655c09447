import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;

// a phone whose canvas has the same height in full screen mode.
public class SameHeightTest extends Phone
{
	@BeforeClass
	public static void startPhone() throws Exception
	{
		start( "--device", "sameheight/device.xml" );
	}

	@Test
	public void theGameStartsWhenFullScreenKeepsTheHeight()
	{
		assertEquals( canvas.getHeight(), DeviceFactory.getDevice().getDeviceDisplay().getHeight() );
		assertEquals( 220, canvas.screenHeight );
		assertEquals( 1, canvas.menuSelection );
	}
}
