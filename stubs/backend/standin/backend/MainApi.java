/*
 * Part of the stand-in backend (see Backend): the main screen: red dots, the update check and the APK it offers.
 */
package standin.backend;

class MainApi {

	static void register(Backend backend) {
	}
}
