/*
 * Validates a full name by turning dots and commas into spaces, folding whitespace, trimming and
 * upper-casing. The result is stored only if it is ASCII letter words separated by single spaces.
 */
package ai.elvebex.dedupe.attribute;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
* Accepted names are letters and spaces; dots and commas are dropped and spaces folded.
*/

public class FullName implements Attributes<String>
{
	String value;
	
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override	
	public boolean validate(String value) {
		// Example: ' j. r.  smith ' becomes 'J R SMITH'.
		String clean_value = value.replaceAll("([,.])"," ").replaceAll("\\s+"," ").trim().toUpperCase();
		Pattern pattern = Pattern.compile("[A-Z]+( [A-Z]+)*");
		Matcher matcher = pattern.matcher(clean_value);
		boolean isValid = matcher.matches();
		if(isValid)
		{
			setValue(clean_value);
			return true;
		}
		else
		{
			return false;
		}
	}
}
