/*
 * The start: runs the app as its host would. It starts the stand-in backend (stubs/backend) on the
 * address of the setting blld.server, then, under Robolectric with the app's manifest and its real
 * BLApp, launches the launcher activity that the manifest declares, runs it until it settles and
 * prints the screen it reaches (activity and the texts shown). No test: it asserts nothing.
 *
 *   mvn -q test -Dtest=AppStart
 */
package standin.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		Backend backend = Backend.start();
		System.out.println("stand-in backend on " + backend.base);
		Host host = Host.launch();
		System.out.println("screen reached: " + host.describe());
	}
}
