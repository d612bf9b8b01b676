/*
 * Holds the geology at one pixel point, read from a JSON object with four string fields. If the
 * text does not parse, every field keeps its default. If a key is missing, that field and the ones
 * after it stay null.
 */
package uk.ac.draviren.MapTileCache;

import org.json.JSONException;
import org.json.JSONObject;

public final class GeologyInfo
{
	public float pixelX;
	public float pixelY;
	public String bedrockLexCode;
	public String bedrockText;
	public String superficialLexCode;
	public String superficialText;
	
	public GeologyInfo(float px, float py, String json)
	{
		try
		{
			// The pixel coordinates are only set once this parse succeeds.
			JSONObject jsonLex = new JSONObject(json);
			
			pixelX = px;
			pixelY = py;
			bedrockLexCode = jsonLex.getString("BedrockLexCode");
			bedrockText = jsonLex.getString("BedrockText");
			superficialLexCode = jsonLex.getString("SuperficialLexCode");
			superficialText = jsonLex.getString("SuperficialText");
			
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public final String toString()
	{
		return "x " + pixelX + ", y " + pixelY + ", bedrockDesc " + bedrockText + ", superficialDesc " + superficialText; 
	}
	
}
