/*
 * Validates an e-mail address after trimming and lower-casing it. The cleaned text is stored only
 * on a match, so a failed call keeps the old value.
 */
package ai.elvebex.dedupe.attribute;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
* Accepted e-mail addresses are local-part@domain, kept in lower case.
*/

public class EmailID implements Attributes<String>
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
		String clean_value = value.trim().toLowerCase();
		Pattern pattern = Pattern.compile("[a-z0-9._%+-]+@[a-z0-9-]+(\\.[a-z0-9-]+)*\\.[a-z]{2,}");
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
