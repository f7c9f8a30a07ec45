/*
 * Context provider that, on each gatherContext call, asks an SNTP client for the time from a fixed
 * host inside a background task. It waits for the answer and records it as an NTPTime reading
 * under this provider's technology.
 */
package be.evvono.priman.androidProviders.context.ntpTime;

import android.os.AsyncTask;

import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.priman.spi.ContextSPI;

import java.util.concurrent.ExecutionException;

import org.w3c.dom.Element;

public class NTPTimeProvider extends ContextSPI{
	public static final Technology TECHNOLOGY = new Technology("NTP", 
            0,
            0, 
            1);

	@Override
	public void initialize(Element item) {
		
	}

	@Override
	public void gatherContext() {
		SNTPClient client = new SNTPClient();
		try{ 
			class GetNTP extends AsyncTask<Void, Void, Long> {

			   
				@Override
				protected Long doInBackground(Void... params) {
					client.requestTime("time-server.example", 5000);
					return client.getNtpTime();
				}
			}
			GetNTP ntp = new GetNTP();
			// get() blocks the calling thread until the background request finishes; if it is
			// interrupted or the task fails, the trace is printed and no reading is added.
			long ms = ntp.execute().get(); 
			 addNewContext(new NTPTime(TECHNOLOGY,ms));
		}
		catch ( InterruptedException e ) {
		   e.printStackTrace();
		}
		catch ( ExecutionException e ) {
		   e.printStackTrace();
		}
		
		
	}

	@Override
	public Technology getTechnology() {
		return TECHNOLOGY;
	}

}
