package ai.elvebex.dedupe.attribute;

/*
* Interface defining all the functions required
* by the individual attributes. All the attributes should have a validate function.
* It returns false if validation fails, else stores the cleaned value and returns true.
*/

interface Attributes<T>
{
	/**
	 * Each implementation shown calls trim first, so a null value throws NullPointerException.
	 */
	public boolean validate(T value);
}
