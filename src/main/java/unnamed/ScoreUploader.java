/*
 * Uploads a score to a web service on a background thread and switches the game menu by the
 * result. Callers set mode, prefix and payload before run. run posts the prefix bytes followed by
 * the payload, reads the body of a 200 or 201 reply, and counts the upload as succeeded only when
 * that body is "ok". Main.autoPause is cleared while the connection is open and set again
 * afterwards. After a one-second wait the menu shows screen 34 on failure or 35 on success, and
 * prefix and payload are cleared, so each upload must set them again.
 */
package unnamed;

import com.zenvalin.blob.Main;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ScoreUploader  implements Runnable 
{

	public final void run()
	{
		// mode: 0 - post score

		String toCall = "http://scores.example:80/gish/";
		
		switch (mode)
		{
			case 0:
			toCall = new StringBuffer(String.valueOf(toCall)).append("upload_score.php").toString();
			break;
		
		}
		
		toCall = toCall.replace(' ', '+');
		
		Main.autoPause = false;
				
		connection = null;

		StringBuffer output = null;
		
		InputStream hIn = null;
		OutputStream hOut = null;
		
		failed = false;
		
		try
		{
			connection = (HttpConnection)Connector.open(toCall, Connector.READ_WRITE);
						
			if (payload != null) // this is a POST call
			{

		    	connection.setRequestProperty("Content-Type", "application/octet-stream");
            	// The body is the prefix followed by the payload, so both lengths are added; a
            	// 12-byte payload with a 4-character prefix gives 16.
            	connection.setRequestProperty("Content-Length", Integer.toString(payload.length + ((prefix == null) ? 0 : prefix.length()) ) );
            	          	
            	connection.setRequestMethod(HttpConnection.POST);
				
				hOut = connection.openOutputStream();
				
				if (prefix != null)
				{
					hOut.write(prefix.getBytes());
				}
				hOut.write(payload); 

      	    	// Reading the response code completes the request; any code other than 200 or 201
      	    	// marks the upload failed without reading the body.
      	    	switch (connection.getResponseCode()) {
               	case HttpConnection.HTTP_OK:
               	case HttpConnection.HTTP_CREATED:
               	{
                  output = new StringBuffer();

				  int charRead = -1;
				  hIn = connection.openInputStream();
                  while (( charRead = hIn.read()) != -1 )
                            output.append((char) charRead );
                  
                  String response = output.toString();
                            
                  // The body must be "ok", with or without the trailing '\0' that the later check trims.
                  if (response.compareTo("ok") != 0 && response.compareTo("ok\0") != 0)
                  	failed = true;
                  
               	}
               	break;
               
               	default:
                  failed = true;
                  break;
            	}
            }
        }
		catch(Exception e)
		{
			failed = true;
		}
		finally
		{
			// Errors while closing are ignored so that the menu change below still happens.
			try
            {
				if (hIn != null) hIn.close();
				if (hOut != null) hOut.close();
				if (connection != null) connection.close();
            }
			catch(IOException e)
			{
			}
			connection = null;
		}
		Main.autoPause = true;

		// take out the ending '\0' if any
		if (output != null && output.length() > 0 && output.charAt(output.length()-1) == '\0')
            output.delete(output.length()-1, output.length());
		
		// output stays null when no 200 or 201 body was read, which leaves failed as already set.
		if (output != null && output.toString().compareTo("ok") != 0)
			failed = true;
		// An interruption only ends this one-second wait early.
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
		if (failed)
		{
			game.menu.changeMenu((byte) 34);
		}
		else
		{
			switch (mode)
			{
				case 0:
					game.menu.changeMenu((byte) 35);
				break;
			}
		}
		
		prefix = null;
		payload = null;
			  	
	}

	private Main game;
	byte[] payload;
	String prefix;
	private boolean failed;
	byte mode;
	private HttpConnection connection = null;
	
	
	public ScoreUploader(Main theGame)
	{
		game = theGame;
	}
	
	
}
