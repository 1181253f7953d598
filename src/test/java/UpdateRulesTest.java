/*
 * Checks each self-update rule on its own, then through VersionCompliance over the list held by
 * the UpdateCShellComponent singleton, which is read by reflection. The same ExclusionRule
 * instance gives a different answer once the property is set, so the rule reads
 * ExclusionRule.SETTING at each check. Each test that sets the property clears it in finally, so
 * no other test sees it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;

import update.ExclusionRule;
import update.Rule;
import update.Rule.Result;
import update.VersionCompliance;
import update.VersionFormatRule;
import update.VersionNumberRule;

/** The self-update rules: each one's decision, and the order UpdateCShellComponent asks them in. */
public class UpdateRulesTest {

	@Test
	public void eachRuleDecidesOnlyItsOwnQuestion() {
		Rule format = new VersionFormatRule();
		// A 0 on either side makes the format rule answer COMPLIANT; two readable numbers leave it
		// UNDEFINED for the next rule to decide.
		assertEquals(Result.COMPLIANT, format.checkCompliance(0, 5));
		assertEquals(Result.COMPLIANT, format.checkCompliance(5, 0));
		assertEquals(Result.UNDEFINED, format.checkCompliance(5, 6));

		Rule exclusion = new ExclusionRule();
		assertEquals(Result.UNDEFINED, exclusion.checkCompliance(5, 6));
		// A comma and space separated list: the second argument 6 is listed and gives COMPLIANT,
		// while 8 is not listed and gives UNDEFINED.
		System.setProperty(ExclusionRule.SETTING, "7, 6");
		try {
			assertEquals(Result.COMPLIANT, exclusion.checkCompliance(5, 6));
			assertEquals(Result.UNDEFINED, exclusion.checkCompliance(5, 8));
		} finally {
			System.clearProperty(ExclusionRule.SETTING);
		}

		Rule number = new VersionNumberRule();
		// NOT_COMPLIANT only when the first number is below the second; equal or higher gives
		// COMPLIANT.
		assertEquals(Result.NOT_COMPLIANT, number.checkCompliance(5, 6));
		assertEquals(Result.COMPLIANT, number.checkCompliance(6, 6));
		assertEquals(Result.COMPLIANT, number.checkCompliance(6, 5));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void theShellsRulesInOrder() throws Exception {
		// rules is private, so reflection reads it; renaming the field makes this throw
		// NoSuchFieldException.
		Field f = UpdateCShellComponent.class.getDeclaredField("rules");
		f.setAccessible(true);
		List<Rule> rules = (List<Rule>) f.get(UpdateCShellComponent.getInstance());
		assertEquals(3, rules.size());
		assertTrue(rules.get(0) instanceof VersionFormatRule);
		assertTrue(rules.get(1) instanceof ExclusionRule);
		assertTrue(rules.get(2) instanceof VersionNumberRule);

		assertFalse(new VersionCompliance(5, 6, rules).stayWithLocalVersion());
		assertTrue(new VersionCompliance(6, 6, rules).stayWithLocalVersion());
		// an unreadable version never replaces the shell, however the numbers compare
		assertTrue(new VersionCompliance(0, 6, rules).stayWithLocalVersion());
		assertTrue(new VersionCompliance(6, 0, rules).stayWithLocalVersion());
		// With 6 excluded, 5 against 6 stays local, although the number rule alone answers
		// NOT_COMPLIANT for it.
		System.setProperty(ExclusionRule.SETTING, "6");
		try {
			// the exclusion is asked before the numbers
			assertTrue(new VersionCompliance(5, 6, rules).stayWithLocalVersion());
		} finally {
			System.clearProperty(ExclusionRule.SETTING);
		}
	}
}
