/*
 * Keeps the context a provider gathers: subclasses implement gatherContext and report each reading
 * through addNewContext, which replaces the latest value and files the reading in a history keyed
 * by timestamp. getCurrentContext and getContextHistory both call gatherContext first, so every
 * read triggers a fresh gathering before the stored state is consulted.
 */
package be.kuleuven.cs.priman.spi;

import be.kuleuven.cs.priman.context.ContextInformation;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A base implementation for ContextSPI's.
 * 
 */
public abstract class ContextSPI implements SPI {
	/**
	 * The history of the recorded context. When a provider does not record
	 * context, this collection is always empty.
	 */
	private Map<Long, ContextInformation> contextHistory = new HashMap<Long, ContextInformation>();
	/**
	 * Holds the latest context information. Might be used as a quick fallback.
	 */
	private ContextInformation latestContext;

	/**
	 * Returns the current context. Context is gathered first, after which the
	 * latest recorded context is returned.
	 * 
	 * @return the current context (now).
	 */
	public ContextInformation getCurrentContext() {
		gatherContext();
		// Stays null until gatherContext has stored at least one non-null reading.
		return latestContext;
	}

	/**
	 * Returns the history of the context that has been recorded for this
	 * device.
	 * 
	 * @param timeSpan
	 *            The amount of time that should be spanned by the
	 *            ContextInformation.
	 * @return The history of the context that was recorded on the device.
	 */
	public Map<Long, ContextInformation> getContextHistory(Long timeSpan) {
		gatherContext();
		// A TreeMap, so the returned entries come out in ascending timestamp order, oldest first.
		SortedMap<Long, ContextInformation> map = new TreeMap<Long, ContextInformation>();
		long currentTime = System.currentTimeMillis();
		for (Map.Entry<Long, ContextInformation> e : contextHistory.entrySet()) {
			// Keeps only entries strictly younger than timeSpan, measured against
			// System.currentTimeMillis, so timestamps must be on that clock. For example, with now
			// at 10000 and timeSpan 3000, a reading at 7000 is dropped and one at 7001 is kept. A
			// null timeSpan throws on unboxing once the history is non-empty.
			if (currentTime - e.getKey() < timeSpan)
				map.put(e.getKey(), e.getValue());
		}
		return map;

	}

	/**
	 * Retrieves the context from the device. This is where this class should
	 * implement the retrieval of context. If this can be done quick (e.g.
	 * reading a file), context gathering can be done on demand, and thus
	 * implemented in this function. If it costs too much time, this function
	 * should be filled in to loop over context gathering, and the
	 * getCurrentContext() might pick an element of the history.
	 * 
	 * Retrieved context should be stored using addNewContext()
	 */
	public abstract void gatherContext();

	/**
	 * Makes the given context the current context.
	 * 
	 * @param ci
	 *            The context information to be saved.
	 */
	private void setCurrentContext(ContextInformation ci) {
		this.latestContext = ci;
	}

	/**
	 * Adds a new context to the current set of context colllections. This
	 * function can be used by implementations when retrieving context from the
	 * device / running applications.
	 * 
	 * @param ci
	 *            The {@link ContextInformation} to be added.
	 */
	protected void addNewContext(ContextInformation ci) {
		// Null readings are ignored, so the latest context is never reset to null here.
		if (ci == null)
			return;
		setCurrentContext(ci);
		// Two readings with the same timestamp share one key, so the later one replaces the
		// earlier; nothing in this class ever removes entries from the history.
		contextHistory.put(ci.getTimestamp(), ci);
	}

}
