package app.war;

import game.country.Country;
import game.country.GovernmentForm;
import java.util.Comparator;

// Sorts government forms by the country's support for them, highest first.
public final class SupportFormComparator implements Comparator {

	public final Country country;

	public SupportFormComparator(Country c) {
		country = c;
	}

	@Override
	public final int compare(Object o, Object o1) {
		GovernmentForm a = (GovernmentForm) o;
		GovernmentForm b = (GovernmentForm) o1;
		// The arguments are swapped, so higher support sorts first.
		return Float.compare(
			country.getSupportForm(b),
			country.getSupportForm(a));
	}
}
