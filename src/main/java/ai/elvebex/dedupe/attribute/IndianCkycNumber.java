/*
 * Accepts input whose digits, once everything else is stripped, number exactly fourteen, and
 * stores those digits; any other input leaves the stored value as it was.
 */
package ai.elvebex.dedupe.attribute;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IndianCkycNumber implements Attributes<String>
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
		
		// So '1234-5678-9012-34' passes as '12345678901234'.
		String clean_value = value.trim().replaceAll("([^0-9])","").toUpperCase();
		Pattern pattern = Pattern.compile("[0-9]{14}");
		Matcher matcher = pattern.matcher(clean_value);
		boolean isValidCKYC = matcher.matches();
		if(isValidCKYC)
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
