/*
 * Shows the superficial and bedrock descriptions passed in the intent extras "superficialDesc" and
 * "bedrockDesc", and closes when the close button is pressed.
 */
package uk.ac.draviren.iGeology3D;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class GeologyInfoActivity extends Activity implements View.OnClickListener {
	
    private String superficialText;
    private String bedrockText;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        superficialText = this.getIntent().getExtras().getString("superficialDesc");
        // Missing or empty extras are replaced with fallback text, so the views never show a
        // blank.
        if(superficialText == null || superficialText.length() == 0) superficialText = "no superficial cover recorded";
        bedrockText = this.getIntent().getExtras().getString("bedrockDesc");
        if(bedrockText == null || bedrockText.length() == 0) bedrockText = "no information available";

        // The layout must be set before findViewById, which would otherwise return null.
        setContentView(R.layout.geology_info);

        ((TextView)findViewById(R.id.superficial_desc)).setText(superficialText);
        ((TextView)findViewById(R.id.bedrock_desc)).setText(bedrockText);
        ((Button)findViewById(R.id.info_close_button)).setOnClickListener(this);

    }
    
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		// Closing returns to the activity that started this screen.
		finish();
	}
	
}
