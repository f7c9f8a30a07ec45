package be.evvono.priman.androidProviders.context.nfcTag;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;

/**
 * NFC REQUIRES AN ACTIVITY TO SPECIFY AN INTENT FILTER
 * THIS IS A SEPERATE ACTIVITY THAT WILL TRIGGER THE SERVICES SPI
 * WHICH DIRECTLY SETS THE CONTEXT
 *
 */
public class NFCTagReaderActivity extends Activity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = super.getIntent();
		// Only NDEF discovery intents carry a tag; any other launch records nothing.
		if(NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())){
			Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			handleTag(tag);
		}

		// The activity only relays the tag, so it closes itself whether or not one was recorded.
		super.finish();
	}

	private void handleTag(Tag tag){
		NFCTagReaderProvider.getInstance().addContext(new NFCTagInfo(tag.getId(), System.currentTimeMillis()));
		Log.d("PRIMAN","Recorded tag " + Arrays.toString(tag.getId()));
	}
}
