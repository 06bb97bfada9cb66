/*
 * Part of the stand-in backend (see Backend): projects, product lines, devices, their binding and remind messages.
 */
package standin.backend;

class DeviceApi {

	static void register(Backend backend) {
	}
}
