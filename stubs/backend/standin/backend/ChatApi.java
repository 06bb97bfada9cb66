/*
 * Part of the stand-in backend (see Backend): chat: its HTTP paths and the IM relay that the IM library's stand-in talks to.
 */
package standin.backend;

class ChatApi {

	static void register(Backend backend) {
	}
}
