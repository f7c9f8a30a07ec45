/*
 * Base for managers that hold a list of SPI providers and look one up by technology. The
 * constructor fills the list by calling the subclass's getProviders. That method therefore runs
 * before subclass fields are initialised and must not rely on them.
 */
package be.kuleuven.cs.priman.manager;

import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.priman.exception.ProviderNotFoundException;
import be.kuleuven.cs.priman.spi.SPI;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public abstract class Manager {

	protected List<SPI> providers;

	public Manager() {
		loadComponents();
	}

	@SuppressWarnings("unchecked")
	protected <T extends SPI> T getProvider(Technology tech) throws ProviderNotFoundException {
		for (SPI prov : providers) {
			if (prov.getTechnology().equals(tech)) {
				return (T) prov;
			}
		}
		throw new ProviderNotFoundException(tech);
	}

	private void loadComponents() {
		providers = getProviders();
	}

	protected abstract List<SPI> getProviders();

	public List<Technology> getSupportedTechnologies() {
		ArrayList<Technology> techs = new ArrayList<Technology>();
		for (SPI spi : providers) {
			techs.add(spi.getTechnology());
		}
		return techs;
	}

	/**
	 * Only the first Technology element is read. An unregistered technology prints a stack trace
	 * and is otherwise ignored.
	 */
	public void initialize(Element item) {
		if(item.getElementsByTagName("Technology").getLength()>0){
			Element tech = (Element) item.getElementsByTagName("Technology").item(0);
			Technology t = new Technology(tech);
			try {
				SPI spi = getProvider(t);
				spi.initialize(item);
			} catch (ProviderNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
}
