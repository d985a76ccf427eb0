package lobby.client.example;

import java.util.Enumeration;
import java.util.Hashtable;

import lobby.client.GLMIDlet;

/**
 * Example of a Game Lobby MIDlet: sends one request and prints the player's name
 * and each field of the lobby's answer (LobbyExample.jad points it at lobby.LobbyServer).
 */
public class LobbyExample extends GLMIDlet {
	protected void startApp() {
		System.out.println("name=" + getPcsName());
		sendRequest("game=example&score=42", false);
	}

	/**
	 * Called with the lobby's answer. The example quits after printing the first answer, so it
	 * makes a single round trip.
	 */
	public void handleResponse(Hashtable response) {
		for(Enumeration e = response.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			System.out.println(key + "=" + response.get(key));
		}
		notifyDestroyed();
	}

	protected void pauseApp() {}

	protected void destroyApp(boolean unconditional) {}
}
