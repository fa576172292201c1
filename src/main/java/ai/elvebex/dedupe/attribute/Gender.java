/*
 * Checks a gender entry against a fixed list after removing every non-letter and uppercasing it,
 * and keeps the cleaned form only on a match.
 */
package ai.elvebex.dedupe.attribute;

import java.util.ArrayList;
import java.util.Arrays;

public class Gender implements Attributes<String>
{
	String value;
	ArrayList<String> possibleGenderAbb = new ArrayList<>(
		    Arrays.asList("male","female",
		    				"others","other",
		    				"transgender","third gender",
		    				"m","f",
		    				"o","t","c",
		    				"company")
	);
	
	public String getValue() {
		return value;
	}


	public void setValue(String value) {
		this.value = value;
	}

	
	@Override
	public boolean validate(String value) {
		
		// Example: 'Third Gender' becomes 'THIRDGENDER', which matches 'third gender' once its
		// space is dropped.
		String clean_value = value.trim().replaceAll("([^a-zA-Z])","").toUpperCase();
		if(possibleGenderAbb.stream().anyMatch(gender -> gender.replace(" ", "").equalsIgnoreCase(clean_value)))
		{
			this.setValue(clean_value);
			return true;
		}
		return false;
	}
	
}
