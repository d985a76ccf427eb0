package lobby.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

/**
 *  Posts a request to the lobby server and either hands the parsed
 *  response to the owning <code>GLMIDlet</code> or keeps the raw
 *  response as a string.
 */
public class ServerRequest implements Runnable
{
	public static int errNoResponse		 = 2001;
	public static int errBadFormat		 = 2002;
	public static int errUnknownMessage	 = 2003;
	public static int errNetwork		 = 2004; 
	public static int errTimeout		 = 2005;
	public static int errServer			 = 2006;
	public static int errClientVersion	 = 5012;
	public static String fieldSeparator  = ";";

	
	/**
	 *  Holds all the url parameters
	 */
	private String extraParams = null;
	
	/**
	 * URL of the server
	 */
	private String url = null;	
	
	/**
	 * The raw response, kept when the result is not passed on as a callback.
	 */
	private String result = null;
	
	/**
	 * Flag telling whether the raw response is kept instead of being parsed
	 */
	private boolean returnResult;

	/**
	 * The owner of this request
	 */
	private GLMIDlet owner = null;
	
	
	
	/**
	 *  Constructor <code>ServerRequest</code>
	 */
	public ServerRequest( GLMIDlet owner )
	{
		this.owner = owner;
	}

	/**
	 *  Posts the parameters to <code>url</code> on a thread of its own;
	 *  with <code>returnResult</code> the raw response is kept instead of parsed.
	 */
	public void send( String url, String params, boolean returnResult )
	{
		this.url = url;
		extraParams = params;
		this.returnResult = returnResult;
		new Thread( this ).start();
	}

	/**
	 *  Returns the raw response kept by a request sent with <code>returnResult</code>.
	 */
	public String getResult()
	{
		return result;
	}

	/**
	 * Opens the HTTP connection to the server, posts the parameters
	 * and reads the response, which is then either parsed and passed
	 * to the owner or stored as the result.
	 */
	public void run()
	{
		HttpConnection hc = null;
		DataInputStream dis = null;
		DataOutputStream dos = null;	
		byte[] byteArray;

		StringBuffer sb = new StringBuffer();

		// Get the information in so that it can be accessed later in the
		// method, as this method may get delayed...
		String paramString = extraParams;
		boolean returnRes = returnResult;

		try
		{
			//open the connection
			hc = (HttpConnection) Connector.open( url,
				Connector.READ_WRITE );

			String params;
			// The class name and the "v=2.0" marker are always appended, so even an empty
			// parameter string posts a non-empty body.
			if (paramString!=null && paramString.length()>0)
				params = paramString + "&class=" + owner.getClass().getName() + "&v=2.0";
			else
				params = "class=" + owner.getClass().getName() + "&v=2.0";

			hc.setRequestMethod( "POST" );

			// The length is counted in chars, so it matches the encoded bytes only while every
			// character encodes to one byte.
			hc.setRequestProperty( "Content-Length",
				String.valueOf(params.length()) );

			hc.setRequestProperty( "Content-Type",
				"application/x-www-form-urlencoded" );
				
			hc.setRequestProperty( "Connection", "close" );

			// write the parameters to this connection
			dos = hc.openDataOutputStream();
			byteArray = params.getBytes();

			dos.write(byteArray, 0, params.length());

			// get the input stream to be read in when the server sends back
			// its response
			dis = hc.openDataInputStream();

			int ch;

			//read in the server's response
			while( ( ch = dis.read() ) != -1 )
			{
				// Each byte is cast straight to a char, so multi-byte characters in the response
				// arrive as separate chars.
				sb.append( (char)ch );
			}
		} catch ( Exception e )
		{
			// A network failure comes back as an error message, in place of a partial response.
			sb = new StringBuffer( "error\ncode=" + errNetwork + "\ndescription=" + e + "\n" );
		} finally
		{
			try
			{
				if( hc != null )
				{
					hc.close();
				}

				hc = null;

				if( dis != null )
				{
					dis.close();
				}

				dis = null;

				if( dos != null )
				{
					dos.close();
				}

				dos = null;
				
			} catch ( Exception e ) {}
		}
		
		// The response is parsed with forceParse set to true, so error messages, a network failure
		// included, are returned as fields rather than thrown, and parse exceptions are dropped
		// without calling the owner.
		if( !returnRes )
		{
			try
			{
				Hashtable response = parseResponse( sb.toString(), true );
				owner.handleResponse( response );
			} catch( Exception e ) {}
		} else                     // keep the raw response
		{
			result = sb.toString();
		}
	}
	
	/**
	 *  Parses the response from the server. For an error message, the integer
	 *  code and the description of the error are thrown as an exception.
	 *  Otherwise all of the fields in the response are made into a
	 *  <code>Hashtable</code>.
	 *
	 * @param  stringToParse   String returned from the server
	 * @param  forceParse Forces this method to parse the fields even if the message type is not "message"
	 * @return A <code>Hashtable</code> containing all the fields passed from the server
	 * @exception  Exception  Thrown when something is wrong with the message sent from the server
	 */
	private Hashtable parseResponse( String stringToParse, boolean forceParse ) throws Exception
	{
		int last = 0;
		int next = 0;
		String substr_last_next = null;
		String key = null;
		String msgType = null;
		int code = 0;
		int equalsPos = 0;
		
		Hashtable returnValue = null;

		if (stringToParse == null)
		{
			throw new Exception ( errNoResponse + fieldSeparator
									+ "No response from server." );
		}

		// A response with no newline at all, the empty one included, is rejected as badly
		// formatted.
		next = stringToParse.indexOf( '\n', last );

		//the first line denotes the message type
		if (next == -1)
		{
			throw new Exception( errBadFormat + fieldSeparator
									+ "Response not formatted properly." );
		} else
		{
			msgType = stringToParse.substring( last, next );
			last = next + 1;
		}

		// forceParse makes every message type, "error" included, come back as a Hashtable with its
		// msgType.
		if( ( !"message".equals( msgType ) ) && !forceParse )
		{
			if( "error".equals( msgType ) )
			{
				// The code line must come before the description line, otherwise code stays 0 in
				// the thrown message.
				while ((next = stringToParse.indexOf('\n',last)) != -1)
				{
					substr_last_next = stringToParse.substring(last,next);

					equalsPos = substr_last_next.indexOf('=');
					key = substr_last_next.substring(0,equalsPos);

					if ("code".equals(key))
					{
						code = Integer.parseInt
							(substr_last_next.substring
								(equalsPos+1,substr_last_next.length()) );
					}
					if ("description".equals(key))
					{
						throw new Exception (code
									+ fieldSeparator
									+ substr_last_next.substring
										(equalsPos+1,substr_last_next.length()) );
					}
					
					last = next + 1;
				}

			} else
			{
				throw new Exception( errUnknownMessage + fieldSeparator
										+ "Unknown server message." );
			}
		} else	// it was a message, so return the fields parsed in a hashtable
		{
			returnValue = new Hashtable();
			returnValue.put( "msgType", msgType );
			// Only lines ending in '\n' are read, so a final line with no newline is dropped; a
			// line without '=' makes substring throw.
			while ((next = stringToParse.indexOf('\n',last)) != -1)
			{
				substr_last_next = stringToParse.substring(last,next);

				equalsPos = substr_last_next.indexOf('=');
				key = substr_last_next.substring(0,equalsPos);

				returnValue.put( key, substr_last_next.substring
							(equalsPos+1,substr_last_next.length()) );
				
				last = next + 1;
			}
		}

		return returnValue;
	}
}
