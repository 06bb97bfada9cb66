/*
 * Part of the stand-in backend (see Backend): repairs and purchases, their ratings and progress feedback.
 */
package standin.backend;

class RepairApi {

	static void register(Backend backend) {
	}
}
