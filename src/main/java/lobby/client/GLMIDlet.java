package lobby.client;

import com.sprintpcs.util.Muglet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Base class for all MIDlets using the Game Lobby API.
 */

public abstract class GLMIDlet extends MIDlet {
	private String pcsName,lobbyUrl;
	private ServerRequest request;
	private static String recordStoreName = "gl.pname";
	private Date startTime=null,endTime=null;

	public GLMIDlet() {
		request = new ServerRequest(this);
		pcsName = parseNameFromUri();
		lobbyUrl = getAppProperty("PCS-Game-Lobby-URI") + getAppProperty("PCS-Game-Lobby-API");

		// A name found in the URI overwrites the stored one; otherwise the last stored name is
		// reused, and stays null if none was ever saved.
		if(pcsName == null) {
			pcsName = loadName();
		} else {
			saveName(pcsName);
		}
	}

	public abstract void handleResponse(Hashtable response);

	/** The player's name, from the launch URI or the stored record; null if neither has one. */
	protected String getPcsName() {
		return pcsName;
	}

	/** Posts params to the lobby; the answer goes to handleResponse, or is kept raw for getResult if returnResult. */
	protected void sendRequest(String params, boolean returnResult) {
		request.send(lobbyUrl, params, returnResult);
	}

	/** The raw answer kept by the last request sent with returnResult; null until it arrives. */
	protected String getResult() {
		return request.getResult();
	}

	private void saveName(String pcsName) {
		RecordStore rs = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		Object stream =null;
		byte[] data;

		//lose the existing record store
		try {
			// Deleting first keeps the store to a single record, so loadName can always read
			// record id 1.
			RecordStore.deleteRecordStore(recordStoreName);
		} catch(Exception e){}

		//add the new one
		try {
			rs = RecordStore.openRecordStore(recordStoreName, true);
	
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
	
			dos.writeUTF(pcsName);
			dos.flush();
			data = baos.toByteArray();
			rs.addRecord(data, 0, data.length);
		} catch(Exception e) {  return; 
		} finally {
			try {
				rs.closeRecordStore();
			} catch(Exception eee) {}
			try {
				baos.close();
			} catch(Exception eee) {}
			try {
				dos.close();
			} catch(Exception eee) {}
		}

	}

	private String loadName() {
		RecordStore rs;
		Object stream = null;
		String pcsName=null;

		if(stream == null) {
			try {
				rs = RecordStore.openRecordStore(recordStoreName, false);
	
				// The read buffer is fixed at 100 bytes, so a stored record longer than that makes
				// getRecord throw and loadName returns null.
				byte[] ripple = new byte[100];
				ByteArrayInputStream bais = new ByteArrayInputStream(ripple);
				DataInputStream in = new DataInputStream(bais);
	
				rs.getRecord(1, ripple, 0);
	
				pcsName = in.readUTF();
				bais.reset();
				bais.close();
				in.close();
				rs.closeRecordStore();
	
			} catch(Exception ex) {  return pcsName; }
		}

		return pcsName;
	}

	private String parseNameFromUri() {
		String pcsName = null;

		try {
			String uri = Muglet.getMuglet().getURI();
			int keyIndex = uri.indexOf("pcs_name=");
			// no name in the URI: leave it null so the stored one is used
			if (keyIndex != -1) {
				// Skips the 9 characters of "pcs_name=", so "x?pcs_name=bob&y=1" yields "bob";
				// with no following '&' the name runs to the end of the URI.
				int startIndex = keyIndex + 9;
				int endIndex = uri.indexOf("&",startIndex);
				pcsName = uri.substring(startIndex,endIndex == -1 ? uri.length() : endIndex);
			}
		} catch(Exception e) { }

		return pcsName;
	}
}
