package unnamed;

/** A source of contacts: load gives {List, Vector of first tokens, Vector of second tokens}. */
interface ContactSource {
	Object[] load();

	String getTitle();
}
