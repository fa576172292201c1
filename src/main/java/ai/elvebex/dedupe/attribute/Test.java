/*
 * Shows that ',. ,.' loses its commas and periods, trims to empty and prints 'null value'.
 */
package ai.elvebex.dedupe.attribute;

public class Test
{
	public static void main(String[] args) 
	{
		String value = ",. ,.";
		String clean_value = value.replaceAll("([,.])","").trim().toUpperCase();
		if(clean_value.isEmpty())
		{
			System.out.println("null value");
		}
		else
		{	
			System.out.println(clean_value);
		}
		
			
	}
}
